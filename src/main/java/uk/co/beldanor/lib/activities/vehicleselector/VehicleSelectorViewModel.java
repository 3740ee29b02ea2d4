package uk.co.beldanor.lib.activities.vehicleselector;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One vehicle type offered by the server, with its price range when the server gave one (NaN
 * otherwise).
 */
public class VehicleSelectorViewModel implements Serializable {

    private final String vehicleType;
    private final String description;
    private final int passengers;
    private final double minimumPrice;
    private final double maximumPrice;

    /** From one entry of the server's "vehicleTypes" array. */
    public VehicleSelectorViewModel(JSONObject json) {
        vehicleType = json.optString("number");
        description = json.optString("description");
        passengers = json.optInt("passengers");
        minimumPrice = json.optDouble("minimumPrice");
        maximumPrice = json.optDouble("maximumPrice");
    }

    /** The type's number, as the booking sends it in vehicle_type. */
    public String getVehicleType() {
        return vehicleType;
    }

    public String getDescription() {
        return description;
    }

    public int getPassengers() {
        return passengers;
    }

    public double getMinimumPrice() {
        return minimumPrice;
    }

    public double getMaximumPrice() {
        return maximumPrice;
    }
}
