/*
 * Wraps the private SharedPreferences file "settings" with typed getters and setters, one key
 * constant each, plus values read from resources and the build. Every setter writes with apply(),
 * so getters in this process see the new value at once while the disk write happens in the
 * background. The constructor is package-private; AmberApp makes the instance.
 */
package uk.co.beldanor.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.R;

/**
 * The user's and the app's settings, kept in the SharedPreferences file "settings".
 */
public class Settings {

    /**
     * These strings are the stored keys, so renaming one loses the value saved under the old name.
     */
    private static final String UUID_KEY = "uuid";
    private static final String SIGNED_IN = "signed_in";
    private static final String WAITING_FOR_CODE = "waiting_for_code";
    private static final String USER_NAME = "user_name";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String EMAIL = "email";
    private static final String CARD_FIRST_LAUNCH = "card_first_launch";
    private static final String CARD_FIRST_PAY = "card_first_pay";
    private static final String DEFAULT_TIP_ENABLED = "default_tip_enabled";
    private static final String DEFAULT_TIP_PERCENTAGE = "default_tip_percentage";
    private static final String API_URL = "api_url";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    Settings(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * The device's id towards the server: made once, then kept.
     */
    public synchronized String obtainUuid() {
        // synchronized so that two threads which both find no uuid cannot each make and store a
        // different one.
        String uuid = mPrefs.getString(UUID_KEY, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPrefs.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public String getTaxiCompanyId() {
        // Fixed per build in resources rather than stored, so there is no setter for it.
        return mContext.getString(R.string.taxi_company_id);
    }

    public String getGCMSender() {
        return mContext.getString(R.string.gcm_sender);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean isSignedIn() {
        return mPrefs.getBoolean(SIGNED_IN, false);
    }

    public void setSignedInd(boolean signedIn) {
        mPrefs.edit().putBoolean(SIGNED_IN, signedIn).apply();
    }

    public boolean isWaitingForCode() {
        return mPrefs.getBoolean(WAITING_FOR_CODE, false);
    }

    public void setWaitingForCode(boolean waiting) {
        mPrefs.edit().putBoolean(WAITING_FOR_CODE, waiting).apply();
    }

    public String getUserName() {
        // Defaults to "" rather than null, as getPhoneNumber and getEmail also do.
        return mPrefs.getString(USER_NAME, "");
    }

    public void setUserName(String name) {
        mPrefs.edit().putString(USER_NAME, name).apply();
    }

    /**
     * Never null: "" before registration.
     */
    public String getPhoneNumber() {
        return mPrefs.getString(PHONE_NUMBER, "");
    }

    public void setPhoneNumber(String phone) {
        mPrefs.edit().putString(PHONE_NUMBER, phone).apply();
    }

    public String getEmail() {
        return mPrefs.getString(EMAIL, "");
    }

    public void setUserMail(String email) {
        mPrefs.edit().putString(EMAIL, email).apply();
    }

    public boolean getCardFirstLaunch() {
        // Defaults to true, so it reads as a first launch until it is set to false.
        return mPrefs.getBoolean(CARD_FIRST_LAUNCH, true);
    }

    public void setCardFirstLaunch(boolean firstLaunch) {
        mPrefs.edit().putBoolean(CARD_FIRST_LAUNCH, firstLaunch).apply();
    }

    public boolean getCardFirstPay() {
        return mPrefs.getBoolean(CARD_FIRST_PAY, true);
    }

    public void setCardFirstPay(boolean firstPay) {
        mPrefs.edit().putBoolean(CARD_FIRST_PAY, firstPay).apply();
    }

    public boolean getDefaultTipEnabled() {
        return mPrefs.getBoolean(DEFAULT_TIP_ENABLED, false);
    }

    public void setDefaultTipsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(DEFAULT_TIP_ENABLED, enabled).apply();
    }

    public Integer getDefaultTipPercentage() {
        // Returns 10 when nothing has been stored, boxed into the Integer return type.
        return mPrefs.getInt(DEFAULT_TIP_PERCENTAGE, 10);
    }

    public void setDefaultTipPercentage(int percentage) {
        mPrefs.edit().putInt(DEFAULT_TIP_PERCENTAGE, percentage).apply();
    }

    /**
     * The server's base URL, ending with "/": BuildConfig.API_URL unless another was set.
     */
    public String getApiUrl() {
        return mPrefs.getString(API_URL, BuildConfig.API_URL);
    }

    public void setApiUrl(String url) {
        // Example: "host/api" is stored as "host/api/", while "host/api/" is stored unchanged. At
        // most one slash is added, so relative paths can be appended directly.
        mPrefs.edit().putString(API_URL, url.endsWith("/") ? url : url + "/").apply();
    }
}
