/*
 * Lets the user pick a pickup time, passengers or vehicle, a note, a promotion and a payment
 * method, then sends the booking to the server and stores the result. onCreate reads the pickup
 * LocationDetails from the intent and starts a zone-info task. Its ZoneInfo drives the wait bar,
 * the booking-time floor and the fully-booked and out-of-area checks. The time wheels keep their
 * accepted values in hour, minuteSlot and mCalendar. When a destination is known, FareTask
 * requests a quote and setFareEstimate shows it, filling the before-discount price, after-discount
 * price and tip that the payment paths later post. Each payment path (card, cash or account)
 * builds a parameter map from mLocationDetails and runs BookingTask, whose success path saves the
 * booking locally and opens the completion screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.todddavies.components.progressbar.ProgressWheel;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.functions.Action1;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountFurtherDetailsFragment;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.promos.PromotionRepositoryImpl;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.OnZoneInfoTaskListener;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.ZoneInfoLoadTask;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorActivity;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorViewModel;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.adapters.DayArrayAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.AccountPickerDialog;
import uk.co.beldanor.lib.view.ChoosePassengerDialogFragment;
import uk.co.beldanor.lib.view.ChooseVehicleDialogFragment;
import uk.co.beldanor.lib.view.UpdateHouseDialog;
import uk.co.beldanor.lib.view.dateslider.SliderContainer;

/**
 * Implements the callbacks of the passenger and vehicle dialogs, the zone-info task and both
 * business-account fragments, so each of those reports straight back into this activity's fields
 * and methods.
 */
