/*
 * Feedback screen. send() puts the device uuid and taxi company id from the app settings, the
 * booking reference from the starting intent, the star rating and the comment into one parameter
 * map, and FeedbackTask posts it off the main thread. A success thanks the user and closes the
 * screen; a failure re-enables the button and shows the error text.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Sends a 1-5 rating and a comment on a journey. The booking reference comes from the
 * notification that opens this screen; without it the feedback is sent with an empty reference.
 */
public class LeaveFeedbackActivity extends AppCompatActivity {

    /**
     * The same key that NotificationIntentService and show() use to pass the reference in.
     */
    public static final String EXTRA_BOOKING_REFERENCE = "bookingReference";

    private RatingBar mRating;
    private EditText mComment;
    private View mSend;

    /** Rates the booking whose reference the calling screen holds, if it holds one. */
    public static void show(Activity activity) {
        // Copies the extra from the caller's own intent under the same key. A caller without it
        // passes null, which send() turns into an empty string.
        activity.startActivity(new Intent(activity, LeaveFeedbackActivity.class).putExtra(EXTRA_BOOKING_REFERENCE,
                activity.getIntent().getStringExtra(EXTRA_BOOKING_REFERENCE)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_leave_feedback);
        setSupportActionBar(findViewById(R.id.actionBar));
        setTitle(R.string.feedback_title);
        mRating = findViewById(R.id.rb_feedback_rating);
        mComment = findViewById(R.id.et_feedback_comment);
        mSend = findViewById(R.id.btn_send_feedback);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        String reference = getIntent().getStringExtra(EXTRA_BOOKING_REFERENCE);
        params.put("bookingReference", reference == null ? "" : reference);
        // The rating is truncated to a whole number, e.g. 3.5 stars is sent as "3".
        params.put("rating", String.valueOf((int) mRating.getRating()));
        params.put("comment", mComment.getText().toString());
        // Disabled until the task finishes, so repeated taps cannot post the same feedback twice;
        // onPostExecute re-enables it only on failure.
        mSend.setEnabled(false);
        new FeedbackTask().execute(params);
    }

    /**
     * Posts the feedback; the result is the error text to show, or null when the server took it.
     */
    private class FeedbackTask extends AsyncTask<HashMap<String, String>, Void, String> {

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            try {
                JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.POST,
                        "private/mobileapp/feedback", params[0]);
                // A response the server marks unsuccessful yields its "message" text, or the
                // generic failure string when it has none.
                return APIURL.isResponseSuccessful(json) ? null : json.optString("message", getString(R.string.feedback_failed));
            } catch (IOException | HttpFailException | JSONException e) {
                // Network, HTTP and parse failures all collapse into the one generic message.
                return getString(R.string.feedback_failed);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the main thread, so the toast and the button can be touched here.
            if (error == null) {
                Toast.makeText(LeaveFeedbackActivity.this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                mSend.setEnabled(true);
                Toast.makeText(LeaveFeedbackActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
