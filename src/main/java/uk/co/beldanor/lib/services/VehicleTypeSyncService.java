/*
 * Runs on the IntentService worker thread, fetches the vehicle types with a GET through
 * ServerFacade, and saves the reply's "vehicleTypes" array as JSON text in private shared
 * preferences. getVehicleTypes reads that text back for ChooseVehicleDialogFragment, which
 * therefore shows whatever the last successful sync saved. Failures are only logged and leave the
 * earlier list in place.
 */
package uk.co.beldanor.lib.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import timber.log.Timber;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Fetches the company's vehicle types for the extras "uuid" and "taxiCompanyId" and keeps them
 * for the vehicle dialog (see getVehicleTypes).
 */
public class VehicleTypeSyncService extends IntentService {

    /**
     * The preferences file and the key share a value but are kept as separate constants.
     */
    private static final String PREFERENCES = "vehicle_types";
    private static final String KEY_TYPES = "vehicle_types";

    public VehicleTypeSyncService() {
        super("VehicleTypeSyncService");
    }

    /** The stored types as the server sent them (number, description, passengers); empty before a sync. */
    public static JSONArray getVehicleTypes(Context context) {
        try {
            // The "[]" default gives an empty array before the first sync, and text that cannot be
            // parsed also falls back to empty.
            return new JSONArray(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_TYPES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent when the service is restarted.
        if (intent == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // A missing extra gives null, which store leaves out of the query.
        params.put("uuid", intent.getStringExtra("uuid"));
        params.put("taxiCompanyId", intent.getStringExtra("taxiCompanyId"));
        try {
            JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/vehicletypes", params);
            // Only a reply judged successful replaces the list; a missing "vehicleTypes" key
            // throws JSONException, which is caught below, so nothing is written.
            if (APIURL.isResponseSuccessful(json)) {
                // apply() writes to disk asynchronously.
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                        .putString(KEY_TYPES, json.getJSONArray("vehicleTypes").toString()).apply();
            }
        } catch (IOException | HttpFailException | JSONException e) {
            Timber.w(e, "Vehicle types not synced");
        }
    }
}
