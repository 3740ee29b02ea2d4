/*
 * Holds one taxi booking as a plain data object that Android can pass between components as a
 * Parcel, along with the key names its fields are stored under. The static checks compare a
 * booking time with the current clock using minute offsets from the interval constants. Those
 * checks decide whether the booking is live, counts as ASAP, or may still be cancelled. Instance
 * helpers format the address, passenger count and registration for display, and updateCarReg keeps
 * the in-memory registration and the stored row in step by calling AmberDataHelper.
 */
package uk.co.beldanor.lib.db.entities;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Booking implements Parcelable {
    /**
     * Returns true only when the booking is not cancelled and the booking time is still ahead of
     * the current time shifted by BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN. With that offset at 0, a
     * 10:00 booking checked at 09:59 gives true, and checked at 10:00 or later gives false.
     */
    @Deprecated
    public static boolean isCancelAllowed(long bookingTime, boolean isCanceled) {
        Calendar bookingDeadline = Calendar.getInstance();
        bookingDeadline.setTimeInMillis(bookingTime);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);

        /* now < bookingDeadline => can cancel */
        return !isCanceled && now.before(bookingDeadline);
    }
    // region Constants
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        // The Android parcel framework calls this through the static CREATOR field to rebuild a
        // Booking from a Parcel, so the field must keep this exact name and stay public.
        @Override
        public Booking createFromParcel(Parcel source) {
            return new Booking(source);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };
    public static final String EXTRA_BOOKING = "booking_item";
    /**
     * Key names for stored booking values; most equal the matching Java field name, but
     * FIELD_TOTAL is "fareEstimate" while the field here is total, and FIELD_LOCATION_ID has no
     * field in this class.
     */
    public static final String FIELD_ID = "_id";

    public static final String FIELD_LOCATION_ID = "id_location";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_POSTCODE = "postCode";
    public static final String FIELD_REFERENCE = "reference";
    public static final String FIELD_DATE = "bookingTime";
    public static final String FIELD_TOTAL = "fareEstimate";
    public static final String FIELD_CANCELED = "isCanceled";
    public static final String FIELD_DESTINATION_ADDRESS = "destinationAddress";
    public static final String FIELD_DESTINATION_POSTCODE = "destinationPostcode";
    public static final String FIELD_DESTINATION_LAT = "destinationLatitude";
    public static final String FIELD_DESTINATION_LON = "destinationLongitude";
    public static final String FIELD_PICKUP_LAT = "pickupLatitude";
    public static final String FIELD_PICKUP_LON = "pickupLongitude";
    public static final String FIELD_VEHICLE_REGISTRATION = "vehicleRegistration";
    public static final String FIELD_NUM_PAX = "numberOfPassengers";
    public static final String FIELD_COMPLETE = "isComplete";
    public static final String FIELD_CUSTOMER_REFERENCE = "bookCustomerReference";
    public static final String FIELD_PAYMENT_TYPE = "paymentType";
    public static final String FIELD_CARD_ID = "cardId";
    public static final String FIELD_VEHICLE_TYPE_NAME = "vehicleTypeName";
    /**
     * Minute offsets added to the booking time or the current time by the static window checks; 0
     * means the live window opens exactly at the booking time, and it closes 75 minutes later.
     */
    public static final int BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN = 0;
    public static final int AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN = 75;
    public static final int THIRTY_MINUTES = 30;
    // endregion

    // region VARIABLES
    public String address;
    public String postCode;
    public String vehicleRegistration;
    public String bookCustomerReference;
    public String reference;
    /**
     * Not written to or read from the Parcel, so after a parcel round trip this comes back null.
     */
    public Double dTotal;
    public String total;
    public long _id;
    public boolean isCanceled;
    public String destinationAddress;
    public String destinationPostcode;
    public double pickupLatitude;
    public double pickupLongitude;
    public double destinationLatitude;
    public double destinationLongitude;
    public int numberOfPassengers;
    public long bookingTime;
    public boolean isComplete;
    public int paymentType;
    public long cardId;
    public String vehicleTypeName;
    public boolean isPaidByAccount;
    public int waitTime;
    // endregion

    public Booking() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering, adding or removing
     * a read in only one of the two methods shifts every later value and corrupts the object.
     */
    private Booking(Parcel parcel) {
        this._id = parcel.readLong();
        this.address = parcel.readString();
        this.postCode = parcel.readString();
        this.bookCustomerReference = parcel.readString();
        this.reference = parcel.readString();
        this.bookingTime = parcel.readLong();
        this.vehicleRegistration = parcel.readString();
        // Only the int 1 gives true; any other value gives false, matching the 1 or 0 that
        // writeToParcel writes.
        this.isCanceled = parcel.readInt() == 1;
        this.numberOfPassengers = parcel.readInt();
        this.pickupLatitude = parcel.readDouble();
        this.pickupLongitude = parcel.readDouble();
        this.destinationLatitude = parcel.readDouble();
        this.destinationLongitude = parcel.readDouble();
        this.destinationAddress = parcel.readString();
        this.destinationPostcode = parcel.readString();
        this.total = parcel.readString();

        this.paymentType = parcel.readInt();
        this.cardId = parcel.readLong();
        this.vehicleTypeName = parcel.readString();
        this.isComplete = parcel.readInt() == 1;
        // This flag travels as a byte while the other booleans travel as ints, so the read type
        // must stay matched to writeByte in writeToParcel.
        this.isPaidByAccount = parcel.readByte() != 0;
        this.waitTime = parcel.readInt();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("_id = ").append(this._id).append("; ");
        builder.append("address = ").append(this.address).append("; ");
        builder.append("postCode =").append(this.postCode).append("; ");
        builder.append("reference").append(this.reference).append("; ");
        builder.append("bookingTime = ").append(this.bookingTime).append("; ");
        builder.append("isisCanceled = ").append(this.isCanceled).append("; ");
        builder.append("numberOfPassengers = ").append(this.numberOfPassengers).append("; ");
        builder.append("pickupLatitude = ").append(this.pickupLatitude).append("; ");
        builder.append("pickupLongitude = ").append(this.pickupLongitude).append("; ");
        builder.append("destinationLatitude = ").append(this.destinationLatitude).append("; ");
        builder.append("destinationLongitude = ").append(this.destinationLongitude).append("; ");
        builder.append("paymentType = ").append(this.paymentType).append("; ");
        builder.append("cardId = ").append(this.cardId).append("]");
        return builder.toString();
    }

    /**
     * Plain string concatenation, so a null address or postcode shows up as the text "null", for
     * example "null, AB1 2CD".
     */
    public String getFullAddress() {
        return this.address + ", " + this.postCode;
    }

    /**
     * Uppercases using the default locale (hence the lint suppression) when a real registration is
     * set; otherwise it falls back to a string resource fetched through the app singleton.
     */
    @SuppressLint("DefaultLocale")
    public String getCarRegPlateLabel() {
        return this.isCarRegExist()
                ? (this.vehicleRegistration.toUpperCase())
                : AmberApp.getInstance().getString(R.string.lb_panding);
    }

    public void updateCarReg(String carReg) {
        this.vehicleRegistration = carReg;
        AmberDataHelper.updateBookingVehicleReg(this._id, carReg);
    }

    public boolean isCarRegExist() {
        // "-1" marks a registration that has not been assigned yet
        return !TextUtils.isEmpty(this.vehicleRegistration) && !"-1".equals(this.vehicleRegistration);
    }

    /**
     * Any count below 5, including 0 or a negative value, is shown as the range "1-4"; 5 or more
     * is shown as the number, so 6 gives "6".
     */
    public String getPassengers() {
        return (this.numberOfPassengers < 5)
                ? "1-4"
                : (String.valueOf(this.numberOfPassengers));
    }

    /**
     * Builds a window from bookingDate plus 0 minutes to bookingDate plus 75 minutes and tests the
     * current time against it. For a 10:00 booking, a check at 10:30 returns true, while a check
     * at 09:59 or 11:20 returns false.
     */
    public static boolean inLiveInterval(long bookingDate) {

        Calendar minDateCalendar = Calendar.getInstance();

        minDateCalendar.setTimeInMillis(bookingDate);
        minDateCalendar.add(Calendar.MINUTE, BEFORE_BOOKING_LIVE_TIME_INTERVAL_MIN);

        Calendar maxDateCalendar = Calendar.getInstance();
        maxDateCalendar.setTimeInMillis(bookingDate);
        maxDateCalendar.add(Calendar.MINUTE, AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);


        final Calendar currentDateCalendar = Calendar.getInstance();

        // Both comparisons are strict, so the exact start instant and the exact end instant both
        // fall outside the window.
        return (currentDateCalendar.after(minDateCalendar) && currentDateCalendar.before(maxDateCalendar));
    }

    /**
     * True when the booking time is earlier than 30 minutes from now, and this includes bookings
     * already in the past. At 10:00, a 10:20 booking gives true because it falls before 10:30,
     * while a 10:45 booking gives false.
     */
    public static boolean isAsap(long bookingTime) {
        final Calendar bookingCalendar = Calendar.getInstance();
        bookingCalendar.setTimeInMillis(bookingTime);
        final Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, THIRTY_MINUTES);
        return bookingCalendar.before(now);
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The write order here defines the parcel layout read back by the private constructor; dTotal
     * is not part of it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        dest.writeString(this.address);
        dest.writeString(this.postCode);
        dest.writeString(this.bookCustomerReference);
        dest.writeString(this.reference);
        dest.writeLong(this.bookingTime);
        dest.writeString(this.vehicleRegistration);
        dest.writeInt(this.isCanceled ? 1 : 0);
        dest.writeInt(this.numberOfPassengers);
        dest.writeDouble(this.pickupLatitude);
        dest.writeDouble(this.pickupLongitude);
        dest.writeDouble(this.destinationLatitude);
        dest.writeDouble(this.destinationLongitude);
        dest.writeString(this.destinationAddress);
        dest.writeString(this.destinationPostcode);
        dest.writeString(this.total);
        dest.writeInt(this.paymentType);
        dest.writeLong(this.cardId);
        dest.writeString(this.vehicleTypeName);
        dest.writeInt(this.isComplete ? 1 : 0);
        // Written as a byte, unlike the int-encoded booleans above, to match readByte in the
        // constructor.
        dest.writeByte((byte) (this.isPaidByAccount ? 1 : 0));
        dest.writeInt(this.waitTime);

    }


    public String getVehicleTypeName() {
        return vehicleTypeName;
    }
}
