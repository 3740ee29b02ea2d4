/*
 * Shows an AlertDialog that lists the account names in list order and maps the tapped row back to
 * the Account at the same index. Nothing is stored between calls; each call builds and shows a new
 * dialog.
 */
package uk.co.beldanor.lib.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.account_models.Account;

/**
 * Lets the user pick one of several business accounts by name.
 */
public class AccountPickerDialog {

    /**
     * Only the static method is used, so no instances are made.
     */
    private AccountPickerDialog() {
    }

    public interface Callback {
        void onAccountSelected(Account account);
    }

    /** Shows the picker; choosing an account closes it and calls back. */
    public static void setupAccountPickerDialog(Activity activity, final List<Account> accounts, final Callback callback) {
        // names[i] matches accounts.get(i), and the list must not change while the dialog is open,
        // because the tapped index is looked up in it.
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.account_picker_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" is the 0-based row index.
                        callback.onAccountSelected(accounts.get(which));
                    }
                })
                .show();
    }
}
