/*
 * Card form. The add button collects the card number with spaces removed, the expiry, CVV and
 * holder, plus the device uuid and taxi company id, and RegisterCardTask posts them off the main
 * thread. On success the task builds a Card from the response and stores it through
 * AmberDataHelper, then done(true) leaves the screen. On failure the button is re-enabled and the
 * error is shown. Skip calls done(false), which leaves the same way but without a card.
 */
package uk.co.beldanor.lib.activities.onboarding;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Card onboarding and "add a card": the server registers the card and it is stored locally for
 * card payments. With the extra "fromBooking" it returns to the booking, otherwise it ends the
 * first-launch onboarding and goes home. Skip does the same without a card.
 */
public class CardActivity extends AppCompatActivity {

    private View mAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_card);
        setSupportActionBar(findViewById(R.id.actionBar));
        setTitle(R.string.card_form_title);
        mAdd = findViewById(R.id.btn_add_card);
        mAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put("uuid", AmberApp.getSettings().obtainUuid());
                params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
                // Spaces typed for readability are stripped, e.g. "1234 5678" is sent as
                // "12345678"; text() also trims every field.
                params.put("cardNumber", text(R.id.et_card_number).replace(" ", ""));
                params.put("expiryMonth", text(R.id.et_card_expiry_month));
                params.put("expiryYear", text(R.id.et_card_expiry_year));
                params.put("cvv", text(R.id.et_card_cvv));
                params.put("cardHolder", text(R.id.et_card_holder));
                // Disabled while the request runs so the card is not registered twice; re-enabled
                // only when the task fails.
                mAdd.setEnabled(false);
                new RegisterCardTask().execute(params);
            }
        });
        findViewById(R.id.btn_skip_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done(false);
            }
        });
    }

    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    private void done(boolean cardAdded) {
        // From a booking, RESULT_OK is set only when a card was added, so skipping returns the
        // default RESULT_CANCELED.
        if (getIntent().getBooleanExtra("fromBooking", false)) {
            if (cardAdded) {
                setResult(RESULT_OK);
            }
        } else {
            // Otherwise this is the first-launch onboarding: the flag is cleared and the home
            // screen opened.
            AmberApp.getSettings().setCardFirstLaunch(false);
            HomeActivity.show(this);
        }
        finish();
    }

    /**
     * Registers the card and stores it; the result is the error text to show, or null on success.
     */
    private class RegisterCardTask extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            try {
                JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.POST,
                        "private/mobileapp/registercard", params[0]);
                // An unsuccessful response returns the server's message, or the generic failure
                // text when it has none, and stores nothing.
                if (!APIURL.isResponseSuccessful(json)) {
                    return json.optString("message", getString(R.string.card_form_failed));
                }
                // getString and getInt throw JSONException when a field is absent. Every field is
                // read before insertCard, so a partial response stores no card and reports the
                // generic failure.
                Card card = new Card();
                card.cardId = json.getString("cardId");
                card.cardType = json.getInt("cardType");
                card.cardName = json.getString("cardName");
                card.cardLastfour = json.getString("cardLastfour");
                card.serviceChargeType = json.getString("serviceChargeType");
                card.serviceCharge = json.getString("serviceCharge");
                AmberDataHelper.insertCard(card);
                return null;
            } catch (IOException | HttpFailException | JSONException e) {
                return getString(R.string.card_form_failed);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error == null) {
                done(true);
            } else {
                mAdd.setEnabled(true);
                Toast.makeText(CardActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
