/*
 * Builds a non-cancelable AlertDialog around a house-entry form, shows it at once and hands the
 * trimmed text to the Callback on save. Saving never closes the dialog itself, so the caller
 * decides when input was accepted and closes it.
 */
package uk.co.beldanor.lib.view;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import uk.co.beldanor.lib.R;

/**
 * Asks for the house number or name of a pickup that needs one. The callback gets the text; the
 * caller closes the dialog with dismissUpdateHouseDialog.
 */
public class UpdateHouseDialog {

    private final AlertDialog mDialog;

    public interface Callback {
        void onSuccess(String house);
    }

    private UpdateHouseDialog(Activity activity, final Callback callback) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_update_house, null);
        final EditText house = view.findViewById(R.id.et_house);
        view.findViewById(R.id.btn_save_house).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = house.getText().toString().trim();
                // Blank or whitespace-only input keeps the dialog open with an error on the field
                // and does not call the callback.
                if (text.isEmpty()) {
                    house.setError(v.getContext().getString(R.string.update_house_required));
                } else {
                    callback.onSuccess(text);
                }
            }
        });
        // setCancelable(false) stops the back key from closing it, so the dialog stays up until
        // dismissUpdateHouseDialog is called.
        mDialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
    }

    /** Creates and shows the dialog. */
    public static UpdateHouseDialog setupUpdateHouseDialog(Activity activity, Callback callback) {
        UpdateHouseDialog dialog = new UpdateHouseDialog(activity, callback);
        dialog.mDialog.show();
        return dialog;
    }

    public void dismissUpdateHouseDialog() {
        mDialog.dismiss();
    }
}
