/*
 * Shows the summary screen after a booking is made. The static show method copies the booking's
 * fields into intent extras under string keys, and onCreate reads them back under the same keys.
 * From these it fills the address, pickup time, payment, passenger, fare and destination views,
 * reading the card from the database by its id. onCreate also schedules a rate-your-journey
 * notification tied to the booking time and reference. Done or the home button returns to
 * HomeActivity with the stack above it cleared, and feedback opens the feedback screen; both
 * finish this screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import uk.co.beldanor.lib.NotificationIntentService;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionActivity extends AmberActivity {



    private ActionBar mActionBar;

    private FrameLayout mRootView;

    /**
     * Extra keys shared by show and onCreate; changing one side alone makes onCreate fall back to
     * its read defaults.
     */
    private static final String IS_PAID_BY_ACCOUNT = "isPaidByAccount";
    private static final String EXTRA_BOOKING_TOTAL = "double_fare_estimate_amount";
    private static final String WAIT_TIME = "waitTime";

    /**
     * Every extra read in onCreate must be put here: a missing int, long, double or boolean extra
     * falls back to the default given at the read, while a missing string reads as null.
     */
    public static void show(Activity activity, Booking booking) {

        Intent intent = new Intent(activity, CompletionActivity.class);

        intent.putExtra("destination", booking.address);
        intent.putExtra("post_code", booking.postCode);
        intent.putExtra("reference", booking.bookCustomerReference);
        intent.putExtra("bookingReference", booking.reference);
        intent.putExtra("booking_time", booking.bookingTime);
        intent.putExtra("num_passengers", booking.getPassengers());
        intent.putExtra("passengers", booking.numberOfPassengers);
        intent.putExtra("vehicleTypeName", booking.vehicleTypeName);
        intent.putExtra("paymentType", booking.paymentType);
        intent.putExtra("cardId", booking.cardId);
        intent.putExtra("destinationAddress" , booking.destinationAddress);
        intent.putExtra("destinationPostcode", booking.destinationPostcode);
        intent.putExtra(IS_PAID_BY_ACCOUNT, booking.isPaidByAccount);
        intent.putExtra(EXTRA_BOOKING_TOTAL, booking.dTotal);
        intent.putExtra(WAIT_TIME, booking.waitTime);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_completion);

        // The content frame is passed as the root to UiUtils.setText and to the permission check.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        setSupportActionBar(findViewById(R.id.actionBar));
        mActionBar = getSupportActionBar();
        // Only the custom view is shown, so the visible title comes from ab_title in
        // lt_custom_abs_normal, not from the action bar title.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_booking_complete);

        String destination = getIntent().getStringExtra("destination");

        UiUtils.setText(mRootView, R.id.txt_address, destination);

        Integer passengers = getIntent().getIntExtra("passengers", 0);
        // Defaults of -1 mark an absent extra. A paymentType of -1 selects the account or cash
        // branch below, and a cardId of -1 later counts as no card for the prepay fare text.
        Integer paymentType = getIntent().getIntExtra("paymentType", -1);
        Long cardId = getIntent().getLongExtra("cardId", -1);
        Card card = AmberDataHelper.getCardFromDataBase(cardId);
        Long bTime = getIntent().getLongExtra("booking_time", 0);

        String bookingTime = determinePickupMessage(bTime);

        UiUtils.setText(mRootView, R.id.txt_booking_time, bookingTime);
        UiUtils.setText(mRootView, R.id.txt_post_code, getIntent().getStringExtra("post_code"));


        String bookingReference = getIntent().getStringExtra("bookingReference");

        // Schedules the rating reminder from the raw booking time, not from the wait-adjusted time
        // shown on screen.
        NotificationIntentService.generateNotificationInTime(this,
                getString(R.string.lb_rate_your_journey), getIntent().getLongExtra("booking_time", 0L),
                bookingReference);


        boolean isPaidByAccount = getIntent().getBooleanExtra(IS_PAID_BY_ACCOUNT, false);

        // A set payment type shows the stored card: its type icon, its name with " Card" appended
        // unless the name already contains "card" in any case, and its last four digits. For
        // example, "Visa" shows as "Visa Card", while "Debit card" stays as it is.
        if (paymentType != -1) {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ic_card)).setImageResource(card.getTypeCompletion());

            if (card.cardName.toLowerCase().contains("card")) {
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) + " " + card.cardName);
            } else
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method) + " " + card.cardName + " Card");

            ((TextView) findViewById(R.id.numberCard)).setText("**** " + card.cardLastfour);

        } else {
            // Without a payment type the card icon is hidden, and the number line shows account or
            // cash depending on the flag.
            if (isPaidByAccount) {
                findViewById(R.id.ic_card).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.numberCard)).setText(R.string.payment_type_account);
            } else {
                findViewById(R.id.ic_card).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.numberCard)).setText(R.string.payment_type_cash);
            }
        }


        // Boolean.valueOf is true only for the text "true" in any case, so any other resource
        // value turns the flag off. With vehicle type off, fewer than five passengers show the
        // range "1-4": 3 passengers show "1-4" plus the label. Five or more show the
        // num_passengers extra instead.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type))) {
            UiUtils.setText(mRootView, R.id.txt_passengers, getIntent().getStringExtra("vehicleTypeName"));
        } else if (passengers < 5)
            UiUtils.setText(mRootView, R.id.txt_passengers, "1-4" + getString(R.string.lb_passengers_space));
        else {
            UiUtils.setText(mRootView, R.id.txt_passengers, getIntent().getStringExtra("num_passengers") + getString(R.string.lb_passengers_space));
        }

        // A missing total defaults to -1. That hides the fare row just as a negative or NaN amount
        // does, or the fare_estimate flag being off.
        Double total = getIntent().getDoubleExtra(EXTRA_BOOKING_TOTAL, -1);
        boolean showFare = Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate));

        if ((total < 0) || total.isNaN()  || !showFare) {
            findViewById(R.id.lyFare).setVisibility(View.GONE);
        } else {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            findViewById(R.id.lyFare).setVisibility(View.VISIBLE);
            String fareText = getTotal(total);
            // With prepay enabled, a booking that has no card and is not on account shows the
            // metered fare text instead of the amount.
            if (Boolean.valueOf(getString(R.string.prepay_enabled)) && (cardId == -1) && !isPaidByAccount) {
                fareText = getString(R.string.metered_fare);
            }

            TextView tvTotal = findViewById(R.id.tv_total);
            tvTotal.setText(fareText);

            // Account bookings keep the fare row visible but hide the amount and its label.
            if (isPaidByAccount) {
                tvTotal.setVisibility(View.GONE);
                findViewById(R.id.tv_total_label).setVisibility(View.GONE);
            } else {
                tvTotal.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_total_label).setVisibility(View.VISIBLE);
            }
        }

        String dPostcode = getIntent().getStringExtra("destinationPostcode");
        String dAddress = getIntent().getStringExtra("destinationAddress");

        // The destination block is shown only when both the address and the postcode are
        // non-empty.
        if (dAddress.isEmpty() || dPostcode.isEmpty()) {
            findViewById(R.id.lb_to).setVisibility(View.GONE);
            findViewById(R.id.txt_address_dest).setVisibility(View.GONE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lb_to).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_address_dest).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView, R.id.txt_address_dest, dAddress);
            UiUtils.setText(mRootView, R.id.txt_post_code_dest, dPostcode);
        }
    }

    /**
     * Returns the pickup time text. An ASAP booking keeps the as-soon-as-possible text unless a
     * positive wait time was passed; then it shows the booking time plus that many minutes, so
     * 10:00 with a wait of 15 shows 10:15. Any other booking shows its own time.
     * UiUtils.convertDate does the formatting.
     */
    private String determinePickupMessage(Long bookingTimeMillis) {

        String bookingTime = getString(R.string.msg_as_soon_as_possible);

        if (Booking.isAsap(bookingTimeMillis)) {
            final int waitTime = getIntent().getIntExtra(WAIT_TIME, 0);
            if (waitTime > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(bookingTimeMillis);
                cal.add(Calendar.MINUTE, waitTime);
                bookingTime = UiUtils.convertDate(cal.getTimeInMillis(), this);
            }
        } else {
            bookingTime = UiUtils.convertDate(bookingTimeMillis, this);
        }

        return bookingTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home button behaves the same as Done.
            case android.R.id.home:
                onDone(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * CLEAR_TOP removes screens above an existing HomeActivity in the stack, and finish also
     * closes this screen. v is unused, so null may be passed.
     */
    public void onDone(View v) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * Finishes after starting the feedback screen, so back from feedback does not return here.
     */
    public void onFeedBackClicked(View v) {
        LeaveFeedbackActivity.show(this);
        finish();
    }

    @Override
    public void checkPermissions() {
        // Checks every dangerous permission group, passing the content root.
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    /**
     * Returns an empty string for null, NaN or negative amounts and the formatted amount
     * otherwise. onCreate already filters these cases out before calling.
     */
    private String getTotal(Double price){

        if((price == null) || price.isNaN() || (price < 0)) {
            return "";
        }
        return UiUtils.formatAmount(price);
    }

}
