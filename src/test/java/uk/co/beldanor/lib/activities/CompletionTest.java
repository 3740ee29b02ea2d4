/*
 * Tests the booking summary screen opened through CompletionActivity.show, running it under
 * Robolectric. Each test builds a Booking with booking() and changes a few fields. It opens the
 * screen with open(), then reads views by id or presses buttons by label. The tests cover how
 * pickup time, passengers, payment and fare are displayed, and the alarm that opening the screen
 * schedules along with the notification its service posts. They also cover the Done button
 * returning home, and the feedback screen sending a rating to the server captured by
 * BookingTest.Recorder. The server and waitFor come from AppTestBase.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.NotificationIntentService;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionTest extends AppTestBase {

    /**
     * One minute in milliseconds, used to build pickup times relative to now and the expected
     * alarm offset.
     */
    static final long MINUTE = 60000;

    /**
     * Defaults that the tests override field by field. The second test shows these defaults
     * (paymentType -1, no card, 4 passengers, empty destination) display as Cash, a metered fare,
     * 1-4 passengers and no destination row, even though dTotal is 9.0.
     */
    static Booking booking(long time) {
        Booking b = new Booking();
        b.address = "12 Station Hill";
        b.postCode = "RG1 1LZ";
        b.reference = "100001";
        b.bookingTime = time;
        b.numberOfPassengers = 4;
        b.paymentType = -1;
        b.cardId = -1;
        b.destinationAddress = "";
        b.destinationPostcode = "";
        b.dTotal = 9.0;
        return b;
    }

    /** Shows the summary as BookingActivity does, through CompletionActivity.show. */
    static CompletionActivity open(Booking b) {
        // show needs a context and starts an activity instead of returning one. The intent is
        // therefore taken from the blank host's shadow, and setup() then runs the summary through
        // create, start and resume.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CompletionActivity.show(host, b);
        return Robolectric.buildActivity(CompletionActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static String text(Activity a, int id) {
        // Fails with a ClassCastException if the id is not a TextView, or a NullPointerException
        // if the layout lacks it.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses the layout's button with that label. */
    static void press(Activity a, int label) {
        // Searches under the content root for views whose text equals the string resource. The
        // first match in traversal order is clicked, and an IndexOutOfBoundsException is thrown if
        // none is found.
        ArrayList<View> found = new ArrayList<>();
        a.findViewById(android.R.id.content).findViewsWithText(found, a.getString(label), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void summaryOfACardBookingAndTheRatingNotificationItSchedules() {
        // Two hours ahead, so the screen shows the formatted date and not "As soon as possible";
        // the 60-minute case in the next test behaves the same.
        long time = System.currentTimeMillis() + 120 * MINUTE;
        Booking b = booking(time);
        b.numberOfPassengers = 6;
        b.paymentType = 0;
        // paymentType 0 with a card saved through BookingTest.card, whose brand and last four
        // digits produce the payment label and the masked number asserted below.
        b.cardId = BookingTest.card("Visa", 0, "1111")._id;
        b.destinationAddress = "Bridge Street";
        b.destinationPostcode = "Reading RG1 2AG, UK";
        CompletionActivity a = open(b);

        assertEquals("12 Station Hill", text(a, R.id.txt_address));
        assertEquals("RG1 1LZ", text(a, R.id.txt_post_code));
        assertEquals("Bridge Street", text(a, R.id.txt_address_dest));
        assertEquals("Reading RG1 2AG, UK", text(a, R.id.txt_post_code_dest));
        assertEquals(UiUtils.convertDate(time, a), text(a, R.id.txt_booking_time));
        assertEquals("6 passengers", text(a, R.id.txt_passengers));
        assertEquals("Payment: Visa Card", text(a, R.id.nameCard));
        assertEquals("**** 1111", text(a, R.id.numberCard));
        // The 9.0 total is shown in pounds with two decimals.
        assertEquals("£9.00", text(a, R.id.tv_total));

        // the rate-your-journey alarm, 75 minutes after the pickup
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The pickup is 120 minutes from the test's now, so the alarm fires 195 minutes from it.
        assertEquals(time + 75 * MINUTE, alarm.getTriggerAtMs());
        // The alarm's PendingIntent holds the intent that wakes NotificationIntentService.
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationIntentService.class.getName(), wake.getComponent().getClassName());

        // when it fires, the service posts the notification that opens the feedback screen
        Robolectric.buildIntentService(NotificationIntentService.class, wake).handleIntent();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Rate your journey", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap target is LeaveFeedbackActivity, carrying the reference set by booking().
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LeaveFeedbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("100001", open.getStringExtra(LeaveFeedbackActivity.EXTRA_BOOKING_REFERENCE));
    }

    @Test
    public void pickupTimePaymentAndFareDisplayCases() {
        long now = System.currentTimeMillis();
        // soon, no wait known: as soon as possible; cash under prepay: a metered fare; no destination
        CompletionActivity a = open(booking(now));
        assertEquals("As soon as possible", text(a, R.id.txt_booking_time));
        assertEquals("Cash", text(a, R.id.numberCard));
        assertEquals(View.GONE, visibility(a, R.id.ic_card));
        assertEquals("Metered fare", text(a, R.id.tv_total));
        assertEquals("1-4 passengers", text(a, R.id.txt_passengers));
        assertEquals(View.GONE, visibility(a, R.id.txt_address_dest));

        // soon with a wait: the time the car comes; by account: the fare's amount hidden
        Booking b = booking(now);
        // A 12-minute wait moves the shown time to now plus 12 minutes.
        b.waitTime = 12;
        // Account payment replaces the payment label; the fare row stays visible but the amount
        // inside it is hidden.
        b.isPaidByAccount = true;
        a = open(b);
        assertEquals(UiUtils.convertDate(now + 12 * MINUTE, a), text(a, R.id.txt_booking_time));
        assertEquals("Business account", text(a, R.id.numberCard));
        assertEquals(View.VISIBLE, visibility(a, R.id.lyFare));
        assertEquals(View.GONE, visibility(a, R.id.tv_total));

        // no total from the server: no fare shown
        b = booking(now + 60 * MINUTE);
        // NaN marks a missing total and hides the whole fare row, not just the amount.
        b.dTotal = Double.NaN;
        a = open(b);
        assertEquals(UiUtils.convertDate(now + 60 * MINUTE, a), text(a, R.id.txt_booking_time));
        assertEquals(View.GONE, visibility(a, R.id.lyFare));
    }

    @Test
    public void doneGoesHome() {
        CompletionActivity a = open(booking(System.currentTimeMillis()));
        press(a, R.string.lb_done);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Tested as a bit mask because other flags may be set alongside CLEAR_TOP.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void feedbackSendsTheRatingAndComment() throws Exception {
        // Built on the test server's base URL; it later yields the fields of the last feedback
        // request, and its HTTP server is stopped at the end.
        BookingTest.Recorder rec = new BookingTest.Recorder(server.baseUrl());
        CompletionActivity a = open(booking(System.currentTimeMillis()));
        // Rating from the summary finishes it and starts the feedback screen, whose intent is
        // taken next.
        press(a, R.string.lb_rate_your_journey);
        assertTrue(a.isFinishing());
        LeaveFeedbackActivity f = Robolectric.buildActivity(LeaveFeedbackActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RatingBar rating = f.findViewById(R.id.rb_feedback_rating);
        View send = f.findViewById(R.id.btn_send_feedback);

        // no stars: the server refuses and the screen stays to try again
        rating.setRating(0);
        send.performClick();
        // Polls until the send button is enabled again, which this test takes as the end of the
        // refused attempt.
        waitFor(() -> send.isEnabled());
        assertFalse(f.isFinishing());

        rating.setRating(4);
        ((EditText) f.findViewById(R.id.et_feedback_comment)).setText("Friendly driver");
        send.performClick();
        // A successful send is observed as the feedback screen finishing.
        waitFor(f::isFinishing);
        Map<String, String> sent = rec.last("feedback");
        // The four stars arrive as the string "4".
        assertEquals("4", sent.get("rating"));
        assertEquals("Friendly driver", sent.get("comment"));
        rec.http.stop(0);
    }
}
