/*
 * Drives BookingActivity end to end under Robolectric against the booking server from AppTestBase.
 * A Recorder proxy sits between them and logs each request's parameters. Helpers open the screen
 * with a pickup, answer the activities it starts for a result, such as destination and vehicle
 * type, and run the main looper. Each test presses through part of the booking flow, then checks
 * the screen and the parameters of the last bookv1, quotev1, vehicletypes or accountuser request.
 * Promotions go into Realm and cards into SQL before the screen opens, so the screen lists them.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import io.realm.Realm;
import kankan.wheel.widget.WheelView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorActivity;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorViewModel;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingTest extends AppTestBase {

    /** Sits between the app and the stand-in server and keeps each request's path and parameters. */
    static class Recorder {
        /**
         * Filled on the server's handler thread and read on the test thread, so each access takes
         * the list's lock. Holding that lock also holds back a request, since the handler takes it
         * before forwarding.
         */
        final List<Map<String, String>> calls = new ArrayList<>();
        final HttpServer http;

        Recorder(String target) throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, String> p = new HashMap<>();
                String q = ex.getRequestURI().getRawQuery();
                // Merges the query and the form body into one map, so a parameter is found the
                // same way for GET and POST. Pieces without = are skipped, and a key present in
                // both keeps the body's value.
                for (String pair : ((q == null ? "" : q) + "&" + new String(body, StandardCharsets.UTF_8)).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                // For example, /private/mobileapp/bookv1 is stored as bookv1, which is the key
                // that last looks up.
                p.put("path", ex.getRequestURI().getPath().replace("/private/mobileapp/", ""));
                synchronized (calls) {
                    calls.add(p);
                }
                // Forwards the request by appending its URI, minus the leading slash, to target,
                // with the same method and body.
                HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI().toString().substring(1)).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                if (body.length > 0) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                    c.getOutputStream().write(body);
                }
                int code = c.getResponseCode();
                // Statuses of 400 and above are read from the error stream, so the app still gets
                // the server's error body and status.
                try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    byte[] reply = in.readAllBytes();
                    ex.sendResponseHeaders(code, reply.length);
                    ex.getResponseBody().write(reply);
                }
                ex.close();
            });
            http.start();
            // This runs after AppTestBase's setUpApp, because JUnit runs superclass @Before
            // methods first, so it replaces the server URL set there.
            AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        }

        /** The parameters of the last request to the path, or null. */
        Map<String, String> last(String path) {
            synchronized (calls) {
                // Searches from the newest call back, so a path requested more than once yields
                // its latest parameters.
                for (int i = calls.size() - 1; i >= 0; i--) {
                    if (calls.get(i).get("path").equals(path)) return calls.get(i);
                }
            }
            return null;
        }
    }

    Recorder rec;

    @Before
    public void record() throws Exception {
        rec = new Recorder(server.baseUrl());
    }

    @After
    public void stopRecording() {
        // stop(0) closes at once, without waiting for exchanges still in progress.
        rec.http.stop(0);
    }

    static LocationDetails place(String description, double lat, double lng) {
        LocationDetails l = new LocationDetails();
        l.description = description;
        l.latitude = lat;
        l.longitude = lng;
        return l;
    }

    static LocationDetails stationHill() {
        LocationDetails l = place("Station Hill, Reading RG1 1LZ, UK", 51.4585, -0.9719);
        l.postcode = "RG1 1LZ";
        return l;
    }

    /** Opens the booking screen for the pickup and waits for the zone info. */
    static BookingActivity open(LocationDetails pickup) {
        // The pickup travels in the location_item extra, which is where the screen reads it.
        Intent i = new Intent().putExtra("location_item", pickup);
        BookingActivity a = Robolectric.buildActivity(BookingActivity.class, i).setup().get();
        ProgressWheel timer = a.findViewById(R.id.timer_wait_car);
        waitFor(() -> timer.getProgress() == 360);
        return a;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms, so work posted with delays up to that
        // length runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // A second of looper time lets delayed work triggered by the click run before the next
        // check.
        idle(1000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A start for a result is also listed among the plain starts: drop those, so nextStarted sees what follows. */
    static void drainStarts(Activity a) {
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    /** Presses the fare button and answers for DestinationActivity with the destination and prices. */
    static void fare(BookingActivity a, double min, double max, double afterDiscount) {
        click(a, R.id.fareEstimateButton);
        // Takes the intent the fare button started for a result, so the answer can be delivered
        // against it.
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DestinationActivity.class.getName(), sent.intent.getComponent().getClassName());
        drainStarts(a);
        // Carries the destination and the minimum, maximum and discounted prices as extras, in the
        // form DestinationActivity returns them.
        Intent data = new Intent().putExtra("destination", place("Bridge Street, Reading RG1 2AG, UK", 51.4536, -0.9700))
                .putExtra("extraMinPrice", min).putExtra("extraMaxPrice", max).putExtra("extraPriceAfterDiscount", afterDiscount);
        shadowOf(a).receiveResult(sent.intent, 999, data);
        idle(100);
    }

    @Test
    public void bookingWithEveryChoicePaysByTheCardShown() {
        // Two cards are stored, so the change button has a second card to switch to.
        card("Visa", 0, "1111");
        card("MasterCard", 1, "4444");
        promotion();
        LocationDetails pickup = stationHill();
        // houseRequired makes the screen open the house dialog as soon as it loads.
        pickup.houseRequired = true;
        BookingActivity a = open(pickup);

        Dialog house = ShadowDialog.getLatestDialog();
        ((EditText) house.findViewById(R.id.et_house)).setText("12");
        house.findViewById(R.id.btn_save_house).performClick();
        // Saving hides the dialog and puts the house number in front of the street in the address
        // line.
        assertFalse(house.isShowing());
        assertEquals("12 Station Hill", text(a, R.id.txt_address));

        click(a, R.id.btn_note);
        ((EditText) a.findViewById(R.id.etxt_notes)).setText("Ring the bell");
        assertEquals("107", text(a, R.id.txt_counter));
        click(a, R.id.ly_done);
        assertEquals("Note saved", text(a, R.id.textButtonNote));

        // the vehicle selector screen, run against the server: MPV seats six
        ((ViewGroup) a.findViewById(R.id.flVehicleSelectorButtonWrapper)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult sel = shadowOf(a).getNextStartedActivityForResult();
        // The selector runs as its own activity from the intent the booking screen started. Its
        // result code and intent are then handed back as if it had returned.
        VehicleSelectorActivity s = Robolectric.buildActivity(VehicleSelectorActivity.class, sel.intent).setup().get();
        ListView list = s.findViewById(R.id.lv_vehicle_types);
        waitFor(() -> list.getAdapter() != null);
        // Row 2 of the server's list; the checks after booking show it sends vehicle type 3 with
        // six passengers.
        list.performItemClick(null, 2, 2);
        shadowOf(a).receiveResult(sel.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        drainStarts(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivVehicleSelected).getVisibility());

        Spinner promos = a.findViewById(R.id.promo_spinner);
        // Item 0 is the no-promotion entry, and the seeded promotion is item 1.
        assertEquals("10% off", promos.getAdapter().getItem(1));
        promos.setSelection(1);
        idle(100);

        // The minimum of 10 and the discounted price of 9 are the values later sent as pre- and
        // post-discount totals.
        fare(a, 10.0, 12.0, 9.0);
        assertEquals("Bridge Street", text(a, R.id.txt_destination));
        assertEquals("Reading RG1 2AG, UK", text(a, R.id.txt_post_code_dest));

        // Book, switch the card, cancel, Book again: the card shown is the card charged
        click(a, R.id.btn_book);
        String shown = text(a, R.id.numberCard);
        click(a, R.id.change);
        assertNotEquals(shown, text(a, R.id.numberCard));
        // cancelPayment is called directly with a null view. The second Book must show the card
        // from before the switch.
        a.cancelPayment(null);
        idle(1000);
        click(a, R.id.btn_book);
        assertEquals(shown, text(a, R.id.numberCard));
        click(a, R.id.lyCard);
        // six passengers: first the warning, then the first card payment's explanation
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        Intent done = nextStarted(a);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // The booking screen finishes once the completion screen starts.
        assertTrue(a.isFinishing());
        Map<String, String> sent = rec.last("bookv1");
        // The card id sent is C- followed by the shown card text from its sixth character on, and
        // that text must be the last four digits the card helper stored.
        assertEquals("C-" + shown.substring(5), sent.get("cardId"));
        assertEquals("12", sent.get("pickupHouse"));
        assertEquals("Ring the bell", sent.get("note"));
        assertEquals("3", sent.get("vehicle_type"));
        assertEquals("6", sent.get("numberOfPassengers"));
        assertEquals("Bridge Street, Reading RG1 2AG, UK", sent.get("destDescription"));
        assertEquals("WELCOME10", sent.get("voucherify_code"));
        assertEquals("10.0", sent.get("total_to_pay_pre_discount"));
        assertEquals("9.0", sent.get("total_to_pay_post_discount"));
        assertEquals(9.0, done.getDoubleExtra("double_fare_estimate_amount", 0), 0);

        // The booking is also stored locally with the server's reference, the discounted fare, six
        // passengers and the short destination name.
        Cursor b = DataBaseHelper.getDB().rawQuery("SELECT reference, fareEstimate, numberOfPassengers, destinationAddress FROM booking", null);
        assertTrue(b.moveToFirst());
        assertEquals(done.getStringExtra("bookingReference"), b.getString(0));
        assertEquals("9.0", b.getString(1));
        assertEquals(6, b.getInt(2));
        assertEquals("Bridge Street", b.getString(3));
        // Location rows are read in insert order: the pickup first, holding its house, then the
        // destination with its full description.
        Cursor l = DataBaseHelper.getDB().rawQuery("SELECT description, house FROM location ORDER BY _id", null);
        assertTrue(l.moveToNext());
        assertEquals("12", l.getString(1));
        assertTrue(l.moveToNext());
        assertEquals("Bridge Street, Reading RG1 2AG, UK", l.getString(0));
        b.close();
        l.close();
    }

    @Test
    public void cashDropsThePromotionAfterWarningAndSendsTheTip() throws Exception {
        promotion();
        AmberApp.getSettings().setDefaultTipsEnabled(true);
        // With tips on at 10 percent, a fare of 20 to 22 shows a 2.00 tip and a 22.00 total.
        AmberApp.getSettings().setDefaultTipPercentage(10);
        BookingActivity a = open(stationHill());
        Spinner promos = a.findViewById(R.id.promo_spinner);
        promos.setSelection(1);
        idle(100);
        fare(a, 20.0, 22.0, 0);
        assertEquals("£2.00", text(a, R.id.txt_tip_amount));
        assertEquals("£22.00", text(a, R.id.txt_total_amount));

        click(a, R.id.btn_book);
        click(a, R.id.btn_pay_cash);
        // Cash with a promotion chosen first shows a warning, and nothing is booked until its
        // positive button is pressed.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(rec.last("bookv1"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent done = nextStarted(a);
        assertEquals(CompletionActivity.class.getName(), done.getComponent().getClassName());
        // A cash booking reaches the completion screen as paymentType -1 and not paid by account.
        assertEquals(-1, done.getIntExtra("paymentType", 0));
        assertFalse(done.getBooleanExtra("isPaidByAccount", true));
        Map<String, String> sent = rec.last("bookv1");
        // Cash drops the voucher and sends no card, but keeps the tip.
        assertNull(sent.get("voucherify_code"));
        assertNull(sent.get("cardId"));
        assertEquals("2.0", sent.get("tip_estimate"));
        assertEquals("20.0", sent.get("total_to_pay_pre_discount"));
        // the wheels untouched: booked for now
        long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sent.get("date")).getTime();
        // The date is parsed as local time and must lie within a minute of now.
        assertEquals(System.currentTimeMillis(), date, 60000);
    }

    @Test
    public void businessAccountAsksAgainForARefusedPasswordThenBooks() {
        // The account has one empty custom field, which the details dialog shows as the first
        // child of its fields layout.
        Account account = new Gson().fromJson("{id:'ACC-1',name:'Acme Ltd',fields:[{name:'Cost centre',value:''}]}", Account.class);
        AccountUser user = new AccountUser();
        user.setUserId("u1");
        user.setPassword("old");
        account.setCurrentUser(user);
        Realm realm = Realm.getDefaultInstance();
        // User and account are copied into Realm so the screen finds the business account when it
        // opens.
        realm.copyToRealmOrUpdate(user);
        realm.copyToRealmOrUpdate(account);
        BookingActivity a = open(stationHill());
        fare(a, 10.0, 12.0, 0);

        click(a, R.id.btn_book);
        click(a, R.id.btn_pay_account);
        View auth = dialogView(a, "AuthDialog");
        // The auth dialog is prefilled with the stored user id, and the password typed there, not
        // the stored one, is the one sent to accountuser.
        assertEquals("u1", ((EditText) auth.findViewById(R.id.et_business_user_id)).getText().toString());
        ((EditText) auth.findViewById(R.id.et_business_password)).setText("secret");
        auth.findViewById(R.id.btn_business_login).performClick();
        View details = dialogView(a, "DetailsDialog");
        ((EditText) ((ViewGroup) details.findViewById(R.id.ly_business_fields)).getChildAt(0)).setText("CC-7");
        details.findViewById(R.id.btn_business_book_now).performClick();

        Intent done = nextStarted(a);
        assertTrue(done.getBooleanExtra("isPaidByAccount", false));
        Map<String, String> sent = rec.last("bookv1");
        assertEquals("ACC-1", sent.get("account_id"));
        // account_fields carries the value typed into the custom field.
        assertTrue(sent.get("account_fields").contains("CC-7"));
        assertEquals("10.0", sent.get("total_to_pay_pre_discount"));
        assertEquals("secret", rec.last("accountuser").get("password"));
    }

    /** Waits for the dialog fragment with the tag and gives its view. */
    static View dialogView(BookingActivity a, String tag) {
        // Dialog fragments are added asynchronously, so it waits until the fragment is found and
        // its view exists.
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void fullyBookedTimeAndOutOfAreaPickupStopTheBooking() {
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        // The server treats four to six days ahead as fully booked. Day item 5 is five days ahead,
        // inside that span, and the nearest free time offered is the span's end.
        server.setFullyBooked(now + 4 * day, now + 6 * day);
        BookingActivity a = open(stationHill());
        ((WheelView) a.findViewById(R.id.day)).setCurrentItem(5);
        click(a, R.id.btn_book);
        Intent full = nextStarted(a);
        assertEquals(FullyBookedActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(now + 6 * day, full.getLongExtra("nearestAvailableBookTime", 0));

        // A pickup in Oxford is outside the served area: Book shows OutOfAreaDialog and sends no
        // booking.
        BookingActivity b = open(place("Cornmarket Street, Oxford OX1 3EX, UK", 51.7520, -1.2577));
        click(b, R.id.btn_book);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OutOfAreaDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(rec.last("bookv1"));
    }

    @Test
    public void refusedBookingShowsTheServersReason() {
        // A pickup without a description is refused by the server. The screen shows the server's
        // message in ErrorActivity and stays open.
        BookingActivity a = open(place(null, 51.4585, -0.9719));
        click(a, R.id.btn_book);
        click(a, R.id.btn_pay_cash);
        Intent error = nextStarted(a);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("A pickup address is required", error.getStringExtra("message"));
        assertTrue(error.getBooleanExtra("fromServer", false));
        assertFalse(a.isFinishing());

        // no server there: the generic message, and the user can pay again
        AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + closedPort() + "/");
        click(a, R.id.btn_pay_cash);
        error = nextStarted(a);
        assertEquals(a.getString(R.string.smth_wrong_booking), error.getStringExtra("message"));
        // The pay button is enabled again after the failure, so the user can retry.
        assertTrue(a.findViewById(R.id.btn_pay_cash).isEnabled());
    }

    @Test
    public void aFareQuoteThatEndsAfterTheScreenIsClosedChangesNothing() throws Exception {
        promotion();
        // The controller is kept so the screen can be destroyed while a request is in flight.
        ActivityController<BookingActivity> screen = Robolectric.buildActivity(BookingActivity.class,
                new Intent().putExtra("location_item", stationHill())).setup();
        BookingActivity a = screen.get();
        fare(a, 10.0, 12.0, 0);
        // the recorder answers once the lock is let go, after the screen is gone
        synchronized (rec.calls) {
            ((Spinner) a.findViewById(R.id.promo_spinner)).setSelection(1);
            idle(100);
            // Destroyed while the recorder's handler waits for the lock, so the quote's reply
            // arrives after the screen is gone.
            screen.pause().stop().destroy();
        }
        waitFor(() -> rec.last("quotev1") != null);
        // After the quote goes through, extra real and looper time lets any reply be handled. The
        // fare must still show the price from before the promotion was chosen.
        Thread.sleep(500);
        idle(1000);
        assertEquals("£10.00", text(a, R.id.txt_fare));
    }

    @Test
    public void fareShowsFixedUnavailableOrDiscountedAndADroppedPromotionBooksTheFullPrice() {
        promotion();
        card("Visa", 0, "1111");
        BookingActivity a = open(stationHill());
        fare(a, 0, 0, 0);
        // All-zero prices display as Unavailable.
        assertEquals("Unavailable", text(a, R.id.txt_fare));
        // prepay_enabled: a fixed fare, the minimum, rather than a range
        fare(a, 10.0, 12.0, 0);
        assertEquals("£10.00", text(a, R.id.txt_fare));
        assertEquals(a.getString(R.string.fixed_fare_title), text(a, R.id.txt_fare_est));

        // choosing the promotion quotes again with the voucher: the full price struck through
        ((Spinner) a.findViewById(R.id.promo_spinner)).setSelection(1);
        // A discounted fare shows two prices separated by a space, so a space marks the arrival of
        // the new quote.
        waitFor(() -> text(a, R.id.txt_fare).contains(" "));
        TextView fare = a.findViewById(R.id.txt_fare);
        String[] prices = fare.getText().toString().split(" ");
        assertEquals("WELCOME10", rec.last("quotev1").get("voucherify_code"));
        // Each price loses its leading currency sign. The discounted one must be 90 percent of the
        // full one to within rounding, for example 10.00 and 9.00.
        double full = Double.parseDouble(prices[0].substring(1)), discounted = Double.parseDouble(prices[1].substring(1));
        assertEquals(full * 0.9, discounted, 0.006);
        Spanned text = (Spanned) fare.getText();
        // Exactly one strike covers the first price, from its first character to its end.
        StrikethroughSpan[] struck = text.getSpans(0, text.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals(0, text.getSpanStart(struck[0]));
        assertEquals(prices[0].length(), text.getSpanEnd(struck[0]));

        // dropping it quotes again without the voucher, and the card booking sends the full price
        ((Spinner) a.findViewById(R.id.promo_spinner)).setSelection(0);
        waitFor(() -> !text(a, R.id.txt_fare).contains(" "));
        click(a, R.id.btn_book);
        click(a, R.id.lyCard);
        // The first card payment shows an explanation dialog, which must be confirmed before
        // booking.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        nextStarted(a);
        Map<String, String> sent = rec.last("bookv1");
        assertNull(sent.get("voucherify_code"));
        assertEquals(full, Double.parseDouble(sent.get("total_to_pay_pre_discount")), 0.001);
        // With no promotion both totals are the same.
        assertEquals(sent.get("total_to_pay_pre_discount"), sent.get("total_to_pay_post_discount"));
    }

    @Test
    public void timeWheelsRefusePastTimesAndBookTheChosenOne() {
        BookingActivity a = open(stationHill());
        WheelView day = a.findViewById(R.id.day), hours = a.findViewById(R.id.hour), mins = a.findViewById(R.id.mins);
        int h = hours.getCurrentItem(), m = mins.getCurrentItem();
        // ten minutes before the first time offered is past and the wheel snaps back
        // (between 23:55 and 00:05 today holds no such time)
        if (h >= 1 && day.getCurrentItem() == 0) {
            hours.setCurrentItem(h - 1);
            assertEquals(h, hours.getCurrentItem());
        }
        if (m >= 2 && day.getCurrentItem() == 0) {
            mins.setCurrentItem(m - 2);
            assertEquals(m, mins.getCurrentItem());
        }
        // on a later day any hour is taken, and Book sends it
        day.setCurrentItem(2);
        // (h + 23) % 24 is the hour before the current one, and 0 wraps to 23; on a later day that
        // hour is accepted.
        hours.setCurrentItem((h + 23) % 24);
        mins.setCurrentItem(0);
        assertEquals((h + 23) % 24, hours.getCurrentItem());
        click(a, R.id.btn_book);
        click(a, R.id.btn_pay_cash);
        nextStarted(a);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        expected.set(Calendar.HOUR_OF_DAY, (h + 23) % 24);
        expected.set(Calendar.MINUTE, 0);
        // Compares the first 16 characters, which is the date down to the minute in the yyyy-MM-dd
        // HH:mm part.
        assertEquals(UiUtils.convertTimeToString(expected).substring(0, 16), rec.last("bookv1").get("date").substring(0, 16));
    }

    @Test
    public void vehicleSelectorListsTheServersTypesAndKeepsAFittingPassengerCount() {
        // Two passengers are requested, and the request carries the pickup and destination
        // coordinates that reach the vehicletypes call.
        Intent i = VehicleSelectorActivity.getVehicleSelectorInstance(RuntimeEnvironment.getApplication(), 2, null)
                .putExtra("vehicleTypesRequest", new VehicleTypesRequest("51.4585", "-0.9719", "51.4536", "-0.97", "u", "1"));
        VehicleSelectorActivity s = Robolectric.buildActivity(VehicleSelectorActivity.class, i).setup().get();
        ListView list = s.findViewById(R.id.lv_vehicle_types);
        waitFor(() -> list.getAdapter() != null);
        // The server offers four types. The fourth is a minibus, listed with its seats and a price
        // range on a second line.
        assertEquals(4, list.getAdapter().getCount());
        String minibus = (String) list.getAdapter().getItem(3);
        assertTrue(minibus, minibus.startsWith("Minibus") && minibus.matches("(?s).*8.*\\n£\\d+\\.\\d\\d - £\\d+\\.\\d\\d"));
        list.performItemClick(null, 3, 3);
        Intent result = shadowOf(s).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Choosing row 3 returns vehicle type 4 and keeps the requested count of 2.
        assertEquals("4", ((VehicleSelectorViewModel) result.getSerializableExtra("VehicleModel")).getVehicleType());
        assertEquals(2, result.getIntExtra("PassengerNumber", 0));
        assertEquals("51.4536", rec.last("vehicletypes").get("destLatitude"));
    }

    static void promotion() {
        // Stored before the screen opens, so the promo spinner lists it, and WELCOME10 is the code
        // that quotes and bookings send.
        Realm.getDefaultInstance().copyToRealmOrUpdate(new Promotion("Welcome", "10% off", "WELCOME10", true, new Discount()));
    }

    static Card card(String name, int type, String last4) {
        Card c = new Card();
        // The id embeds the last four digits, which the first test matches against the card shown
        // on screen.
        c.cardId = "C-" + last4;
        c.cardName = name;
        c.cardType = type;
        c.cardLastfour = last4;
        AmberDataHelper.insertCard(c);
        return c;
    }
}
