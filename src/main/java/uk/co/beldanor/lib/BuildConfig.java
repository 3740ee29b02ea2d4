package uk.co.beldanor.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.icabbi.capitalcarsreading";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "capitalcarsreading";
  public static final int VERSION_CODE = 12534;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_URL = "https://mobi.booking.example/texitxt/";
}
