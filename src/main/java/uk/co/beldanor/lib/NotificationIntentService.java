/*
 * Schedules and posts the journey-feedback notification in two steps: generateNotificationInTime
 * sets a wake-up alarm carrying the title and booking reference, and when it fires the system
 * starts this service. onHandleIntent then builds a PendingIntent for LeaveFeedbackActivity and
 * hands it to AmberGCMUtilites.sendPushNotification. Both steps use the reference's hash code as
 * request code, so each booking keeps its own alarm and notification target.
 */
package uk.co.beldanor.lib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.TimeUnit;

import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;

/**
 * Posts the "rate your journey" notification once the booked journey should be over. The
 * notification opens LeaveFeedbackActivity for that booking.
 */
public class NotificationIntentService extends IntentService {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_REFERENCE = "bookingReference";

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    /**
     * Sets an alarm AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN minutes after the booking time that starts
     * this service. Each reference has its own alarm; scheduling the same one again replaces it.
     */
    public static void generateNotificationInTime(Context context, String title, long bookingTimeMillis, String bookingReference) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_REFERENCE, bookingReference);
        // String.valueOf turns a null reference into the text "null", so hashCode never throws. An
        // equal request code makes FLAG_UPDATE_CURRENT refresh the extras, and AlarmManager.set
        // then replaces the earlier alarm.
        PendingIntent pending = PendingIntent.getService(context, String.valueOf(bookingReference).hashCode(),
                intent, pendingFlags());
        // Each minute of the interval adds 60,000 ms to the booking time; RTC_WAKEUP counts
        // wall-clock time and wakes a sleeping device.
        long when = bookingTimeMillis + TimeUnit.MINUTES.toMillis(Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, when, pending);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted, and then there is no
        // title or reference to post.
        if (intent == null) {
            return;
        }
        String reference = intent.getStringExtra(EXTRA_REFERENCE);
        Intent feedback = new Intent(this, LeaveFeedbackActivity.class);
        feedback.putExtra(LeaveFeedbackActivity.EXTRA_BOOKING_REFERENCE, reference);
        // The activity is started from outside any activity, which needs a new task.
        feedback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pending = PendingIntent.getActivity(this, String.valueOf(reference).hashCode(), feedback, pendingFlags());
        AmberGCMUtilites.sendPushNotification(this, intent.getStringExtra(EXTRA_TITLE),
                getString(R.string.notification_feedback_message), pending, false);
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23 (M), so older releases get FLAG_UPDATE_CURRENT alone.
     */
    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
