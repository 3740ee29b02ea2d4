// Stand-in for Appsee analytics (not served here): only records what it is given.
package com.appsee;

public final class Appsee {

    private static String sApiKey;
    private static String sUserId;

    private Appsee() {}

    public static void start(String apiKey) {
        sApiKey = apiKey;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }
}
