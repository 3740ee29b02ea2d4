/*
 * Reads the stored vehicle types when the dialog is created and lists their descriptions, or shows
 * only a message when none are stored. The JSONArray read at creation is the one the click handler
 * indexes, so rows and types stay aligned while the dialog is open. A tap is routed by the type's
 * passenger count. The callback field, set by setCallback, is not kept when the fragment is
 * recreated.
 */
package uk.co.beldanor.lib.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.services.VehicleTypeSyncService;

/**
 * Lists the vehicle types that VehicleTypeSyncService stored. A type for more than SALOON_SEATS
 * passengers goes through changeVehicleTypeWithWarning (with its passenger count), so the host
 * can warn first; any other is applied with changeVehicleType.
 */
public class ChooseVehicleDialogFragment extends DialogFragment {

    /**
     * This is the same threshold as in ChoosePassengerDialogFragment, declared separately here.
     */
    private static final int SALOON_SEATS = 4;

    private Callback mCallback;

    public interface Callback {
        void changeVehicleType(String description, String number);

        void changeVehicleTypeWithWarning(int passengers, String description, String number);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final JSONArray types = VehicleTypeSyncService.getVehicleTypes(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.choose_vehicle_title);
        // The list is empty before the first sync or when the stored text cannot be parsed.
        if (types.length() == 0) {
            return builder.setMessage(R.string.choose_vehicle_none).create();
        }
        String[] names = new String[types.length()];
        for (int i = 0; i < names.length; i++) {
            // optString gives "" when a type has no description.
            names[i] = types.optJSONObject(i).optString("description");
        }
        return builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject type = types.optJSONObject(which);
                // optInt gives 0 when "passengers" is missing or not a number, so such a type goes
                // to changeVehicleType; 7 triggers the warning path and 4 does not.
                int passengers = type.optInt("passengers");
                if (passengers > SALOON_SEATS) {
                    mCallback.changeVehicleTypeWithWarning(passengers, type.optString("description"), type.optString("number"));
                } else {
                    // The number is read as a string, "" when it is missing, and is passed on
                    // unchanged.
                    mCallback.changeVehicleType(type.optString("description"), type.optString("number"));
                }
            }
        }).create();
    }
}
