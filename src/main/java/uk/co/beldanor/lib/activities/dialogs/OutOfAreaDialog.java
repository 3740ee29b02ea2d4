package uk.co.beldanor.lib.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import uk.co.beldanor.lib.R;

/**
 * Tells the user that the pickup is outside the service area. dismiss() is safe when not showing.
 */
public class OutOfAreaDialog extends AlertDialog {

    public OutOfAreaDialog(Context context) {
        super(context);
        setTitle(R.string.out_of_area_title);
        setMessage(context.getString(R.string.out_of_area_message));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
