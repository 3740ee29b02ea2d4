/*
 * Static helpers that map rows of the location, card and booking tables of DataBaseHelper.getDB()
 * to and from LocationDetails, Card and Booking objects. Writers stamp lastUsed with the current
 * time, so readers that order by it see the most recent first. Each insert writes the new row id
 * back into the object it was given. Server addresses pass through updateLocationsFromJson into
 * addOrUpdateLocation, which merges repeats into one row with a use count. A booking row points to
 * its pickup by location row id, so the pickup must be saved first.
 */
package uk.co.beldanor.lib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;

/**
 * Reads and writes the local database's places, bookings and cards.
 */
public class AmberDataHelper {

    /**
     * Table names; they must match the CREATE TABLE statements in DataBaseHelper.onCreate.
     */
    private static final String LOCATION = "location";
    private static final String BOOKING = "booking";
    private static final String CARD = "card";

    /**
     * The stored cards, the last used first.
     */
    public static Cursor getCardsLastUsed() {
        // Sorting by lastUsed, which insertCard and updateCard set to the current time, puts the
        // most recently used card first; the caller owns the cursor and must close it.
        return DataBaseHelper.getDB().query(CARD, null, null, null, null, null, "lastUsed DESC");
    }

    /**
     * The card with that row id, or null.
     */
    public static Card getCardFromDataBase(long id) {
        // The id is bound as text; SQLite applies the INTEGER affinity of _id to it, so it matches
        // as a number.
        Cursor cursor = DataBaseHelper.getDB().query(CARD, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            // No row gives null, and the finally block still closes the cursor on this early
            // return.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Card card = new Card();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so a
            // schema change to table card shows up here rather than as silent nulls.
            card._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            card.cardId = cursor.getString(cursor.getColumnIndexOrThrow("cardId"));
            card.cardType = cursor.getInt(cursor.getColumnIndexOrThrow("cardType"));
            card.cardName = cursor.getString(cursor.getColumnIndexOrThrow("cardName"));
            card.cardLastfour = cursor.getString(cursor.getColumnIndexOrThrow("cardLastfour"));
            card.serviceChargeType = cursor.getString(cursor.getColumnIndexOrThrow("serviceChargeType"));
            card.serviceCharge = cursor.getString(cursor.getColumnIndexOrThrow("serviceCharge"));
            return card;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the card as just used; sets and returns its row id.
     */
    public static long insertCard(Card card) {
        ContentValues values = new ContentValues();
        values.put("cardId", card.cardId);
        values.put("cardType", card.cardType);
        values.put("cardName", card.cardName);
        values.put("cardLastfour", card.cardLastfour);
        values.put("serviceChargeType", card.serviceChargeType);
        values.put("serviceCharge", card.serviceCharge);
        // A new card counts as just used, so it comes first in getCardsLastUsed.
        values.put("lastUsed", System.currentTimeMillis());
        // insert returns the new row id, or -1 when the insert fails; either value goes into
        // card._id.
        card._id = DataBaseHelper.getDB().insert(CARD, null, values);
        return card._id;
    }

    /**
     * Records that the card was used now.
     */
    public static void updateCard(Card card) {
        ContentValues values = new ContentValues();
        values.put("lastUsed", System.currentTimeMillis());
        // Only lastUsed changes; card._id must already hold a row id from insertCard or
        // getCardFromDataBase, or no row matches and nothing is updated.
        DataBaseHelper.getDB().update(CARD, values, "_id = ?", new String[]{String.valueOf(card._id)});
    }

    /**
     * Saves the place, or, when a place with the same description or coordinates is saved, counts
     * one more use of it. Sets and returns its row id.
     */
    public static long addOrUpdateLocation(LocationDetails location) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        // Coordinates are bound as text and SQLite turns them back into REAL for the REAL columns,
        // so 51.5 matches a stored 51.5 exactly, while a value that differs in its last digit
        // counts as a new place.
        String lat = String.valueOf(location.latitude);
        String lng = String.valueOf(location.longitude);
        // With no description only the coordinates are matched, because the other query binds the
        // description as an argument. With a description, either the same text or the same
        // coordinates counts as the same place.
        Cursor cursor = location.description == null
                ? db.query(LOCATION, new String[]{"_id"}, "latitude = ? AND longitude = ?", new String[]{lat, lng}, null, null, null)
                : db.query(LOCATION, new String[]{"_id"}, "description = ? OR (latitude = ? AND longitude = ?)",
                        new String[]{location.description, lat, lng}, null, null, null);
        // -1 marks no match; when several rows qualify, the first one returned wins.
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("lastUsed", System.currentTimeMillis());
        // On update, a null house leaves the stored house as it is.
        if (location.house != null) {
            values.put("house", location.house);
        }
        if (id != -1) {
            db.update(LOCATION, values, "_id = ?", new String[]{String.valueOf(id)});
            // The count is raised inside SQL, so it adds to the stored value without reading it
            // first; the update just above has already set lastUsed and house.
            db.execSQL("UPDATE location SET count = count + 1 WHERE _id = ?", new Object[]{id});
        } else {
            // Only a new row takes these descriptive fields; an existing match keeps its stored
            // description, postcode, coordinates and googleId.
            values.put("description", location.description);
            values.put("houseRequired", location.houseRequired ? 1 : 0);
            values.put("postcode", location.postcode);
            values.put("latitude", location.latitude);
            values.put("longitude", location.longitude);
            values.put("googleId", location.googleId);
            // A new place starts at one use and does not rely on the column default of 0.
            values.put("count", 1);
            id = db.insert(LOCATION, null, values);
        }
        location._id = id;
        return id;
    }

    /**
     * Saves the server's addresses ({"description", "latitude", "longitude", "house",
     * "houseRequired", "postcode"}) as places; malformed entries are skipped.
     */
    public static void updateLocationsFromJson(JSONArray savedAddresses) {
        for (int i = 0; i < savedAddresses.length(); i++) {
            JSONObject json = savedAddresses.optJSONObject(i);
            // Entries that are not objects, or that lack either coordinate, are skipped before
            // optDouble could turn the missing value into NaN.
            if (json == null || !json.has("latitude") || !json.has("longitude")) {
                continue;
            }
            LocationDetails location = new LocationDetails();
            location.description = optText(json, "description");
            location.latitude = json.optDouble("latitude");
            location.longitude = json.optDouble("longitude");
            location.house = optText(json, "house");
            // Accepts 1, "1", true or "true": optString gives the text "1" for a number 1, and
            // optBoolean also accepts the text "true".
            location.houseRequired = "1".equals(json.optString("houseRequired")) || json.optBoolean("houseRequired");
            location.postcode = optText(json, "postcode");
            // Each entry is merged like a place chosen on the device, so an address already saved
            // gets one more use and a new lastUsed.
            addOrUpdateLocation(location);
        }
    }

    /**
     * The saved place with that row id, or null.
     */
    public static LocationDetails getPlaceFromDatabase(long id) {
        Cursor cursor = DataBaseHelper.getDB().query(LOCATION, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LocationDetails location = new LocationDetails();
            location._id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            location.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            location.house = cursor.getString(cursor.getColumnIndexOrThrow("house"));
            // houseRequired is stored as 0 or 1, so only 1 reads as true.
            location.houseRequired = cursor.getInt(cursor.getColumnIndexOrThrow("houseRequired")) == 1;
            location.postcode = cursor.getString(cursor.getColumnIndexOrThrow("postcode"));
            location.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            location.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            location.googleId = cursor.getString(cursor.getColumnIndexOrThrow("googleId"));
            return location;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the booking made at the pickup; sets and returns its row id.
     */
    public static long insertBookingItem(Booking booking, LocationDetails pickup) {
        ContentValues values = new ContentValues();
        // pickup must not be null and should already be saved, so that its _id from
        // addOrUpdateLocation links the booking to its location row.
        values.put(Booking.FIELD_LOCATION_ID, pickup._id);
        values.put(Booking.FIELD_ADDRESS, booking.address);
        values.put(Booking.FIELD_POSTCODE, booking.postCode);
        values.put(Booking.FIELD_REFERENCE, booking.reference);
        values.put(Booking.FIELD_CUSTOMER_REFERENCE, booking.bookCustomerReference);
        values.put(Booking.FIELD_DATE, booking.bookingTime);
        // The text total wins. dTotal is written only when total is null and dTotal is a number:
        // total null and dTotal 12.5 store "12.5". If both are null, the column stays null.
        values.put(Booking.FIELD_TOTAL, booking.total != null || booking.dTotal == null || booking.dTotal.isNaN()
                ? booking.total : String.valueOf(booking.dTotal));
        values.put(Booking.FIELD_CANCELED, booking.isCanceled ? 1 : 0);
        values.put(Booking.FIELD_COMPLETE, booking.isComplete ? 1 : 0);
        values.put(Booking.FIELD_DESTINATION_ADDRESS, booking.destinationAddress);
        values.put(Booking.FIELD_DESTINATION_POSTCODE, booking.destinationPostcode);
        values.put(Booking.FIELD_DESTINATION_LAT, booking.destinationLatitude);
        values.put(Booking.FIELD_DESTINATION_LON, booking.destinationLongitude);
        // Pickup coordinates are stored as text, to match the TEXT pickup columns of the schema,
        // while the destination columns are REAL.
        values.put(Booking.FIELD_PICKUP_LAT, String.valueOf(booking.pickupLatitude));
        values.put(Booking.FIELD_PICKUP_LON, String.valueOf(booking.pickupLongitude));
        values.put(Booking.FIELD_VEHICLE_REGISTRATION, booking.vehicleRegistration);
        values.put(Booking.FIELD_NUM_PAX, booking.numberOfPassengers);
        values.put(Booking.FIELD_PAYMENT_TYPE, booking.paymentType);
        values.put(Booking.FIELD_CARD_ID, booking.cardId);
        values.put(Booking.FIELD_VEHICLE_TYPE_NAME, booking.vehicleTypeName);
        // As with cards, a failed insert leaves -1 in booking._id.
        booking._id = DataBaseHelper.getDB().insert(BOOKING, null, values);
        return booking._id;
    }

    /**
     * Counts the rows of getActiveBookings and closes the cursor itself.
     */
    public static int getActiveBookingAmount() {
        Cursor cursor = getActiveBookings();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The bookings neither canceled nor complete whose live interval holds now (the rule of
     * Booking.inLiveInterval: bookingTime + BEFORE < now < bookingTime + AFTER), earliest first,
     * with every column of table booking.
     */
    public static Cursor getActiveBookings() {
        long now = System.currentTimeMillis();
        // latest = now - BEFORE minutes, so bookingTime < latest means bookingTime + BEFORE < now;
        // earliest likewise turns bookingTime > earliest into bookingTime + AFTER > now. Both
        // bounds are strict, so a booking exactly on either edge is left out.
        String latest = String.valueOf(now - Booking.BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN * DateUtils.MINUTE_IN_MILLIS);
        String earliest = String.valueOf(now - Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN * DateUtils.MINUTE_IN_MILLIS);
        // The bounds are bound as text, and SQLite applies the INTEGER affinity of the date
        // column, so the comparisons are numeric; the caller must close the returned cursor.
        return DataBaseHelper.getDB().query(BOOKING, null,
                Booking.FIELD_CANCELED + " = 0 AND " + Booking.FIELD_COMPLETE + " = 0 AND "
                        + Booking.FIELD_DATE + " < ? AND " + Booking.FIELD_DATE + " > ?",
                new String[]{latest, earliest}, null, null, Booking.FIELD_DATE + " ASC");
    }

    public static void updateBookingVehicleReg(long bookingId, String registration) {
        ContentValues values = new ContentValues();
        values.put(Booking.FIELD_VEHICLE_REGISTRATION, registration);
        // An unknown bookingId updates no row and raises no error.
        DataBaseHelper.getDB().update(BOOKING, values, "_id = ?", new String[]{String.valueOf(bookingId)});
    }

    /** The string value of the key, null when missing, null, "" or "null". */
    private static String optText(JSONObject json, String key) {
        // The "null" check keeps a JSON null, which optString can return as that text, from being
        // stored as the word itself.
        String value = json.optString(key, null);
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }
}
