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

    /** The key given to start, or null when not started. */
    public static String getApiKey() {
        return sApiKey;
    }

    public static String getUserId() {
        return sUserId;
    }
}