public class BookingActivity extends AmberActivity
        implements SliderContainer.OnTimeChangeListener, ChoosePassengerDialogFragment.Callback, ChooseVehicleDialogFragment.Callback, OnZoneInfoTaskListener, BusinessAccountFurtherDetailsFragment.OnFragmentInteractionListener, BusinessAccountAuthFragment.OnFragmentInteractionListener {

    /**
     * Keys read from entries of the quote response's prices array; FareTask reads
     * PRICE_AFTER_DISCOUNT only from the first entry, while the minimum and maximum may come from
     * a later, passenger-matched entry.
     */
    protected static final String MINIMUM_PRICE = "minimumPrice";
    protected static final String MAXIMUM_PRICE = "maximumPrice";
    protected static final String PRICE_AFTER_DISCOUNT = "priceAfterDiscount";

    /**
     * The post-discounted total to be paid for the journey
     */
    private double mPriceAfterDiscount;

    /**
     * The pre-discounted total to be paid for the journey
     */
    private double mPriceBeforeDiscount;

    /**
     * Created in getBusinessAccounts on this activity's Realm; its realm is also used for the
     * transactions that change a user's authenticated flag and password, so it must not outlive
     * mRealm.
     */
    public BusinessAccountsRepository businessAccountsRepository;

    private static final String TAG = "BookingActivity";
    /**
     * Extra keys that setupAccountPaymentParams adds to the booking parameters for account
     * payments only.
     */
    private static final String ACCOUNT_ID = "account_id";
    private static final String PAYMENT_TYPE = "payment_type";
    private static final String ACCOUNT_FIELDS = "account_fields";

    /**
     * Booking-request keys. Account payments always send both totals. Card payments send them when
     * a positive tip exists or prepay is enabled, and cash payments only when a positive tip
     * exists.
     */
    protected static final String TIP = "tip_estimate";
    private static final String TOTAL_TO_PAY_PRE_DISCOUNT = "total_to_pay_pre_discount";
    private static final String TOTAL_TO_PAY_POST_DISCOUNT = "total_to_pay_post_discount";
    /**
     * Request code for the vehicle selector, matched against requestCode in onActivityResult,
     * whereas RESULT_FARE is matched against resultCode there.
     */
    private static final int VEHICLE_SELECTOR_REQUEST_CODE = 100;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private DayArrayAdapter daysAdapter;
    /**
     * hour holds 0-23. minuteSlot holds the minute wheel index (0-11), not minutes, so the real
     * minute is minuteSlot * 5.
     */
    private int hour;
    private int minuteSlot;
    /**
     * Static, so the value is shared by every instance of this activity; mTimerAnimator counts it
     * down from 99 and puts it back to 99 once it reaches 0.
     */
    private static int sMinCounter = 99;
    private EditText note;
    private TextView counter;
    private Handler mHandler = new Handler();
    private boolean showNote = false;
    private RelativeLayout mPayByCardLayout;
    private Button mPayByCashButton;
    private Button mPayByAccountButton;
    /**
     * Pickup details from the launching intent; the quote, the booking parameters, the
     * vehicle-selector request and the saved history all read from or write into this object.
     */
    private LocationDetails mLocationDetails;
    /**
     * Destination, null until it arrives in the launching intent or from DestinationActivity; a
     * non-null value is what allows time, passenger, vehicle and promotion changes to request a
     * fresh quote.
     */
    private LocationDetails mLocationDetailsDest;
    /**
     * Selected pickup time. updateDays replaces it after each wheel change, and isTimeSelectable
     * also writes candidate hour and minute values straight into it before comparing.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private List<Promotion> mPromotionCodes;
    private Promotion mActivePromotion;
    private Account mPaymentAccount;
    private FrameLayout mRootView;
    private List<Account> accounts;
    private UpdateHouseDialog dialogUpdateHouse;

    private RelativeLayout lyTimer;
    private ProgressWheel mTimer;
    private Card card;
    /**
     * Filled by onBook from the last-used card query; cardSelected indexes it and cardsTotal holds
     * the query's count, and both are reset on every book press.
     */
    private List<Card> cards = new ArrayList<>();
    private int cardSelected = 0;
    private boolean bookByLocation;
    private int cardsTotal;
    private ProgressDialog pd;
    private Animation expand_zero = null;
    private Animation expand_zero_1 = null;
    private Animation expand_zero_2 = null;
    private Animation expand_zero_3 = null;
    private Animation expand_zero_4 = null;
    private Animation expand_zero_5 = null;
    private Animation alpha_reverse = null;
    private Animation alpha = null;
    /**
     * Minimum price passed to the last setFareEstimate call, kept in both the discounted and the
     * plain case.
     */
    private Double dFareEstimate;
    private boolean popupShown;
    private TextView mFareEstimateTextView, fareTotalLabelTextView;
    private TextView mTotalFareAmountTextView, fareTipLabelTextView;
    private TextView mFareTipTextView;
    private RelativeLayout fareEstimateButton;
    private String screen_size;
    private String screen_resolution;
    private LinearLayout lyPayNormal;
    private static int sBadgeMarginLeftOneDigit;
    private static int sBadgeMarginTop;
    private static int sBadgeMarginLeftTwoDigits;
    /**
     * Booking and retrieve endpoints, chosen in onCreate by whether the pickup carries
     * coordinates; BookingTask posts to URL_BOOK first and may fall back to URL_RETRIEVE.
     */
    private String URL_BOOK;
    private String URL_RETRIEVE;
    private RelativeLayout payByCard;
    private RelativeLayout btnNote;
    private RelativeLayout btnPassengers;
    /**
     * Formatted text of the estimate last shown, empty until the first one. animateFareEstimate
     * acts only while it is empty, and showPromoPayAlert resets it to the pre-discount amount.
     */
    private String fareEstimate = "";
    /**
     * Tip computed by setDefaultTipAmount from the base price and the default percentage; it
     * starts at 0 and only changes when a positive base price is seen, and it is posted only when
     * positive.
     */
    private Double tip = 0d;
    /**
     * Serves as the request code when DestinationActivity is started and as the result code
     * onActivityResult expects back with the destination and prices, so that screen must return
     * 999.
     */
    private int RESULT_FARE = 999;
    private AlertDialog.Builder dialogNoPaymentMethod;
    private AlertDialog.Builder dialogVehicleRequired;
    private VehicleSelectorViewModel mVehicleSelectorViewModel;
    private int mPassengerNumber;
    private Realm mRealm;
    private ActionBar actionBar;
    /**
     * The quote, booking and zone-info tasks are kept so onDestroy can cancel whichever are still
     * running.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mBookingTask;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
    private ZoneInfo mZoneInfo;
    /**
     * Reference instant set again in initUi together with mCalendar; the selectability checks and
     * the booking-time floor compare against this fixed instant, not the live clock.
     */
    private Calendar mNow = Calendar.getInstance();
    /**
     * Set at the end of onDestroy and read by enablePaymentButtons on API levels below 17, where
     * Activity.isDestroyed() is not available.
     */
    private boolean isDestroyed = false;

    /**
     * Starts the booking screen for a pickup. SINGLE_TOP reuses an instance already on top of the
     * stack, and the slide transition is the opposite of the one used when leaving.
     */
    public static void show(Activity activity,
                            LocationDetails locationDetails) {
        Intent intent = new Intent(activity, BookingActivity.class);
        intent.putExtra("location_item", locationDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first; the
        // indeterminate progress indicator is then hidden again once the layout exists.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Realm is opened before anything else because both the promotion repository and the
        // business-account repository are built on it just below.
        mRealm = Realm.getDefaultInstance();
        // setupPromoSpinner, called from initUi, reads mPromotionCodes, so this subscription must
        // have delivered its list before initUi runs or that call fails on a null list.
        getPromoCodes();

        // Loaded once here. switchCards later starts expand_zero on the card views, onBook fades
        // the overlay in with alpha, and doCancelPayment fades it out with alpha_reverse.
        expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        alpha = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        alpha_reverse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_reverse);

        // The overlay is removed only when the fade-out finishes, so the fade stays visible;
        // doCancelPayment depends on this listener to clear the overlay.
        alpha_reverse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.transparentOverlay).setVisibility(View.GONE);
            }
        });

        setContentView(R.layout.actv_booking);

        // Read once; a non-empty list makes the account button visible in initUi and lets onBook
        // treat an account as a valid payment method.
        accounts = getBusinessAccounts();

        setSupportProgressBarIndeterminateVisibility(false);

        // Setup Action bar
        Toolbar bar = findViewById(R.id.actionBar);
        setSupportActionBar(bar);
        actionBar = getSupportActionBar();
        // Uses a custom title layout; setNoteVisibility swaps this layout and restores it, so the
        // same options and title must be set again there.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);
        actionBar.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP keeps the arrow's shape and replaces its pixels with the navigation-bar text
        // colour.
        drawable.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        // The launching intent must carry this extra; the coordinate check just below reads it
        // without a null check.
        mLocationDetails = getIntent().getParcelableExtra("location_item");
        note = findViewById(R.id.etxt_notes);

        counter = findViewById(R.id.txt_counter);
        fareEstimateButton = findViewById(R.id.fareEstimateButton);

        fareEstimateButton.setVisibility(View.GONE);
        mFareTipTextView = findViewById(R.id.txt_tip_amount);
        mTotalFareAmountTextView = findViewById(R.id.txt_total_amount);
        fareTipLabelTextView = findViewById(R.id.txt_tip_est);
        fareTotalLabelTextView = findViewById(R.id.txt_total_est);

        note.addTextChangedListener(mTextEditorWatcher);

        // Both coordinates must be non-zero to book by location. For example, a latitude of 0 with
        // any longitude selects the non-location book and retrieve endpoints and the zone
        // parameters without coordinates.
        if (mLocationDetails.latitude != 0 && mLocationDetails.longitude != 0 ) {
            bookByLocation = true;
            URL_BOOK = "private/mobileapp/bookv1";
            URL_RETRIEVE = "private/mobileapp/retrievebookingv1";
        } else {
            bookByLocation = false;
            URL_BOOK = "private/mobileapp/book";
            URL_RETRIEVE = "private/mobileapp/retrievebooking";
        }


        screen_size = DevUtils.getSizeName(BookingActivity.this);
        screen_resolution = DevUtils.getDeviceResolution(BookingActivity.this);

        pd = new ProgressDialog(BookingActivity.this);
        pd.setMessage(getString(R.string.lb_booking_progress));

        // Default passenger count. The vehicle selector's cancel path restores it, payByCard shows
        // a warning above 4, and isMustSelectVehicle requires more than 2, so the default already
        // counts there.
        mLocationDetails.numberOfPassengers = 4;

        // Feature flags come from string resources, and Boolean.valueOf yields true only for the
        // text "true" in any case; any other value, including an empty one, is false.
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            mLocationDetails.vehicleTypeName = "Any Vehicle";
            ((TextView) findViewById(R.id.passengersTextButton)).setText(getString(R.string.bt_select_vehicle_type));
        } else if (Boolean.valueOf(getString(R.string.show_vehicle_selector))) {
            findViewById(R.id.flVehicleSelectorButtonWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.rlPassengersButtonWrapper).setVisibility(View.GONE);
        }

        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Taps on the background, address, postcode and house area all route to
        // animateFareEstimate, which does nothing once an estimate is shown.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_post_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.houseLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        mTimer = findViewById(R.id.timer_wait_car);
        lyTimer = findViewById(R.id.ly_timer);
        payByCard = findViewById(R.id.lyPayByCard);
        lyPayNormal = findViewById(R.id.lyPayNormal);
        mFareEstimateTextView = findViewById(R.id.txt_fare);

        // The activity is passed both as context and as the listener, so the onZoneInfoTask
        // callbacks below receive the progress and result.
        mZoneInfoTask = new ZoneInfoLoadTask(this, this);

        if (bookByLocation) {
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParamsLocation());
        } else {
            mZoneInfoTask.execute(mLocationDetails.prepareZoneInfoParams());
        }
        btnPassengers = findViewById(R.id.btn_passengers);
        btnNote = findViewById(R.id.btn_note);
        popupShown = false;

        initUi();

        // Both dialogs are built once and shown from onBook. Their neutral button only dismisses,
        // since buildDialog gives it a null listener.
        dialogNoPaymentMethod = buildDialog(getString(R.string.alert_title_no_payment_method),
                getString(R.string.alert_message_no_payment_method),
                getString(R.string.alert_add_button_no_payment_method),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // fromBooking tells CardActivity it was opened from here; onBook reloads
                        // the card list on the next press, so a new card is picked up then.
                        Intent intent = new Intent(BookingActivity.this, CardActivity.class);
                        intent.putExtra("fromBooking", true);
                        startActivity(intent);
                    }
                });

        dialogVehicleRequired = buildDialog(getString(R.string.alert_title_no_vehicle_type_selected),
                getString(R.string.alert_message_no_vehicle_type_selected),
                getString(R.string.alert_add_button_no_no_vehicle_type_selected),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Opens the vehicle selector directly, the same as tapping its button,
                        // with a null view because that method ignores it.
                        onVehicleSelectorClicked(null);
                    }
                });

        // Runs after the layout and pickup are ready, because the house dialog's success path
        // refreshes the address text views.
        addHouseNumber();
    }

    /**
     * Fills the spinner with a placeholder at index 0 followed by one description per promotion,
     * so spinner position n maps to mPromotionCodes index n - 1. For example, position 2 selects
     * the second promotion.
     */
    private void setupPromoSpinner() {
        Spinner promoSpinner = findViewById(R.id.promo_spinner);

        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.no_promos_selected));

        // Both a non-empty promotion list and the promos flag are needed; otherwise the whole
        // promo area is hidden and no voucher code is ever attached.
        if (!mPromotionCodes.isEmpty() && Boolean.valueOf(AmberApp.getInstance().getString(R.string.app_promos_is_enabled))) {
            for (Promotion code : mPromotionCodes) {
                list.add(code.getDescription());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, list) {
                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view;
                    // In the open list the placeholder row is relabelled: it reads as removing the
                    // promotion while one is active and as cancel otherwise, in grey either way.
                    if (position == 0) {
                        tv.setTextColor(Color.GRAY);
                        if (mActivePromotion != null) {
                            tv.setText(R.string.remove_promo);
                        } else {
                            tv.setText(R.string.cancel);
                        }
                    }
                    else {
                        tv.setTextColor(Color.BLACK);
                    }
                    setCentered(view);
                    return view;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view =  super.getView(position, convertView, parent);
                    return setCentered(view);
                }

                private View setCentered(View view) {
                    TextView textView = view.findViewById(android.R.id.text1);
                    textView.setGravity(Gravity.CENTER);
                    return view;
                }

                // Every row, the placeholder included, can be picked, which is how the user clears
                // an active promotion.
                @Override
                public boolean isEnabled(int position){
                    return true;
                }
            };


            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            promoSpinner.setAdapter(adapter);

            promoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    TextView tv = (TextView) view;
                    // Wrap-content sizing lets the selected text and its icon stay centred at
                    // their natural width.
                    tv.setLayoutParams(new LinearLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                    ));
                    // Picking the placeholder clears the active promotion and its discounted total.
                    // The next quote is then requested without a voucher code.
                    if(position == 0) {
                        mActivePromotion = null;
                        mPriceAfterDiscount = mPriceBeforeDiscount;
                        tv.setTextColor(Color.GRAY);

                        setTintedCompoundDrawable(tv, R.drawable.ic_add, R.color.text_gray);

                    }
                    else {
                        tv.setTextColor(Color.BLACK);
                        // Shifted by one for the placeholder row.
                        mActivePromotion = mPromotionCodes.get(position -1);

                        setResizedTintedCompoundDrawable(tv, R.drawable.ic_gift, R.color.accent);
                    }

                    // Re-quotes only when there is a destination, so the shown price reflects the
                    // new promotion state.
                    if (mLocationDetailsDest != null) {
                        newFareEstimate();
                    }
                }

                private void setTintedCompoundDrawable(TextView textView, @DrawableRes int drawableResId, @ColorRes int tintColorResId) {
                    Drawable icon = DrawableCompat.wrap(getResources().getDrawable(drawableResId));
                    DrawableCompat.setTint(icon, ContextCompat.getColor(getApplicationContext(), tintColorResId));
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            icon,
                            null, null, null
                    );
                }

                private void setResizedTintedCompoundDrawable(TextView textView, @DrawableRes int drawableResId, @ColorRes int tintColorResId) {
                    // The icon is always decoded from the gift drawable and scaled square to half
                    // the text view's height; for example, an 80 px tall view gets a 40 by 40 px
                    // bitmap.
                    Drawable icon = DrawableCompat.wrap(resize(textView.getHeight()/2,textView.getHeight()/2));
                    DrawableCompat.setTint(icon, ContextCompat.getColor(getApplicationContext(), tintColorResId));
                    // Gap in pixels between the icon and the promotion text.
                    textView.setCompoundDrawablePadding(20);
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            icon,
                            null, null, null
                    );
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            promoSpinner.setSelection(list.indexOf(0));
        }
        else {
            hidePromoSection();
        }
    }

    /**
     * Decodes the gift drawable and scales it to width by height without filtering, returning it
     * as a BitmapDrawable tied to this activity's resources.
     */
    private Drawable resize(int width, int height) {
        Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_gift);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width, height, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * With the promo container gone, the slider's layout weight is raised to 8 so the time picker
     * takes the freed space.
     */
    private void hidePromoSection() {
        findViewById(R.id.promo_code_container).setVisibility(View.GONE);

        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) findViewById(R.id.ac_slider).getLayoutParams());
        params.weight = 8;
    }

    /**
     * Stores whatever list the repository emits. Nothing here handles an error from the stream.
     */
    private void getPromoCodes() {
        new PromotionRepositoryImpl(mRealm).findAllPromotions().subscribe(new Action1<List<Promotion>>() {
            @Override
            public void call(List<Promotion> promotions) {
                mPromotionCodes = promotions;
            }
        });
    }

    /**
     * Also creates businessAccountsRepository, which validateAccount and the auth callbacks reuse
     * later.
     */
    private List<Account> getBusinessAccounts() {
        businessAccountsRepository = new BusinessAccountsRepository(mRealm);
        return businessAccountsRepository.findAccounts();
    }

    /**
     * The booking, fare and zone tasks are cancelled before teardown. A cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so no result reaches the destroyed views. Realm is
     * closed after super.onDestroy, and the flag for old API levels is set last.
     */
    @Override
    protected void onDestroy() {
        if (mBookingTask != null) {
            mBookingTask.cancel(true);
        }

        if (mTask != null) {
            mTask.cancel(true);
        }

        if (mZoneInfoTask != null) {
            mZoneInfoTask.cancel(true);
        }
        // Removing the timer runnable here stops the handler from reposting it every 10 ms after
        // the activity is gone.
        stopTimerAnimation(false);
        super.onDestroy();
        mRealm.close();
        isDestroyed = true;
    }

    @Override
    public void onBackPressed() {
        // Closes the note overlay and restores the normal action bar before the screen is left.
        if (showNote) {
            setNoteVisibility(false);
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @SuppressWarnings("ResourceAsColor")
    private void initUi() {
        mPayByCashButton = findViewById(R.id.btn_pay_cash);
        mPayByCardLayout = findViewById(R.id.lyCard);
        mPayByAccountButton = findViewById(R.id.btn_pay_account);

        RelativeLayout btn_note = findViewById(R.id.btn_note);
        RelativeLayout btn_passengers = findViewById(R.id.btn_passengers);

        // One tinted drawable is shared as the background of both buttons.
        Drawable img = UiUtils.getTintedDrawable(this, getResources(), R.drawable.btn_booking_other_normal, R.color.button_passengers_background);

        btn_note.setBackground(img);
        btn_passengers.setBackground(img);
        // Both are taken again here so the reference instant and the initial selection start
        // together.
        mCalendar = Calendar.getInstance();
        mNow = Calendar.getInstance();

        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        // Rounds up to the next five-minute slot. For example, at 14:37, 37 / 5 is 7, plus 1 gives
        // slot 8, which is 14:40.
        final int nextMinuteSlot = (mCalendar.get(Calendar.MINUTE)/5) + 1;
        minuteSlot = nextMinuteSlot;
        int dayOffset = 0;

        // Slot 12 would be minute 60, so it wraps to slot 0 of the next hour. For example, 14:57
        // becomes 15:00, and 23:58 becomes 00:00 with the day wheel on tomorrow.
        if(nextMinuteSlot == 12)
        {
            minuteSlot = 0;
            hour++;
            if(hour > 23) {
                hour = 0;
                dayOffset = 1;
            }
        }

        // Margins for the passenger count badge. sBadgeMarginLeftOneDigit is used for one-digit
        // counts and sBadgeMarginLeftTwoDigits for two-digit counts, and both sit sBadgeMarginTop
        // above the button.
        sBadgeMarginLeftOneDigit = UiUtils.dipToPixels(13, BookingActivity.this);
        sBadgeMarginTop = UiUtils.dipToPixels(-14, BookingActivity.this);
        sBadgeMarginLeftTwoDigits = UiUtils.dipToPixels(6, BookingActivity.this);

        // time pickers
        final WheelView hours = findViewById(R.id.hour);
        final WheelView mins = findViewById(R.id.mins);
        final WheelView day = findViewById(R.id.day);

        // Small normal-size MDPI screens show only three rows per wheel so the pickers fit.
        if (screen_size.equals("normal") && screen_resolution.equals("MDPI")) {
            hours.setVisibleItems(3);
            mins.setVisibleItems(3);
            day.setVisibleItems(3);
        }

        // Values 0 to 23 shown with two digits, for example 9 as "09"; the cyclic setting below
        // lets 23 scroll on to 00.
        hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setCurrentValue(hour);
        hourAdapter.setItemTextResource(R.id.text);

        // Each wheel change is checked against mNow. A rejected change snaps the wheel back to the
        // last accepted value. The hour branch passes minuteSlot * 5 because minuteSlot holds the
        // slot index.
        final OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if(wheel == hours) {
                    // For example, with mNow at 14:37 and slot 8, moving the hour wheel to 13
                    // tests 13:41 on mCalendar's date, which is before now, so the wheel snaps
                    // back to the last accepted hour.
                    if(isTimeSelectable(newValue, minuteSlot*5)) {
                        hourAdapter.setCurrentValue(newValue);
                        hour = newValue;
                    }
                    else {
                        hourAdapter.setCurrentValue(hour);
                        wheel.setCurrentItem(hour, false);
                    }

                    // Redraws the wheel whether the change was kept or reverted, so the
                    // highlighted value matches the adapter.
                    wheel.invalidateWheel(true);
                }
                else if(wheel == mins) {

                    // The wheel index is turned into minutes here; for example, index 3 is tested
                    // as minute 15.
                    if(isTimeSelectable(hour, newValue*5)) {
                        minAdapter.setCurrentValue(newValue);
                        minuteSlot = newValue;
                    }
                    else {
                        minAdapter.setCurrentValue(minuteSlot);
                        wheel.setCurrentItem(minuteSlot, false);
                    }

                    wheel.invalidateWheel(true);
                }
                else if(wheel == day) {

                    // A date is accepted only if the current hour and slot on that day are later
                    // than mNow.
                    if(isDateSelectable(newValue)) {
                        daysAdapter.setCurrentValue(newValue);
                    }
                    else {
                        // A rejected date resets every wheel to the next slot after mNow: the hour
                        // and slot are recomputed from mNow, and then the hour, minute and day
                        // wheels are moved together.
                        hour = mNow.get(Calendar.HOUR_OF_DAY);
                        minuteSlot = mNow.get(Calendar.MINUTE);
                        int dayOffset = 0;

                        minuteSlot = (minuteSlot/5) + 1;

                        if(nextMinuteSlot == 12)
                        {
                            minuteSlot = 0;
                            hour++;
                            if(hour > 23) {
                                hour = 0;
                                dayOffset = 1;
                            }
                        }

                        hours.setCurrentItem(hour);
                        hourAdapter.setCurrentValue(hour);

                        mins.setCurrentItem(minuteSlot);
                        minAdapter.setCurrentValue(minuteSlot);

                        daysAdapter.setCurrentValue(dayOffset);
                        wheel.setCurrentItem(dayOffset, false);

                        mins.invalidateWheel(true);
                        hours.invalidateWheel(true);
                    }

                    wheel.invalidateWheel(true);
                }

                // Runs after every branch, including rejected ones, so mCalendar always matches
                // the wheel positions when the listener returns.
                updateDays(day, hours, mins);
            }
        };
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);

        // The minute wheel is positioned by slot index, as minuteSlot is, and every use multiplies
        // that index by 5 to get minutes.
        minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d", 5);
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        minAdapter.setCurrentValue(minuteSlot);

        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);

        hours.setCurrentItem(hour);
        mins.setCurrentItem(minuteSlot);

        daysAdapter = new DayArrayAdapter(this, mCalendar);
        day.setViewAdapter(daysAdapter);
        daysAdapter.setCurrentValue(dayOffset);
        day.setCurrentItem(dayOffset, false);

        // Change listeners are attached only after the initial positions are set, so those first
        // positions are not run through the checks. Each wheel also gets a scroll-end listener
        // that re-quotes.
        day.addChangingListener(wheelListener);
        onDateScrollFinished(day);
        hours.addChangingListener(wheelListener);
        onDateScrollFinished(hours);
        mins.addChangingListener(wheelListener);
        onDateScrollFinished(mins);

        updateTitleAndSubTitle();


        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
            fareEstimateButton.setVisibility(View.VISIBLE);
        }

        // A destination passed in with prices shows its estimate at once. The pre-discount price
        // is taken from the minimum, matching how FareTask sets it.
        mLocationDetailsDest = getIntent().getParcelableExtra("destination");

        if(mLocationDetailsDest != null) {
            setFareEstimate(getIntent().getDoubleExtra("extraMinPrice", 0), getIntent().getDoubleExtra("extraMaxPrice", 0), false);
            mPriceAfterDiscount = getIntent().getDoubleExtra("extraPriceAfterDiscount", 0.0);
            mPriceBeforeDiscount = getIntent().getDoubleExtra("extraMinPrice", 0);
        }

        // The account option appears only for a non-empty account list, which chooseAccount relies
        // on when it takes the first account.
        if(accounts != null && !accounts.isEmpty()) {
            mPayByAccountButton.setVisibility(View.VISIBLE);
            findViewById(R.id.separator3).setVisibility(View.VISIBLE);
        }

        setupPromoSpinner();

        // With cash payments off, both the cash button and its separator are hidden; onBook then
        // also demands a card or account.
        if(!Boolean.valueOf(getString(R.string.cash_payments_enabled))) {
            findViewById(R.id.separator1).setVisibility(View.GONE);
            mPayByCashButton.setVisibility(View.GONE);
        }

    }

    /**
     * Requests a quote once when scrolling stops, not on every step, and only when the estimate or
     * destination feature is on and a destination exists. It is attached to all three wheels.
     */
    private void onDateScrollFinished(WheelView wheelView) {
        wheelView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination)))
                        && (mLocationDetailsDest != null))
                    newFareEstimate();
            }
        });
    }

    /**
     * Only acts before any estimate is shown. It refreshes the address text, replays the expand
     * animations on the address, fare text and estimate button when estimates are enabled, and
     * hides the keyboard for the tapped view.
     */
    public void animateFareEstimate(View v) {
        try {
            if (fareEstimate.isEmpty()) {
                updateTitleAndSubTitle();
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                    Animation fareButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation addressAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation postCodeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation currencySymbolAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                    Animation fareTextAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

                    fareButtonAnimation.setDuration(200);
                    postCodeAnimation.setDuration(200);
                    addressAnimation.setDuration(200);
                    fareTextAnimation.setDuration(200);
                    fareTextAnimation.setStartOffset(100);
                    currencySymbolAnimation.setDuration(200);
                    findViewById(R.id.txt_address).startAnimation(addressAnimation);
                    findViewById(R.id.txt_post_code).startAnimation(postCodeAnimation);
                    findViewById(R.id.currencySymbol).startAnimation(currencySymbolAnimation);
                    findViewById(R.id.fareText).startAnimation(fareTextAnimation);
                    fareEstimateButton.setVisibility(View.VISIBLE);
                    fareEstimateButton.startAnimation(fareButtonAnimation);
                }
                // Closes the soft keyboard, which may still be up from the note field.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * day is an offset from mNow. The current hour and slot are applied, minuteSlot * 5 converts
     * the index to minutes, and the extra minute lets the current slot pass. For example, at 14:37
     * with hour 14 and index 8, day 0 gives 14:41, which is after now, so it is selectable.
     */
    public boolean isDateSelectable(int day) {
        Calendar now = (Calendar)mNow.clone();
        Calendar cal = (Calendar)mNow.clone();
        cal.add(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MINUTE, minuteSlot * 5 + 1);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return cal.after(now);
    }
    /**
     * Writes the candidate hour and minute + 1 into mCalendar and compares it with mNow, so the
     * day part comes from mCalendar's current date. The extra minute lets the slot containing now
     * pass.
     */
    public boolean isTimeSelectable(int hour, int minute) {
        Calendar now = (Calendar)mNow.clone();
        Calendar cal = mCalendar;
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute + 1);
        return cal.after(now);
    }

    /**
     * Builds the selection from mNow plus the day offset, then sets the minute and hour from the
     * wheels, keeping mNow's seconds. For example, day 1, hour 9 and index 6 give tomorrow at
     * 09:30.
     */
    public void updateDays(WheelView day, WheelView hours, WheelView mins) {

        Calendar tmpCal = (Calendar)mNow.clone();

        tmpCal.add(Calendar.DAY_OF_MONTH, day.getCurrentItem());
        tmpCal.set(Calendar.MINUTE, mins.getCurrentItem()*5);
        tmpCal.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());

        mCalendar = tmpCal;
    }

    /**
     * Only closes the overlay and keyboard; the text stays in the field and is read again when a
     * booking is made.
     */
    private void saveNote() {
        setNoteVisibility(false);

        EditText edt_note = findViewById(R.id.etxt_notes);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edt_note.getWindowToken(), 0);
    }

    /**
     * Shows the destination rows and, when estimates are enabled, the fare line and info button.
     * The estimate button is hidden because a destination now exists; onResume checks the
     * visibility of txt_to to know this.
     */
    private void initInputFieldDestination() {
        findViewById(R.id.txt_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_to).setVisibility(View.VISIBLE);

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
            mFareEstimateTextView.setVisibility(View.VISIBLE);
            TextView textView = findViewById(R.id.txt_fare_est);
            textView.setVisibility(View.VISIBLE);
            ImageView infoButton = findViewById(R.id.fareInfoButton);
            Drawable info = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_white_info, R.color.fare_info);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setImageDrawable(info);
            // With prepay enabled, the fare heading reads as a fixed fare instead of an estimate.
            if(Boolean.valueOf(getString(R.string.prepay_enabled))) {
                textView.setText(R.string.fixed_fare_title);
            }
        }

        fareEstimateButton.setVisibility(View.GONE);

        updateTitleAndSubTitleDest();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow first closes an open note overlay; only when no note is open does it
        // leave the screen with the reverse slide.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(showNote) {
                    setNoteVisibility(false);
                }
                else
                {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Entry point for the book button. It checks fully-booked and out-of-area first, stores the
     * time and note, loads the saved cards and checks for payment method and vehicle. Then it
     * opens the payment panel or, with no card and a null account list, books at once without a
     * card.
     */
    public void onBook(View v) {
        if (isFullyBooked()) {
            // The nearest bookable time is worked out from the currently selected pickup time.
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
            return;
        }
        if (Boolean.valueOf(getString(R.string.out_of_area_active))) {
            // With the out-of-area feature on, a wait time of 0 or less, or a zone of "-1", counts
            // as outside the service area, and nothing is booked.
            if (mZoneInfo != null && (mZoneInfo.getWaitTime() <= 0 || "-1".equalsIgnoreCase(mZoneInfo.getZone()))) {
                new OutOfAreaDialog(this).show();
                return;
            }
        }

        try {
            // The stored time may be later than the selected one when the zone's wait time pushes
            // it forward; see getBookingTime.
            Calendar bookingTime = getBookingTime();
            mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
            mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);

            // cardsTotal is the count from this query, and switchCards cycles the indexes 0 to
            // cardsTotal - 1 of cards. The list is filled afresh on every press, starting at the
            // first card.
            Cursor cardsCursor = AmberDataHelper.getCardsLastUsed();
            cardsTotal = cardsCursor.getCount();
            cards.clear();
            cardSelected = 0;

            while (cardsCursor.moveToNext()) {
                cards.add(AmberDataHelper.getCardFromDataBase(cardsCursor.getLong(cardsCursor.getColumnIndex("_id"))));
            }
            cardsCursor.close();

            // The payment-method check applies only when cash is disabled; with cash on, having
            // neither a card nor an account is allowed.
            boolean userHasCard = cardsTotal != 0;
            boolean userHasAccount = !(accounts == null || accounts.isEmpty());
            if (!Boolean.valueOf(getString(R.string.cash_payments_enabled))) {
                if (!userHasCard && !userHasAccount) {
                    dialogNoPaymentMethod.show();
                    return;
                }
            }
            // Checked after the payment method, so someone with no payment method sees that dialog
            // first.
            if (isMustSelectVehicle()) {
                dialogVehicleRequired.show();
                return;
            }

            // The panel opens whenever there is a card or the account list exists, even if that
            // list is empty; otherwise the booking goes straight out with no card.
            if(cardsTotal > 0 || accounts != null) {


                if(cardsTotal > 0) {
                    showCard(cards.get(0));
                    // With a single card there is nothing to switch to, so the change control is
                    // hidden.
                    if(cardsTotal == 1) {
                        findViewById(R.id.change).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.cardRow).setVisibility(View.GONE);
                }


                // The normal payment row collapses first; when it ends, the card panel expands and
                // the overlay fades in. doCancelPayment runs the reverse.
                final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
                expand.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        payByCard.setVisibility(View.VISIBLE);
                    }
                });

                Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);

                collapse.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lyPayNormal.setVisibility(View.GONE);
                        payByCard.startAnimation(expand);
                        findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
                        findViewById(R.id.transparentOverlay).startAnimation(alpha);
                    }
                });

                lyPayNormal.startAnimation(collapse);
            } else {
                // Buttons are disabled while the request runs so a second tap cannot send a
                // duplicate booking; BookingTask enables them again.
                mBookingTask = new BookingTask().execute(mLocationDetails.preparePostParams(null, mLocationDetailsDest));
                enablePaymentButtons(false);
            }

        } catch (Exception e) {
            // Any failure while preparing is only logged, and the note overlay is closed so the
            // booking buttons show again.
            Timber.e(e);
            setNoteVisibility(false);
        }

    }

    /**
     * Returns the selected time, but when dispatch_asap is off and zone info is known with a wait
     * of 0 or more, it uses no earlier than mNow plus the wait. For example, now 14:00 with wait
     * 12 turns a 14:05 selection into 14:12, while 14:30 stays.
     */
    public Calendar getBookingTime() {
        Calendar bookingTime = mCalendar;

        if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.dispatch_asap)) == null || !Boolean.valueOf(AmberApp.getInstance().getString(R.string.dispatch_asap))) && mZoneInfo != null) {
            if (mZoneInfo.getWaitTime() >= 0) {
                bookingTime = (Calendar) mNow.clone();
                bookingTime.add(Calendar.MINUTE, mZoneInfo.getWaitTime());

                // Note that this can return mCalendar itself, not a copy, so callers must not
                // change the result.
                if (!mCalendar.before(bookingTime)) {
                    bookingTime = mCalendar;
                }
            }
        }

        return bookingTime;
    }

    /**
     * Warns that a promotion cannot be used with cash or an account. Accepting drops the
     * promotion, resets the fare and both prices to the pre-discount amount, and retries the same
     * payment, which then passes the promotion check. Cancelling closes the payment panel.
     */
    public void showPromoPayAlert(final boolean isPayingCash) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String accept;

        if (isPayingCash) {
            builder.setTitle(getString(R.string.cash_promo_warning_title));
            builder.setMessage(getString(R.string.cash_promo_warning, mActivePromotion.getDescription()));
            accept = getString(R.string.promo_continue_with_cash);
        }
        else {
            builder.setTitle(getString(R.string.business_account_warning_title));
            builder.setMessage(getString(R.string.business_account_promo_warning, mActivePromotion.getDescription()));
            accept = getString(R.string.promo_continue_with_account);
        }

        builder.setPositiveButton(accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mActivePromotion = null;
                fareEstimate = UiUtils.formatAmount(mPriceBeforeDiscount);
                mPriceAfterDiscount = mPriceBeforeDiscount;
                if (isPayingCash) {
                    doPayWithCash();
                } else {
                    payByAccount();
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doCancelPayment();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Button handler for cash; the work is in doPayWithCash so the promotion alert can call it
     * again.
     */
    public void payByCash(View v) {
        doPayWithCash();
    }

    private void doPayWithCash() {
        // With a promotion active, the alert is shown instead, and its accept path calls back here
        // with the promotion cleared.
        if (mActivePromotion != null) {
            showPromoPayAlert(true);
        }
        else {
            if (isFullyBooked()) {
                FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
                return;
            }
            try {
                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                Analytics.logEvent("CHOSE_TO_PAY_CASH");

                //Creates the data to be posted to the api
                HashMap<String, String> params = mLocationDetails.preparePostParams(null, mLocationDetailsDest);

                //Adds the tip parameter to API call
                if (DevUtils.isDefaultTipEnabled()) {
                    // The tip is posted only when it is a positive number, together with both
                    // totals; with no positive tip, cash bookings post no totals.
                    if (!tip.isNaN() && tip > 0) {
                        params.put(TIP, String.valueOf(tip));
                        params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                        params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                    }
                }
                //Calls the booking task
                mBookingTask = new BookingTask().execute(params);
                enablePaymentButtons(false);
            } catch (Exception e) {
                Timber.e(e);
                setNoteVisibility(false);
            }
        }
    }

    /**
     * With more than one account, a picker chooses which account to validate. The button is only
     * shown for a non-empty list, so the single-account branch always has an index 0.
     */
    public void chooseAccount(View view) {
        if (accounts.size() > 1) {
            AccountPickerDialog.setupAccountPickerDialog(this, accounts, new AccountPickerDialog.Callback() {
                @Override
                public void onAccountSelected(Account account) {
                    try {
                        validateAccount(account);
                    } catch (Exception e) {
                        Timber.e(e);
                        ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                    }
                }
            });
        } else {
            Account account = accounts.get(0);
            try {
                validateAccount(account);
            } catch (Exception e) {
                Timber.e(e);
                ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
            }
        }
    }

    /**
     * Asks the server to check the stored user and password. A rejected or failed call opens the
     * login fragment. Success marks the user authenticated in Realm and opens the details
     * fragment, whose book-now callback leads to payByAccount.
     */
    private void validateAccount(final Account account) {
        businessAccountsRepository.validateAccountUser(account.getId(), account.getCurrentUser().getUserId(), account.getCurrentUser().getPassword(), new retrofit2.Callback<AccountUserResponse>() {
            @Override
            public void onResponse(Call<AccountUserResponse> call, Response<AccountUserResponse> response) {
                if (!response.isSuccessful()) {
                    displayValidationFragment(account);
                    Timber.d("Failed to authenticate Business Account at time of booking");
                    return;
                }
                // The authenticated flag is what payByAccount checks before sending, so it has to
                // be written inside a Realm transaction before the details step.
                businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        AccountUser user = businessAccountsRepository.findUserById(account.getCurrentUser().getUserId());
                        user.setAuthenticated(true);
                    }
                });
                displayFurtherDetailsFragment(account);
            }

            @Override
            public void onFailure(Call<AccountUserResponse> call, Throwable t) {
                displayValidationFragment(account);
                Timber.d("Failed to authenticate Business Account at time of booking");
            }
        });
    }

    private void displayFurtherDetailsFragment(Account account) {
        // The "DetailsDialog" and "AuthDialog" tags must match the findFragmentByTag lookups in
        // the fragment callbacks that dismiss these dialogs.
        DialogFragment newFragment = BusinessAccountFurtherDetailsFragment.newInstance(account);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        newFragment.show(getSupportFragmentManager(), "DetailsDialog");
    }

    private void displayValidationFragment(Account account) {
        DialogFragment newFragment = BusinessAccountAuthFragment.newInstance(account, true);
        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        newFragment.show(getSupportFragmentManager(), "AuthDialog");
    }


    /**
     * Needs mPaymentAccount, which the book-now callback of the details fragment sets just before
     * calling this. An active promotion diverts to the warning alert first.
     */
    public void payByAccount() {
        if (mActivePromotion != null) {
            showPromoPayAlert(false);
        }
        else {
            if(isFullyBooked()){
                FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
                return;
            }
            try {
                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                Analytics.logEvent("CHOSE_TO_PAY_ACCOUNT");

                //Only an authenticated user can pay by account
                if (mPaymentAccount.getCurrentUser().isAuthenticated()) {

                    HashMap<String, String> params = setupAccountPaymentParams(mPaymentAccount);

                    mBookingTask = new BookingTask().execute(params);
                    enablePaymentButtons(false);
                }
            } catch (Exception e) {
                Timber.e(e);
                setNoteVisibility(false);
            }
        }
    }

    /**
     * Adds the account id, its detail fields as JSON and both totals to the normal booking
     * parameters. No voucher code is added, because a promotion is always cleared before an
     * account payment.
     */
    @NonNull
    private HashMap<String, String> setupAccountPaymentParams(Account account) {
        HashMap<String, String> params = mLocationDetails.preparePostParams(null, mLocationDetailsDest);

        params.put(ACCOUNT_ID, account.getId());
        params.put(PAYMENT_TYPE, "");
        params.put(ACCOUNT_FIELDS, account.detailsToJsonArray());
        params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
        params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
        return params;
    }

    /**
     * Uses the card currently shown in the panel. More than 4 passengers first shows a warning
     * (once per attempt, using popupShown), and the first card payment shows the fare explanation
     * once. Both dialogs call back here to continue.
     */
    public void payByCard(View v) {
        card = cards.get(cardSelected);

        if(mLocationDetails.numberOfPassengers > 4 && !popupShown) {
            new PassengersPayCard(BookingActivity.this).show();
        } else
        if(AmberApp.getSettings().getCardFirstPay()) {
            AmberApp.getSettings().setCardFirstPay(false);
            new FirstTimePay(BookingActivity.this).show();
        } else {
            // Cleared so the next attempt with many passengers asks again.
            popupShown = false;
            if(isFullyBooked()){
                FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
                return;
            }
            try {
                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                mLocationDetails.note = UiUtils.getText(mRootView, R.id.etxt_notes);
                mLocationDetails.cardId = card.cardId;
                Analytics.logEvent("CHOSE_TO_PAY_CARD");

                //Creates the data to be posted to the api
                HashMap<String, String> params = mLocationDetails.preparePostParams(card, mLocationDetailsDest);

                //Adds the tip paramater to the booking request
                if (DevUtils.isDefaultTipEnabled()) {
                    if (!tip.isNaN() && tip > 0) {
                        params.put(TIP, String.valueOf(tip));
                        params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                        params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                    }
                }


                //Adds the Fixed Fare amount
                if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                    params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
                    params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
                }

                //Adds the promo code
                if (mActivePromotion != null) {
                    // Only card bookings carry the voucher code, since cash and account payments
                    // clear the promotion first.
                    params.put("voucherify_code", mActivePromotion.getCode());
                }

                //Calls the booking task
                mBookingTask = new BookingTask().execute(params);
                enablePaymentButtons(false);
            } catch (Exception e) {
                Timber.e(e);
                setNoteVisibility(false);
            }
        }
    }

    /**
     * Steps to the next saved card and wraps to the first; for example, with 3 cards, index 2
     * moves to 0. The card image, name and number are animated again.
     */
    public void switchCards(View view) {
        cardSelected++;

        if(cardSelected == cardsTotal) {
            cardSelected = 0;
        }

        showCard(cards.get(cardSelected));

        findViewById(R.id.imgCard).startAnimation(expand_zero);
        findViewById(R.id.nameCard).startAnimation(expand_zero);
        findViewById(R.id.numberCard).startAnimation(expand_zero);
    }

    /**
     * Shows the card type icon, name and only the last four digits.
     */
    public void showCard(Card card) {
        ((ImageView)findViewById(R.id.imgCard)).setImageResource(card.getTypeCompletion());
        ((TextView)findViewById(R.id.nameCard)).setText(card.cardName);
        ((TextView)findViewById(R.id.numberCard)).setText("**** " + card.cardLastfour);
    }

    public void cancelPayment(View v) {
        doCancelPayment();
    }

    /**
     * Reverse of the onBook panel animation: the card panel collapses, then the normal row expands
     * and the overlay fades out, and the alpha_reverse listener removes the overlay.
     */
    private void doCancelPayment() {
        final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                lyPayNormal.setVisibility(View.VISIBLE);
            }
        });

        Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);

        collapse.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                payByCard.setVisibility(View.GONE);
                lyPayNormal.startAnimation(expand);
                findViewById(R.id.transparentOverlay).startAnimation(alpha_reverse);
            }
        });

        payByCard.startAnimation(collapse);
    }

    /**
     * False while zone info has not arrived, so bookings are not blocked before the zone is known.
     */
    private boolean isFullyBooked() {
        return mZoneInfo != null && mZoneInfo.isInFlullyBookedZone(mCalendar.getTimeInMillis());
    }

    public void onNoteClicked(View v) {
        setNoteVisibility(true);
    }

    /**
     * Sets the visibility of the note screen. Alters the action bar appropriately.
     * @param visible True to set the note screen visible, false to make it invisible
     */
    private void setNoteVisibility(boolean visible) {
        View note = findViewById(R.id.lt_note);
        View noteButton = findViewById(R.id.btn_note);
        View bookButton = findViewById(R.id.btn_book);

        if (visible) {
            actionBar.setCustomView(R.layout.action_bar_with_button);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            findViewById(R.id.btn_register).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.lb_note_nto_driver);

            RelativeLayout ly_done = findViewById(R.id.ly_done);
            Drawable done = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.navbar_icons);
            ((ImageView) findViewById(R.id.imgDone)).setImageDrawable(done);
            ly_done.setVisibility(View.VISIBLE);
            ly_done.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveNote();
                }
            });

            note.setVisibility(View.VISIBLE);
            // After 200 ms, a synthetic press and release at the field's corner gives the newly
            // shown note field focus and opens the keyboard.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText edt_note = findViewById(R.id.etxt_notes);

                    edt_note.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0));
                    edt_note.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0));
                }
            }, 200);

            noteButton.setVisibility(View.GONE);
            bookButton.setVisibility(View.GONE);
            showNote = true;
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.lt_custom_abs_normal);
            ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_collection_time);
            actionBar.setDisplayHomeAsUpEnabled(true);

            TextView noteButtonText = findViewById(R.id.textButtonNote);
            RelativeLayout notes = findViewById(R.id.btn_note);

            // A non-empty note turns the button into the saved style with a tick badge; an empty
            // one restores the plain button.
            if (this.note.getText().length() > 0) {
                Drawable img = UiUtils.getTintedDrawable(this, getResources(), R.drawable.bg_passengers_added, R.color.orange);

                Drawable tick = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_action_action_done, R.color.tick);

                ImageView tickImage = findViewById(R.id.tickImage);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tickImage.getLayoutParams();
                // The tick badge is placed 4 dp to the left and at the same top margin as the
                // passenger badge.
                params.setMargins(UiUtils.dipToPixels(-4, BookingActivity.this), sBadgeMarginTop, 0, 0);
                tickImage.setLayoutParams(params);
                tickImage.setVisibility(View.VISIBLE);
                tickImage.setImageDrawable(tick);
                notes.setBackground(img);
                notes.setPadding(UiUtils.dipToPixels(10, BookingActivity.this), 0, 0, 0);
                noteButtonText.setText("Note saved");

                findViewById(R.id.tickImage).setVisibility(View.VISIBLE);
            } else {
                notes.setBackground(UiUtils.getTintedDrawable(this, getResources(), R.drawable.btn_booking_other_normal, R.color.orange));
                notes.setPadding(0, 0, 0, 0);
                noteButtonText.setText(R.string.lb_note_nto_driver);
                findViewById(R.id.tickImage).setVisibility(View.GONE);
            }
            note.setVisibility(View.GONE);
            noteButton.setVisibility(View.VISIBLE);
            bookButton.setVisibility(View.VISIBLE);
            showNote = false;
        }

        // Asks for the options menu to be rebuilt after the action bar layout has changed.
        invalidateOptionsMenu();
    }

    /**
     * Refreshes the pickup address and subtitle, for example after the house number is entered.
     */
    private void updateTitleAndSubTitle() {
        UiUtils.setText(mRootView, R.id.txt_address, mLocationDetails.getTitle());
        UiUtils.setText(mRootView, R.id.txt_post_code, mLocationDetails.getSubTitle() + "");
    }

    private void updateTitleAndSubTitleDest() {
        UiUtils.setText(mRootView, R.id.txt_destination, mLocationDetailsDest.getTitle());
        UiUtils.setText(mRootView, R.id.txt_post_code_dest, mLocationDetailsDest.getSubTitle() + "");
    }

    /**
     * A destination result (result code 999) carries the destination and both prices and shows the
     * new estimate. A vehicle result either applies the chosen model and passenger count and
     * re-quotes, or on cancel restores the defaults of no vehicle and 4 passengers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_FARE) {
            mLocationDetailsDest = data.getParcelableExtra("destination");
            mPriceAfterDiscount = data.getDoubleExtra("extraPriceAfterDiscount", 0.0);
            mPriceBeforeDiscount = data.getDoubleExtra("extraMinPrice", 0);
            setFareEstimate(data.getDoubleExtra("extraMinPrice", 0), data.getDoubleExtra("extraMaxPrice", 0), false);
        } else if (requestCode == VEHICLE_SELECTOR_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                findViewById(R.id.ivVehicleSelected).setVisibility(View.VISIBLE);
                if (data.hasExtra("VehicleModel")) {
                    mVehicleSelectorViewModel = (VehicleSelectorViewModel) data.getSerializableExtra("VehicleModel");
                    mLocationDetails.vehicleType = mVehicleSelectorViewModel.getVehicleType();
                }
                else
                {
                    mVehicleSelectorViewModel = null;
                }

                mPassengerNumber = data.getIntExtra("PassengerNumber", 0);
                // A count of 0 or less from the selector leaves the current passenger count
                // unchanged.
                if(mPassengerNumber > 0) {
                    mLocationDetails.numberOfPassengers = mPassengerNumber;
                }

                if(mLocationDetailsDest != null)
                    newFareEstimate();
            }
            else {
                findViewById(R.id.ivVehicleSelected).setVisibility(View.GONE);
                mPassengerNumber = 1;
                mVehicleSelectorViewModel = null;
                mLocationDetails.vehicleType = null;
                mLocationDetails.numberOfPassengers = 4;
            }
        }
    }

    /**
     * Saves the pickup, destination and any used card, builds the Booking from the response, sets
     * its wait time, stores it and opens the completion screen. The wait time must be set before
     * the insert for it to be saved.
     */
    private void onBookingSuccess(JSONObject response) {
        AmberDataHelper.addOrUpdateLocation(mLocationDetails);

        if (mLocationDetailsDest != null) {
            AmberDataHelper.addOrUpdateLocation(mLocationDetailsDest);
        }

        if (card != null) {
            AmberDataHelper.updateCard(card);
        }

        Booking booking = extractBookingItem(response);

        if (mZoneInfo != null) {
            booking.waitTime = mZoneInfo.getWaitTime();
        }

        AmberDataHelper.insertBookingItem(booking, mLocationDetails);

        CompletionActivity.show(this, booking);
        Analytics.logEvent("BOOKING_SUCCESSFUL");
        Analytics.logPurchase(booking);
        finish();
    }

    /**
     * Copies the reference, coordinates, passengers, vehicle and payment details into a Booking.
     * With no destination, its coordinates are 0 and its address fields empty; with no card, the
     * payment type and card id are -1.
     */
    private Booking extractBookingItem(JSONObject response) {
        Booking booking = new Booking();
        booking.bookCustomerReference = response.optString("bookCustomerReference");
        booking.reference = response.optString("bookReference");
        booking.pickupLatitude = mLocationDetails.latitude;
        booking.pickupLongitude = mLocationDetails.longitude;
        booking.destinationLatitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.latitude;
        booking.destinationLongitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.longitude;
        booking.numberOfPassengers = mLocationDetails.numberOfPassengers;
        booking.vehicleTypeName = mLocationDetails.vehicleTypeName;
        booking.paymentType = card == null ? -1 : card.cardType;
        booking.cardId = card == null ? -1 : card._id;
        booking.isPaidByAccount = mPaymentAccount != null;
        booking.dTotal = response.optDouble("bookingTotal");

        // Pick the dd/mm/yyyy date and hh:mm time out of the booking time text
        String time = response.optString("bookTime");
        // Finds the first two-two-four digit group with slashes for the date, and the first
        // two-two group with a colon for the time, anywhere in the bookTime text.
        Pattern patternDate = Pattern.compile("\\b\\d{2}/\\d{2}/\\d{4}\\b");
        Matcher bookDate = patternDate.matcher(time);
        String dateText = null;
        if (bookDate.find()) {
            dateText = bookDate.group();
        }

        Pattern patternTime = Pattern.compile("\\b\\d{2}:\\d{2}\\b");
        Matcher bookTime = patternTime.matcher(time);
        String timeText = null;
        if (bookTime.find()) {
            timeText = bookTime.group();
        }

        Calendar cal = Calendar.getInstance();
        // Both parts are needed; if either is absent, bookingTime is left unset on the Booking.
        if (timeText != null && dateText != null) {
            String dateTokens[] = dateText.split("/");
            String timeTokens[] = timeText.split(":");

            // Tokens are read as day, month, year, and the month is lowered by one because
            // Calendar months count from zero; for example, a month token of 01 becomes 0,
            // January.
            cal.set(Integer.parseInt(dateTokens[2]), Integer.parseInt(dateTokens[1]) - 1, Integer.parseInt(dateTokens[0]));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeTokens[0]));
            cal.set(Calendar.MINUTE, Integer.parseInt(timeTokens[1]));

            booking.bookingTime = cal.getTimeInMillis();
        }

        booking.address = mLocationDetails.getTitle();
        booking.postCode = mLocationDetails.getSubTitle();
        booking.destinationAddress = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getTitle();
        booking.destinationPostcode = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getSubTitle();
        return booking;
    }

    /**
     * Starts the timer runnable and the beating animation and shows the bar instead of the hint.
     * It runs while zone info is loading.
     */
    private void startTimerAnimation() {
        mHandler.post(mTimerAnimator);
        Animation beating = AnimationUtils.loadAnimation(this, R.anim.beating);
        lyTimer.startAnimation(beating);

        findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
    }

    private void stopTimerAnimation(boolean showWaitHint) {
        mHandler.removeCallbacks(mTimerAnimator);
        // Progress 360 fills the wheel, so it shows complete once the spinning stops.
        mTimer.setProgress(360);

        if (showWaitHint) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callback from the vehicle dialog; the chosen type and name go into the pickup details and
     * the button text, and there is a new quote when a destination is set.
     */
    @Override
    public void changeVehicleType(String description, String number) {
        mLocationDetails.vehicleType = number;
        mLocationDetails.vehicleTypeName = description;

        ((TextView) findViewById(R.id.passengersTextButton)).setText(description);

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination)))
            if(mLocationDetailsDest != null)
                newFareEstimate();
    }

    /**
     * Shows the passengers dialog in vehicle mode; the new vehicle type is applied only if the
     * dialog's no button is pressed.
     */
    @Override
    public void changeVehicleTypeWithWarning(int passengers, String description, String number) {
        PassengersDialog dialog = new PassengersDialog(BookingActivity.this);
        dialog.total = passengers;
        dialog.isVehicleType = true;
        dialog.vehicleType = number;
        dialog.vehicleTypeName = description;

        dialog.show();
    }

    /**
     * The details dialog is looked up by the tag used in displayFurtherDetailsFragment and
     * dismissed before payment, and the chosen account becomes the one payByAccount charges.
     */
    @Override
    public void onBusinessDetailsFragmentInteraction_bookNow(Account account) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DetailsDialog");
        fragment.dismiss();
        mPaymentAccount = account;
        payByAccount();
    }

    /**
     * Stores the re-entered password, clears the authenticated flag and sets the user on the
     * account in one transaction, then validates again, so payByAccount can only proceed after the
     * server accepts the new login.
     */
    @Override
    public void onBusinessAuth_ValidateLogin(final Account account, final String userid, final String password) {
        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountUser user = businessAccountsRepository.findUserById(userid);
                user.setAuthenticated(false);
                user.setPassword(password);
                account.setCurrentUser(user);
            }
        });
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("AuthDialog");
        fragment.dismiss();
        validateAccount(account);
    }

    @Override
    public void onBusinessAuth_deleteAccount(Account account) {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    /**
     * Enables or disables the booking buttons
     * @param enabled True if booking buttons should be enabled, false otherwise
     */
    private void enablePaymentButtons(boolean enabled) {
        // Activity.isDestroyed() exists only from API 17; older devices read the field set at the
        // end of onDestroy, so views are not touched after teardown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // Use old API
            if (!isDestroyed) {
                mPayByAccountButton.setEnabled(enabled);
                mPayByCardLayout.setEnabled(enabled);
                mPayByCashButton.setEnabled(enabled);
            }
        } else {// use new API
            if (!isDestroyed()) {
                mPayByAccountButton.setEnabled(enabled);
                mPayByCardLayout.setEnabled(enabled);
                mPayByCashButton.setEnabled(enabled);
            }
        }
    }

    /**
     * When the pickup needs a house number, the dialog is set up at once; entering one updates the
     * pickup details and the address text and closes the dialog.
     */
    public void addHouseNumber(){
        if (mLocationDetails.houseRequired) {
            dialogUpdateHouse = UpdateHouseDialog.setupUpdateHouseDialog(BookingActivity.this, new UpdateHouseDialog.Callback() {

                @Override
                public void onSuccess(String house) {
                    mLocationDetails.house = house;
                    updateTitleAndSubTitle();
                    dialogUpdateHouse.dismissUpdateHouseDialog();
                }
            });
        }
    }


    /**
     * Animates the estimate button, wait area, description, note row and payment row out, then
     * opens DestinationActivity for result. onResume later brings these sections back.
     */
    public void onFareEstimateCLick(View view) {

        final Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up4);
        final Animation anc_description = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        final Animation ly_note_driver = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        final Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseallbounce);
        final Animation animationCollapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the bounce ends, the button collapses and is removed from layout.
                fareEstimateButton.startAnimation(animationCollapse);
                fareEstimateButton.setVisibility(View.GONE);
            }
        });

        fareEstimateButton.startAnimation(animation);

        slideUp.setDuration(150);
        slideUp.setStartOffset(200);

        slideDown.setDuration(150);
        slideDown.setStartOffset(200);

        ly_note_driver.setDuration(150);
        ly_note_driver.setStartOffset(200);
        anc_description.setDuration(150);
        anc_description.setStartOffset(200);

        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The destination screen is started only when the slide-down ends, so the outgoing
                // animation is seen first; RESULT_FARE is the request code here.
                Intent i = new Intent(BookingActivity.this, DestinationActivity.class);
                i.putExtra("pickupLocation", mLocationDetails);
                startActivityForResult(i, RESULT_FARE);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Whichever of the wait hint or the wait bar is showing gets the slide-up.
        if(findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.GONE);
            findViewById(R.id.txt_wait_hint).startAnimation(slideUp);
        } else {
            findViewById(R.id.lt_wait_bar).setVisibility(View.GONE);
            findViewById(R.id.lt_wait_bar).startAnimation(slideUp);
        }

        findViewById(R.id.anc_description).setVisibility(View.GONE);
        findViewById(R.id.anc_description).startAnimation(anc_description);
        findViewById(R.id.ly_note_driver).setVisibility(View.GONE);
        findViewById(R.id.ly_note_driver).startAnimation(ly_note_driver);

        // The slide-down goes to whichever payment area is on screen, and its end starts the
        // destination screen.
        if(findViewById(R.id.lyPayNormal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lyPayNormal).setVisibility(View.GONE);
            findViewById(R.id.lyPayNormal).startAnimation(slideDown);
        } else {
            findViewById(R.id.lyPayByCard).setVisibility(View.GONE);
            findViewById(R.id.lyPayByCard).startAnimation(slideDown);
        }
    }

    /**
     * A hidden note row means onFareEstimateCLick hid the sections, so they are animated back. The
     * estimate button returns only if no destination has been shown yet, which is when txt_to is
     * still hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(findViewById(R.id.ly_note_driver).getVisibility() == View.GONE) {

            if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) && findViewById(R.id.txt_to).getVisibility() == View.GONE) {
                Animation fareButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                Animation currencySymbolAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
                Animation fareTextAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);

                fareButtonAnimation.setDuration(150);
                fareTextAnimation.setDuration(150);
                fareTextAnimation.setStartOffset(100);
                currencySymbolAnimation.setDuration(150);

                findViewById(R.id.currencySymbol).startAnimation(currencySymbolAnimation);
                findViewById(R.id.fareText).startAnimation(fareTextAnimation);

                fareEstimateButton.setVisibility(View.VISIBLE);
                fareEstimateButton.startAnimation(fareButtonAnimation);
            }

            final Animation noteDriverExpand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
            final Animation descriptionExpand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
            final Animation waitBarSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down5);
            final Animation payRowSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up3);

            noteDriverExpand.setDuration(150);
            descriptionExpand.setDuration(150);
            waitBarSlideDown.setDuration(150);
            payRowSlideUp.setDuration(150);

            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).startAnimation(waitBarSlideDown);

            findViewById(R.id.anc_description).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_description).startAnimation(descriptionExpand);
            findViewById(R.id.ly_note_driver).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_note_driver).startAnimation(noteDriverExpand);

            findViewById(R.id.lyPayNormal).setVisibility(View.VISIBLE);
            findViewById(R.id.lyPayNormal).startAnimation(payRowSlideUp);
        }
    }


    @Override
    public void onTimeChange(Calendar cal) {
    }


    /**
     * Reposts itself every 10 ms, advancing the progress wheel and showing 99, 98, down to 1, then
     * 99 again, until stopTimerAnimation removes it.
     */
    private Runnable mTimerAnimator = new Runnable() {

        @Override
        public void run() {
            if (sMinCounter <= 0) {
                sMinCounter = 99;
            }

            int progress = sMinCounter--;
            mTimer.incrementProgress();
            mTimer.setText(String.valueOf(progress));

            mHandler.postDelayed(this, 10);
        }
    };

    /**
     * Does nothing before zone info arrives. In a fully-booked period it shows the minutes until
     * the nearest fully-booked interval with the hint. Otherwise it shows the wait bar only when
     * the time is sooner than now plus the wait.
     */
    private void updateWaitBar(Calendar cal) {
        if (mZoneInfo == null)
            return;

        if (mZoneInfo.isInFlullyBookedZone(cal.getTimeInMillis())) {
            mZoneInfo.getNearestAvailableBookTime(cal.getTimeInMillis());
            long delta = mZoneInfo.getNearestFBBTimeInterval(cal.getTimeInMillis());

            // For example, a gap of 1,800,000 ms converts to 30 minutes.
            int fbbWaitTime = (int) TimeUnit.MINUTES.convert(delta, TimeUnit.MILLISECONDS);
            mTimer.setText(String.valueOf(fbbWaitTime));

            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);

        } else if (mZoneInfo.getWaitTime() >= 0) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.add(Calendar.MINUTE, mZoneInfo.getWaitTime());

            if (cal.before(now)) {
                // Single-digit waits are padded with a zero; for example, 7 is shown as "07".
                if (mZoneInfo.getWaitTime() < 10) {
                    mTimer.setText("0" + String.valueOf(mZoneInfo.getWaitTime()));
                } else {
                    mTimer.setText(String.valueOf(mZoneInfo.getWaitTime()));
                }

                setWaitBarVisibility(true);
            } else {
                setWaitBarVisibility(false);
            }

        } else {
            setWaitBarVisibility(false);
        }
    }

    private void setWaitBarVisibility(boolean waitBarVisible) {
        if (waitBarVisible) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With vehicle types enabled, the vehicle dialog opens; otherwise the passenger count dialog
     * does. Both report back through the callbacks this activity implements.
     */
    public void onPassengersClicked(View view) {
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            ChooseVehicleDialogFragment dialog = new ChooseVehicleDialogFragment();
            dialog.setCallback(BookingActivity.this);

            dialog.show(getSupportFragmentManager(), "ChooseVehicleDialogFragment");
        }
        else {
            ChoosePassengerDialogFragment dialog = new ChoosePassengerDialogFragment();
            dialog.setCallback(BookingActivity.this);
            dialog.show(getSupportFragmentManager(), "ChoosePassengerDialogFragment");
        }
    }

    public void onVehicleSelectorClicked(View view) {
        Intent intent = VehicleSelectorActivity.getVehicleSelectorInstance(
                this,
                mPassengerNumber,
                mVehicleSelectorViewModel);
        // Builds the request with the destination coordinates when there is one, and the
        // pickup-only form otherwise; both include the device id and the company id from settings.
        intent.putExtra("vehicleTypesRequest", (mLocationDetailsDest != null) ?
                new VehicleTypesRequest(String.valueOf(mLocationDetails.latitude),
                        String.valueOf(mLocationDetails.longitude),
                        String.valueOf(mLocationDetailsDest.latitude),
                        String.valueOf(mLocationDetailsDest.longitude),
                        AmberApp.getSettings().obtainUuid(),
                        AmberApp.getSettings().getTaxiCompanyId()
                ) :
                new VehicleTypesRequest(String.valueOf(mLocationDetails.latitude),
                        String.valueOf(mLocationDetails.longitude),
                        AmberApp.getSettings().obtainUuid(),
                        AmberApp.getSettings().getTaxiCompanyId()
                )
        );
        // The result is handled in the VEHICLE_SELECTOR_REQUEST_CODE branch of onActivityResult.
        startActivityForResult(intent, VEHICLE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Applies the chosen passenger count to the pickup details and shows it as a badge on the
     * passengers button. There is a new quote when estimates or destination booking are on and a
     * destination exists.
     */
    @Override
    public void changeNumPassengers(int passengers) {
        Drawable img = UiUtils.getTintedDrawable(this, getResources(), R.drawable.bg_passengers_added, R.color.orange);
        btnPassengers.setBackground(img);
        ((TextView) findViewById(R.id.passengersTextButton)).setText(getString(R.string.lb_passengers));
        TextView numPassengers = findViewById(R.id.numPassengers);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) numPassengers.getLayoutParams();
        // Two-digit counts use the smaller left margin so the wider badge stays centred; for
        // example, 12 uses the two-digit margin and 8 the one-digit margin.
        if (passengers > 9) {
            params.setMargins(sBadgeMarginLeftTwoDigits, sBadgeMarginTop, 0, 0);
        } else {
            params.setMargins(sBadgeMarginLeftOneDigit, sBadgeMarginTop, 0, 0);
        }
        numPassengers.setLayoutParams(params);
        numPassengers.setVisibility(View.VISIBLE);
        mLocationDetails.numberOfPassengers = passengers;
        numPassengers.setText(String.valueOf(passengers));

        if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) || Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination)))
                && (mLocationDetailsDest != null))
            newFareEstimate();

    }

    /**
     * Shows the passengers dialog in count mode; the count is applied only if its no button is
     * pressed.
     */
    @Override
    public void showDialogPassengers(int passengers) {
        PassengersDialog dialog = new PassengersDialog(BookingActivity.this);
        dialog.total = passengers;

        dialog.show();
    }

    /**
     * Builds the quote parameters from the pickup, destination, passengers, selected time, device
     * and company. A vehicle type is added when one is set and a vehicle feature is on, and the
     * voucher code when promos are on and a promotion is active.
     */
    public void newFareEstimate() {
        HashMap<String, String> params = new HashMap<>();
        params.put("pickupLatitude", String.valueOf(mLocationDetails.latitude));
        params.put("pickupLongitude", String.valueOf(mLocationDetails.longitude));
        params.put("destLatitude", String.valueOf(mLocationDetailsDest.latitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("numberOfPassengers", String.valueOf(mLocationDetails.numberOfPassengers));
        params.put("date", UiUtils.convertTimeToString(mCalendar));

        if ((mLocationDetails.vehicleType != null) && (Boolean.valueOf(getString(R.string.show_vehicle_type)) || Boolean.valueOf(getString(R.string.show_vehicle_selector)))) {
            params.put("vehicle_type", String.valueOf(mLocationDetails.vehicleType));
        }
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        if (Boolean.valueOf(getString(R.string.app_promos_is_enabled))) {
            if(mActivePromotion != null) {
                params.put("voucherify_code", mActivePromotion.getCode());
            }
        }

        // The result goes to FareTask.onPostExecute, which calls setFareEstimate.
        mTask = new FareTask().execute(params);
    }

    /**
     * Shows the destination fields, then formats the estimate in one of three ways: discounted
     * with the old price struck through, a single or fixed amount, or a minimum-to-maximum range.
     * It also updates the tip fields and the info dialog.
     */
    public void setFareEstimate(Double min, Double max, boolean hasPromo) {
        Spannable spannable;
        boolean fareUnavailable = false;
        final Spannable finalSpan;
        initInputFieldDestination();

        String minFormatted = UiUtils.formatAmount(min);
        String maxFormatted = UiUtils.formatAmount(max);

        // Here max is the discounted price. For example, a minimum of 20 and a discount price of
        // 15 show 20 struck through beside 15, and fareEstimate holds 15.
        if (hasPromo) {
            fareEstimate = maxFormatted;
            dFareEstimate = min;
            strikeThoughText(mFareEstimateTextView, getString(R.string.promo_strike_line_text, minFormatted, maxFormatted), minFormatted);
            spannable = new SpannableString(mFareEstimateTextView.getText());
            if (DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(min, true, max);
            }
        } else {
            // A fixed price shows a single amount even when the maximum differs; otherwise, a
            // minimum of 12 and a maximum of 15 show the two formatted amounts joined by " - ".
            if (min.equals(max) || Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareEstimate = minFormatted;
                dFareEstimate = min;
                mFareEstimateTextView.setText(fareEstimate);
                spannable = new SpannableString(mFareEstimateTextView.getText());
                if (DevUtils.isDefaultTipEnabled()) {
                    setDefaultTipAmount(min, false, min);
                }
            } else {
                dFareEstimate = min;
                if (DevUtils.isDefaultTipEnabled()) {
                    setDefaultTipAmount(min, false, min);
                }
                fareEstimate = minFormatted + " - " + maxFormatted;
                mFareEstimateTextView.setText(fareEstimate);
                spannable = new SpannableString(mFareEstimateTextView.getText());
            }
        }


        // Failed quotes arrive as -1, and any non-positive minimum replaces the text with the
        // unavailable message and hides the tip fields.
        if(min <= 0) {
            mFareEstimateTextView.setText(getString(R.string.fare_unavailable));
            showDefaultTipsFields(false);
            fareUnavailable = true;
        }

        finalSpan = spannable;
        final boolean finalUnavailable = fareUnavailable;
        // The info dialog gets the text as it was before any unavailable message and a flag that
        // hides the example when the fare is unavailable.
        findViewById(R.id.fareInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FareEstimate(BookingActivity.this, finalSpan, finalUnavailable).show();
            }
        });
    }

    private void showDefaultTipsFields(boolean setVisible) {
        if (setVisible) {
            fareTipLabelTextView.setVisibility(View.VISIBLE);
            fareTotalLabelTextView.setVisibility(View.VISIBLE);
            mFareTipTextView.setVisibility(View.VISIBLE);
            mTotalFareAmountTextView.setVisibility(View.VISIBLE);
        } else {
            fareTipLabelTextView.setVisibility(View.GONE);
            fareTotalLabelTextView.setVisibility(View.GONE);
            mFareTipTextView.setVisibility(View.GONE);
            mTotalFareAmountTextView.setVisibility(View.GONE);
        }
        setDefaultTipFieldsColor(setVisible);
    }

    /**
     * A negative base price hides the tip rows. Otherwise, for a base of 20 at 10 percent, the tip
     * is 2 and the total is 22. With a promotion, the total is added to the discounted price
     * instead, so 15 gives 17. A base of 0 shows empty rows.
     */
    private void setDefaultTipAmount(Double basePriceMin, boolean hasPromo, Double basePriceMax) {
        if(basePriceMin < 0) {
            showDefaultTipsFields(false);
            return;
        }
        Integer defaultTipPercentage = AmberApp.getSettings().getDefaultTipPercentage();
        String amountTip = "";
        String totalAmount = "";
        Double tipAmount;

        if (basePriceMin != null && basePriceMin > 0) {
            tipAmount = (basePriceMin * defaultTipPercentage) / 100;
            tip = tipAmount;
            amountTip = UiUtils.formatAmount(tipAmount);
            totalAmount = hasPromo ? UiUtils.formatAmount(basePriceMax + tipAmount) : UiUtils.formatAmount(basePriceMin + tipAmount);
        }
        showDefaultTipsFields(true);
        mFareTipTextView.setText(amountTip);
        mTotalFareAmountTextView.setText(totalAmount);
        fareTipLabelTextView.setText(String.format(getString(R.string.actv_booking_txt_label_tip_estimate), AmberApp.getSettings().getDefaultTipPercentage()));
    }

    /**
     * Visible tip rows colour the tip and fare amounts in the fare colour, and hidden rows return
     * the fare text to the normal font colour. getColor with a theme exists only from API 23.
     */
    private void setDefaultTipFieldsColor(boolean visible) {
        if (visible) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareTipTextView.setTextColor(getResources().getColor(R.color.booking_fare));
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.booking_fare));
            } else {
                mFareTipTextView.setTextColor(getResources().getColor(R.color.booking_fare, getTheme()));
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.booking_fare, getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.fontcolor));
            } else {
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.fontcolor, getTheme()));
            }
        }
    }

    /**
     * Sets the text as spannable and strikes through its first strike_text.length() characters, so
     * the struck part lines up only when the formatted text begins with that amount.
     */
    private static void strikeThoughText(TextView tv, String main_text, String strike_text) {
        tv.setText(main_text, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) tv.getText();
        StrikethroughSpan strike = new StrikethroughSpan();
        spannable.setSpan(strike, 0, strike_text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }


    /**
     * Posts the quote parameters to the quote endpoint. A failed or empty answer becomes an
     * unavailable estimate. A good answer picks the prices for the chosen passenger count and
     * shows a discounted estimate when a promotion is active.
     */
    class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            pd.setMessage(getString(R.string.booking_processing_booking));

            // Offline, the progress dialog is not shown and doInBackground returns null at once,
            // which onPostExecute treats as unavailable.
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;
                if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                    pd.show();
                }
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... maps) {
            if (!isNetworkAvailable)
                return null;

            try {
                return ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", maps[0]);
            } catch (IOException e) {
                // The exception message is passed on as the result. Text that is not a JSON object
                // throws JSONException in onPostExecute, and a null message takes the null branch,
                // so either way the estimate shows as unavailable.
                return e.getMessage();
            } catch (HttpFailException ex) {
                isNetworkAvailable = false;
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if(Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                pd.dismiss();
            }

            if (result == null) // unavailable service
            {
                setFareEstimate(-1d, -1d, false);
                return;
            }

            try {
                JSONObject response = new JSONObject(result);

                if (!APIURL.isResponseSuccessful(response)) {
                    setFareEstimate(-1d, -1d, false);
                } else {
                    // Starts with the first entry and replaces it with the entry whose description
                    // is the passenger count followed by " Seater". For example, 6 passengers
                    // match "6 Seater"; with no match, the first entry's prices are kept.
                    JSONArray prices = response.getJSONArray("prices");
                    double minimum_price = prices.getJSONObject(0).getDouble(MINIMUM_PRICE);
                    double maximum_price = prices.getJSONObject(0).getDouble(MAXIMUM_PRICE);

                    for (int i = 0; i < prices.length(); i++) {
                        JSONObject price = prices.getJSONObject(i);
                        String selectedNumberOfPassengers = mLocationDetails.numberOfPassengers + " Seater";
                        if (price.getString("description").equals(selectedNumberOfPassengers)) {
                            minimum_price = price.getDouble(MINIMUM_PRICE);
                            maximum_price = price.getDouble(MAXIMUM_PRICE);
                            break;
                        }
                    }
                    try {
                        // When the first entry carries a discounted price, both prices are
                        // updated; the pre-discount price becomes the chosen minimum.
                        if (prices.getJSONObject(0).has(PRICE_AFTER_DISCOUNT)) {
                            mPriceAfterDiscount = prices.getJSONObject(0).getDouble(PRICE_AFTER_DISCOUNT);
                            mPriceBeforeDiscount = minimum_price;
                        }
                    } catch (JSONException ex) {
                        Timber.w(ex, "Couldn't extract promo fields from JSON");
                    }

                    // A discounted price of 0 or more with an active promotion shows the promotion
                    // layout; otherwise the plain minimum and maximum are shown.
                    if (mPriceAfterDiscount >= 0 && mActivePromotion != null) {
                        setFareEstimate(minimum_price, mPriceAfterDiscount, true);
                    }
                    else {
                        setFareEstimate(minimum_price, maximum_price, false);
                    }
                }
            } catch (JSONException e) {
                setFareEstimate(-1d, -1d, false);
            }
        }
    }


    /**
     * Warning shown by payByCard above 4 passengers. The yes button marks it as shown and
     * continues, through the first-payment dialog if that is still pending, and the no button just
     * closes it.
     */
    public class PassengersPayCard extends Dialog implements android.view.View.OnClickListener {

        public Dialog dialog;
        public Button yes, no;

        public PassengersPayCard(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_pay_passengers);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            yes = findViewById(R.id.btn_yes);
            no = findViewById(R.id.btn_no);

            yes.setOnClickListener(this);
            no.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                // Setting this before calling payByCard again makes that call skip the passenger
                // warning.
                popupShown = true;
                if(AmberApp.getSettings().getCardFirstPay()) {
                    AmberApp.getSettings().setCardFirstPay(false);
                    new FirstTimePay(BookingActivity.this).show();
                } else {
                    payByCard(null);
                }
                dismiss();
            }
        }
    }

    /**
     * One-time explanation of how card fares are charged, with the card's service charge. It reads
     * card, which payByCard sets before showing it, and its OK button calls payByCard again to
     * continue.
     */
    public class FirstTimePay extends Dialog implements android.view.View.OnClickListener {

        public Dialog dialog;
        public Button yes, no;

        public FirstTimePay(Activity a) {
            super(a);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_first_pay);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView fareTxt = findViewById(R.id.fareText);

            if(Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareTxt.setText(Html.fromHtml(getString(R.string.prepay_fare)));
            } else {
                fareTxt.setText(Html.fromHtml(getString(R.string.fare)));
            }

            if(!Boolean.valueOf(getString(R.string.hide_service_charge))) {
                displayServiceCharge();
            }

            yes = findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);
        }

        /**
         * Checks the service charge type and displays it to the client.
         */
        private void displayServiceCharge() {
            //Check that service charge exists.
            if(card.serviceChargeType != null && !card.serviceChargeType.isEmpty() && !card.serviceCharge.equals("null")){
                //If a fixed amount.
                if(card.serviceChargeType.equals("ABSOLUTE")){
                    //If less than pound. Decimal
                    if(Float.parseFloat(card.serviceCharge) < 1){
                        // Amounts below 1 are shown in pence; for example, a charge of 0.5 becomes
                        // 50 and reads "+ 50p" followed by the service charge label.
                        float total = 100 * Float.parseFloat(card.serviceCharge);
                        ((TextView) findViewById(R.id.exampleFareText))
                                .setText(Html.fromHtml("<b>+ " + String.format("%.0f", total) + "p " + getString(R.string.service_charge) + "</b>"));
                        //Whole pounds
                    } else {
                        ((TextView) findViewById(R.id.exampleFareText))
                                .setText(Html.fromHtml("<b>+ " + getString(R.string.currency_symbol) + card.serviceCharge + " " + getString(R.string.service_charge) + "</b>"));
                    }

                // Percentage.
                } else {
                    ((TextView) findViewById(R.id.exampleFareText))
                            .setText(Html.fromHtml("<b>+ " + card.serviceCharge + "% " + getString(R.string.service_charge) + "</b>"));
                }

            // No service charge.
            } else {
                ((TextView) findViewById(R.id.exampleFareText))
                        .setText(Html.fromHtml(getString(R.string.add_card_no_service_charge)));
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                payByCard(null);
                dismiss();
            }
        }
    }

    /**
     * Info dialog for the fare. With prepay on, it uses the fixed-fare wording, and when the fare
     * is unavailable, it hides the example and shows the error note.
     */
    public class FareEstimate extends Dialog implements android.view.View.OnClickListener {

        public Dialog dialog;
        public boolean unavailable = false;
        public Spannable fareEstimate;
        public Button yes;

        public FareEstimate(Activity a, Spannable fareEstimate, boolean unavailable) {
            super(a);
            this.fareEstimate = fareEstimate;
            this.unavailable = unavailable;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_fare_estimate);
            TextView fareTxt = findViewById(R.id.fareText);
            TextView fareNote = findViewById(R.id.fareNote);
            TextView example = findViewById(R.id.exampleFare);

            if(Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareTxt.setText(getString(R.string.fixed_fare));
                fareNote.setText(getString(R.string.lb_fare_note_fixed));
            }

            if(unavailable) {
                example.setVisibility(View.GONE);
                fareNote.setText(getString(R.string.fare_error));
            } else {
                example.setText(fareEstimate);
            }


            yes = findViewById(R.id.btn_ok);

            yes.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }
        }


    }

    /**
     * Passengers dialog used both for a count and for a vehicle type. Only the no button applies
     * the pending change, through changeVehicleType or changeNumPassengers; the yes button just
     * closes it.
     */
    public class PassengersDialog extends Dialog implements android.view.View.OnClickListener {

        public Activity activity;
        public Dialog dialog;
        public Button yes, no;
        public int total;
        public String vehicleType, vehicleTypeName;
        public boolean isVehicleType;

        public PassengersDialog(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_more_passengers);

            Drawable img = UiUtils.getTintedDrawable(activity, getResources(), R.drawable.new_ic_minibus, R.color.minibus);
            ((ImageView) findViewById(R.id.img_minibus)).setImageDrawable(img);

            yes = findViewById(R.id.btn_yes);
            no = findViewById(R.id.btn_no);

            yes.setOnClickListener(this);
            no.setOnClickListener(this);
            isDestroyed = false;
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                if(isVehicleType) {
                    changeVehicleType(vehicleTypeName, vehicleType);
                } else {
                    changeNumPassengers(total);
                }

                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                dismiss();
            }
        }
    }


    /**
     * Posts the booking parameters to URL_BOOK. When that fails with a description that is the
     * text "null", it posts the same parameters to URL_RETRIEVE. The buttons are enabled again and
     * success is passed to onBookingSuccess, otherwise an error screen is shown.
     */
    private class BookingTask extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        private boolean isNetworkAvailable = false;

        /** Re-enables the buttons on the UI thread, which alone may touch views. */
        private final Runnable enableButtons = new Runnable() {
            @Override
            public void run() {
                enablePaymentButtons(true);
            }
        };

        @Override
        protected void onPreExecute() {
            // Offline, the buttons are enabled again and a message shown at once; doInBackground
            // then returns null without a request.
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                enablePaymentButtons(true);
                isNetworkAvailable = false;
                Toast.makeText(BookingActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
                pd.show();
            }
        }

        @SafeVarargs
        @Override
        @Nullable
        protected final JSONObject doInBackground(HashMap<String, String>... maps) {
            if (!isNetworkAvailable)
                return null;

            try {
                HashMap<String, String> params = maps[0];
                JSONObject response = ServerFacade.requestJson(URL_BOOK, params);

                if (APIURL.isResponseSuccessful(response))
                    return response;

                // Tells the user on the UI thread that the booking is taking longer, through
                // onProgressUpdate, before the retrieve step or the failure result.
                publishProgress(getString(R.string.msg_long_booking));

                // A literal "null" description means no reason was given, so the booking is looked
                // up through the retrieve endpoint; any other description is returned as the
                // failure.
                if ("null".equals(response.getString("description")))
                    return ServerFacade.requestJson(URL_RETRIEVE, params);
                else
                    return response;
            } catch (IOException e) {
                // Each failure logs, enables the buttons from the UI thread and returns null.
                runOnUiThread(enableButtons);
                Timber.e(e);
                return null;
            } catch (JSONException e) {
                runOnUiThread(enableButtons);
                Timber.e(e);
                return null;
            } catch (HttpFailException e) {
                runOnUiThread(enableButtons);
                Timber.e(e);
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Toast.makeText(BookingActivity.this, progress[0], Toast.LENGTH_LONG).show();
        }

        /**
         * The progress dialog is closed and buttons enabled before the result is handled. A
         * failure shows the server's description when it is not "null", otherwise a generic
         * message, and any problem reading the description also shows the generic message.
         */
        @Override
        protected void onPostExecute(JSONObject response) {
            Timber.d(TAG, "Response: " + response);

            enablePaymentButtons(true);
            pd.dismiss();

            if (APIURL.isResponseSuccessful(response)) {
                onBookingSuccess(response);
            } else {
                try {
                    if (!"null".equals(response.getString("description"))) {
                        ErrorActivity.show(BookingActivity.this, response.getString("description"), true, true);
                    } else {
                        ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                }
            }
        }
    }

    /**
     * Shows how many of 120 characters remain; for example, 30 typed characters show 90.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int remains = 120 - s.length();
            counter.setText(String.valueOf(remains));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Builds an alert with one action button and a neutral cancel button that only closes it; the
     * caller shows it when needed.
     */
    public AlertDialog.Builder buildDialog(String title, String body, String add_button, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setPositiveButton(add_button, listener);
        builder.setNeutralButton(android.R.string.cancel, null);
        return builder;
    }

    /**
     * The timer animation runs while zone info is being loaded.
     */
    @Override
    public void onZoneInfoTaskPreExecute() {
        startTimerAnimation();
    }

    /**
     * Stores the zone info for the booking checks. A successful result with a positive wait
     * updates the wait bar for the selected time; anything else shows the hint.
     */
    @Override
    public void onZoneInfoTaskPostExecute(ZoneInfo zoneInfo) {
        stopTimerAnimation(false);
        mZoneInfo = zoneInfo;

        if (mZoneInfo.isSuccess() && mZoneInfo.getWaitTime() > 0) {
            updateWaitBar(mCalendar);
        } else {
            displayWaitBarHint();
        }
    }

    private void displayWaitBarHint() {
        findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels the zone-info task when the network fails.
     */
    @Override
    public void onNoNetworkError() {
        mZoneInfoTask.cancel(true);
    }

    /**
     * Checks every permission group in the dangerous group set, using the root view as the anchor
     * passed to the shared check.
     */
    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    /**
     * Checks if the user has selected a vehicle type when they must
     * @return True if: must select vehicle type is selected and vehicle type is not selected.
     * False otherwise.
     */
    public boolean isMustSelectVehicle() {
        // For example, with the flag on, no vehicle and the default 4 passengers, the result is
        // true and onBook shows the vehicle dialog; with 2 passengers it is false.
        boolean vehicleTypeRequired = Boolean.valueOf(getString(R.string.vehicle_type_required));
        boolean vehicleTypeEmpty = mLocationDetails.vehicleType == null || mLocationDetails.vehicleType.isEmpty();
        boolean numPassengersAboveTwo = mLocationDetails.numberOfPassengers > 2;

        return (vehicleTypeRequired && vehicleTypeEmpty && numPassengersAboveTwo);
    }
}
