/*
 * Posts the pickup parameters to private/mobileapp/zoneinfo off the main thread and hands the
 * reply to the listener wrapped in a ZoneInfo. The listener hears onZoneInfoTaskPreExecute first.
 * Then, if the device is offline, the task cancels itself and the listener gets onNoNetworkError,
 * and AsyncTask skips onPostExecute for a cancelled task. Otherwise the listener gets
 * onZoneInfoTaskPostExecute with the result.
 */
package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.ZoneInfo;

/**
 * Loads the zone info of a pickup (params latitude, longitude, taxiCompanyId, optional uuid and
 * address). Offline it cancels itself and calls onNoNetworkError instead.
 */
public class ZoneInfoLoadTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {

    private final Context mContext;
    private final OnZoneInfoTaskListener mListener;

    public ZoneInfoLoadTask(Context context, OnZoneInfoTaskListener listener) {
        // Holding the application context means a task that outlives its activity does not keep
        // that activity alive.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onZoneInfoTaskPreExecute();
        if (!isCancelled() && !ServerFacade.isOnline(mContext)) {
            cancel(true);
            mListener.onNoNetworkError();
        }
    }

    @Override
    protected JSONObject doInBackground(HashMap<String, String>... params) {
        try {
            return ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "private/mobileapp/zoneinfo", params[0]);
        } catch (IOException | HttpFailException | JSONException e) {
            AmberLog.e("ZoneInfoLoadTask", e.getMessage(), e);
            // Only params[0] is ever sent. On any of these errors the null result goes unchanged
            // into the ZoneInfo constructor in onPostExecute.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        mListener.onZoneInfoTaskPostExecute(new ZoneInfo(json));
    }
}
