package uk.co.beldanor.lib.activities.tasks.zoneinfo;

import uk.co.beldanor.lib.utils.ZoneInfo;

/**
 * Callbacks of ZoneInfoLoadTask, on the main thread.
 */
public interface OnZoneInfoTaskListener {
    void onZoneInfoTaskPreExecute();

    /** Never null; a failed load has isSuccess() false. */
    void onZoneInfoTaskPostExecute(ZoneInfo zoneInfo);

    void onNoNetworkError();
}
