/*
 * Shows a splash image while, in parallel, making sure the device has a push-notification
 * registration ID, then routes the user onward. onCreate posts a delayed MSG_TIMEOUT and starts
 * registration. Registration either reuses a stored ID saved under the current app version, or
 * registers in an AsyncTask, reports the ID to the backend when signed in, and stores it. Both
 * paths set isRegistered and post MSG_REGISTER_PUSH_NOTIFICATION to the same Handler.
 * handleMessage routes and finishes only once the timeout has fired and registration has settled,
 * choosing confirmation, card onboarding, home or registration from the settings.
 */
package uk.co.beldanor.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.appsee.Appsee;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.services.VehicleTypeSyncService;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.DevUtils;

/**
 * Splash activity, when you launch the app. This activity show for a while
 * the background image and other important things
 *
 */
public class SplashActivity extends AmberActivity implements Handler.Callback {
    // Splash screen timer
    private static final int TIMEOUT = 1000;
    /**
     * Used instead of TIMEOUT when the delay_splash string resource reads as true.
     */
    private static final int LONG_TIMEOUT = 2000;

    private static final int MSG_TIMEOUT = 0;
    /**
     * Carries no data; it only makes handleMessage re-check whether both conditions now hold.
     */
    private static final int MSG_REGISTER_PUSH_NOTIFICATION = 1;

    /**
     * Built with this activity as its callback on the main thread, so both messages reach
     * handleMessage on the main looper.
     */
    private Handler mHandler;

    private boolean isTimeGone = false;
    /**
     * Volatile because the AsyncTask writes it on a background thread while handleMessage reads it
     * on the main thread.
     */
    private volatile boolean isRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before registerForPushNotification, which can post a message straight away.
        mHandler = new Handler(this);
        syncVehicleSelector();
        // Assigned after syncVehicleSelector, which does not use it; getRegistrationId and
        // onResume rely on it being set here.
        context = getApplicationContext();
        //check for play services

