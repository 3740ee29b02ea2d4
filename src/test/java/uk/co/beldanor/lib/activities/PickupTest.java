/*
 * Drives the SearchActivity pickup screen under Robolectric and checks what it shows against the
 * HTTP exchanges the app made. Before the screen opens, each test puts a GPS fix on the device and
 * wraps the app's shared OkHttp client in a recording interceptor. A test then opens the screen
 * and waits for the map. It compares on-screen text, the map camera, markers and started intents
 * with the recorded request queries and reply bodies. Two tests swap in a geocoder shadow that
 * blocks on a latch, so the reverse-geocode can be held open while the screen is observed.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.http.client.OkHttpClientWrapper;

import stubs.geocoder.ShadowGeocoder;

/** Choosing the pickup on SearchActivity against the stand-ins. */
public class PickupTest extends AppTestBase {
    /** Where the device is: by The Oracle, Reading. */
    static final double LAT = 51.4538, LNG = -0.9703;

    /** The geocoder stand-in, answering only once it is counted down (a slow geocoder). */
    @Implements(Geocoder.class)
    public static class SlowGeocoder extends ShadowGeocoder {
        /**
         * Read by every getFromLocation call: null means answer at once, and a one-count latch
         * holds the call until release() or a test counts it down.
         */
        static CountDownLatch slow;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // Copying the field into a local means a later reset of slow to null cannot turn the
            // await into a NullPointerException; the waiter keeps the latch it first saw.
            CountDownLatch held = slow;
            try {
                // await blocks the geocoding caller, not the test thread, so the test can keep
                // idling the main looper and asserting while the address stays unresolved.
                if (held != null) held.await();
            } catch (InterruptedException e) {
                // the screen closed: an answer of nothing
                return null;
            }
            // Once released, the parent shadow gives the usual answer.
            return super.getFromLocation(lat, lng, max);
        }
    }

    /** Calls the app made: {path, "&" query and form "&", reply}. */
    static List<String[]> calls;

    /** Records the app's calls through an interceptor on its one OkHttp client. */
    static void recordCalls() throws Exception {
        // Each test gets a new list, and the interceptor captures this local rather than the
        // static field, so a call finishing late lands in the list it started with. Copy-on-write
        // lets OkHttp threads add entries while the test thread iterates.
        List<String[]> mine = calls = new CopyOnWriteArrayList<>();
        // The private static sClient is replaced by reflection with a client built from the
        // current instance plus the recording interceptor.
        Field client = OkHttpClientWrapper.class.getDeclaredField("sClient");
        client.setAccessible(true);
        client.set(null, OkHttpClientWrapper.getInstance().newBuilder().addInterceptor(chain -> {
            Request r = chain.request();
            Buffer form = new Buffer();
            // The body is copied into a buffer before the request proceeds; a request with no body
            // leaves the form part empty.
            if (r.body() != null) r.body().writeTo(form);
            Response reply = chain.proceed(r);
            // Query and form are wrapped in "&", so a test can match a whole parameter with
            // contains("&key=value&") without hitting a longer key. A request with no query gives
            // "&null&" by string concatenation.
            mine.add(new String[]{r.url().encodedPath(), "&" + r.url().query() + "&" + form.readUtf8() + "&",
                    reply.peekBody(1 << 20).string()});
            // peekBody reads at most 1 << 20 = 1,048,576 bytes without consuming the reply, so the
            // app still reads the whole body itself.
            return reply;
        }).build());
    }

    static void stopRecording() throws Exception {
        Field client = OkHttpClientWrapper.class.getDeclaredField("sClient");
        client.setAccessible(true);
        // Writes null into the same field recordCalls replaced, so the recording client is not
        // left in place.
        client.set(null, null);
    }

    static List<String[]> calls(String path) {
        List<String[]> found = new ArrayList<>();
        // Matching the path suffix with a leading slash means "zoneinfo" does not match a path
        // like "/xzoneinfo". Results keep recording order, so get(0) is the first call.
        for (String[] c : calls) if (c[0].endsWith("/" + path)) found.add(c);
        return found;
    }

    static void deviceAt(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Stamping the fix with the current time gives the screen a fresh location.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known location is set.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Holds the active NetworkInfo saved when going offline, so online(true) restores that same
     * object.
     */
    private static NetworkInfo network;

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is saved only when switching off. Calling online(true) with no earlier
        // online(false) restores whatever the field holds, which is null before any save.
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    private ActivityController<SearchActivity> screen;
    private SearchActivity search;
    private GoogleMap map;

    @Before
    public void device() throws Exception {
        // Recording and location must be in place before open(), because the screen reads the
        // location and calls the server during setup.
        recordCalls();
        deviceAt(LAT, LNG);
        // Cleared here so a latch left by an earlier test cannot hold this test's geocoder.
        SlowGeocoder.slow = null;
    }

    @After
    public void release() throws Exception {
        stopRecording();
        // Releases a geocoder call still waiting on the latch, so it does not stay blocked after
        // the test.
        if (SlowGeocoder.slow != null) SlowGeocoder.slow.countDown();
    }

    private void open() {
        // setup() drives the activity through create, start and resume with the hasFavourites
        // extra set to false.
        screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("hasFavourites", false)).setup();
        search = screen.get();
        ((SupportMapFragment) search.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        waitFor(() -> map != null);
    }

    private String text(int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return search.findViewById(id).getVisibility();
    }

    private void waitForAddress() {
        // The address counts as loaded once the title reads PICKUP FROM, at least one zoneinfo
        // call is recorded and booking is enabled.
        waitFor(() -> "PICKUP FROM".equals(text(R.id.txt_title)) && !calls("zoneinfo").isEmpty()
                && search.findViewById(R.id.btn_book).isEnabled());
    }

    /** Drags the map by (dx, dy) pixels with a finger. */
    private void drag(float dx, float dy) {
        // The gesture starts at the centre of the map view.
        View v = search.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move event 50 ms after the down makes a straight pan by (dx, dy), which the up
        // then ends.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static double distance(LatLng a, double lat, double lng) {
        // Plain Euclidean distance in degrees, not metres; the tests treat under 0.001 as the same
        // place and over 0.002 as moved.
        return Math.hypot(a.latitude - lat, a.longitude - lng);
    }

    @Test
    public void deviceLocationGivesPickupWaitCarsAndBooking() throws Exception {
        open();
        waitForAddress();
        assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(R.id.txt_address));
        LatLng target = map.getCameraPosition().target;
        assertTrue("centred on the device", distance(target, LAT, LNG) < 0.001);

        String[] zone = calls("zoneinfo").get(0);
        // The zone request must carry the camera target's latitude exactly as Java prints the
        // double.
        assertTrue(zone[1], zone[1].contains("&latitude=" + target.latitude + "&"));
        int wait = new JSONObject(zone[2]).getInt("waitTime");
        // The wait from the zone reply is shown as two digits, so a wait of 5 appears as "05".
        assertEquals(String.format(Locale.UK, "%02d", wait), ((ProgressWheel) search.findViewById(R.id.timer_wait_car)).getText());
        assertEquals(View.VISIBLE, visibility(R.id.lb_mins));

        waitFor(() -> !map.getMarkers().isEmpty());
        // The marker count must equal the number of vehicles in the first locateallvehicles reply.
        int cars = new JSONObject(calls("locateallvehicles").get(0)[2]).getJSONArray("mobileAppLocateVehicles").length();
        assertTrue(cars > 0);
        assertEquals(cars, map.getMarkers().size());
        Object first = map.getMarkers().get(0);
        // Advancing the main looper 10 seconds brings the next vehicle refresh. The wait then
        // needs a second call and a different first marker object, showing the markers were
        // replaced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> calls("locateallvehicles").size() > 1 && !map.getMarkers().isEmpty() && map.getMarkers().get(0) != first);

        search.findViewById(R.id.btn_book).performClick();
        Intent booking = nextStarted(search);
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        // The booking screen receives the pickup as a LocationDetails extra whose coordinates
        // match the camera target to 1e-9.
        LocationDetails pickup = booking.getParcelableExtra("location_item");
        assertEquals("Bridge Street, Reading, RG1 2AG", pickup.description);
        assertEquals(target.latitude, pickup.latitude, 1e-9);
        assertEquals(target.longitude, pickup.longitude, 1e-9);
    }

    @Test
    public void myLocationRecentresOnTheMovedDeviceAfterADrag() {
        open();
        waitForAddress();
        drag(-300, 200);
        // The drag triggers a second zone lookup, and the camera must end more than 0.002 degrees
        // from the device.
        waitFor(() -> calls("zoneinfo").size() == 2);
        assertTrue(distance(map.getCameraPosition().target, LAT, LNG) > 0.002);

        // the device is now by Reading Station
        deviceAt(51.4583, -0.9717);
        // A null view is passed to the handler.
        search.onPositionClicked(null);
        waitFor(() -> text(R.id.txt_address).equals("Reading Station, Station Hill, Reading, RG1 1LZ")
                && search.findViewById(R.id.btn_book).isEnabled());
        assertTrue(distance(map.getCameraPosition().target, 51.4583, -0.9717) < 0.001);
    }

    @Test
    public void searchedPlaceBecomesThePickup() {
        open();
        waitForAddress();
        EditText field = search.findViewById(R.id.search_inp);
        field.setText("zzzz nowhere");
        waitFor(() -> visibility(R.id.ly_empty_container) == View.VISIBLE);
        assertEquals("No results for zzzz nowhere", text(R.id.textViewNoResultsFound));
        // The search key is pressed on the no-result query; the later check that no findv1 call
        // was recorded rests on this press.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        field.setText("Reading Station");
        ListView list = search.getListView();
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        // Clicks the first row using the adapter's own view for it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> text(R.id.txt_address).equals("Reading Station, Station Hill, Reading RG1 1LZ, UK")
                && calls("zoneinfo").size() == 2 && search.findViewById(R.id.btn_book).isEnabled());
        // The camera moves to the chosen place's exact latitude.
        assertEquals(51.4585, map.getCameraPosition().target.latitude, 1e-9);
        // Places mode: the keyboard's search key asked the server nothing (its task would have run before the zone's).
        assertTrue(calls("findv1").isEmpty());

        search.findViewById(R.id.btn_book).performClick();
        LocationDetails pickup = nextStarted(search).getParcelableExtra("location_item");
        assertEquals("Station Hill, Reading RG1 1LZ, UK", pickup.description);
        assertEquals(-0.9719, pickup.longitude, 1e-9);
    }

    @Test
    @Config(shadows = SlowGeocoder.class)
    public void outOfAreaShowsDialogAndLabelAndStopsBooking() {
        open();
        waitForAddress();
        // The latch is set only after the first address, so only the geocode after the drag is
        // held; zone info and the out-of-area label must appear without it.
        SlowGeocoder.slow = new CountDownLatch(1);
        // A 20000-pixel drag moves the map far east, checked below by a longitude above -0.90.
        drag(-20000, 0);
        waitFor(() -> calls("zoneinfo").size() == 2 && visibility(R.id.lbl_taxi_out) == View.VISIBLE);
        assertTrue(map.getCameraPosition().target.longitude > -0.90);
        assertTrue(ShadowDialog.getLatestDialog() instanceof OutOfAreaDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(search.findViewById(R.id.btn_book).isEnabled());
    }

    @Test
    @Config(shadows = SlowGeocoder.class)
    public void closingWhileTheAddressLoadsStopsTheWaitText() {
        // Set before open so the very first geocode blocks and the waiting text keeps running.
        SlowGeocoder.slow = new CountDownLatch(1);
        open();
        waitFor(() -> text(R.id.txt_address).startsWith("Please wait"));
        screen.pause().stop().destroy();
        // The text is read after destroy, then the looper idles 400 ms, longer than one 300 ms
        // step; an unchanged text shows the stepping stopped.
        String shown = text(R.id.txt_address);
        // the text would step every 300 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(shown, text(R.id.txt_address));
    }

    @Test
    public void theNetworkDroppingBeforeACarsRefreshShowsTheNoNetworkView() {
        open();
        waitForAddress();
        waitFor(() -> !calls("locateallvehicles").isEmpty());
        // a search with no results: the refresh's no-network view must also hide its empty view
        ((EditText) search.findViewById(R.id.search_inp)).setText("zzzz nowhere");
        waitFor(() -> visibility(R.id.ly_empty_container) == View.VISIBLE);
        // Going offline only after the empty-results view is showing; the 10-second idle reaches
        // the next vehicle refresh.
        online(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> visibility(R.id.ly_no_network) == View.VISIBLE);
    }

    @Test
    public void noNetworkShowsRetryThatRecoversAndCallUsDials() {
        // Offline before opening, so the screen starts on the no-network view.
        online(false);
        open();
        waitFor(() -> visibility(R.id.ly_no_network) == View.VISIBLE);
        ArrayList<View> buttons = new ArrayList<>();

        // The buttons are found by their visible text inside the no-network view.
        search.findViewById(R.id.ly_no_network).findViewsWithText(buttons, "Call us", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        Intent dial = nextStarted(search);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:" + search.getString(R.string.company_phone)), dial.getData());

        online(true);
        buttons.clear();
        search.findViewById(R.id.ly_no_network).findViewsWithText(buttons, "Try again", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Idling one second lets the retry's posted work run before waiting for the address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForAddress();
        assertEquals(View.INVISIBLE, visibility(R.id.ly_no_network));
        assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(R.id.txt_address));
    }
}
