package uk.co.beldanor.lib.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.beldanor.lib.networking.APIURL;

/**
 * The server's zone info for a pickup: the wait for the nearest free vehicle, the zone ("-1" out of
 * area) and the fully-booked windows [from, to) in epoch milliseconds. A null or failed reply gives
 * isSuccess() false and a wait time of -1.
 */
public class ZoneInfo {

    private final boolean mSuccess;
    private final int mWaitTime;
    private final String mZone;
    private final long[][] mFullyBooked;

    public ZoneInfo(JSONObject json) {
        mSuccess = APIURL.isResponseSuccessful(json);
        mWaitTime = mSuccess ? json.optInt("waitTime", -1) : -1;
        mZone = mSuccess ? json.optString("zone", "") : "";
        JSONArray windows = mSuccess ? json.optJSONArray("fullyBooked") : null;
        mFullyBooked = new long[windows == null ? 0 : windows.length()][];
        for (int i = 0; i < mFullyBooked.length; i++) {
            JSONObject w = windows.optJSONObject(i);
            mFullyBooked[i] = w == null ? new long[]{0, 0} : new long[]{w.optLong("from"), w.optLong("to")};
        }
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    /** Minutes; -1 when there is no estimate. */
    public int getWaitTime() {
        return mWaitTime;
    }

    public String getZone() {
        return mZone;
    }

    public boolean isInFlullyBookedZone(long timeMillis) {
        return getNearestAvailableBookTime(timeMillis) != timeMillis;
    }

    /** The end of the fully-booked window (or run of touching windows) holding the time, else the time itself. */
    public long getNearestAvailableBookTime(long timeMillis) {
        long t = timeMillis;
        boolean moved = true;
        while (moved) {
            moved = false;
            for (long[] w : mFullyBooked) {
                if (w[0] <= t && t < w[1]) {
                    t = w[1];
                    moved = true;
                }
            }
        }
        return t;
    }

    /** Milliseconds from the time to the nearest bookable time; 0 when the time is bookable. */
    public long getNearestFBBTimeInterval(long timeMillis) {
        return getNearestAvailableBookTime(timeMillis) - timeMillis;
    }
}
