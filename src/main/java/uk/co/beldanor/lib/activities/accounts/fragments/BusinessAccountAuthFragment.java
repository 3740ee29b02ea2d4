package uk.co.beldanor.lib.activities.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.account_models.Account;

/**
 * Asks for a business account's user id and password and hands them to the host, which checks
 * them; the host can also be asked to delete the account. The host must implement
 * OnFragmentInteractionListener.
 */
public class BusinessAccountAuthFragment extends DialogFragment {

    private static final String ARG_PREFILL_USER = "prefillUser";

    private Account mAccount;
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onBusinessAuth_ValidateLogin(Account account, String userId, String password);

        void onBusinessAuth_deleteAccount(Account account);
    }

    /**
     * @param prefillUser true to start with the account's current user id filled in (e.g. when
     *                    the password was refused at booking time)
     */
    public static BusinessAccountAuthFragment newInstance(Account account, boolean prefillUser) {
        BusinessAccountAuthFragment fragment = new BusinessAccountAuthFragment();
        fragment.mAccount = account;
        Bundle args = new Bundle();
        args.putBoolean(ARG_PREFILL_USER, prefillUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_business_auth, container, false);
        ((TextView) view.findViewById(R.id.txt_business_account_name)).setText(mAccount.getName());
        final EditText userId = view.findViewById(R.id.et_business_user_id);
        final EditText password = view.findViewById(R.id.et_business_password);
        if (getArguments().getBoolean(ARG_PREFILL_USER) && mAccount.getCurrentUser() != null) {
            // The booking looks the user up by this id among the stored users, so it is not edited.
            userId.setText(mAccount.getCurrentUser().getUserId());
            userId.setEnabled(false);
        }
        view.findViewById(R.id.btn_business_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId.getText().toString().trim().isEmpty()) {
                    userId.setError(getString(R.string.business_auth_required));
                } else if (password.getText().toString().isEmpty()) {
                    password.setError(getString(R.string.business_auth_required));
                } else {
                    mListener.onBusinessAuth_ValidateLogin(mAccount, userId.getText().toString().trim(), password.getText().toString());
                }
            }
        });
        view.findViewById(R.id.btn_business_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBusinessAuth_deleteAccount(mAccount);
            }
        });
        return view;
    }
}
