/*
 * Runs the registration screen: the user enters a phone number, a name and optionally an email and
 * referral code, and the details are posted to the server. A text watcher re-checks the fields on
 * every edit and shows the done layout only while they look valid. Pressing it, or Enter on the
 * last visible field, makes onConfirm build a parameter map and start a RegistrationTask. That
 * task's result then leads to onRegistrationSuccess, which saves the details, stores any returned
 * voucher through Realm and moves on to the confirmation screen, or to onRegistrationFailed, which
 * re-enables the form and shows the error. The privacy policy text slides over the form and
 * borrows the same done layout as its close button.
 */
package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;

import io.realm.Realm;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.promos.PromotionRepositoryImpl;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;

public class RegistrationActivity extends AmberActivity implements Animation.AnimationListener {

    private static final String TAG = "RegistrationActivity";
    /**
     * Application context, used by onConfirm to read the saved GCM preferences.
     */
    public Context context;
    /**
     * Pending registration request; onDestroy cancels it so no result arrives after the screen is
     * gone.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * onRegistrationSuccess reads the saved account details back from this map rather than from
     * the server reply. Each attempt empties it before filling it.
     */
    private HashMap<String, String> mParams = new HashMap<>();
    private EditText mNumber;
    private EditText mName;
    private EditText mEmail;
    private ImageView mIvReferral;
    private EditText mEtReferralCode;
    /**
     * Shown by RegistrationTask only when the device is online, and dismissed when the task
     * finishes.
     */
    private ProgressDialog pd;
    private TextView mPrivacyPolicy;
    private TextView txtTitle;
    private TextView mTvReferralOptional;
    private RelativeLayout lyDone;
    private ActionBar mActionBar;
    private FrameLayout mRootView;
    /**
     * Decides what a click on lyDone means: close the policy while true, submit the form while
     * false.
     */
    private boolean showPrivacyPolicy = false;
    /**
     * Written by CustomTextWatcher; hidePolicy reads it to keep lyDone visible as the submit
     * control when the fields are valid.
     */
    private boolean isValidated = false;
    private Button btnRegister;
    /**
     * Opened at the end of onCreate and closed in onDestroy; storePromotionCode writes through it.
     */
    private Realm mRealm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_registration);

        setSupportActionBar(findViewById(R.id.actionBar));

        context = getApplicationContext();

        // Content root of the window, used by the UiUtils field lookups and the permission check.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_register_progress));

        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_registration);

        mPrivacyPolicy = findViewById(R.id.txt_privacy);
        txtTitle = findViewById(R.id.actionbar_title);


        mNumber = findViewById(R.id.etxt_number);
        mName = findViewById(R.id.etxt_name);
        mEmail = findViewById(R.id.etxt_email);
        mIvReferral = findViewById(R.id.ic_gift);
        mEtReferralCode = findViewById(R.id.etReferralCode);
        mTvReferralOptional = findViewById(R.id.tvReferallOptional);

        lyDone = findViewById(R.id.ly_done);
        // One control with two roles, chosen by showPrivacyPolicy at the time of the click.
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showPrivacyPolicy) {
                    hidePolicy();
                } else {
                    // onConfirm never reads its view argument, so null is passed when it is called
                    // from code.
                    onConfirm(null);
                }
            }
        });

        // Each field gets its own watcher, but every watcher re-validates all three fields, so an
        // edit to one field can show or hide lyDone.
        mNumber.addTextChangedListener(new CustomTextWatcher());
        mName.addTextChangedListener(new CustomTextWatcher());
        mEmail.addTextChangedListener(new CustomTextWatcher());

        btnRegister = findViewById(R.id.btn_register);
        // The register button stays hidden; submission goes through lyDone or the Enter-key
        // listeners set up in initUI.
        btnRegister.setVisibility(View.GONE);

        // Initialize UI
        txtTitle.setText(getString(R.string.lb_registration));
        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

        new MarketService(this).level(MarketService.REVISION).checkVersion();
        initUI();


        makeHomeButtonClickable();

        // Opened last, so mRealm is ready before any registration reply can call
        // storePromotionCode.
        mRealm = Realm.getDefaultInstance();
    }

    /**
     * Builds a Promotion from the server's voucher object and saves it. Missing text fields become
     * empty strings, a missing "valid" becomes false and a missing "type" becomes 0, as org.json's
     * opt methods do. A bad date or a missing discount only leaves that part unset; the promotion
     * is stored either way.
     */
    private void storePromotionCode(JSONObject voucher) {
        Promotion promotion = new Promotion();

        promotion.setTitle(voucher.optString("title"));
        promotion.setDescription(voucher.optString("description"));
        promotion.setCode(voucher.optString("code"));


        // A missing "expiration" gives an empty string, which fails to parse, so it is logged and
        // the expiration is left unset.
        String expirationRaw = voucher.optString("expiration");
        // The month is read as an English text abbreviation, as the server sends it, whatever the
        // device's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            format.parse(expirationRaw);
            promotion.setExpiration(format.parse(expirationRaw));
        } catch (ParseException e) {
            Timber.e(e);
        }

        promotion.setValid(voucher.optBoolean("valid"));
        promotion.setType(voucher.optInt("type"));

        try {
            // getJSONObject and the typed getters throw if "discount", "off" or "type" is missing
            // or has the wrong type, so the discount is skipped as a whole rather than half
            // filled.
            JSONObject jDiscount = voucher.getJSONObject("discount");
            Discount discount = new Discount();
            discount.setOff(jDiscount.getDouble("off"));
            discount.setType(jDiscount.getInt("type"));

            promotion.setDiscount(discount);
        } catch (JSONException e) {
            Timber.e(e);
        }

        // Uses the activity's Realm instance, so this must run after onCreate and before onDestroy
        // closes it.
        new PromotionRepositoryImpl(mRealm).storePromotion(promotion);
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    @Override
    protected void onDestroy() {
        // With an AsyncTask cancelled, onPostExecute is not called, so no success or failure
        // handling runs on a destroyed activity.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
        // Closed after super.onDestroy, as the last step of teardown.
        mRealm.close();
    }

    private void makeHomeButtonClickable() {
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setReferralCodeVisible(){
        // Boolean.valueOf is true only for "true" in any letter case; any other value leaves the
        // visibility of the three referral views unchanged here.
        if (Boolean.valueOf(getString(R.string.app_promos_is_enabled))){
            mEtReferralCode.setVisibility(View.VISIBLE);
            mIvReferral.setVisibility(View.VISIBLE);
            mTvReferralOptional.setVisibility(View.VISIBLE);
        }
    }

    private void initUI() {
        Drawable phoneIcon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_phone, R.color.registration_icons);
        Drawable nameIcon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_name, R.color.registration_icons);
        Drawable doneIcon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);

        ((ImageView) findViewById(R.id.imgDone)).setImageDrawable(doneIcon);
        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(phoneIcon);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(nameIcon);
        ImageView emailIc = findViewById(R.id.email_ic);

        setReferralCodeVisible();

        // Prefills the form from the saved settings, so a user who registered before starts with
        // the previous values.
        Settings setting = AmberApp.getSettings();

        mNumber.setText(setting.getPhoneNumber());
        mName.setText(setting.getUserName());

        TextView privacyPolicy = findViewById(R.id.txt_privacy);
        // The policy text is a format string filled with the company names and then rendered as
        // HTML.
        privacyPolicy.setText(Html.fromHtml(String.format(getString(R.string.privacyPolicy),
                getString(R.string.company_name),
                getString(R.string.company_short_name)
        )));

        // The same flag is read again in onConfirm, so it decides both which fields show and
        // whether email is sent. Enter submits from the last visible field: the name when email is
        // hidden, the email when promotions are off, the referral code otherwise.
        final boolean email = Boolean.valueOf(getString(R.string.app_user_email_is_shown));
        if (!email) {
            mEmail.setVisibility(View.GONE);
            emailIc.setVisibility(View.GONE);
            mName.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        onConfirm(null);
                    }

                    // Returning false lets the key event carry on to the field's normal handling
                    // after the submit.
                    return false;
                }
            });
        } else {
            mEmail.setText(setting.getEmail());
            emailIc.setImageDrawable(UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email, R.color.registration_icons));

            boolean promos = Boolean.valueOf(getString(R.string.app_promos_is_enabled));

            if (!promos) {
                mEmail.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            onConfirm(null);
                        }

                        return false;
                    }
                });
            } else {
                mEtReferralCode.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            onConfirm(null);
                        }

                        return false;
                    }
                });
            }
        }
        DevUtils.showKeyboard(R.id.etxt_number, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the policy first, if it is visible; only otherwise does the default
        // handling run.
        if (item.getItemId() == android.R.id.home) {
            if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                hidePolicy();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void onHome(View view) {
    }

    /**
     * Builds the request from the form and starts RegistrationTask. A failed field check throws
     * ValidationException, which is logged, so no request is sent. Email is added only when the
     * field is shown and non-empty, and the referral code only when typed. The app version is left
     * out if the package lookup fails. The task receives mParams itself, which
     * onRegistrationSuccess later reads back.
     */
    public void onConfirm(View view) {
        try {
            // Without clearing, an email or referral code from an earlier attempt would be sent
            // again after the user emptied that field.
            mParams.clear();
            String mobileNumber = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number, getString(R.string.err_wrong_mobile), false);
            String validName = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), false);
            if (Boolean.valueOf(getString(R.string.app_user_email_is_shown))) {
                String email =
                        UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email), false, false);
                if (!TextUtils.isEmpty(email)) {
                    mParams.put("email", email);
                }
            }
            mParams.put("name", validName);
            mParams.put("telephone", mobileNumber);

            // An empty string is sent when no GCM registration id has been saved yet.
            String registrationID = AmberGCMUtilites.getGCMPreferences(context).getString("regId", "");

            mParams.put("notificationDeviceId", registrationID);
            mParams.put("os", "0");
            mParams.put("osVersion", AmberApp.getSettings().getOsVersion());
            mParams.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            mParams.put("uuid", AmberApp.getSettings().obtainUuid());
            if (!TextUtils.isEmpty(mEtReferralCode.getText())) {
                mParams.put("referralCode", mEtReferralCode.getText().toString());
            }

            try {
                PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                mParams.put("appVersion", String.valueOf(info.versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                AmberLog.e(TAG, "onConfirm", e);
            }

            // The reply is handled on the UI thread in RegistrationTask.onPostExecute.
            mTask = new RegistrationTask().execute(mParams);
        } catch (UiUtils.ValidationException e) {
            AmberLog.e(TAG, "onConfirm", e);
        }
    }

    /**
     * Handle successful registration.
     */
    private void onRegistrationSuccess(JSONObject jResponse) {
        // Save the account details
        Settings settings = AmberApp.getSettings();

        // The saved values are the ones that were sent, not values echoed by the server.
        settings.setPhoneNumber(mParams.get("telephone"));
        settings.setUserName(mParams.get("name"));
        if (mParams.get("email") != null) {
            settings.setUserMail(mParams.get("email"));
        }

        // The voucher is looked up only when a referral code was sent. A reply without "voucher"
        // is logged, and registration still counts as a success.
        if (mParams.get("referralCode") != null) {
            try {
                storePromotionCode(jResponse.getJSONObject("voucher"));
            } catch (JSONException e) {
                Timber.e(e);
            }
        }
        DevUtils.hideKeyboard(R.id.etxt_number, this);

        // Of to the inside
        startActivity(new Intent(this, ConfirmationActivity.class));
        // finish removes this screen, so back from the confirmation screen does not come back to
        // the form.
        finish();
    }

    /**
     * Re-enable the UI and show the error.
     */
    private void onRegistrationFailed(@Nullable String message) {
        // Undoes the setUiEnabled(false) from onPreExecute. When the device was offline the form
        // was never disabled, and this call has no further effect.
        setUiEnabled(true);

        // A null message, from a reply that is not valid JSON, falls back to the generic
        // registration error.
        if (message == null) {
            ErrorActivity.show(this, getString(R.string.smth_wrong_register), true, false);
        } else {
            ErrorActivity.show(this, message, true, false);
        }

        Analytics.logEvent("REGISTRATION_FAILED");
    }

    /**
     * Opens the policy only when it is hidden, so repeated taps do not restart the slide-up
     * animation.
     */
    public void onPolicyClick(View view) {
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open policy instead of leaving the screen.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears focus and error marks and hides the keyboard so nothing covers the policy. lyDone is
     * made visible so it can act as the close control, and the listener updates the title when the
     * slide ends.
     */
    private void showPolicy() {
        mNumber.clearFocus();
        mNumber.setError(null);
        mName.clearFocus();
        mName.setError(null);
        mEmail.clearFocus();
        mEmail.setError(null);

        DevUtils.hideKeyboard(R.id.etxt_number, this);

        lyDone.setVisibility(View.VISIBLE);
        mPrivacyPolicy.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        // The fixed duration overrides whatever the animation resource sets.
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);

        showPrivacyPolicy = true;
        // Asks for the options menu to be rebuilt for the policy state.
        invalidateOptionsMenu();
    }

    private void hidePolicy() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        animation.setDuration(500);
        animation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(animation);

        // Visibility becomes GONE right away, so by onAnimationEnd the title check sees the policy
        // as hidden and restores the registration title.
        mPrivacyPolicy.setVisibility(View.GONE);
        // With valid fields lyDone stays visible and, now that showPrivacyPolicy is false, works
        // as the submit control again.
        if (!isValidated) {
            lyDone.setVisibility(View.GONE);
        }

        showPrivacyPolicy = false;
        invalidateOptionsMenu();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The title follows the policy's visibility at the end of each slide, whether up or down.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            mActionBar.setTitle(R.string.lb_privacy_policy);
        } else {
            mActionBar.setTitle(R.string.lb_registration);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * Background task which sends current account details to the server.
     */
    class RegistrationTask extends AsyncTask<HashMap<String, String>, Void, String> {

        /**
         * Written on the UI thread in onPreExecute and read by doInBackground on the worker
         * thread.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // When offline only a toast is shown: the form stays enabled and the progress dialog
            // stays hidden.
            if (!ServerFacade.isOnline(RegistrationActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(RegistrationActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;

                setUiEnabled(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {

            // Offline, the request is skipped and null is returned, so onPostExecute reports
            // "Server unavailable" after the toast.
            if (!isNetworkAvailable) return null;

            try {
                // POSTs the parameter map to the registration path; IO and HTTP failures are
                // logged and turned into null.
                return ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/register", params[0]);
            } catch (IOException e) {
                AmberLog.e(TAG, "RegistrationTask.doInBackground", e);
            } catch (HttpFailException e) {
                AmberLog.e(TAG, "RegistrationTask.doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            AmberLog.d(TAG, "Response: " + response);
            pd.dismiss();

            // Null covers both the offline case and a failed request; each shows the same "Server
            // unavailable" message.
            if (response == null) {
                onRegistrationFailed("Server unavailable");
                return;
            }

            try {
                JSONObject reply = new JSONObject(response);

                // The request counts as success only when "success" is the integer 1. Any other
                // value takes the failure path. A non-JSON body or a missing "success" field lands
                // in the catch below, which shows the generic registration error.
                if (reply.getInt("success") == 1) {
                    onRegistrationSuccess(reply);

                    // Focus is cleared after the success handling has already started the
                    // confirmation screen and called finish.
                    mNumber.clearFocus();
                    mName.clearFocus();
                    mEmail.clearFocus();

                } else {
                    // A server-supplied "message" is shown as it is; without one the generic
                    // registration error is used.
                    onRegistrationFailed(reply.optString("message", getString(R.string.smth_wrong_register)));
                }
            } catch (JSONException e) {
                AmberLog.e(TAG, "RegistrationTask.onPostExecuteError", e);
                onRegistrationFailed(null);
            }
        }
    }

    /**
     * Toggles the name, number and email fields and the hidden register button together, for the
     * time a request is in flight.
     */
    public void setUiEnabled(boolean enabled) {
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_number, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.btn_register, enabled);
    }

    /**
     * Re-checks all three fields after any edit and shows lyDone only when all of them pass.
     */
    private class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String mobileNumber = UiUtils.getValidMobileNumber(mRootView, R.id.etxt_number, getString(R.string.err_wrong_mobile), true);
                String name = UiUtils.getValidName(mRootView, R.id.etxt_name, getString(R.string.err_wrong_name), true);
                String email = UiUtils.getValidEmail(mRootView, R.id.etxt_email, getString(R.string.err_wrong_email), false, true);

                // The string "-1" is taken as the mark of an invalid field; all three results must
                // differ from it. For example, a valid number and name with "-1" for email hides
                // lyDone and sets isValidated to false.
                if (!mobileNumber.equals("-1") && !name.equals("-1") && !email.equals("-1")) {
                    lyDone.setVisibility(View.VISIBLE);
                    isValidated = true;
                } else {
                    lyDone.setVisibility(View.GONE);
                    isValidated = false;
                }
            } catch (UiUtils.ValidationException e) {
                lyDone.setVisibility(View.GONE);
                isValidated = false;
            }
        }
    }
}
