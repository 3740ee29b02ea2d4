/*
 * Immutable, Serializable holder of a vehicle types query, so it can travel as an Intent extra. It
 * turns itself into the parameter map the request sends. The four-argument constructor leaves the
 * destination null, so toParams then sends the pickup only.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What VehicleSelectorActivity asks the server for: the vehicle types at a pickup, with prices
 * when a destination is given too.
 */
public class VehicleTypesRequest implements Serializable {

    private final String pickupLatitude;
    private final String pickupLongitude;
    private final String destLatitude;
    private final String destLongitude;
    private final String uuid;
    private final String taxiCompanyId;

    public VehicleTypesRequest(String pickupLatitude, String pickupLongitude, String destLatitude, String destLongitude,
                               String uuid, String taxiCompanyId) {
        this.pickupLatitude = pickupLatitude;
        this.pickupLongitude = pickupLongitude;
        this.destLatitude = destLatitude;
        this.destLongitude = destLongitude;
        this.uuid = uuid;
        this.taxiCompanyId = taxiCompanyId;
    }

    public VehicleTypesRequest(String pickupLatitude, String pickupLongitude, String uuid, String taxiCompanyId) {
        // Setting both destination fields to null is what toParams reads as no destination.
        this(pickupLatitude, pickupLongitude, null, null, uuid, taxiCompanyId);
    }

    /** The query parameters of GET private/mobileapp/vehicletypes; absent values are left out. */
    public HashMap<String, String> toParams() {
        HashMap<String, String> params = new HashMap<>();
        // The uuid, the company id and the pickup pair are always put, even when null. Only the
        // destination pair can be dropped.
        params.put("uuid", uuid);
        params.put("taxiCompanyId", taxiCompanyId);
        params.put("pickupLatitude", pickupLatitude);
        params.put("pickupLongitude", pickupLongitude);
        // Both parts are required: a destination with a latitude but no longitude sends neither.
        if (destLatitude != null && destLongitude != null) {
            params.put("destLatitude", destLatitude);
            params.put("destLongitude", destLongitude);
        }
        return params;
    }
}
