/*
 * Shows the nearest bookable time, passed to show() in epoch milliseconds, with weekday, date and
 * time formatted for the device's locale. The close button finishes the screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;

/**
 * Tells the user that the chosen time is fully booked and shows the nearest time that can be
 * booked.
 */
public class FullyBookedActivity extends AppCompatActivity {

    private static final String EXTRA_NEAREST_TIME = "nearestAvailableBookTime";

    public static void show(Activity activity, long nearestAvailableBookTimeMillis) {
        Intent intent = new Intent(activity, FullyBookedActivity.class);
        intent.putExtra(EXTRA_NEAREST_TIME, nearestAvailableBookTimeMillis);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_fully_booked);
        setSupportActionBar(findViewById(R.id.actionBar));
        setTitle(R.string.fully_booked_title);
        // Without the extra the value is 0, which formats as the epoch instant in the local time
        // zone.
        long nearest = getIntent().getLongExtra(EXTRA_NEAREST_TIME, 0);
        ((TextView) findViewById(R.id.txt_nearest_time)).setText(DateUtils.formatDateTime(this, nearest,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
