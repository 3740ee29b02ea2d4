/*
 * Runs the splash, registration, code confirmation and card onboarding screens against the base
 * class's server object, driving views directly and reading which screen each one starts. Settings
 * and the GCM preferences choose the splash's route; splashGoesTo builds the splash, idles past
 * its timeout and returns the next screen. call and signUp reach the server directly through
 * ServerFacade to create referral codes, bookings and SMS codes. Tests then compare these with the
 * Realm promotions, the SQLite location table and the Settings the screens write. Several tests
 * point the API URL at a closed port or a local HttpServer to make requests fail.
 */
package uk.co.beldanor.lib.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.ServerFacade.StoreMethod;

/** The app's start (splash), registration, code confirmation and card onboarding. */
public class StartAndRegistrationTest extends AppTestBase {

    /**
     * The same description is used for the booking sent and for the later location-table query.
     */
    private static final String STATION = "Station Hill, Reading RG1 1LZ, UK";

    @Test
    public void splashRegistersForPushTellsTheServerAndGoesHome() throws Exception {
        Settings settings = AmberApp.getSettings();
        // Signed in with card onboarding already done, so each splash run should reach Home.
        settings.setSignedInd(true);
        settings.setCardFirstLaunch(false);
        SharedPreferences gcm = AmberGCMUtilites.getGCMPreferences(RuntimeEnvironment.getApplication());

        // The server cannot be told: the splash still goes on, and keeps no id, so the next start sends it.
        settings.setApiUrl("http://127.0.0.1:" + closedPort() + "/");
        assertEquals(HomeActivity.class.getName(), splashGoesTo());
        assertEquals("", gcm.getString("regId", ""));
        // Pointing back at the working server before the second start.
        settings.setApiUrl(server.baseUrl());

        assertEquals(HomeActivity.class.getName(), splashGoesTo());
        String regId = gcm.getString("regId", "");
        // The second start stores a registration id, and the server holds it under the device
        // uuid.
        assertTrue(regId, regId.startsWith("APA91b"));
        // The stored app version equals the installed package's versionCode.
        assertEquals(versionCode(), gcm.getInt("appVersion", -1));
        assertEquals(regId, server.deviceIdFor(settings.obtainUuid()));

        // A later start uses the kept id instead of registering again.
        assertEquals(HomeActivity.class.getName(), splashGoesTo());
        // The id is unchanged, so no new registration replaced it.
        assertEquals(regId, gcm.getString("regId", ""));
    }

    @Test
    public void splashGoesOnAsTheSignInStateSays() {
        Settings settings = AmberApp.getSettings();
        // Fresh settings are not signed in, so the splash opens registration.
        assertEquals(RegistrationActivity.class.getName(), splashGoesTo());
        assertNull("not signed in: no device id sent", server.deviceIdFor(settings.obtainUuid()));
        settings.setWaitingForCode(true);
        assertEquals(ConfirmationActivity.class.getName(), splashGoesTo());
        settings.setSignedInd(true);
        // Waiting for a code still leads to confirmation when signed in, so that flag wins over
        // the sign-in flag.
        assertEquals(ConfirmationActivity.class.getName(), splashGoesTo());
        settings.setWaitingForCode(false);
        // First signed-in launch with payments on: card onboarding.
        assertEquals(CardActivity.class.getName(), splashGoesTo());
    }

