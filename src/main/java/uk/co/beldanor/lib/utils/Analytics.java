/*
 * Writes the user's steps to the Android log at info level under one tag, each line being a fixed
 * label followed by its details. Nothing is buffered or sent anywhere else; each call produces
 * exactly one Log.i line.
 */
package uk.co.beldanor.lib.utils;

import android.util.Log;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;

/**
 * Records the user's steps as events in the log under the tag "Analytics".
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String name) {
        Log.i(TAG, name);
    }

    /**
     * booking must not be null; null fields print as "null".
     */
    public static void logPurchase(Booking booking) {
        Log.i(TAG, "PURCHASE reference=" + booking.reference + " total=" + booking.dTotal
                + " paymentType=" + booking.paymentType);
    }

    /**
     * Reads the settings on every call and writes the uuid and the user name to the log.
     */
    public static void logUserAtCrashlytics() {
        Log.i(TAG, "USER uuid=" + AmberApp.getSettings().obtainUuid()
                + " name=" + AmberApp.getSettings().getUserName());
    }

    public static void logKeystroke(String text) {
        Log.i(TAG, "KEYSTROKE " + text);
    }

    public static void logPlaceLookup(String placeId) {
        Log.i(TAG, "PLACE_LOOKUP " + placeId);
    }

    public static void logLocationTask() {
        Log.i(TAG, "LOCATION_TASK");
    }

    public static void logReverseGeo() {
        Log.i(TAG, "REVERSE_GEO");
    }

    public static void logEventSearchAdress(String query) {
        Log.i(TAG, "SEARCH_ADDRESS " + query);
    }

    public static void logEventNoSearchFound(String query) {
        Log.i(TAG, "NO_SEARCH_FOUND " + query);
    }

    /**
     * The enum prints its name, for example "FAVOURITE_CLICK FAVOURITE_DESTINATION".
     */
    public static void logFavouriteClick(Event event) {
        Log.i(TAG, "FAVOURITE_CLICK " + event);
    }
}
