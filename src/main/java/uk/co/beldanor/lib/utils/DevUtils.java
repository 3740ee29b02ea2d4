package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

/**
 * Device helpers: Play services, keyboard, screen class, bearings.
 */
public class DevUtils {

    /**
     * True when Google Play services are usable; otherwise says so in a Toast.
     */
    public static boolean checkPlayServices(Context context, Activity activity) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return true;
        }
        Toast.makeText(activity, R.string.msg_no_play, Toast.LENGTH_LONG).show();
        return false;
    }

    public static void showKeyboard(@IdRes int viewId, Activity activity) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            UiUtils.showSoftKeyboard(view);
        }
    }

    public static void hideKeyboard(@IdRes int viewId, Activity activity) {
        View view = activity.findViewById(viewId);
        UiUtils.hideSoftKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    /**
     * The screen size class: "small", "normal", "large", "xlarge" or "undefined".
     */
    public static String getSizeName(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * The density bucket: "LDPI", "MDPI", "HDPI", "XHDPI", "XXHDPI" or "XXXHDPI".
     */
    public static String getDeviceResolution(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) return "LDPI";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "MDPI";
        if (dpi <= DisplayMetrics.DENSITY_HIGH) return "HDPI";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "XHDPI";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "XXHDPI";
        return "XXXHDPI";
    }

    public static boolean isDefaultTipEnabled() {
        return AmberApp.getSettings().getDefaultTipEnabled();
    }

    /**
     * The initial bearing in degrees (0 north, clockwise, [0, 360)) from the first point to the
     * second, or -1 when they are the same. Longitude comes first in each pair.
     */
    public static float bearingBetweenLatLngs(double lon1, double lat1, double lon2, double lat2) {
        if (lon1 == lon2 && lat1 == lat2) {
            return -1;
        }
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(deltaLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
