/*
 * Checks the app's shared rules directly, without driving whole screens. Validators run against
 * one EditText inside a FrameLayout, Settings defaults and persistence are read back, and the
 * booking table's active query is counted. ServerFacade's request encoding is checked against a
 * throwaway local HTTP server, and Booking's time, label and Parcel rules are checked on their
 * own. The tests that count booking rows first empty that table themselves, because the setup only
 * clears Realm.
 */
package uk.co.beldanor.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.ServerFacade.StoreMethod;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.UiUtils.ValidationException;

/** The rules the screens rest on: validators, settings, active bookings, requests, Booking. */
public class CoreRulesTest extends AppTestBase {
    /**
     * One minute in milliseconds; the time offsets below are built from it.
     */
    private static final long MIN = 60000L;
    /**
     * The view id the validators look up inside root.
     */
    private static final int ID = 1;

    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout root = new FrameLayout(context);
    private final EditText field = new EditText(context);

    {
        field.setId(ID);
        root.addView(field);
    }

    /**
     * Sets the text and clears any earlier error, so each validator call sees only its own input
     * and error; the root is what the validators search for ID.
     */
    private FrameLayout with(String text) {
        field.setText(text);
        field.setError(null);
        return root;
    }

    @Test
    public void validatorsReturnCleanValuesQuietMinusOneOrThrow() throws Exception {
        // Spaces are removed and a leading + is kept, so the number comes back without separators.
        assertEquals("07700900123", UiUtils.getValidMobileNumber(with("07700 900123"), ID, "bad", false));
        assertEquals("+447700900123", UiUtils.getValidMobileNumber(with("+44 7700 900123"), ID, "bad", false));
        // With the last flag true, an invalid number gives the string -1 and leaves no error on
        // the field. With it false, as in the next call, a stray letter throws, and the
        // exception's message is also set as the field's error.
        assertEquals("-1", UiUtils.getValidMobileNumber(with("0770"), ID, "bad", true));
        assertNull(field.getError());
        ValidationException e = assertThrows(ValidationException.class,
                () -> UiUtils.getValidMobileNumber(with("07700 9001x3"), ID, "Bad phone", false));
        assertEquals("Bad phone", e.getMessage());
        assertEquals("Bad phone", field.getError().toString());

        // Names are trimmed, and a digit makes a name invalid.
        assertEquals("Jo", UiUtils.getValidName(with("  Jo "), ID, "bad", false));
        assertEquals("-1", UiUtils.getValidName(with("J7 "), ID, "bad", true));

        // Blank input with both flags false comes back as the empty string, and empty input with
        // both flags true gives -1. A valid address is trimmed, and an address without @ throws.
        assertEquals("", UiUtils.getValidEmail(with("  "), ID, "bad", false, false));
        assertEquals("-1", UiUtils.getValidEmail(with(""), ID, "bad", true, true));
        assertEquals("jo@example.com", UiUtils.getValidEmail(with(" jo@example.com "), ID, "bad", true, false));
        assertThrows(ValidationException.class, () -> UiUtils.getValidEmail(with("jo.example.com"), ID, "bad", false, false));
    }

    @Test
    public void settingsKeepTheirValuesWithTheDefaultsThatMatter() {
        Settings settings = AmberApp.getSettings();
        // A fresh install has no phone, email or sign-in, tips off at 10 percent, and both card
        // first-run flags set.
        assertEquals("", settings.getPhoneNumber());
        assertEquals("", settings.getEmail());
        assertFalse(settings.isSignedIn());
        assertFalse(settings.getDefaultTipEnabled());
        assertEquals(10, (int) settings.getDefaultTipPercentage());
        assertTrue(settings.getCardFirstLaunch() && settings.getCardFirstPay());

        // obtainUuid creates the id once, stores it under uuid in the settings preferences, and
        // returns the same value on later calls.
        String uuid = settings.obtainUuid();
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, settings.obtainUuid());
        assertEquals(uuid, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("uuid", null));

