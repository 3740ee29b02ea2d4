/*
 * Builds the list of passenger counts each time the dialog is created and sends a tap to one of
 * the two callback methods by comparing the count with SALOON_SEATS. The callback lives in a field
 * set by setCallback and is not saved with the fragment, so after the fragment is recreated it
 * stays null until it is set again, and it must be set before any tap.
 */
package uk.co.beldanor.lib.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import uk.co.beldanor.lib.R;

/**
 * Lists 1 to MAX_PASSENGERS passengers. Up to SALOON_SEATS the count is applied at once
 * (changeNumPassengers); a larger count needs a bigger vehicle, so the host asks first
 * (showDialogPassengers). Both get the count.
 */
public class ChoosePassengerDialogFragment extends DialogFragment {

    /**
     * This gives rows "1" to "16".
     */
    private static final int MAX_PASSENGERS = 16;
    private static final int SALOON_SEATS = 4;

    private Callback mCallback;

    public interface Callback {
        void changeNumPassengers(int passengers);

        void showDialogPassengers(int passengers);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] counts = new String[MAX_PASSENGERS];
        for (int i = 0; i < MAX_PASSENGERS; i++) {
            // Row i shows i + 1, so no row offers zero passengers.
            counts[i] = String.valueOf(i + 1);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_passengers_title)
                .setItems(counts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" is 0-based, so tapping the fifth row gives which 4 and 5
                        // passengers; 5 is greater than 4, so showDialogPassengers runs.
                        int passengers = which + 1;
                        if (passengers > SALOON_SEATS) {
                            mCallback.showDialogPassengers(passengers);
                        } else {
                            mCallback.changeNumPassengers(passengers);
                        }
                    }
                })
                .create();
    }
}
