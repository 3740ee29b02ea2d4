/*
 * Tests DestinationActivity, which picks a destination for a pickup and hands it on with a fare
 * quote. PickupTest.recordCalls runs before each test and stopRecording after, so calls() returns
 * only that test's server requests. The first test lists saved places nearest the device first; a
 * tap starts BookingActivity with pickup, destination and the quoted range for the pickup's seats.
 * The second searches from BookingActivity's fare button and returns the place as result 999,
 * which the booking screen turns into its fare. The third feeds a server search answer into
 * onSearchSuccess. fare() reads the expected prices from the recorded quotev1 reply.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.UiUtils;

/** Choosing the destination on DestinationActivity against the stand-ins. */
public class DestinationTest extends AppTestBase {

    @Before
    public void record() throws Exception {
        PickupTest.recordCalls();
    }

    /**
     * JUnit runs this even when the test fails, so recording never carries over into the next
     * test.
     */
    @After
    public void plainClient() throws Exception {
        PickupTest.stopRecording();
    }

    /**
     * Stores the place with addOrUpdateLocation and returns the same instance, so changes made to
     * it afterwards affect the object the test passes on.
     */
    private static LocationDetails saved(String description, double lat, double lng) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = lat;
        place.longitude = lng;
        AmberDataHelper.addOrUpdateLocation(place);
        return place;
    }

    private static String row(ListView list, int i) {
        // Builds a fresh row view for position i (null convertView), so the text can be read
        // without the list being laid out.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_location_title)).getText().toString();
    }

    /** The fare entry of that size in the server's quote reply: {min, max}. */
    private static double[] fare(String reply, String size) throws Exception {
        // Scans the prices array linearly for the entry whose description matches, for example "6
        // Seater". If none matches, it throws an AssertionError that includes the whole reply.
        JSONArray prices = new JSONObject(reply).getJSONArray("prices");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject p = prices.getJSONObject(i);
            if (p.getString("description").equals(size)) return new double[]{p.getDouble("minimumPrice"), p.getDouble("maximumPrice")};
        }
        throw new AssertionError(size + " not quoted: " + reply);
    }

    @Test
    public void savedPlaceNearestFirstIsQuotedForThePickupsSeatsAndBooked() throws Exception {
        // The device sits on the last saved place, so that place is at distance zero. Earley is
        // about 1.7 km away and the station about 2.8 km, which gives the order asserted below.
        PickupTest.deviceAt(51.4414, -0.9418);
        LocationDetails pickup = saved("Friar Street, Reading", 51.4566, -0.9727);
        // Set after saving; the quote request then carries six passengers and the result carries
        // the 6 Seater prices.
        pickup.numberOfPassengers = 6;
        saved("Reading Station, Station Hill", 51.4585, -0.9719);
        saved("Reading Station, Station Hill", 51.4585, -0.9719);
        saved("Earley Station, Station Road", 51.4411, -0.9178);
        saved("University of Reading, Whiteknights", 51.4414, -0.9418);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        DestinationActivity.show(from, pickup, true);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, nextStarted(from)).setup().get();
        ListView list = destination.getListView();
        // The list fills asynchronously. Five saves leave three rows, because the duplicate
        // appears once and the pickup itself is not offered.
        waitFor(() -> list.getCount() == 3 && row(list, 0).startsWith("University"));
        assertEquals("Earley Station, Station Road", row(list, 1));
        assertEquals("Reading Station, Station Hill", row(list, 2));

        // Clicks position 0, with the item id taken from the adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent booking = nextStarted(destination);
        assertEquals(BookingActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("University of Reading, Whiteknights", ((LocationDetails) booking.getParcelableExtra("destination")).description);
        assertEquals("Friar Street, Reading", ((LocationDetails) booking.getParcelableExtra("location_item")).description);
        // Each recorded call is an array whose element 1 is the request and element 2 the reply;
        // the request doubles as the failure message.
        String[] quote = PickupTest.calls("quotev1").get(0);
        assertTrue(quote[1], quote[1].contains("&numberOfPassengers=6&"));
        double[] six = fare(quote[2], "6 Seater");
        // Extras default to 0, so a missing price fails against the quoted value.
        assertEquals(six[0], booking.getDoubleExtra("extraMinPrice", 0), 1e-9);
        assertEquals(six[1], booking.getDoubleExtra("extraMaxPrice", 0), 1e-9);
        assertTrue(destination.isFinishing());
    }

    @Test
    public void searchedPlaceGoesBackToBookingAsTheFareResult() throws Exception {
        LocationDetails pickup = new LocationDetails();
        pickup.description = "Friar Street, Reading";
        pickup.latitude = 51.4566;
        pickup.longitude = -0.9727;
        // The pickup goes in under the same location_item key that the first test reads from
        // BookingActivity's intent.
        BookingActivity booking = Robolectric.buildActivity(BookingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class).putExtra("location_item", pickup)).setup().get();
        booking.findViewById(R.id.fareEstimateButton).performClick();
        // Advances the main looper one second so the start triggered by the fare button has
        // happened before the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent asked = nextStarted(booking);
        // The asked intent is kept for receiveResult at the end.
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, asked).setup().get();

        EditText field = destination.findViewById(R.id.etxt_searchField);
        // A query with no matches shows the empty container, and its message repeats the query.
        field.setText("zzzz nowhere");
        waitFor(() -> destination.findViewById(R.id.ly_empty_container).getVisibility() == View.VISIBLE);
        assertEquals("No results for zzzz nowhere",
                ((TextView) destination.findViewById(R.id.textViewNoResultsFound)).getText().toString());
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        field.setText("Oracle Bridge");
        ListView places = destination.findViewById(R.id.listViewPlaces);
        // Waits for the places list to show exactly one match before tapping it.
        waitFor(() -> places.getVisibility() == View.VISIBLE && places.getCount() == 1);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        waitFor(destination::isFinishing);

        // Result code 999 is what the booking screen receives back below.
        assertEquals(999, shadowOf(destination).getResultCode());
        Intent result = shadowOf(destination).getResultIntent();
        LocationDetails chosen = result.getParcelableExtra("destination");
        assertEquals("The Oracle, Bridge Street, Reading RG1 2AG, UK", chosen.description);
        assertEquals(51.4536, chosen.latitude, 1e-9);
        // Places mode: Enter asked the server nothing (its task would have run before the quote).
        assertTrue(PickupTest.calls("findv1").isEmpty());
        // This pickup has no passenger count set, and the result carries the 4 Seater minimum from
        // the first quote.
        double[] four = fare(PickupTest.calls("quotev1").get(0)[2], "4 Seater");
        assertEquals(four[0], result.getDoubleExtra("extraMinPrice", 0), 1e-9);

        // The fare button's caller takes the answer (prepay_enabled shows the minimum only).
        shadowOf(booking).receiveResult(asked, 999, result);
        assertEquals(UiUtils.formatAmount(four[0]), ((TextView) booking.findViewById(R.id.txt_fare)).getText().toString());
    }

    /** google_search is "true", so the app never sends findv1 itself; its public onSearchSuccess takes the server's answer. */
    @Test
    public void serverSearchResultIsQuoted() throws Exception {
        LocationDetails pickup = saved("Friar Street, Reading", 51.4566, -0.9727);
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DestinationActivity.class).putExtra("pickupLocation", pickup)).setup().get();
        // Drains work posted during creation before search results are fed in.
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing typed, the empty message carries no query.
        destination.onSearchSuccess(new JSONArray());
        assertEquals(View.VISIBLE, destination.findViewById(R.id.ly_empty_container).getVisibility());
        assertEquals("No results found", ((TextView) destination.findViewById(R.id.textViewNoResultsFound)).getText().toString());

        HashMap<String, String> find = new HashMap<>();
        find.put("findPickup", "forbury");
        // The test makes the findv1 request itself through ServerFacade and passes the
        // findAddresses array to the screen.
        JSONArray found = ServerFacade.requestJson("private/mobileapp/findv1", find).getJSONArray("findAddresses");
        destination.onSearchSuccess(found);
        ListView list = destination.getListView();
        // Every returned address becomes a row, and the empty container is hidden.
        assertEquals(found.length(), list.getCount());
        assertEquals(View.GONE, destination.findViewById(R.id.ly_empty_container).getVisibility());
        // Taps the second row, so the asserted fields come from entry 1 of the array.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor(destination::isFinishing);
        LocationDetails chosen = shadowOf(destination).getResultIntent().getParcelableExtra("destination");
        assertEquals(found.getJSONObject(1).getString("description"), chosen.description);
        assertEquals(found.getJSONObject(1).getDouble("longitude"), chosen.longitude, 1e-9);
        // Only checks that some positive minimum price came back, not which seat size it belongs
        // to.
        assertTrue(shadowOf(destination).getResultIntent().getDoubleExtra("extraMinPrice", 0) > 0);
    }
}
