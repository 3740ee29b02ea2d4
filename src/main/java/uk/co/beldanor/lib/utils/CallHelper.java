package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import uk.co.beldanor.lib.R;

/**
 * Opens the dialler with the company's number.
 */
public class CallHelper {

    private final Activity mActivity;

    public CallHelper(Activity activity) {
        mActivity = activity;
    }

    public void callSupport() {
        dial(mActivity.getString(R.string.company_phone));
    }

    /**
     * The app keeps no driver's number: the company's line puts the user through to the driver.
     */
    public void callDriver() {
        dial(mActivity.getString(R.string.company_phone));
    }

    private void dial(String number) {
        mActivity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
