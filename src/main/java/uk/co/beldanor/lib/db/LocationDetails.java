package uk.co.beldanor.lib.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Card;

/**
 * A place (saved in table location, or found) and the booking choices made for it as a pickup.
 */
public class LocationDetails implements Parcelable {

    public static final Parcelable.Creator<LocationDetails> CREATOR = new Parcelable.Creator<LocationDetails>() {
        @Override
        public LocationDetails createFromParcel(Parcel source) {
            return new LocationDetails(source);
        }

        @Override
        public LocationDetails[] newArray(int size) {
            return new LocationDetails[size];
        }
    };

    /** Row id in table location; 0 when not saved. */
    public long _id;
    public double latitude;
    public double longitude;
    /** The address text, e.g. "Station Road, Reading RG1 1LX". */
    public String description;
    public String googleId;
    public String house;
    public boolean houseRequired;
    public String postcode;
    public int numberOfPassengers;
    public String vehicleType;
    public String vehicleTypeName;
    /** The booking time, in the server's format "yyyy-MM-dd HH:mm:ss". */
    public String lastUsed;
    public String note;
    /** The server's id of the card paying (Card.cardId). */
    public String cardId;

    public LocationDetails() {
    }

    private LocationDetails(Parcel in) {
        _id = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        description = in.readString();
        googleId = in.readString();
        house = in.readString();
        houseRequired = in.readInt() == 1;
        postcode = in.readString();
        numberOfPassengers = in.readInt();
        vehicleType = in.readString();
        vehicleTypeName = in.readString();
        lastUsed = in.readString();
        note = in.readString();
        cardId = in.readString();
    }

    /**
     * The house (when known and not the street itself) and the first part of the description,
     * e.g. "12 Station Road".
     */
    public String getTitle() {
        String first = description == null ? "" : description.split(",", 2)[0].trim();
        return TextUtils.isEmpty(house) || house.equals(first) ? first : house + " " + first;
    }

    /**
     * The postcode, or else the description after its first comma ("" when there is none).
     */
    public String getSubTitle() {
        if (!TextUtils.isEmpty(postcode)) {
            return postcode;
        }
        int comma = description == null ? -1 : description.indexOf(',');
        return comma < 0 ? "" : description.substring(comma + 1).trim();
    }

    /**
     * The booking request body for this pickup, paid by the card (or null) to the destination (or null).
     */
    public HashMap<String, String> preparePostParams(Card card, LocationDetails destination) {
        HashMap<String, String> params = prepareUserParams();
        params.put("pickupLatitude", String.valueOf(latitude));
        params.put("pickupLongitude", String.valueOf(longitude));
        params.put("pickupDescription", description);
        params.put("pickupHouse", house);
        params.put("date", lastUsed);
        params.put("note", note);
        params.put("numberOfPassengers", String.valueOf(numberOfPassengers));
        if (!TextUtils.isEmpty(vehicleType)) {
            params.put("vehicle_type", vehicleType);
        }
        if (card != null) {
            params.put("cardId", card.cardId);
        }
        if (destination != null) {
            params.put("destLatitude", String.valueOf(destination.latitude));
            params.put("destLongitude", String.valueOf(destination.longitude));
            params.put("destDescription", destination.description);
        }
        return params;
    }

    /**
     * Zone-info request by address: the coordinates, taxiCompanyId, uuid and address.
     */
    public HashMap<String, String> prepareZoneInfoParams() {
        HashMap<String, String> params = prepareZoneInfoParamsLocation();
        params.put("address", description);
        return params;
    }

    /**
     * Zone-info request by coordinates: latitude, longitude, taxiCompanyId and uuid.
     */
    public HashMap<String, String> prepareZoneInfoParamsLocation() {
        HashMap<String, String> params = prepareUserParams();
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        return params;
    }

    /**
     * The keys naming a pickup the server holds; the map can take more keys.
     */
    public static HashMap<String, String> prepareCommonParams(long bookPickupId, long teleAtlasId, long bookPostCodeTaxiCompanyId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("bookPickupId", String.valueOf(bookPickupId));
        params.put("teleAtlasId", String.valueOf(teleAtlasId));
        params.put("bookPostCodeTaxiCompanyId", String.valueOf(bookPostCodeTaxiCompanyId));
        return params;
    }

    private static HashMap<String, String> prepareUserParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(description);
        dest.writeString(googleId);
        dest.writeString(house);
        dest.writeInt(houseRequired ? 1 : 0);
        dest.writeString(postcode);
        dest.writeInt(numberOfPassengers);
        dest.writeString(vehicleType);
        dest.writeString(vehicleTypeName);
        dest.writeString(lastUsed);
        dest.writeString(note);
        dest.writeString(cardId);
    }
}
