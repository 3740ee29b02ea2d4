/*
 * Creates and opens the app's SQLite file with three tables, whose columns AmberDataHelper reads
 * and writes by name. getDB keeps one writable connection in static fields and reopens it when it
 * is closed or when the application instance has changed. Any version change drops all three
 * tables and creates them again.
 */
package uk.co.beldanor.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;

/**
 * The local SQLite database "amber.db": saved places (location), bookings (booking) and cards (card).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which throws away every stored place, booking and card.
     */
    private static final int VERSION = 1;
    private static SQLiteDatabase sDb;
    /**
     * The application instance that sDb was opened for; getDB compares it by identity.
     */
    private static Context sDbContext;

    public DataBaseHelper(Context context) {
        super(context, "amber.db", null, VERSION);
    }

    /**
     * The writable database of the current application, opened on first use.
     */
    public static synchronized SQLiteDatabase getDB() {
        // synchronized so that concurrent callers never open two connections at once; a different
        // AmberApp instance triggers a reopen against the new context.
        if (sDb == null || !sDb.isOpen() || sDbContext != AmberApp.getInstance()) {
            sDbContext = AmberApp.getInstance();
            sDb = new DataBaseHelper(sDbContext).getWritableDatabase();
        }
        return sDb;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // count defaults to 0, but addOrUpdateLocation always inserts 1 explicitly.
        db.execSQL("CREATE TABLE location (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, house TEXT,"
                + " houseRequired INTEGER DEFAULT 0, postcode TEXT, latitude REAL, longitude REAL, googleId TEXT,"
                + " count INTEGER DEFAULT 0, lastUsed INTEGER)");
        // Booking column names come from Booking's constants, which keeps them in step with
        // insertBookingItem and getActiveBookings; the last three columns are not written there,
        // so they take their defaults.
        db.execSQL("CREATE TABLE booking (" + Booking.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Booking.FIELD_LOCATION_ID + " INTEGER, "
                + Booking.FIELD_ADDRESS + " TEXT, "
                + Booking.FIELD_POSTCODE + " TEXT, "
                + Booking.FIELD_REFERENCE + " TEXT, "
                + Booking.FIELD_DATE + " INTEGER, "
                + Booking.FIELD_TOTAL + " TEXT, "
                + Booking.FIELD_CANCELED + " INTEGER DEFAULT 0, "
                + Booking.FIELD_DESTINATION_ADDRESS + " TEXT, "
                + Booking.FIELD_DESTINATION_POSTCODE + " TEXT, "
                + Booking.FIELD_DESTINATION_LAT + " REAL, "
                + Booking.FIELD_DESTINATION_LON + " REAL, "
                + Booking.FIELD_PICKUP_LAT + " TEXT, "
                + Booking.FIELD_PICKUP_LON + " TEXT, "
                + Booking.FIELD_VEHICLE_REGISTRATION + " TEXT, "
                + Booking.FIELD_NUM_PAX + " INTEGER, "
                + Booking.FIELD_COMPLETE + " INTEGER DEFAULT 0, "
                + Booking.FIELD_CUSTOMER_REFERENCE + " TEXT, "
                + Booking.FIELD_PAYMENT_TYPE + " INTEGER, "
                + Booking.FIELD_CARD_ID + " INTEGER, "
                + Booking.FIELD_VEHICLE_TYPE_NAME + " TEXT, "
                + "bookPickupId TEXT NOT NULL DEFAULT '0', teleAtlasId INTEGER DEFAULT 0,"
                + " bookPostCodeTaxiCompanyId INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE card (_id INTEGER PRIMARY KEY AUTOINCREMENT, cardId TEXT, cardType INTEGER,"
                + " cardName TEXT, cardLastfour TEXT, serviceChargeType TEXT, serviceCharge TEXT, lastUsed INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops ignore oldVersion, so every upgrade starts from empty tables.
        db.execSQL("DROP TABLE IF EXISTS location");
        db.execSQL("DROP TABLE IF EXISTS booking");
        db.execSQL("DROP TABLE IF EXISTS card");
        onCreate(db);
    }
}
