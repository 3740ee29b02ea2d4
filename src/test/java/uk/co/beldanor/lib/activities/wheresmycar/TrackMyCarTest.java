/*
 * Tests the car-tracking screen end to end: a booking is made on the configured server with
 * book(), saved locally with store() as a live booking, and TrackMyCarActivity is then launched.
 * mapOf() waits for the fragment's GoogleMap, and marker() finds the taxi and pickup markers by
 * title. The tests cover periodic and menu refreshes, location updates, the call and home actions,
 * redrawing after recreation, the distance and time labels, and the dialogs shown when there is no
 * booking, no taxi yet or no connection. Several tests change the stored booking row with SQL
 * before refreshing, so the screen re-reads it each time.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;

public class TrackMyCarTest extends AppTestBase {

    /** Books on the stand-in server, minutesAhead from now, at the coordinates (or, when null, at the address). */
    private static JSONObject book(String address, LatLng at, int minutesAhead) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        // The same uuid and company id the app sends are used, so the server links the booking to
        // this installation.
        p.put("uuid", AmberApp.getSettings().obtainUuid());
        p.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        p.put("pickupDescription", address);
        // Without coordinates the server has only the description to place the pickup.
        if (at != null) {
            p.put("pickupLatitude", String.valueOf(at.latitude));
            p.put("pickupLongitude", String.valueOf(at.longitude));
        }
        p.put("numberOfPassengers", "1");
        // minutesAhead times 60000L is done in long arithmetic; 5 minutes adds 300000 ms to the
        // current time.
        p.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + minutesAhead * 60000L)));
        JSONObject reply = ServerFacade.requestJson("private/mobileapp/bookv1", p);
        // The reply text is the failure message, so a refused booking shows what the server said.
        assertEquals(reply.toString(), 1, reply.getInt("success"));
        return reply;
    }

    /** Stores the booking as BookingActivity does, made a minute ago so that it is live. */
    private static void store(String reference, String address, String postCode, LatLng at) {
        LocationDetails pickup = new LocationDetails();
        // The description joins address and post code with a comma and a space, the form the
        // pickup marker titles are matched against in these tests.
        pickup.description = address + ", " + postCode;
        pickup.latitude = at.latitude;
        pickup.longitude = at.longitude;
        AmberDataHelper.addOrUpdateLocation(pickup);
        Booking booking = new Booking();
        booking.reference = reference;
        booking.bookCustomerReference = "C" + reference;
        booking.address = address;
        booking.postCode = postCode;
        booking.pickupLatitude = at.latitude;
        booking.pickupLongitude = at.longitude;
        // One minute in the past, so the booking counts as made and current when the screen looks
        // it up.
        booking.bookingTime = System.currentTimeMillis() - 60000;
        AmberDataHelper.insertBookingItem(booking, pickup);
    }

    private static GoogleMap mapOf(TrackMyCarActivity activity) {
        // A one-element array lets the async callback set the map from inside the lambda.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            // Hidden markers are skipped, so a marker counts only once it is shown; null means
            // none is shown yet.
            if (m.isVisible() && title.equals(m.getTitle())) return m;
        }
        return null;
    }

    private static String text(TrackMyCarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void refreshFromMenu(TrackMyCarActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.actionBar);
        // The refresh action is a toolbar item with the id android.R.id.content, and it must exist
        // before it is pressed.
        assertNotNull(toolbar.getMenu().findItem(android.R.id.content));
        assertTrue(toolbar.getMenu().performIdentifierAction(android.R.id.content, 0));
    }

    /** Launches the screen and gives the dialog it then shows (a new one). */
    private static AlertDialog dialogOnLaunch() {
        // The previous latest dialog is kept so that the wait can tell a newly shown dialog from
        // one left by an earlier launch.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(TrackMyCarActivity.class).setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertDialog(AlertDialog dialog, int title, int message) {
        Context c = dialog.getContext();
        assertEquals(c.getString(title), shadowOf(dialog).getTitle().toString());
        assertEquals(c.getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void showsTheTaxiAndThePickupRefreshesCallsTheDriverAndGoesHome() throws Exception {
        LatLng pickup = new LatLng(51.41, -1.04);
        String ref = book("Long Lane, Reading", pickup, 5).getString("bookReference");
        store(ref, "Long Lane", "RG31 5UG", pickup);
        TrackMyCarActivity activity = Robolectric.buildActivity(TrackMyCarActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        // The taxi marker's title is the formatted string holding the booking reference.
        String taxiTitle = activity.getString(R.string.msg_yout_taxi_ref_title, ref);
        waitFor(() -> marker(map, taxiTitle) != null && marker(map, "Long Lane, RG31 5UG") != null);

        assertEquals(pickup, marker(map, "Long Lane, RG31 5UG").getPosition());
        View mapView = activity.findViewById(R.id.map);
        // Each marker's screen point must fall inside the map view, so the camera has been placed
        // to show both taxi and pickup.
        for (Marker m : map.getMarkers()) {
            Point p = map.getProjection().toScreenLocation(m.getPosition());
            assertTrue(m.getTitle() + " on screen", mapView.getHeight() > 0 && p.x >= 0 && p.y >= 0
                    && p.x <= mapView.getWidth() && p.y <= mapView.getHeight());
        }
        assertTrue(text(activity, R.id.distance), text(activity, R.id.distance).endsWith("MILES"));
        assertTrue(text(activity, R.id.time), text(activity, R.id.time).endsWith("MIN"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.anc_lbl1).getVisibility());

        // Every 10 s and from the menu the taxi is located again; the stand-in's taxi drives to the pickup.
        LatLng first = marker(map, taxiTitle).getPosition();
        // Advancing the main looper by 10 s fires the periodic locate, and the taxi's new position
        // is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> !first.equals(marker(map, taxiTitle).getPosition()));
        LatLng second = marker(map, taxiTitle).getPosition();
        refreshFromMenu(activity);
        waitFor(() -> !second.equals(marker(map, taxiTitle).getPosition()));

        // Location updates were requested once connected: a new fix reaches the screen.
        assertFalse(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("VIEWING_MAP_SUCCESS")));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.45);
        fix.setLongitude(-0.97);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("VIEWING_MAP_SUCCESS")));

        ViewGroup bar = activity.findViewById(R.id.info_bar);
        // The last child of the info bar is taken as the call button, which opens the dialler on
        // the company number.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.company_phone), dial.getDataString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A second screen checks that Back goes home and finishes just as the home item does.
        TrackMyCarActivity other = Robolectric.buildActivity(TrackMyCarActivity.class).setup().get();
        other.onBackPressed();
        assertEquals(HomeActivity.class.getName(), nextStarted(other).getComponent().getClassName());
        assertTrue(other.isFinishing());
    }

    @Test
    public void aPickupWithAnIdComesFromTheServer() throws Exception {
        JSONObject reply = book("The Oracle, Bridge Street", null, 5);
        // The server gave the pickup its own id, which "0" would mean it had not.
        assertNotEquals("0", reply.getString("bookPickupId"));
        store(reply.getString("bookReference"), "The Oracle", "RG1 2AG", new LatLng(51.40, -1.0));
        // The pickup id of the reply, which the booking row has a column for.
        DataBaseHelper.getDB().execSQL("UPDATE booking SET bookPickupId = ?", new Object[]{reply.getString("bookPickupId")});
        TrackMyCarActivity activity = Robolectric.buildActivity(TrackMyCarActivity.class).setup().get();
        GoogleMap map = mapOf(activity);
        waitFor(() -> marker(map, "The Oracle, RG1 2AG") != null);
        LatLng at = marker(map, "The Oracle, RG1 2AG").getPosition();
        // The marker sits where the server put it, not at the coordinates saved locally with the
        // booking.
        assertEquals(51.4536, at.latitude, 1e-6);
        assertEquals(-0.9700, at.longitude, 1e-6);
    }

    @Test
    public void aTurnedScreenDrawsTheHeldResultOnItsNewMap() throws Exception {
        LatLng pickup = new LatLng(51.41, -1.04);
        store(book("Long Lane, Reading", pickup, 5).getString("bookReference"), "Long Lane", "RG31 5UG", pickup);
        ActivityController<TrackMyCarActivity> screen = Robolectric.buildActivity(TrackMyCarActivity.class).setup();
        GoogleMap before = mapOf(screen.get());
        waitFor(() -> marker(before, "Long Lane, RG31 5UG") != null);
        // Recreation gives a new activity and a new map fragment, so the marker must be drawn
        // again on the map fetched after it.
        screen.recreate();
        GoogleMap map = mapOf(screen.get());
        waitFor(() -> marker(map, "Long Lane, RG31 5UG") != null);
    }

    @Test
    public void distanceAndTimeLabels() throws Exception {
        LatLng pickup = new LatLng(51.45, -0.95);
        String ref = book("Wokingham Road, Reading", pickup, 5).getString("bookReference");
        // Let the stand-in's taxi reach the pickup, where it then waits.
        HashMap<String, String> p = new HashMap<>();
        p.put("reference", ref);
        p.put("uuid", AmberApp.getSettings().obtainUuid());
        String last = "";
        // Polling locatevehicle until two replies in a row match means the taxi has stopped at the
        // pickup; the 200 attempts bound the loop.
        for (int i = 0; i < 200; i++) {
            String now = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "private/mobileapp/locatevehicle", p).toString();
            if (now.equals(last)) break;
            last = now;
        }
        store(ref, "Wokingham Road", "RG6 1JT", pickup);
        TrackMyCarActivity activity = Robolectric.buildActivity(TrackMyCarActivity.class).setup().get();
        // Pickup north of the taxi by these degrees of latitude (about 111.26 km a degree): miles and minutes shown.
        Object[][] cases = {{0.0, " 0.0MILES", " 00MIN"}, {0.0036, " 0.2MILES", " 02MIN"},
                {0.0144, " 1.0MILES", " 06MIN"}, {0.18, " 12.4MILES", " 25MIN"}, {10.0, "-", "-"}};
        for (Object[] c : cases) {
            // Only the stored pickup latitude moves, while the taxi stays where it stopped, so the
            // offset alone sets the distance.
            DataBaseHelper.getDB().execSQL("UPDATE booking SET pickupLatitude = ?",
                    new Object[]{String.valueOf(pickup.latitude + (double) c[0])});
            refreshFromMenu(activity);
            try {
                waitFor(() -> c[1].equals(text(activity, R.id.distance)));
            } catch (AssertionError e) {
                // reported below
            }
            assertEquals(c[1], text(activity, R.id.distance));
            assertEquals(c[2], text(activity, R.id.time));
            // The second label is hidden only when the values show dashes.
            assertEquals(c[1].equals("-") ? View.GONE : View.VISIBLE, activity.findViewById(R.id.anc_lbl2).getVisibility());
        }
    }

    @Test
    public void saysSoWithNoBookingNoTaxiYetOrNoConnection() throws Exception {
        // With nothing stored, the screen reports that there are no active bookings.
        assertDialog(dialogOnLaunch(), R.string.msg_no_active_bookings, R.string.msg_incorrect_contact_office);

        LatLng pickup = new LatLng(51.4585, -0.9719);
        // A booking 45 minutes ahead exists, but no taxi has been dispatched yet, so the waiting
        // dialog is shown.
        store(book("Station Hill, Reading", pickup, 45).getString("bookReference"), "Station Hill", "RG1 1LZ", pickup);
        assertDialog(dialogOnLaunch(), R.string.lb_waiting_for_dispatch, R.string.msg_taxi_not_dispatched_yet);

        // The API URL points at a port from closedPort(), so the locate request fails and the
        // connection dialog is shown.
        AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + closedPort() + "/");
        assertDialog(dialogOnLaunch(), R.string.connection_problem_title, R.string.connection_problem_message);
    }
}
