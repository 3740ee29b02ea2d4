package uk.co.beldanor.lib.utils;

import android.util.Log;

/**
 * The app's logging to the Android log.
 */
public class AmberLog {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }
}
