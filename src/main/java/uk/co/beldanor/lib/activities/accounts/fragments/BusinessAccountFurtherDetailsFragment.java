/*
 * Dialog for a business account's extra fields. onCreateView adds one EditText per AccountField,
 * in the account's field order, prefilled with the stored value and hinted with the field name.
 * Book now writes each trimmed input back to its field inside a Realm transaction, closes that
 * Realm, then hands the account to the host through the listener set in onAttach.
 */
package uk.co.beldanor.lib.activities.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountField;

/**
 * Shows a business account's further details (e.g. a cost centre) for input. "Book now" stores
 * the values in the account and tells the host, which must implement
 * OnFragmentInteractionListener.
 */
public class BusinessAccountFurtherDetailsFragment extends DialogFragment {

    private Account mAccount;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onBusinessDetailsFragmentInteraction_bookNow(Account account);
    }

    public static BusinessAccountFurtherDetailsFragment newInstance(Account account) {
        BusinessAccountFurtherDetailsFragment fragment = new BusinessAccountFurtherDetailsFragment();
        fragment.mAccount = account;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement the listener.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_details, container, false);
        ((TextView) view.findViewById(R.id.txt_business_account_name)).setText(mAccount.getName());
        LinearLayout fieldsLayout = view.findViewById(R.id.ly_business_fields);
        // Index i of this list matches index i of getFields(), which the transaction below relies
        // on to pair each input with its field.
        final List<EditText> inputs = new ArrayList<>();
        for (AccountField field : mAccount.getFields()) {
            EditText input = new EditText(getContext());
            input.setHint(field.getName());
            input.setText(field.getValue());
            fieldsLayout.addView(input);
            inputs.add(input);
        }
        view.findViewById(R.id.btn_business_book_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Realm realm = Realm.getDefaultInstance();
                // executeTransaction runs the block on this thread and commits before returning,
                // so the host sees the new values. Realm allows changes to managed objects only
                // inside such a write transaction.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (int i = 0; i < inputs.size(); i++) {
                            mAccount.getFields().get(i).setValue(inputs.get(i).getText().toString().trim());
                        }
                    }
                });
                // Each getDefaultInstance call must be matched by a close.
                realm.close();
                mListener.onBusinessDetailsFragmentInteraction_bookNow(mAccount);
            }
        });
        return view;
    }
}