        if (DevUtils.checkPlayServices(context, this)) {
            setContentView(R.layout.actv_splash);
            // Boolean.valueOf yields true only for the text "true", ignoring case; any other value
            // leaves Appsee off.
            if (Boolean.valueOf(getString(R.string.appsee_active))) {
                Appsee.start(context.getString(R.string.appsee_api_key));
            }

            ImageView splash = findViewById(R.id.splash);
            splash.setBackgroundResource(R.drawable.splash);

            // For example, delay_splash "true" gives a 2000 ms splash, and anything else gives
            // 1000 ms.
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.delay_splash))) {
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, LONG_TIMEOUT);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
            }

            registerForPushNotification();

        } else {
            // In this branch neither message is scheduled, so handleMessage never routes away from
            // this screen.
            Toast.makeText(this, R.string.msg_no_play, Toast.LENGTH_SHORT).show();
        }
    }


    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_TIMEOUT) {
            isTimeGone = true;
        }

        // Whichever message arrives second triggers routing. With a stored ID, the register
        // message arrives first while isTimeGone is false; the timeout then arrives after 1000 ms
        // and routes.
        if (isTimeGone && isRegistered) {
            if (AmberApp.getSettings().isSignedIn()
                    && AmberApp.getSettings().isWaitingForCode()) {
                startActivity(new Intent(SplashActivity.this, ConfirmationActivity.class));

            } else if (AmberApp.getSettings().isSignedIn()) {

                AmberApp.checkAppseeUserId();

                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active))
                        && AmberApp.getSettings().getCardFirstLaunch()) {
                    startOnBoarding();
                } else {
                    startHomeActivity();
                }
            } else {
                startRegistration();
            }
            // Removes the splash from the back stack once the next screen has been started.
            finish();
        }
        return false;
    }

    private void startHomeActivity() {
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startOnBoarding() {
        startActivity(new Intent(SplashActivity.this, CardActivity.class));
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }

    private void startRegistration() {
        Class nextActivity = RegistrationActivity.class;

        // A signed-out user who is still waiting for a code goes to confirmation rather than
        // registration.
        if (AmberApp.getSettings().isWaitingForCode()) {
            nextActivity = ConfirmationActivity.class;
        }

        startActivity(new Intent(SplashActivity.this, nextActivity));
    }

    GoogleCloudMessaging gcm;
    String regid;
    Context context;


    private void registerForPushNotification() {
        gcm = GoogleCloudMessaging.getInstance(this);
        regid = getRegistrationId(context);

        AmberLog.d("AMBER GCM", "Registration code is " + regid);
        // Empty means no ID was stored, or it was stored under a different app version.
        if (regid.isEmpty()) {
            if (!ServerFacade.isOnline(this)) {
                Toast.makeText(this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            }
            registerInBackground();
        } else {
            isRegistered = true;
            // The timeout may still be pending, so this alone does not route.
            mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
        }
    }

    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        String registrationId = prefs.getString("regId", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // An ID stored under a different versionCode is discarded, which forces a fresh
        // registration.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Normally already set on the main thread; the fallback uses the application
                    // context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Any previous registration is dropped first; an IOException from either call
                    // skips storing the ID.
                    gcm.unregister();
                    regid = gcm.register(AmberApp.getSettings().getGCMSender());
                    Log.d("AMBER", "SENDER "+AmberApp.getSettings().getGCMSender());
                    Log.d("AMBER", "REG ID "+regid);

                    msg = "Device registered, registration ID=" + regid;

                    // The backend is told only when the user is signed in. The ID is stored
                    // locally unless telling the backend failed, so that the next start tries
                    // again.
                    if (AmberApp.getSettings().isSignedIn() && sendRegistrationIdToBackend(regid) == null) {
                        throw new IOException("The registration ID was not sent");
                    }

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // The app goes on without a stored ID; the next start registers again.
                    isRegistered = true;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread whether registration succeeded or threw IOException.
                // handleMessage moves on only if isRegistered was set, which both outcomes do.
                mHandler.sendEmptyMessage(MSG_REGISTER_PUSH_NOTIFICATION);
            }
        }.execute(null, null, null);
    }

    /**
     * Runs on the AsyncTask thread, since doInBackground calls it. It posts uuid, the device ID,
     * os, osVersion and appVersion, and returns the parsed JSON. It returns null when any of the
     * three caught exceptions occurs, which the caller treats as failure.
     */
    public JSONObject sendRegistrationIdToBackend(String registrationId) {
        JSONObject response = null;
        Map<String, String> values = new HashMap<String, String>();
        values.put("uuid", AmberApp.getSettings().obtainUuid());
        values.put("notificationDeviceId", registrationId);
        values.put("os", "0");
        values.put("osVersion", AmberApp.getSettings().getOsVersion());

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the appVersion key is simply left out and the request
            // is still sent.
            values.put("appVersion", String.valueOf(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            response = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/updatenotificationdeviceid", values);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpFailException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = AmberGCMUtilites.getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regId", regId);
        editor.putInt("appVersion", appVersion);
        // commit writes synchronously, which is acceptable here because the caller runs off the
        // main thread.
        editor.commit();

        // Set only after the preferences are written, so the message posted by onPostExecute finds
        // the flag set.
        isRegistered = true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the Play Services check on each resume, using the context saved in onCreate.
        DevUtils.checkPlayServices(context, this);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    public void syncVehicleSelector() {

        // Starts the sync only when the show_vehicle_type resource reads as true, passing the uuid
        // and taxi company ID to the service.
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            Intent intent = new Intent(getApplicationContext(), VehicleTypeSyncService.class);
            intent.putExtra("uuid", AmberApp.getSettings().obtainUuid());
            intent.putExtra("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            startService(intent);
        }

    }

    @Override
    public void checkPermissions() {
        // Asks the base class to check every dangerous permission group.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}
