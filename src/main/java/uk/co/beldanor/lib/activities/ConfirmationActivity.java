/*
 * Runs the sign-in code step. onCreate marks the settings as waiting for a code, and the Done
 * button appears only while the PIN field holds exactly four characters. Submitting, by the button
 * or the keyboard's send action, puts the phone number, code and uuid into a map and runs
 * ConfirmationTask. The task checks connectivity on the UI thread, posts the map after a
 * two-second pause on a worker thread, and parses the reply back on the UI thread. Success stores
 * returned addresses, marks the user signed in and moves to card onboarding or home; failure
 * clears the field and re-enables Done.
 */
package uk.co.beldanor.lib.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaos.view.PinView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;

/**
 * Reads a 4-digit registration code for the phone number kept in Settings and sends it to the
 * server.
 */
public class ConfirmationActivity extends AmberActivity {
  private final static String TAG = "ConfirmationActivity";

  private ActionBar mActionBar;

  private LinearLayout mRootView;

  private PinView pinView;

  private Button btnRegister;

  private ProgressDialog pd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.actv_confirmation);

    setSupportActionBar(findViewById(R.id.actionBar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    // Set before any submit; onConfirmed clears it once the code is accepted.
    AmberApp.getSettings().setWaitingForCode(true);

    mActionBar = getSupportActionBar();
    mActionBar.setTitle(R.string.lb_confirmation);


    pinView = findViewById(R.id.pinView);
    // The listeners set in initPinView use btnRegister, which is assigned below, before any text
    // can be typed.
    initPinView();

    pd = new ProgressDialog(this);
    pd.setMessage(getString(R.string.lb_register_progress));

    btnRegister = findViewById(R.id.btn_register);
    btnRegister.setText(getString(R.string.lb_done));
    btnRegister.setVisibility(View.GONE);
    btnRegister.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onConfirm(btnRegister);
        btnRegister.setEnabled(false);
      }
    });

    mRootView = findViewById(R.id.content);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Opens the keyboard on the PIN field each time the screen starts.
    DevUtils.showKeyboard(R.id.pinView, ConfirmationActivity.this);

  }

  /**
   * Goes through the overridden onBackPressed, so it only logs the cancel event.
   */
  public void onHome(View v) {
    onBackPressed();
  }

  public void onConfirm(View v) {
    DevUtils.hideKeyboard(R.id.pinView, ConfirmationActivity.this);

    final HashMap<String, String> params = new HashMap<String, String>();
    // Telephone and uuid come from Settings; the code is the current PIN text.
    params.put("telephone", AmberApp.getSettings().getPhoneNumber());
    params.put("registrationCode", pinView.getText().toString());
    params.put("uuid", AmberApp.getSettings().obtainUuid());

    // Only the key names are logged, not the values.
    Log.d(TAG, "sending params: " + params.keySet().toString());
    (new ConfirmationTask()).execute(params);
  }

  /**
   * Does not call the superclass, so back does not close the screen; it only records the cancel
   * event.
   */
  @Override
  public void onBackPressed() {
    Analytics.logEvent("PASSCODE_CANCELLED");
  }

  private void onConfirmed(JSONObject regResponse) {
    try {

      // A missing registerAddresses key is logged and sign-in still goes ahead; an empty array
      // skips the address update.
      JSONArray savedAddresses = regResponse.getJSONArray("registerAddresses");
      if(savedAddresses.length() > 0) {
        AmberDataHelper.updateLocationsFromJson(savedAddresses);
      }
    } catch (JSONException ex) {
      AmberLog.e(TAG, "onConfirmed", ex);
    }
    Settings settings = AmberApp.getSettings();
    settings.setSignedInd(true);
    settings.setWaitingForCode(false);

    Analytics.logUserAtCrashlytics();
    Analytics.logEvent("REGISTRATION_SUCCESSFUL");

    // Card onboarding is chosen only when the payments_active resource reads true and settings
    // still mark the card first launch; otherwise the user goes home. Both routes clear the stack
    // above the target and finish this screen.
    if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.payments_active)) && AmberApp.getSettings().getCardFirstLaunch()) {
      startOnBoarding();
    }
    else {
      startHomeActivity();
    }

     // This flag-gated user id check runs after the next screen has already been started.
     if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active))){
        AmberApp.checkAppseeUserId();
     }
  }

  private void startHomeActivity(){
    Intent intent = new Intent(this, HomeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);
    finish();
  }

  private void startOnBoarding() {
    Intent intent = new Intent(this, CardActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);
    finish();
  }

  /**
   * Clearing the typed code hides Done again through the text watcher; the button is then
   * re-enabled and the keyboard reopened.
   */
  public void onConfirmationFailed(String message) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    pinView.setText("");
    btnRegister.setEnabled(true);
    DevUtils.showKeyboard(R.id.pinView, ConfirmationActivity.this);
  }


  class ConfirmationTask extends AsyncTask<HashMap<String, String>, Void, String> {

    /**
     * Written in onPreExecute on the UI thread, then read by doInBackground and onPostExecute,
     * which AsyncTask runs in that order.
     */
    private boolean isNetworkAvailable = false;

    @Override
    protected void onPreExecute() {
        // Offline, no progress dialog is shown and doInBackground skips the request.
        if(!ServerFacade.isOnline(ConfirmationActivity.this)) {
            isNetworkAvailable = false;
            Toast.makeText(ConfirmationActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
        }
        else {
            isNetworkAvailable = true;
            pd.show();
        }
    }

    @Override
    protected String doInBackground(HashMap<String, String>... data) {
        String out = null;
        if(!isNetworkAvailable){
            return null;
        }
        try{
            // Waits two seconds before posting. Any IO, HTTP or interrupt failure is logged and
            // leaves the result null, which onPostExecute reports as the server being unavailable.
            Thread.sleep(2000);
            out = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/registercodev1", data[0]);

        } catch (IOException ex) {
            AmberLog.e("ConfirmationActivity", "ConfirmationTask.doInBackground", ex);
        } catch (HttpFailException ex) {
            AmberLog.e("ConfirmationActivity", "ConfirmationTask.doInBackground", ex);
        } catch (InterruptedException ex) {
            AmberLog.e("ConfirmationActivity", "ConfirmationTask.doInBackground", ex);
        } // End try/catch
        return out;
    }

    @Override
    protected void onPostExecute(String response) {

      Log.d(TAG, "Response: " + response);
      // Dismissed on every path, including offline, where it was never shown.
      pd.dismiss();


      // A null result while offline was already reported in onPreExecute. So the failure message
      // is shown only when the network was up; offline, Done is only enabled again.
      if (response == null) {
          if (isNetworkAvailable) {
              onConfirmationFailed("Server unavailable");
          } else {
              btnRegister.setEnabled(true);
          }
          return;
      }

      try {
        final JSONObject responseJson = new JSONObject(response);
        // Any value other than "1" counts as a wrong passcode. A missing key or a body that is not
        // JSON is logged and shown as the server being unavailable.
        if (responseJson.getString("success").equals("1")) {
          onConfirmed(responseJson);
        } else {
          onConfirmationFailed("Wrong passcode");
        }
      } catch (JSONException ex) {
        AmberLog.e("ConfirmationActivity", "ConfirmationTask.onPostExecute", ex);
        onConfirmationFailed("Server unavailable");
      }
    } // End onPostExecute(...)

  }

  private void initPinView() {
    pinView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Exactly four characters show Done; any other length, including an empty field, hides it.
        if (s.length() == 4) {
          btnRegister.setVisibility(View.VISIBLE);
        } else {
          btnRegister.setVisibility(View.GONE);
        }
      }
    });

    pinView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The send action submits only with four characters. Returning false otherwise leaves the
        // action to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND && v.getText().length() == 4) {
          onConfirm(null);
          handled = true;
        }
        return handled;
      }
    });
  }

  @Override
  public void checkPermissions() {
      // Checks every dangerous permission group against the content layout.
      _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
  }

  @Override
  public void onPermissionDenied(String permission) {
  }
}
