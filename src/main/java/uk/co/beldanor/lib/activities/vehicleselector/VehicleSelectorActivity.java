/*
 * Starts one background load of vehicle types when the screen is created, and fills the list only
 * when that load succeeds. The task parses into its own list; on the main thread that list is then
 * copied into mTypes and drawn as one row per type, in order, so list positions match mTypes
 * indexes. Tapping a row returns that type with a passenger count fitted to it. A failed load
 * replaces the progress bar with an error text.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Lists the vehicle types the server offers for the request in the extra "vehicleTypesRequest".
 * Choosing one finishes with RESULT_OK, the type in "VehicleModel" and the passenger count in
 * "PassengerNumber"; Back cancels.
 */
public class VehicleSelectorActivity extends AppCompatActivity {

    private static final String EXTRA_PASSENGERS = "passengerNumber";
    private static final String EXTRA_CURRENT = "currentVehicle";

    /**
     * Written once, on the main thread, from a successful load. The click listener indexes it by
     * list position.
     */
    private final List<VehicleSelectorViewModel> mTypes = new ArrayList<>();

    public static Intent getVehicleSelectorInstance(Context context, int passengerNumber, VehicleSelectorViewModel current) {
        Intent intent = new Intent(context, VehicleSelectorActivity.class);
        intent.putExtra(EXTRA_PASSENGERS, passengerNumber);
        intent.putExtra(EXTRA_CURRENT, current);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_vehicle_selector);
        setSupportActionBar(findViewById(R.id.actionBar));
        setTitle(R.string.vehicle_selector_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ListView) findViewById(R.id.lv_vehicle_types)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Using position directly as an index holds because showTypes adds exactly one row
                // per type, in the same order.
                choose(mTypes.get(position));
            }
        });
        // getVehicleSelectorInstance does not set this extra, so the launching code must add the
        // request under "vehicleTypesRequest" itself. The task reads it as requests[0].
        new VehicleTypesTask().execute((VehicleTypesRequest) getIntent().getSerializableExtra("vehicleTypesRequest"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // No result is set here, so the caller gets RESULT_CANCELED, the same as for Back.
        finish();
        return true;
    }

    /** Keeps the given passenger count when the type holds it, else the type's capacity. */
    private void choose(VehicleSelectorViewModel type) {
        // Example: given 5 with a type that holds 4 returns 4, and given 2 returns 2. With no
        // extra, given is 0 and the type's capacity of 4 is returned.
        int given = getIntent().getIntExtra(EXTRA_PASSENGERS, 0);
        Intent data = new Intent();
        data.putExtra("VehicleModel", type);
        data.putExtra("PassengerNumber", given > 0 && given <= type.getPassengers() ? given : type.getPassengers());
        setResult(RESULT_OK, data);
        finish();
    }

    private void showTypes() {
        VehicleSelectorViewModel current = (VehicleSelectorViewModel) getIntent().getSerializableExtra(EXTRA_CURRENT);
        List<String> rows = new ArrayList<>();
        // Stays at INVALID_POSITION when no type matches the current one, and the call at the end
        // then passes false for it.
        int checked = AdapterView.INVALID_POSITION;
        for (VehicleSelectorViewModel type : mTypes) {
            String row = getString(R.string.vehicle_selector_row, type.getDescription(), type.getPassengers());
            // optDouble gives NaN for a missing price, so the range line appears only when both
            // ends are present.
            if (!Double.isNaN(type.getMinimumPrice()) && !Double.isNaN(type.getMaximumPrice())) {
                row += "\n" + UiUtils.formatAmount(type.getMinimumPrice()) + " - " + UiUtils.formatAmount(type.getMaximumPrice());
            }
            // Types are matched by number with equals. optString never returns null, so the call
            // is safe on any loaded type.
            if (current != null && current.getVehicleType().equals(type.getVehicleType())) {
                checked = rows.size();
            }
            rows.add(row);
        }
        ListView list = findViewById(R.id.lv_vehicle_types);
        // The error text doubles as the empty view, so a successful load that returns no types
        // still shows that view.
        list.setEmptyView(findViewById(R.id.txt_vehicle_types_error));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
        list.setItemChecked(checked, checked >= 0);
    }

    /**
     * Loads the vehicle types; the result is the error text to show, or null once mTypes is
     * filled.
     */
    private class VehicleTypesTask extends AsyncTask<VehicleTypesRequest, Void, String> {

        /**
         * The task parses into its own list rather than mTypes, so mTypes is touched only on the
         * main thread and stays empty if parsing fails halfway.
         */
        private final List<VehicleSelectorViewModel> mLoaded = new ArrayList<>();

        @Override
        protected String doInBackground(VehicleTypesRequest... requests) {
            try {
                JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                        "private/mobileapp/vehicletypes", requests[0].toParams());
                if (!APIURL.isResponseSuccessful(json)) {
                    // A reply flagged as failed shows the server's "message" when it has one, and
                    // the generic text otherwise.
                    return json.optString("message", getString(R.string.vehicle_selector_failed));
                }
                JSONArray types = json.getJSONArray("vehicleTypes");
                for (int i = 0; i < types.length(); i++) {
                    // A malformed entry throws JSONException, which fails the whole load rather
                    // than skipping that one entry.
                    mLoaded.add(new VehicleSelectorViewModel(types.getJSONObject(i)));
                }
                return null;
            } catch (IOException | HttpFailException | JSONException e) {
                return getString(R.string.vehicle_selector_failed);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            findViewById(R.id.pb_vehicle_types).setVisibility(View.GONE);
            if (error == null) {
                mTypes.addAll(mLoaded);
                showTypes();
            } else {
                TextView message = findViewById(R.id.txt_vehicle_types_error);
                message.setText(error);
                message.setVisibility(View.VISIBLE);
            }
        }
    }
}