    @Test
    public void registrationSendsTheUserKeepsTheReferralVoucherAndAsksForTheCode() throws Exception {
        // A referral code issued for a different uuid, as a friend's would be.
        String referral = call(StoreMethod.GET, "referralcode", "uuid", "friend-uuid")
                .getJSONObject("referral").getString("referralCode");
        // A French phone: the server's English month names still give the voucher's expiration.
        Locale.setDefault(Locale.FRANCE);
        // The default locale is France when the activity is built.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View done = reg.findViewById(R.id.ly_done);
        assertEquals(View.GONE, done.getVisibility());
        // The done bar appears only once every typed field is valid.
        type(reg, R.id.etxt_number, "07700 900123");
        type(reg, R.id.etxt_name, "Jane Doe");
        type(reg, R.id.etxt_email, "jane@example.com");
        type(reg, R.id.etReferralCode, referral);
        assertEquals(View.VISIBLE, done.getVisibility());

        done.performClick();
        assertEquals(ConfirmationActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
        assertTrue(reg.isFinishing());
        Settings settings = AmberApp.getSettings();
        // The number is stored with its space removed.
        assertEquals("07700900123", settings.getPhoneNumber());
        assertEquals("Jane Doe", settings.getUserName());
        assertEquals("jane@example.com", settings.getEmail());
        assertNotNull("the server sent an SMS code", server.codeFor("07700900123"));

        Realm realm = Realm.getDefaultInstance();
        // The voucher is stored under the referral code with a "REF-" prefix.
        Promotion promotion = realm.where(Promotion.class).equalTo("mCode", "REF-" + referral).findFirst();
        realm.close();
        assertNotNull("the referral voucher is kept", promotion);
        assertTrue(promotion.isPromoValid());
        assertNotNull(promotion.getExpiration());
        // The voucher keeps the server's discount values: 3.0 off and type 1.
        assertEquals(3.0, promotion.getDiscount().getOff(), 0);
        assertEquals(1, promotion.getDiscount().getType());
    }

    @Test
    public void invalidFieldsHideTheDoneBarAndThePolicyOpensAndCloses() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View done = reg.findViewById(R.id.ly_done);
        EditText number = reg.findViewById(R.id.etxt_number);
        // A five-digit number is invalid, so the bar stays hidden.
        type(reg, R.id.etxt_number, "12345");
        type(reg, R.id.etxt_name, "Jane Doe");
        assertEquals(View.GONE, done.getVisibility());
        // Enter on the last field submits; the number is refused with its error.
        reg.findViewById(R.id.etReferralCode).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The refusal shows as the number field's error, equal to the err_wrong_mobile string.
        assertEquals(reg.getString(R.string.err_wrong_mobile), String.valueOf(number.getError()));

        type(reg, R.id.etxt_number, "07700900124");
        // A one-character name hides the bar again.
        type(reg, R.id.etxt_name, "J");
        assertEquals(View.GONE, done.getVisibility());
        type(reg, R.id.etxt_name, "Jane Doe");
        assertEquals(View.VISIBLE, done.getVisibility());
        // An incomplete email hides the bar, while an empty one is accepted in the retry test.
        type(reg, R.id.etxt_email, "jane@");
        assertEquals(View.GONE, done.getVisibility());

        // The policy opens over the form; the done bar then closes it, and hides again (form invalid).
        View privacy = reg.findViewById(R.id.txt_privacy);
        // The policy link is found by searching the whole view tree for clickable text.
        findClickableText(reg.getWindow().getDecorView(), reg.getString(R.string.lb_privacy_policy)).performClick();
        assertEquals(View.VISIBLE, privacy.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        assertEquals(View.GONE, privacy.getVisibility());
        assertEquals(View.GONE, done.getVisibility());
        // Nothing was started and no code was issued for this number.
        assertNull("nothing was sent", shadowOf(reg.getApplication()).getNextStartedActivity());
        assertNull(server.codeFor("07700900124"));
    }

    @Test
    public void aRefusalOrNoServerShowsTheReason() throws Exception {
        // Kept in an array so the handler lambda sees each new reply body.
        String[] reply = {"{\"success\":0,\"message\":\"This number is barred\"}"};
        // Port 0 lets the system choose a free port, read back below.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        try {
            // The server's own message is shown when the reply is JSON with success 0.
            assertEquals("This number is barred", registrationError());
            // A reply that is not JSON: the generic message.
            reply[0] = "Service down";
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.smth_wrong_register), registrationError());
        } finally {
            refusing.stop(0);
        }
        // Nobody listens there any more.
        assertEquals("Server unavailable", registrationError());
    }

    @Test
    public void aRetryAfterAFailureSendsNoEmailOrReferralThatWasCleared() throws Exception {
        String referral = call(StoreMethod.GET, "referralcode", "uuid", "friend-uuid")
                .getJSONObject("referral").getString("referralCode");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(reg, R.id.etxt_number, "07700 900128");
        type(reg, R.id.etxt_name, "Jane Doe");
        type(reg, R.id.etxt_email, "jane@example.com");
        type(reg, R.id.etReferralCode, referral);
        // A closed port makes the first submit fail to the error screen, leaving the form filled
        // in.
        AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + closedPort() + "/");
        reg.findViewById(R.id.ly_done).performClick();
        assertEquals(ErrorActivity.class.getName(), nextStarted(reg).getComponent().getClassName());

        // Email and referral are cleared before the retry. An empty saved email and no stored
        // promotions show the first attempt's values were not sent again.
        type(reg, R.id.etxt_email, "");
        type(reg, R.id.etReferralCode, "");
        AmberApp.getSettings().setApiUrl(server.baseUrl());
        reg.findViewById(R.id.ly_done).performClick();
        assertEquals(ConfirmationActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
        assertEquals("", AmberApp.getSettings().getEmail());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(Promotion.class).findAll().size());
        realm.close();
    }

    @Test
    public void theCodeSignsInKeepsTheSavedAddressesAndStartsCardOnboarding() throws Exception {
        Settings settings = AmberApp.getSettings();
        // A booking with this pickup is stored for the device before sign-up, so the kept address
        // can be checked afterwards.
        call(StoreMethod.POST, "book", "uuid", settings.obtainUuid(), "pickupDescription", STATION,
                "pickupLatitude", "51.4585", "pickupLongitude", "-0.9719");
        String code = signUp("07700900125");
        ConfirmationActivity conf = Robolectric.buildActivity(ConfirmationActivity.class).setup().get();
        assertTrue(settings.isWaitingForCode());

        enterCode(conf, code);
        Intent next = nextStarted(conf);
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        // Card onboarding is started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(conf.isFinishing());
        assertTrue(settings.isSignedIn());
        assertFalse(settings.isWaitingForCode());
        // Exactly one row of the location table must hold the booked description.
        try (Cursor places = DataBaseHelper.getDB().query("location", new String[]{"description"},
                "description = ?", new String[]{STATION}, null, null, null)) {
            assertEquals("the saved address is kept", 1, places.getCount());
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndTheUserCanTryAgain() throws Exception {
        // The user first signed up with a mistyped number; its code must not sign in the number kept now.
        String oldCode, code;
        // Signs up again until the two codes differ; equal codes would let the old code sign in
        // and void the test.
        do {
            oldCode = signUp("07700900999");
            code = signUp("07700900126");
        } while (code.equals(oldCode));
        ConfirmationActivity conf = Robolectric.buildActivity(ConfirmationActivity.class).setup().get();
        enterCode(conf, oldCode);
        waitFor(() -> "Wrong passcode".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the pin is cleared, Done is enabled again and the user stays unsigned
        // and waiting for a code.
        assertEquals("", ((TextView) conf.findViewById(R.id.pinView)).getText().toString());
        assertTrue(conf.findViewById(R.id.btn_register).isEnabled());
        assertFalse(AmberApp.getSettings().isSignedIn());
        assertTrue(AmberApp.getSettings().isWaitingForCode());

        // Offline: Done comes back for another try.
        PickupTest.online(false);
        // The offline submit fails, and the wait ends once Done is enabled again.
        enterCode(conf, code);
        waitFor(() -> conf.findViewById(R.id.btn_register).isEnabled());
        // Shares PickupTest's static saved network, so this restores what the online(false) call
        // above saved.
        PickupTest.online(true);

        enterCode(conf, code);
        assertEquals(CardActivity.class.getName(), nextStarted(conf).getComponent().getClassName());
        assertTrue(AmberApp.getSettings().isSignedIn());
    }

    @Test
    public void cardOnboardingRegistersTheCardOrIsSkippedThenGoesHome() {
        // Skipping goes Home and clears the first-launch flag.
        CardActivity skip = Robolectric.buildActivity(CardActivity.class).setup().get();
        skip.findViewById(R.id.btn_skip_card).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(skip).getComponent().getClassName());
        assertFalse(AmberApp.getSettings().getCardFirstLaunch());

        AmberApp.getSettings().setCardFirstLaunch(true);
        CardActivity card = Robolectric.buildActivity(CardActivity.class).setup().get();
        type(card, R.id.et_card_number, "4111 1111 1111 1111");
        type(card, R.id.et_card_expiry_month, "12");
        // The expiry year is two years past the current one, so the card is always in date.
        type(card, R.id.et_card_expiry_year, String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        type(card, R.id.et_card_cvv, "123");
        type(card, R.id.et_card_holder, "Jane Doe");
        card.findViewById(R.id.btn_add_card).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(card).getComponent().getClassName());
        assertFalse(AmberApp.getSettings().getCardFirstLaunch());
        try (Cursor cards = AmberDataHelper.getCardsLastUsed()) {
            assertEquals(1, cards.getCount());
            cards.moveToFirst();
            // Only the last four digits of the number are checked in the stored card.
            assertEquals("1111", cards.getString(cards.getColumnIndexOrThrow("cardLastfour")));
        }
    }

    /** Launches the splash, lets its timeout pass and returns the class name of the screen it starts. */
    private static String splashGoesTo() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Idling one second is enough for the splash's timeout to fire and start the next screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = nextStarted(splash);
        assertTrue(splash.isFinishing());
        return next.getComponent().getClassName();
    }

    /** Submits a valid form and returns the message of the error screen that follows. */
    private static String registrationError() {
        // Only number and name are typed; email and referral stay empty.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(reg, R.id.etxt_number, "07700900127");
        type(reg, R.id.etxt_name, "Jane Doe");
        reg.findViewById(R.id.ly_done).performClick();
        Intent next = nextStarted(reg);
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // The form stays open with the number field enabled, so the user can correct it and retry.
        assertFalse(reg.isFinishing());
        assertTrue("the user can correct and retry", reg.findViewById(R.id.etxt_number).isEnabled());
        return next.getStringExtra("message");
    }

    /** Signs this device up at the server with the number (kept in Settings) and returns the SMS code. */
    private static String signUp(String phone) throws Exception {
        // Registers directly with the server under this device's uuid, bypassing the screen.
        call(StoreMethod.POST, "register", "name", "Jane Doe", "telephone", phone,
                "uuid", AmberApp.getSettings().obtainUuid());
        // The number is also kept in Settings; the server's code for it is returned.
        AmberApp.getSettings().setPhoneNumber(phone);
        return server.codeFor(phone);
    }

    private static void enterCode(ConfirmationActivity conf, String code) {
        ((TextView) conf.findViewById(R.id.pinView)).setText(code);
        View done = conf.findViewById(R.id.btn_register);
        // Done must be visible after the code is typed, or the click would test nothing.
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
    }

    private static JSONObject call(StoreMethod method, String path, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // Every path is placed under "private/mobileapp/".
        return ServerFacade.requestJson(method, "private/mobileapp/" + path, params);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static int versionCode() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The version is read from the installed package info.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    private static View findClickableText(View view, String text) {
        // The search is depth-first: it returns the first clickable TextView whose text equals the
        // given string, in child order, or null if none matches.
        if (view instanceof TextView && view.hasOnClickListeners() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickableText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