        settings.setUserMail("jo@example.com");
        assertEquals("jo@example.com", settings.getEmail());
        settings.setApiUrl("http://127.0.0.1:1/api");
        // setApiUrl adds a trailing slash to a URL that lacks one.
        assertEquals("http://127.0.0.1:1/api/", settings.getApiUrl());
    }

    /**
     * Inserts a booking with the given time and flags, linked to pickup location id 1, and returns
     * the new row id. The reference joins the time and both flags, so rows that differ in any of
     * them get distinct references.
     */
    private static long insert(long time, boolean canceled, boolean complete) {
        Booking b = new Booking();
        b.bookingTime = time;
        b.isCanceled = canceled;
        b.isComplete = complete;
        b.reference = "R" + time + canceled + complete;
        b.address = "1 Broad St";
        b.postCode = "RG1 1AA";
        LocationDetails pickup = new LocationDetails();
        pickup._id = 1;
        return AmberDataHelper.insertBookingItem(b, pickup);
    }

    @Test
    public void activeBookingsFollowTheLiveIntervalAndSkipCanceledAndComplete() {
        DataBaseHelper.getDB().delete("booking", null, null);
        long now = System.currentTimeMillis();
        // Only the first two times fall inside the live interval: 30 and 2 minutes ago. Five
        // minutes ahead is not live yet, and 80 minutes ago is too old.
        long[] times = {now - 30 * MIN, now - 2 * MIN, now + 5 * MIN, now - 80 * MIN};
        for (long t : times) {
            insert(t, false, false);
        }
        // These two are inside the interval but canceled or complete, so the active query must
        // leave them out.
        insert(now - 10 * MIN, true, false);
        insert(now - 10 * MIN, false, true);

        assertEquals(2, AmberDataHelper.getActiveBookingAmount());
        try (Cursor c = AmberDataHelper.getActiveBookings()) {
            List<Long> active = new ArrayList<>();
            while (c.moveToNext()) {
                active.add(c.getLong(c.getColumnIndexOrThrow(Booking.FIELD_DATE)));
                // Each active row comes with its pickup and booking columns, and bookPickupId
                // reads 0. Every listed column must exist and be non-null.
                assertEquals("0", c.getString(c.getColumnIndex("bookPickupId")));
                for (String col : new String[]{"pickupLatitude", "pickupLongitude", "teleAtlasId",
                        "bookPostCodeTaxiCompanyId", "reference", "address", "postCode"}) {
                    assertTrue(col, c.getColumnIndex(col) >= 0 && !c.isNull(c.getColumnIndex(col)));
                }
            }
            // The two active times come back as times[0] then times[1], which is both insertion
            // order and ascending time.
            assertEquals(List.of(times[0], times[1]), active);
        }
        for (long t : times) {
            // inLiveInterval agrees with the query for each inserted time.
            assertEquals(t == times[0] || t == times[1], Booking.inLiveInterval(t));
        }
    }

    /**
     * Parses a form-encoded string into a map, decoding keys and values. Null or empty input gives
     * an empty map.
     */
    private static Map<String, String> decode(String form) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }

    @Test
    public void serverFacadeEncodesPostAsFormAndGetAsQueryAgainstTheBaseUrl() throws Exception {
        // Synchronized because the server handler runs on its own thread while the test reads the
        // list.
        List<String[]> seen = Collections.synchronizedList(new ArrayList<>());
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Each entry holds method, path, raw query, Content-Type and body at indexes 0 to 4,
            // which the checks below read.
            seen.add(new String[]{ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")),
                    new String(ex.getRequestBody().readAllBytes(), UTF_8)});
            byte[] out = "{\"success\":1}".getBytes(UTF_8);
            // Any path ending in fail gets status 500 with the same body, so status handling is
            // tested apart from the reply's content.
            ex.sendResponseHeaders(path.endsWith("fail") ? 500 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        echo.start();
        AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + echo.getAddress().getPort() + "/base");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("name", "Jo Bloggs & Co=1");
        // The null value must be left out of both body and query. The & and = inside name must be
        // escaped, so decoding returns only name with its exact text.
        params.put("left_out", null);
        Map<String, String> sent = Map.of("name", "Jo Bloggs & Co=1");
        try {
            // requestJson sends a POST with the parameters as a form body, with no query, under
            // the base URL's path.
            JSONObject reply = ServerFacade.requestJson("private/mobileapp/post", params);
            assertTrue(APIURL.isResponseSuccessful(reply));
            String[] post = seen.get(0);
            assertEquals("POST", post[0]);
            assertEquals("/base/private/mobileapp/post", post[1]);
            assertNull(post[2]);
            assertTrue(post[3], post[3].startsWith("application/x-www-form-urlencoded"));
            assertEquals(sent, decode(post[4]));

            // A GET puts the same parameters in the query and sends an empty body.
            ServerFacade.store(StoreMethod.GET, "private/mobileapp/get", params);
            String[] get = seen.get(1);
            assertEquals("GET", get[0]);
            assertEquals("/base/private/mobileapp/get", get[1]);
            assertEquals(sent, decode(get[2]));
            assertEquals("", get[4]);

            // A 500 status surfaces as HttpFailException, which is not an IOException, so a catch
            // of IOException does not catch it.
            assertThrows(HttpFailException.class, () -> ServerFacade.store(StoreMethod.GET, "fail", params));
            assertFalse(IOException.class.isAssignableFrom(HttpFailException.class));
        } finally {
            echo.stop(0);
        }
        // Once the server is stopped, the failed connection surfaces as an IOException.
        assertThrows(IOException.class, () -> ServerFacade.store(StoreMethod.POST, "gone", params));

        assertFalse(APIURL.isResponseSuccessful(null));
        // success counts whether it is sent as the number 1 or the string 1. A null reply or 0 is
        // a failure.
        assertTrue(APIURL.isResponseSuccessful(new JSONObject("{\"success\":\"1\"}")));
        assertFalse(APIURL.isResponseSuccessful(new JSONObject("{\"success\":0,\"message\":\"x\"}")));
    }

    @Test
    public void bookingTimeRulesLiveIntervalAsapAndCancel() {
        long now = System.currentTimeMillis();
        // The live window runs up to now, and its start lies between 74 and 76 minutes ago. One
        // minute ahead is not live yet.
        assertTrue(Booking.inLiveInterval(now - MIN));
        assertTrue(Booking.inLiveInterval(now - 74 * MIN));
        assertFalse(Booking.inLiveInterval(now + MIN));
        assertFalse(Booking.inLiveInterval(now - 76 * MIN));

        // A time 29 minutes ahead counts as ASAP and 31 does not; a time an hour ago also counts.
        assertTrue(Booking.isAsap(now + 29 * MIN));
        assertTrue(Booking.isAsap(now - 60 * MIN));
        assertFalse(Booking.isAsap(now + 31 * MIN));

        // Cancelling needs a future booking time and the second argument false.
        assertTrue(Booking.isCancelAllowed(now + MIN, false));
        assertFalse(Booking.isCancelAllowed(now + MIN, true));
        assertFalse(Booking.isCancelAllowed(now - MIN, false));
    }

    @Test
    public void bookingLabelsAndRegistrationUpdate() {
        Booking b = new Booking();
        // Zero and four passengers both show the 1-4 band, while five shows the exact number.
        for (int n : new int[]{0, 4}) {
            b.numberOfPassengers = n;
            assertEquals("1-4", b.getPassengers());
        }
        b.numberOfPassengers = 5;
        assertEquals("5", b.getPassengers());

        String pending = context.getString(R.string.lb_panding);
        // With no registration, or with the value -1, the label is the pending text.
        assertEquals(pending, b.getCarRegPlateLabel());
        b.vehicleRegistration = "-1";
        assertEquals(pending, b.getCarRegPlateLabel());

        DataBaseHelper.getDB().delete("booking", null, null);
        // updateCarReg writes to the stored row, so the booking takes the id of a freshly inserted
        // one.
        b._id = insert(System.currentTimeMillis() - MIN, false, false);
        b.updateCarReg("ab12 cde");
        // The label upper-cases the registration, while the stored column keeps it as given.
        assertEquals("AB12 CDE", b.getCarRegPlateLabel());
        try (Cursor c = AmberDataHelper.getActiveBookings()) {
            assertTrue(c.moveToFirst());
            assertEquals("ab12 cde", c.getString(c.getColumnIndex(Booking.FIELD_VEHICLE_REGISTRATION)));
        }
    }

    /**
     * Collects the fields checked alongside toString: the text fields joined with |, then both
     * flags and waitTime.
     */
    private static String rest(Booking b) {
        return String.join("|", b.bookCustomerReference, b.vehicleRegistration, b.destinationAddress,
                b.destinationPostcode, b.total, b.vehicleTypeName) + b.isComplete + b.isPaidByAccount + b.waitTime;
    }

    @Test
    public void bookingParcelRoundTripKeepsEveryParceledField() {
        Booking b = new Booking();
        b._id = 7; b.address = "1 Broad St"; b.postCode = "RG1 1AA"; b.bookCustomerReference = "C1";
        b.reference = "REF9"; b.bookingTime = 1700000000000L; b.vehicleRegistration = "AB12CDE";
        b.isCanceled = true; b.numberOfPassengers = 6; b.pickupLatitude = 51.45; b.pickupLongitude = -0.97;
        b.destinationLatitude = 51.5; b.destinationLongitude = -0.1; b.destinationAddress = "Oxford St";
        b.destinationPostcode = "W1"; b.total = "12.50"; b.dTotal = 12.5; b.paymentType = 2; b.cardId = 44;
        b.vehicleTypeName = "Estate"; b.isComplete = true; b.isPaidByAccount = true; b.waitTime = 9;
        Parcel parcel = Parcel.obtain();
        b.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Booking r = Booking.CREATOR.createFromParcel(parcel);
        // Reading must consume exactly the bytes written, which keeps the writer and reader in
        // step field by field.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        assertEquals(b.toString(), r.toString());
        assertEquals(rest(b), rest(r));
        // dTotal is not parceled, so it comes back null although 12.5 was set.
        assertNull(r.dTotal);
    }
}
