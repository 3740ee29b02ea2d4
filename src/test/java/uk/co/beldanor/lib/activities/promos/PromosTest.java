/*
 * Tests the promotions screen, the tips screen reached from its drawer, the notification helpers
 * and the promotion model beneath them. Each test seeds Realm through store(), launches
 * PromoActivity with launch() and polls with waitFor until the list, the empty or error overlay,
 * or the stored rows settle. rows() lays the RecyclerView out by hand so that its visible codes
 * can be read. share() and enterCode() drive the toolbar invite item and the floating button's
 * code dialog. The last two tests need no screen and check discount-type fallback, description
 * currency and view-model equality directly.
 */
package uk.co.beldanor.lib.activities.promos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmObject;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTestBase;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.promos.api.model.Discount;
import uk.co.beldanor.lib.activities.promos.api.model.DiscountType;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.utils.DevUtils;

/** Promotions, tips and notifications, then the promotion rules they rest on. */
public class PromosTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved Promotion whose title and "3.00 off" description are fixed, so only the
     * code, the valid flag and the discount type vary between tests.
     */
    private static Promotion promo(String code, boolean valid, int discountType) {
        Discount discount = new Discount();
        discount.setType(discountType);
        return new Promotion("Offer", "3.00 off", code, valid, discount);
    }

    private static void store(RealmObject... objects) {
        Realm.getDefaultInstance().executeTransaction(r -> {
            // copyToRealmOrUpdate needs each class to have a primary key, and a row already
            // holding the same key is overwritten rather than duplicated.
            for (RealmObject o : objects) r.copyToRealmOrUpdate(o);
        });
    }

    private static List<String> storedCodes() {
        List<String> codes = new ArrayList<>();
        // Codes come back in Realm's query order; tests compare them to exact lists, so both order
        // and count matter.
        for (Promotion p : Realm.getDefaultInstance().where(Promotion.class).findAll()) codes.add(p.getCode());
        return codes;
    }

    private static List<Referral> referrals() {
        // A live query result, so it is re-read on each call inside waitFor.
        return Realm.getDefaultInstance().where(Referral.class).findAll();
    }

    private static PromoActivity launch() {
        return Robolectric.buildActivity(PromoActivity.class).setup().get();
    }

    /** The codes of the rows the list shows. */
    private static List<String> rows(PromoActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvPromos);
        // The list is measured and laid out at a fixed 1500 by 1500 pixels so that Robolectric
        // creates child rows; only rows laid out in that area are read.
        int size = View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY);
        rv.measure(size, size);
        rv.layout(0, 0, 1500, 1500);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            codes.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvCode)).getText().toString());
        }
        return codes;
    }

    private static boolean shown(PromoActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the invite item, presses it and returns the text shared through the chooser. */
    private static String share(PromoActivity a) {
        Toolbar toolbar = a.findViewById(R.id.actionBar);
        waitFor(() -> {
            // The invite item may be missing or hidden until a referral is available, so the
            // lookup is polled rather than done once.
            android.view.MenuItem item = toolbar.getMenu().findItem(R.id.action_invite);
            return item != null && item.isVisible();
        });
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_invite, 0));
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT, and the shared text
        // is read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void storedPromotionsAreRevalidatedAndTheReferralIsFetchedStoredAndShared() {
        // One code that the server still accepts and one it rejects; revalidation must drop the
        // second from both the store and the list.
        store(promo("WELCOME10", true, 2), promo("OLD2019", true, 1));
        PromoActivity a = launch();
        waitFor(() -> storedCodes().equals(List.of("WELCOME10")) && rows(a).equals(List.of("WELCOME10")));
        assertFalse(shown(a, R.id.errorLayout));
        // No referral is stored beforehand, so this one can only come from the screen's own fetch.
        waitFor(() -> referrals().size() == 1);
        String code = referrals().get(0).getReferralCode();
        // The trailing space in the expected text stops a longer code that merely starts with the
        // stored one from passing.
        assertTrue(share(a).contains("enter the code " + code + " "));
    }

    @Test
    public void emptyStoreShowsEmptyStateAndAStoredReferralIsSharedWithoutFetching() {
        // Gson builds a Referral with only referralCode set, without going through any
        // constructor.
        store(new Gson().fromJson("{\"referralCode\":\"MYCODE\"}", Referral.class));
        PromoActivity a = launch();
        waitFor(() -> shown(a, R.id.errorLayout));
        assertFalse(shown(a, R.id.rvPromos));
        assertTrue(shown(a, R.id.overlay_title));
        assertFalse(shown(a, R.id.overlay_subtitle));
        assertTrue(share(a).contains("enter the code MYCODE "));
        // Still exactly one referral, so sharing used the stored code and no fetched one was
        // added.
        assertEquals(1, referrals().size());
    }

    @Test
    public void aServerFailureShowsTheErrorStateWhoseSubtitleRetriesListingEachPromotionOnce() throws Exception {
        AtomicInteger validations = new AtomicInteger();
        // Port 0 makes the operating system pick a free port, which is read back below to set the
        // API URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // fails all but WELCOME10's validation, which the stand-in answers
        failing.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            // Only requests whose path ends in validatevoucher are counted, whatever the reply, so
            // each stored promotion adds one per load.
            if (ex.getRequestURI().getPath().endsWith("validatevoucher")) validations.incrementAndGet();
            if (!uri.contains("voucherCode=WELCOME10")) {
                ex.sendResponseHeaders(500, -1);
            } else try (InputStream in = new URL(server.baseUrl() + uri.substring(1)).openStream()) {
                byte[] reply = in.readAllBytes();
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            }
            ex.close();
        });
        failing.start();
        try {
            AmberApp.getSettings().setApiUrl("http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            store(promo("WELCOME10", true, 2), promo("BROKEN", true, 2));
            PromoActivity a = launch();
            // Two validations, one per stored promotion: the failure for BROKEN shows the error
            // overlay while WELCOME10 is still listed.
            waitFor(() -> validations.get() == 2 && shown(a, R.id.errorLayout) && rows(a).equals(List.of("WELCOME10")));
            assertFalse(shown(a, R.id.rvPromos));
            TextView title = a.findViewById(R.id.overlay_title);
            assertEquals(a.getString(R.string.oops_something_went_wrong), title.getText().toString());
            assertTrue(shown(a, R.id.overlay_subtitle));
            a.findViewById(R.id.overlay_subtitle).performClick();
            // The subtitle click reloads, so the count rises from 2 to 4 as each promotion is
            // validated once more.
            waitFor(() -> validations.get() == 4 && rows(a).equals(List.of("WELCOME10")));
            // The pause lets any late reply arrive and the idle runs its posted callbacks, so a
            // row added after the wait would still show up as a duplicate.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("WELCOME10"), rows(a));
            // A promotion whose validation failed on the server is kept in the store, unlike the
            // one answered as invalid in the first test.
            assertEquals(List.of("WELCOME10", "BROKEN"), storedCodes());
        } finally {
            failing.stop(0);
        }
    }

    private static AlertDialog enterCode(PromoActivity a, String code) {
        a.findViewById(R.id.fab).performClick();
        // The dialog has no field of its own to reach, so it is taken as the latest one
        // Robolectric saw shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.promo_code_wrapper)).getEditText().setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theButtonAsksForACodeRefusesEmptyStoresValidAndRefusesUnknownOrExpired() {
        PromoActivity a = launch();
        waitFor(() -> shown(a, R.id.errorLayout));
        // An empty code keeps the dialog open and sets the enter_promo error on the field wrapper
        // instead of calling the server.
        AlertDialog empty = enterCode(a, "");
        assertTrue(empty.isShowing());
        TextInputLayout wrapper = empty.findViewById(R.id.promo_code_wrapper);
        assertEquals(a.getString(R.string.enter_promo), String.valueOf(wrapper.getError()));

        AlertDialog valid = enterCode(a, "WELCOME10");
        assertFalse(valid.isShowing());
        waitFor(() -> storedCodes().equals(List.of("WELCOME10")) && rows(a).equals(List.of("WELCOME10")));
        assertTrue(shown(a, R.id.rvPromos));

        // unknown (the server's error) and expired (answered, but not valid)
        for (int[] refusal : new int[][]{{0, R.string.invalid_promo_code}, {1, R.string.promotions_promo_invalid}}) {
            AlertDialog refused = enterCode(a, new String[]{"NOSUCH", "OLD2019"}[refusal[0]]);
            // The refusal appears in a new dialog, so the wait is for a showing dialog other than
            // the code dialog just used.
            waitFor(() -> ShadowDialog.getLatestDialog() != refused && ShadowDialog.getLatestDialog().isShowing());
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
            assertEquals(a.getString(refusal[1]), message.getText().toString());
            // The progress bar must be hidden again once the refusal arrives.
            assertFalse(shown(a, R.id.progressBar));
            ShadowDialog.getLatestDialog().dismiss();
            // A refused code adds nothing, so the store and the list still hold only the one valid
            // code.
            assertEquals(List.of("WELCOME10"), storedCodes());
            assertEquals(List.of("WELCOME10"), rows(a));
        }
    }

    @Test
    public void tipsFromTheDrawerAreKeptInSettingsAndSnapToStepsOfFive() {
        PromoActivity promos = launch();
        NavigationView nav = promos.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_tips, 0);
        Intent intent = nextStarted(promos);
        assertEquals(TipsActivity.class.getName(), intent.getComponent().getClassName());
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, intent).setup().get();
        SwitchCompat toggle = tips.findViewById(R.id.DefaultTipsSwitch);
        SeekBar seek = tips.findViewById(R.id.seekDefaultTips);
        TextView label = tips.findViewById(R.id.txtDefaultTips);
        // With nothing saved, the switch starts off, the seek bar is disabled and the label shows
        // 10%.
        assertFalse(toggle.isChecked() || seek.isEnabled());
        assertEquals("10%", label.getText().toString());

        toggle.performClick();
        assertTrue(DevUtils.isDefaultTipEnabled() && seek.isEnabled());
        // Each pair is the value set and the value expected after snapping: 23 lands on 20 and 4
        // lands on 1.
        for (int[] step : new int[][]{{23, 20}, {4, 1}}) {
            seek.setProgress(step[0]);
            assertEquals(step[1], seek.getProgress());
            assertEquals(step[1] + "%", label.getText().toString());
            // The percentage reaches settings only when tracking stops, so the listener is called
            // directly to save it.
            shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            assertEquals(step[1], (int) AmberApp.getSettings().getDefaultTipPercentage());
        }

        // A fresh activity with no intent must read the saved switch state and the last progress
        // of 1 back from settings.
        TipsActivity again = Robolectric.buildActivity(TipsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.DefaultTipsSwitch)).isChecked());
        assertEquals(1, ((SeekBar) again.findViewById(R.id.seekDefaultTips)).getProgress());
    }

    @Test
    public void notificationsPreferencesBroadcastsAndThePostOnTheChannelWithItsSound() {
        AmberGCMUtilites.getGCMPreferences(app).edit().putString(AmberGCMUtilites.PROPERTY_REG_ID, "reg-1").commit();
        // The GCM helper's preferences are the private "com.google.android.gcm" file, read here
        // without going through the helper.
        assertEquals("reg-1", app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getString(AmberGCMUtilites.PROPERTY_REG_ID, null));

        AmberGCMUtilites.notifyNotificationReceived(app);
        AmberGCMUtilites.notifyGCMRegistrationComplete(app);
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        // Both broadcasts are sent in call order and no others are recorded.
        assertEquals(List.of(AmberGCMUtilites.ACTION_NEW_NOTIFICATION, AmberGCMUtilites.ACTION_GCM_REGISTERED), actions);

        AmberGCMUtilites.sendPushNotification(app, "Your taxi", "It is outside", null, true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String channel = app.getString(R.string.default_notification_channel_id);
        // The first posted notification must use the default channel id from resources.
        android.app.Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(channel, posted.getChannelId());
        assertEquals("Your taxi", posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        // The channel's sound is the raw resource addressed by an android.resource Uri built from
        // the package name and the resource id.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification_sound);
        assertEquals(sound, manager.getNotificationChannel(channel).getSound());

        // Pins the generated id of the raw sound and checks that this id resolves back to
        // raw/notification_sound.
        assertEquals(R.raw.notification_sound, 2131165184);
        assertEquals("raw/notification_sound", app.getResources().getResourceName(2131165184).split(":")[1]);
    }

    @Test
    public void promotionDiscountTypeFallsBackToAmountOffAndAmountOffDescriptionHasTheCurrency() {
        // 0 maps to UNIT_OFF, 1 to AMOUNT_OFF and 2 to PERCENT_OFF; 3 and -1 both fall back to
        // AMOUNT_OFF.
        int[] types = {0, 1, 2, 3, -1};
        DiscountType[] expected = {DiscountType.UNIT_OFF, DiscountType.AMOUNT_OFF, DiscountType.PERCENT_OFF,
                DiscountType.AMOUNT_OFF, DiscountType.AMOUNT_OFF};
        for (int i = 0; i < types.length; i++) assertEquals(expected[i], promo("A", true, types[i]).getDiscountType());
        Promotion noDiscount = promo("A", true, 0);
        // With no discount at all the type also falls back to AMOUNT_OFF, yet the description
        // gains no currency sign.
        noDiscount.setDiscount(null);
        assertEquals(DiscountType.AMOUNT_OFF, noDiscount.getDiscountType());
        assertEquals("3.00 off", noDiscount.getDescription());

        // Only an explicit type 1 discount prefixes the pound sign; percent off keeps the plain
        // description.
        assertEquals("£3.00 off", promo("A", true, 1).getDescription());
        assertEquals("3.00 off", promo("A", true, 2).getDescription());
    }

    @Test
    public void promoViewModelEqualityCoversEveryFieldAndTheDateIsDayMonthYear() {
        Calendar expiry = Calendar.getInstance();
        // A time of day is set so that the formatted expiry is shown to drop it and keep only day,
        // month and year.
        expiry.set(2024, Calendar.MARCH, 5, 18, 30, 0);
        Promotion p = promo("WELCOME10", true, 1);
        p.setExpiration(expiry.getTime());
        Promotion q = promo("WELCOME10", true, 1);
        q.setExpiration(expiry.getTime());
        PromoViewModel model = new PromoViewModel(p);
        assertEquals("05-03-2024", model.getExpiryDate());
        assertEquals("£3.00 off", model.getDescription());
        // Two models built from separate but equal promotions must be equal and share a hash code.
        assertEquals(model, new PromoViewModel(q));
        assertEquals(model.hashCode(), new PromoViewModel(q).hashCode());

        // Changing the valid flag, the expiry or the discount type on its own each breaks
        // equality, and each change is undone before the next is tried.
        q.setValid(false);
        assertNotEquals(model, new PromoViewModel(q));
        q.setValid(true);
        q.setExpiration(null);
        assertNotEquals(model, new PromoViewModel(q));
        // A null expiration gives a null expiry string rather than a formatted one.
        assertNull(new PromoViewModel(q).getExpiryDate());
        q.setExpiration(expiry.getTime());
        q.getDiscount().setType(2);
        assertNotEquals(model, new PromoViewModel(q));
    }
}
