/*
 * Lets the user choose a pickup point, either by moving a map under a fixed pin or by searching,
 * and then hands a LocationDetails to the booking or destination screen. onCreate reads default
 * coordinates and bounds from string resources, builds the views, asks for the map asynchronously
 * and connects a GoogleApiClient; onMapReady then calls initMap, whose map listener drives
 * everything after that. Each time the camera settles, the camera target becomes position, and
 * three things start: a zone-info task that fills the wait-time wheel, a repeating vehicle poll
 * that redraws car markers, and a reverse-geocoding task that fills the address fields. setAddress
 * joins those fields into the address shown and enables Book. Search works in one of two ways,
 * chosen by the google_search resource: Places autocomplete while typing, or a server search run
 * from the keyboard. The searchActive flag, the position field and three self-reposting Handler
 * runnables are shared across all of these paths.
 */
package uk.co.beldanor.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.MapStateListener;
import uk.co.beldanor.lib.activities.patterns.TouchableMapFragment;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.OnZoneInfoTaskListener;
import uk.co.beldanor.lib.activities.tasks.zoneinfo.ZoneInfoLoadTask;
import uk.co.beldanor.lib.adapters.GooglePlacesAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Vehicle;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.client.OkHttpClientWrapper;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;

/**
 * The {@code SearchActivity} class is being used to make a quick booking for current location or
 * to search for a pickup location
 */

public class   SearchActivity extends AmberListActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnZoneInfoTaskListener,
        OnMapReadyCallback {


    /**
     * Milliseconds between vehicle-list requests posted by mTimerRefresh. It is also the length of
     * each marker glide in animateMarker, so a car reaches its new point at about the time the
     * next list arrives.
     */
    private static final long REFRESH_TIME = 10000;

    /**
     * Connected in buildGoogleApiClient and disconnected in onStop; onConnected reads the last
     * known location once the connection is up.
     */
    protected GoogleApiClient    mGoogleApiClient;
    /**
     * Stays null until onMapReady. Methods that touch the map, such as onPositionClicked,
     * centerMap, updateVehiclesMap and animateMapToPosition, expect it to be set.
     */
    private GoogleMap            mMap;
    private TouchableMapFragment mTouchableMap;
    private EditText             mSearchField;

    private ListView                        mListView;
    private View                            mEmptyContainer;
    private CardView                        mPickupLocationListCard;
    /**
     * Server search results. onSearchSuccess clears and refills it, and deleteSearchResults
     * empties it; a LocationListAdapter wraps it for the list view.
     */
    private ArrayList<LocationDetails>      locations;
    private RelativeLayout                  mMapContainer, mNoNetwork, mMainLayout, lyPickerTimer;
    private GooglePlacesAdapter             mGooglePlacesAdapter;
    /**
     * Rectangle built from two corner coordinates in string resources; passed to every
     * autocomplete query as its bounds.
     */
    private LatLngBounds                    mBounds;
    private ConstraintLayout                mPicker;
    private CardView                        mSearchBarCard;
    private ImageButton                     mSearchLeftButton;
    private ImageView                       mPin;
    private DrawerLayout                    mDrawerLayout;
    private ImageButton                     mImageButtonClear;
    private TextView                        mTextViewNoResultsFound;
    private GeoDataClient                   mGeoDataClient;
    private RelativeLayout                  lySearching;
    private ProgressWheel                   pgWheel;
    protected Location                      mLastLocation;
    private TextView                        txtTitle, txtAddress, txtAsap, txtOut, txtMins;
    /**
     * Vehicles from the previous poll, keyed by vehicle id. Each marker is placed at the old point
     * and bearing and glides from there. The whole map is replaced on every update, so a car
     * missing from the latest list is dropped.
     */
    private HashMap<Integer, Vehicle>       allvehicles = new HashMap<>();
    /**
     * success, vehicles and disabled are written by CarsMap.onPostExecute just before
     * updateVehiclesMap reads them.
     */
    private int                             success;
    private JSONArray                       vehicles;

    /**
     * Starts at the coordinates in string resources. It is overwritten by every device location
     * fix and by setAddress the first time an address is composed.
     */
    private LatLng DEFAULT_POSITION;
    private static final int DEFAULT_ZOOM     = 16;

    /**
     * Three handlers, each driving one self-reposting runnable: mHandler cycles the please-wait
     * text, mHandlerWheel spins the progress wheel, and mHandlerCars polls vehicles. Each runnable
     * posts itself again, so it runs until its callbacks are removed.
     */
    private Handler mHandler           = new Handler();
    private Handler mHandlerWheel      = new Handler();
    private Handler mHandlerCars       = new Handler();

    /**
     * Countdown shown on the wheel while it spins. It runs 99 down to 1 and wraps back to 99, and
     * is shown only when noText is false.
     */
    private int     sMinCounter        = 99;
    private boolean isDebugModeOn      = false;
    private boolean noLocation         = false;
    /**
     * True while no address has been resolved; keeps the wheel's countdown text blank.
     */
    private boolean noText             = true;
    /**
     * Read from a resource at start. shouldShowDialogOutOfArea clears it after the out-of-area
     * dialog has been shown once, so later out-of-area results don't show the dialog again.
     */
    public  boolean isOutOfAreaActive;
    /**
     * True while the search list is in use. startCarsMapTask, startLocationTask and
     * startZoneInfoTask do nothing while it is set, and onBackPressed closes the search before
     * leaving.
     */
    private boolean searchActive       = false;
    /**
     * searchVisible and isSettled let the map listener decide whether to hide the controls on
     * touch and whether to slide them back in on settle.
     */
    private boolean searchVisible      = true;
    private boolean isSettled          = false;
    /**
     * False until centerMap has moved the camera to the device location. While false, onMapSettled
     * calls centerMap instead of reading the camera target; onPositionClicked sets it back to
     * false.
     */
    private boolean isMapCentered      = false;
    /**
     * Stops loadMap from restarting the spinner while a load is running; cleared when zone info
     * returns.
     */
    private boolean loading            = false;
    /**
     * Set when leaving through back, so camera events during the exit animation are ignored in
     * onMapSettled.
     */
    private boolean isCancel           = false;
    /**
     * True after a Places pick. setAddress then keeps the Places address as it is, and the next
     * settle skips one reverse geocode and resets the flag.
     */
    private boolean isFromGooglePlaces;
    /**
     * Set from the vehicle poll; a value of 1 makes updateVehiclesMap clear the markers and stop
     * polling.
     */
    private int                     disabled              = 0;
    private final static String     TAG                   = SearchActivity.class.getSimpleName();

    /**
     * address is the text shown and booked; setAddress builds it from street, locality and
     * postalCode. clearAddress empties all of these, and an empty address makes onBookClick do
     * nothing.
     */
    private String                  address               = "";
    /**
     * The first address composed. Once it is set, setAddress stops moving DEFAULT_POSITION.
     */
    private String                  defaultAddress        = "";
    private String                  locality              = "";
    private String                  street                = "";
    private String                  postalCode            = "";
    private String                  featureName           = "";

    private static final String     HAS_FAVOURITES        = "hasFavourites";

    /**
     * Car icon scaled to half size in onCreate and reused for every vehicle marker.
     */
    private Bitmap                  markerCar             = null;
    private FusedLocationProviderClient mFusedLocationClient;

    public boolean isErrorHappened     = false;
    /**
     * One booking details object, reused. Its fields are filled from different places: the Places
     * pick, the reverse geocode and onBookClick.
     */
    private final LocationDetails   mBookingDetails    = new LocationDetails();

    /**
     * Current pickup point: the camera target after a settle, a device fix or a chosen place. Most
     * task starters return early while it is null.
     */
    private LatLng position;

    /**
     * Progress indicator that shows loading process in case when there are some data
     * which needs to be displayed further.
     */
    private ProgressDialog pd;

    /**
     * Background tasks for nearby vehicles, reverse geocoding, zone info and address search.
     */
    private AsyncTask<HashMap<String, String>, String, JSONObject> mCarsTask;
    /**
     * Each field keeps the most recent instance so it can be cancelled. A new AsyncTask object is
     * created for every run, because an AsyncTask can be executed only once.
     */
    private AsyncTask<HashMap<String, String>, Void, List<Address>> mLocationTask;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
    private AsyncTask<HashMap<String, String>, Void, String>       mTask;
    private Button btnBook;
    private AppCompatActivity mActivity;
    private OutOfAreaDialog mOutOfAreaDialog;
    /**
     * Animations loaded once in onCreate and reused by the show and hide helpers.
     */
    private Animation fadeOut, slideUp, fadeIn, slideDown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_drawer);
        mActivity = this;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        Analytics.logUserAtCrashlytics();
        Log.d(TAG, "STARS ACTIVITY");

        // Parsed from string resources; a value that is not a number throws NumberFormatException
        // here.
        DEFAULT_POSITION = new LatLng(
                Double.parseDouble(getString(R.string.latitude)),
                Double.parseDouble(getString(R.string.longitude))
        );
        // LatLngBounds expects the south-west corner first and the north-east corner second;
        // bound1 must be the south-west corner or the constructor throws.
        mBounds = new LatLngBounds(
                new LatLng(Double.valueOf(getString(R.string.bound1_latitude)), Double.valueOf(getString(R.string.bound1_longitude))),
                new LatLng(Double.valueOf(getString(R.string.bound2_latitude)), Double.valueOf(getString(R.string.bound2_longitude)))
        );
        // Boolean.valueOf gives true only for the text true in any case; any other resource value
        // reads as false.
        isOutOfAreaActive = Boolean.valueOf(getString(R.string.out_of_area_active));
        mOutOfAreaDialog  = new OutOfAreaDialog(this);
        locations         = new ArrayList<>();
        isDebugModeOn     = Boolean.valueOf(getString(R.string.debug_mode));
        pd                = new ProgressDialog(SearchActivity.this);
        pd.setMessage(getString(R.string.lb_searching_location));

        mSearchField      = findViewById(R.id.search_inp);
        mSearchLeftButton = findViewById(R.id.menuButton);
        txtTitle          = findViewById(R.id.txt_title);
        txtAddress        = findViewById(R.id.txt_address);
        txtAsap           = findViewById(R.id.lbl_taxi_asap);
        txtOut            = findViewById(R.id.lbl_taxi_out);
        txtMins           = findViewById(R.id.lb_mins);
        btnBook           = findViewById(R.id.btn_book);
        pgWheel           = findViewById(R.id.timer_wait_car);
        mMapContainer     = findViewById(R.id.ly_map_container);
        mNoNetwork        = findViewById(R.id.ly_no_network);
        mMainLayout       = findViewById(R.id.main_layout);
        lyPickerTimer     = findViewById(R.id.ly_picker_timer);
        mSearchBarCard    = findViewById(R.id.search_bar_card);
        mPickupLocationListCard = findViewById(R.id.list_view_card);


        lySearching       = findViewById(R.id.ly_searching);
        mEmptyContainer   = findViewById(R.id.ly_empty_container);
        mPicker           = findViewById(R.id.ly_picker);
        mPin              = findViewById(R.id.ic_pin);
        mDrawerLayout     = findViewById(R.id.drawer_layout);
        mListView         = getListView();
        mImageButtonClear = findViewById(R.id.imageButtonClear);
        mTextViewNoResultsFound = findViewById(R.id.textViewNoResultsFound);
        mTouchableMap     = ((TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // The map comes back later through onMapReady, so mMap is still null for the rest of
        // onCreate.
        mTouchableMap.getMapAsync(this);

        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up2);
        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down2);
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);

        new MarketService(this).level(MarketService.REVISION).checkVersion();

        // When the fade-out ends, the picker and the search bar are made invisible, so they stay
        // hidden once the animation is over.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mPicker.setVisibility(View.INVISIBLE);
                mSearchBarCard.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The connection is asynchronous; onConnected runs once it is up and asks for the last
        // location.
        buildGoogleApiClient();

        BitmapDrawable carDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.marker_car).getCurrent();
        markerCar             = carDrawable.getBitmap();
        // Halves both sides without filtering; for example, an 80 by 120 bitmap becomes 40 by 60.
        markerCar             = Bitmap.createScaledBitmap(markerCar, markerCar.getWidth()/2, markerCar.getHeight()/2, false);

        // When the Play services check fails, the activity drops into search mode; startSearch
        // itself returns at once when google_search is set.
        if (!DevUtils.checkPlayServices(getApplicationContext(), this)) {
            startSearch();
        }

        // Used for both autocomplete predictions and place lookups by id.
        mGeoDataClient = Places.getGeoDataClient(this, null);
        // loadMap starts the spinner and the please-wait cycle right away, so the screen shows
        // activity until the first address or zone result arrives.
        initUi();
        loadMap();
        setupDrawerLayout();
        setupSearchRightButton();
        setupSearchInput();
    }

    private void setupSearchInput() {
        // Pressing the keyboard search key runs the server search; with google_search set,
        // startSearchTask only hides the keyboard.
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing search on the keyboard runs the server search.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchTask();
                    return true;
                }
                return false;
            }
        });

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only in Places mode do keystrokes query autocomplete; in server mode typing
                // alone does nothing here.
                if(Boolean.valueOf(getString(R.string.google_search))) {
                    // Needs more than three characters, so the first query goes out on the fourth.
                    // Shorter text hides the list and the empty message.
                    if (s.length() > 3) {
                        // Query the Place Autocomplete API for the specified bounds and query string.
                        Task<AutocompletePredictionBufferResponse> results =
                                mGeoDataClient.getAutocompletePredictions(s.toString(), mBounds, null);
                        Analytics.logKeystroke(s.toString());
                        results.addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
                            @Override
                            public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
                                try {
                                    // getResult throws if the task failed. The catch logs it, and
                                    // the visibility rules below still run against whatever
                                    // adapter the list already has.
                                    AutocompletePredictionBufferResponse predictions = task.getResult();
                                    // Each completed response replaces the adapter, so the list
                                    // shows the most recently completed query.
                                    mGooglePlacesAdapter = new GooglePlacesAdapter(SearchActivity.this);
                                    mListView.setAdapter(mGooglePlacesAdapter);
                                    mGooglePlacesAdapter.addPlaces(predictions);
                                } catch (RuntimeRemoteException | RuntimeExecutionException e) {
                                    // Auto complete query did not complete successfully.
                                    Timber.e("Places query did not complete.", e);
                                }
                                if (mListView.getCount() > 0) {
                                    mListView.setVisibility(View.VISIBLE);
                                    mPickupLocationListCard.setVisibility(View.VISIBLE);
                                    mEmptyContainer.setVisibility(View.GONE);
                                } else if (s.length() > 0) {
                                    mEmptyContainer.setVisibility(View.VISIBLE);
                                    mTextViewNoResultsFound.setText(getString(R.string.search_no_results, s));
                                } else {
                                    mPickupLocationListCard.setVisibility(View.GONE);
                                    mListView.setVisibility(View.GONE);
                                    mEmptyContainer.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        mPickupLocationListCard.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        mEmptyContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear button shows only while there is text.
                if(TextUtils.isEmpty(editable)) {
                    mImageButtonClear.setVisibility(View.GONE);
                } else {
                    mImageButtonClear.setVisibility(View.VISIBLE);
                }
                // Any edit clears searchActive, so the gated tasks can run again and back no
                // longer treats the result list as open.
                searchActive = false;
            }
        });
    }

    /**
     * Called from onResume. When the activity was not opened from favourites, the button opens the
     * drawer; otherwise it shows a back arrow and acts as back.
     */
    private void setupSearchLeftButton() {
        if(!getIntent().getBooleanExtra(HAS_FAVOURITES, false)) {
            mSearchLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        } else {
            mSearchLeftButton.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp));
            mSearchLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void setupSearchRightButton() {
        // Clearing hides the empty message and the keyboard, then empties the field and cancels
        // any running server search.
        mImageButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyContainer.setVisibility(View.GONE);
                DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);
                deleteSearchResults();
            }
        });
    }

    /**
     * Unlocks the drawer. Opening it hides the keyboard, and closing it shows the map controls
     * again through showMap.
     */
    @NonNull
    private void setupDrawerLayout() {
        // Unlock drawer
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        DrawerLayout.DrawerListener onDrawerStateChangeListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { /* Empty */ }
            @Override
            public void onDrawerOpened(View drawerView) {
                DevUtils.hideKeyboard(R.id.search_inp, mActivity);
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                showMap();
            }
            @Override
            public void onDrawerStateChanged(int newState) { /* Empty */ }
        };

        // Add the listener
        mDrawerLayout.addDrawerListener(onDrawerStateChangeListener);
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        // Adds both location and Places APIs, with this activity as the connection and failure
        // callback.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        mGoogleApiClient.connect();
    }

    /**
     * Only logs; the API client is connected in onCreate, not here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AmberLog.d("AMBER", "CONNECTING");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so the left button matches the HAS_FAVOURITES extra of the current
        // intent.
        setupSearchLeftButton();
    }

    @Override
    protected void onStop() {
        // Stops vehicle polling before the client disconnects.
        mHandlerCars.removeCallbacks(mTimerRefresh);
        AmberLog.d("AMBER", "DISCONNECTING");
        // Disconnecting the client invalidates it.
        if(mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // Polling stops while the activity is paused; a map settle, a back from search or a tap on
        // the main layout starts it again.
        super.onPause();
        mHandlerCars.removeCallbacks(mTimerRefresh);
    }

    @Override
    protected void onDestroy() {
        // Cancels the search and reverse-geocode tasks and removes all three repeating runnables,
        // so no callback touches the views after destruction.
        if(mTask != null) {
            mTask.cancel(true);
        }
        if(mLocationTask != null) {
            mLocationTask.cancel(true);
        }
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandlerWheel.removeCallbacks(mTimerAnimator);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A first back press with the search open and the no-network panel hidden closes the
        // results, shows the map and restarts polling. Polling restarts only when a position is
        // known and location is available.
        if(searchActive) {
            searchActive = false;
            // The no-network panel is INVISIBLE when the app believes it is online; VISIBLE means
            // the offline panel is showing.
            if(mNoNetwork.getVisibility() == View.INVISIBLE) {
                deleteSearchResults();
                showMap();
                if(position == null) return;
                if(noLocation) return;
                mHandlerCars.removeCallbacks(mTimerRefresh);
                mHandlerCars.post(mTimerRefresh);
                return;
            }
        }
        // Without favourites this is the root screen, so finishAffinity closes it together with
        // the activities below it in the task.
        if(!getIntent().getBooleanExtra(HAS_FAVOURITES, false)) {
            finishAffinity();
        } else {
            // isCancel makes onMapSettled ignore camera events during the exit. The background
            // tasks are cancelled and view animations cleared before the screen slides out.
            isCancel = true;
            cancelAsyncTasks();
            mSearchBarCard.clearAnimation();
            mPicker.clearAnimation();
            super.onBackPressed();
            // Must follow super.onBackPressed so the pull-out transition applies to this finish.
            overridePendingTransition(R.anim.do_nothing, R.anim.pull_out_to_bottom);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Provides a simple way of getting a device's location and is well suited for
        // applications that do not require a fine-grained location and that do not need location
        // updates. Gets the best and most recent location currently available, which may be null
        // in rare cases when a location is not available.

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        // A null location leaves everything as it was. A real fix sets position
                        // and DEFAULT_POSITION and shows the pin and picker. The camera is not
                        // moved here; centerMap does that on the next settle.
                        if (location != null) {
                            mLastLocation     = location;
                            hideNoNetwork(true);
                            double latitude   = mLastLocation.getLatitude();
                            double longitude  = mLastLocation.getLongitude();
                            DEFAULT_POSITION  = new LatLng(latitude, longitude);
                            noLocation        = false;
                            position          = DEFAULT_POSITION;
                            Analytics.logLocationTask();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // When the failure can be resolved, the system resolution screen is
                        // started, and its result comes back with request code 1234.
                        if (e instanceof ResolvableApiException) {
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(SearchActivity.this, 1234);
                            } catch (IntentSender.SendIntentException sendEx) {}
                        } else {
                            // Any other failure marks location as unavailable, offers location
                            // settings and opens search mode.
                            noLocation = true;
                            showDialog(R.string.lb_gps_title, R.string.lb_gps);
                            startSearch();
                        }
                    }
                });
    }

    /**
     * Processes a phone call request to the taxi company's helpline.
     *
     * @param view the view that triggered the call
     */
    public void callUs(View view) {
        // Delegates the call to CallHelper.
        new CallHelper(this).callSupport();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Hides the list, empties the field and hides the keyboard before handling the pick in
        // either mode.
        mListView.setVisibility(View.GONE);
        mPickupLocationListCard.setVisibility(View.GONE);
        mSearchField.setText(null);
        DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);

        if(Boolean.valueOf(getString(R.string.google_search))) {
            // In Places mode the row comes from the adapter built by the last completed
            // autocomplete response.
            final String placeId = mGooglePlacesAdapter.getItem(position).getPlaceId();

            Task<PlaceBufferResponse> placeResult = mGeoDataClient.getPlaceById(placeId);
            Analytics.logPlaceLookup(placeId);
            placeResult.addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
                @Override
                public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
                    try {
                        PlaceBufferResponse places = task.getResult();
                        // A lookup by id is read from its first entry only.
                        final Place place = places.get(0);
                        // Set before setAddress so the Places address is kept as it is, and so the
                        // camera settle that follows skips one reverse geocode.
                        isFromGooglePlaces = true;

                        Timber.i("Place: " + place.getName());

                        // Clears the old address parts so nothing from the previous point mixes
                        // into this one.
                        clearAddress();

                        mBookingDetails.googleId = place.getId();

                        String name = place.getName().toString();
                        String placeAddress = place.getAddress() != null ? place.getAddress().toString() : null;

                        // With an address, the name becomes featureName only when the address does
                        // not already contain it. For example, name Central Station with address
                        // Mill Lane, Townton shows as Central Station, Mill Lane, Townton. street
                        // is set to the whole address, so setAddress doesn't put the name in front
                        // twice when they are equal.
                        if (placeAddress != null) {
                            address = placeAddress;
                            if (!address.contains(name)) {
                                featureName = name;
                            }
                            street = address;
                        } else {
                            // Without an address, the place name alone is used.
                            address = name;
                        }
                        mBookingDetails.longitude = place.getLatLng().longitude;
                        mBookingDetails.latitude = place.getLatLng().latitude;
                        mBookingDetails.house = featureName;

                        setAddress();
                        // Sets position to the place and moves the camera there; the settle that
                        // follows starts zone info and polling.
                        animateMapToPosition(place.getLatLng());

                        Timber.i("Place details received: " + place.getName());
                        // Frees the response buffer; this line runs only when the lookup
                        // succeeded.
                        places.release();
                    } catch (RuntimeRemoteException | RuntimeExecutionException e) {
                        // Request did not complete successfully
                        Timber.e("Place query did not complete.", e);
                    }
                }
            });
        } else {
            // In server mode each row is already a LocationDetails, so the booking opens at once
            // with that row's coordinates.
            LocationDetails location = (LocationDetails) mListView.getAdapter().getItem(position);

            this.position = new LatLng(location.latitude, location.longitude);
            goToBooking(location);
            searchActive = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { /* Empty */ }

    private void loadMap() {
        // loading stays true until onZoneInfoTaskPostExecute, so repeated calls while waiting
        // don't restart the spinner.
        if (loading) return;
        loading = true;
        mHandlerWheel.removeCallbacks(mTimerAnimator);
        mHandlerWheel.post(mTimerAnimator);
        // Sets the window progress to its end value before showing the indeterminate spinner.
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
        // Book stays disabled until an address or zone result arrives.
        btnBook.setEnabled(false);
        txtTitle.setText(R.string.lb_find_location);
        txtAddress.setText(R.string.lb_please_wait_3);
        // The please-wait text starts at its third form, so the first tick of mUpdateTimeTask
        // moves it to the first.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.post(mUpdateTimeTask);
    }

    /**
     * Initializes all the UI elements from inside of layout.
     */
    private void initUi() {
        // If there is no internet connection all other UI components are useless, so just return...
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isOnline() || noLocation) {
                    onNoNetwork();
                    return;
                }
                mMapContainer.setVisibility(View.VISIBLE);
                deleteSearchResults();
                mPicker.setVisibility(View.VISIBLE);
                mPin.setVisibility(View.VISIBLE);
                mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));

                if (position == null) return;
                if (address.isEmpty()) {
                    startLocationTask();
                    startZoneInfoTask();
                }
                mHandlerCars.removeCallbacks(mTimerRefresh);
                mHandlerCars.post(mTimerRefresh);
            }
        });
    }

    private void startSearch() {
        // Used only in server search mode. It cancels background work, marks the search active,
        // stops polling and shows either the last results or a no-results message.
        if(Boolean.valueOf(getString(R.string.google_search))) return;
        setSupportProgressBarIndeterminateVisibility(false);
        cancelAsyncTasks();
        searchActive = true;
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
        if (mListView.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mPickupLocationListCard.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);
        } else {
            mEmptyContainer.setVisibility(View.VISIBLE);
            mTextViewNoResultsFound.setText(R.string.no_results_found);
        }
        UiUtils.showSoftKeyboard(mSearchField);
        mNoNetwork.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the list adapter alone; only the flag, the empty message and the keyboard change.
     */
    private void hideSearch() {
        searchActive = false;
        mEmptyContainer.setVisibility(View.GONE);
        UiUtils.hideSoftKeyboard(mSearchField);
    }

    private void deleteSearchResults() {
        // Cancels the running server search, if any, so a late result cannot refill the list.
        if(mTask != null) {
            mTask.cancel(true);
        }
        setSupportProgressBarIndeterminateVisibility(false);
        // isOnline also shows the no-network state as a side effect when offline; the search hints
        // come back only when online.
        if (isOnline()) {
            mNoNetwork.setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_search_hint1).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_search_hint2).setVisibility(View.VISIBLE);
        }
        // Clearing the field fires the text watcher, which hides the clear button and resets
        // searchActive.
        mSearchField.setText(null);
        // The list is emptied only in server mode; in Places mode the watcher hides the list
        // instead.
        if (locations != null && !Boolean.valueOf(getString(R.string.google_search))) {
            locations.clear();
            mListView.setAdapter(new LocationListAdapter(locations, this));
        }
    }

    public void hideNoNetwork(boolean flag) {
        // true hides the no-network panel and shows the pin and picker; false only shows the
        // panel.
        if (flag) {
            mNoNetwork.setVisibility(View.INVISIBLE);
            mPin.setVisibility(View.VISIBLE);
            showMapElements(true);
        } else {
            mNoNetwork.setVisibility(View.VISIBLE);
        }
    }

    public void showMap() {
        // Does nothing while location is unavailable, so the no-network state stays on screen.
        if(noLocation) return;
        mMapContainer.setVisibility(View.VISIBLE);
        mSearchBarCard.setVisibility(View.VISIBLE);
        mPin.setVisibility(View.VISIBLE);
        mPicker.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.GONE);

        if (!isOnline()) {
            mNoNetwork.setVisibility(View.VISIBLE);
        } else {
            mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
        }
        // Re-resolves the address and zone only when a position is known and no address is held.
        if (position == null) return;
        if (address.isEmpty()) {
            startLocationTask();
            startZoneInfoTask();
        }
    }

    public void onPositionClicked(View v) {
        // Without location permission the button does nothing.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The location request is asynchronous, so the camera below moves to the DEFAULT_POSITION
        // held now; the new fix updates it later.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // GPS location can be null if GPS is switched off

                        if (location != null) {
                            double latitude  = location.getLatitude();
                            double longitude = location.getLongitude();
                            DEFAULT_POSITION = new LatLng(latitude, longitude);
                            noLocation       = false;
                            position         = DEFAULT_POSITION;
                            Analytics.logLocationTask();
                        }
                    }
                });

        // Cleared so the settle after this move calls centerMap, which applies the pin offset to
        // the fresh fix.
        isMapCentered = false;
        // Zoom levels above 16 are kept; anything lower is brought up to 16.
        if (mMap.getCameraPosition().zoom > DEFAULT_ZOOM) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(DEFAULT_POSITION));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_POSITION, DEFAULT_ZOOM));
        }
    }

    private void startSearchTask() {
        // Hides the keyboard in both modes; the server search runs only when google_search is off.
        DevUtils.hideKeyboard(R.id.search_inp, this);
        if(Boolean.valueOf(getString(R.string.google_search))) return;
        String findPickup = mSearchField.getText().toString();

        // Empty text shows the no-network panel rather than running a search.
        if (TextUtils.isEmpty(findPickup)) {
            lySearching.setVisibility(View.INVISIBLE);
            onNoNetwork();
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // Uses DEFAULT_POSITION, which holds the device fix or the first resolved point, not the
        // current camera position.
        params.put("latitude"       , String.valueOf(DEFAULT_POSITION.latitude));
        params.put("longitude"      , String.valueOf(DEFAULT_POSITION.longitude));
        params.put("findPickup"     , findPickup);
        params.put("uuid"           , AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId"  , AmberApp.getSettings().getTaxiCompanyId());

        mTask = new SearchTask().execute(params);
    }

    private void startCarsMapTask() {
        // Polls only outside search mode and while the server hasn't disabled vehicles, and only
        // with a known position.
        if (!searchActive && disabled == 0) {
            if(position == null) return;
            HashMap<String, String> params = new HashMap<>();
            params.put("uuid"           , AmberApp.getSettings().obtainUuid());
            params.put("longitude"      , String.valueOf(position.longitude));
            params.put("latitude"       , String.valueOf(position.latitude));
            params.put("taxiCompanyId"  , AmberApp.getSettings().getTaxiCompanyId());
            mCarsTask = new CarsMap().execute(params);
        }
    }

    private void startLocationTask() {
        if (!searchActive) {
            if(position == null) return;
            // The task reads the position field directly when it runs in the background, not from
            // these parameters.
            HashMap<String, String> params = new HashMap<>();
            params.put("uuid"           , AmberApp.getSettings().obtainUuid());
            params.put("taxiCompanyId"  , AmberApp.getSettings().getTaxiCompanyId());
            mLocationTask = new GetLocationTask().execute(params);
            Analytics.logReverseGeo();
        }
    }

    private void startZoneInfoTask() {
        // A new ZoneInfoLoadTask every time, with this activity as listener. It falls back to
        // DEFAULT_POSITION when no position is set yet.
        if (!searchActive) {
            mZoneInfoTask = new ZoneInfoLoadTask(this, this);
            HashMap<String, String> params = new HashMap<>();

            LatLng pos = position == null ? DEFAULT_POSITION : position;

            params.put("latitude"      , String.valueOf(pos.latitude));
            params.put("longitude"     , String.valueOf(pos.longitude));
            params.put("taxiCompanyId" , AmberApp.getSettings().getTaxiCompanyId());
            mZoneInfoTask.execute(params);
        }
    }

    public void onBookClick(View view) {
        // Nothing happens until an address has been composed. The address and current coordinates
        // are then copied into the shared booking details.
        if (address.equals("")) return;
        mBookingDetails.description = address;

        mBookingDetails.latitude  = position.latitude;
        mBookingDetails.longitude = position.longitude;

        goToBooking(mBookingDetails);
    }

    private void goToBooking(LocationDetails location) {
        // When the destination step is on, this screen finishes after starting it; otherwise it
        // stays below the booking screen.
        if(Boolean.valueOf(getString(R.string.book_with_destination))) {
            DestinationActivity.show(this, location, true);
            finish();
        } else {
            BookingActivity.show(this, location);
        }
    }

    public void onSearchSuccess(JSONArray findAddresses) {
        // Setting searchActive while results are shown keeps polling and reverse geocoding off.
        mNoNetwork.setVisibility(View.INVISIBLE);
        searchActive = true;

        if(locations !=null)
            locations.clear();

        // Each entry is read separately. An entry with a missing key or a non-numeric coordinate
        // throws JSONException, is logged and skipped, and the rest still load.
        for (int i = 0; i < findAddresses.length(); i++) {
            try {
                JSONObject jsonLoc     = findAddresses.getJSONObject(i);
                LocationDetails loc    = new LocationDetails();
                loc.longitude          = jsonLoc.getDouble("longitude");
                loc.latitude           = jsonLoc.getDouble("latitude");
                loc.description        = extractStringValue(jsonLoc, "description");
                // Only the text 1 means true; any other value, or a value mapped to null, means
                // false.
                loc.houseRequired      = "1".equals(extractStringValue(jsonLoc, "houseRequired"));

                locations.add(loc);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        mListView.setAdapter(new LocationListAdapter(locations, this));
        // When every entry was skipped, the list stays hidden and the empty container keeps
        // whatever state it had.
        if (mListView.getCount() > 0) {
            mEmptyContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mPickupLocationListCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Helper method for extracting string value from JSONObject retrieved from
     * searching service.
     *
     * @param jsonLoc location retrieved from service
     * @param paramName name of parameter we want to extract
     * @return value of extracted parameter
     * @throws JSONException
     */
    private String extractStringValue(JSONObject jsonLoc, String paramName) throws JSONException {
        // getString throws when the key is missing. A JSON null reads as the text null, so both an
        // empty value and the word null in any case become a Java null. For example, NULL maps to
        // null and Mill Lane is returned unchanged.
        String value = jsonLoc.getString(paramName);
        if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("null")) {
            value = null;
        }
        return value;
    }

    /**
     * Used for handle case in which search process result in no result.
     * In that case informative message will be displayed to user like: 'No results'.
     */
    public void onNoResults() {
        // Removes the adapter so no old rows stay visible under the no-results message.
        mListView.setAdapter(null);
        mEmptyContainer.setVisibility(View.VISIBLE);
        mTextViewNoResultsFound.setText(getString(R.string.no_results_found));
        Analytics.logEvent("NO_SEARCH_RESULTS_FOUND");
    }

    /**
     * Starts search process and displays result.
     *
     * @param view {@link View} which is clicked
     */
    public void tryAgain(View view) {
        // Shows the searching layout, then retries after one second on a throwaway handler.
        lySearching.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isOnline()) hideNoNetwork(true);
                mPin.setVisibility(View.VISIBLE);
                String query = mSearchField.getText().toString();

                // With location unavailable or text in the field, the retry runs the server search
                // with the map hidden. Otherwise it leaves search mode and re-resolves the address
                // and zone for the known position.
                if (noLocation || !TextUtils.isEmpty(query)) {
                    mMapContainer.setVisibility(View.INVISIBLE);
                    startSearchTask();
                    return;
                }
                searchActive = false;

                if (position != null) {
                    startLocationTask();
                    startZoneInfoTask();
                }
            }
        }, 1000);
    }

    private void centerMap() {
        // dx is minus 1 dp and dy is 12.5 dp. The fix's screen point is moved by these amounts and
        // turned back into a LatLng for the camera target. The device location therefore ends up 1
        // dp right of and 12.5 dp above the map centre.
        final float dx = -UiUtils.dipToPixels(1f, this);
        final float dy = UiUtils.dipToPixels(12.5f, this);

        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without location permission the camera is not moved, and isMapCentered stays false.
            return;
        }
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // GPS location can be null if GPS is switched off

                        if (location != null) {
                            double latitude  = location.getLatitude();
                            double longitude = location.getLongitude();
                            DEFAULT_POSITION = new LatLng(latitude, longitude);
                            noLocation       = false;
                            position = DEFAULT_POSITION;
                            Projection projection = mMap.getProjection();
                            Point point           = projection.toScreenLocation(DEFAULT_POSITION);
                            point.x               += dx;
                            point.y               += dy;
                            LatLng centerLatLng   = projection.fromScreenLocation(point);

                            // The same zoom rule as onPositionClicked: zoom levels above 16 are
                            // kept, lower ones become 16.
                            if (mMap.getCameraPosition().zoom > DEFAULT_ZOOM) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLng(centerLatLng));
                            } else {
                                mMap.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(centerLatLng, DEFAULT_ZOOM));
                            }

                            // Set only after a real fix. The next settle then reads the camera
                            // target instead of centring again.
                            isMapCentered = true;
                        }
                    }
                });

    }

    private void updateVehiclesMap() {
        // When the server reports vehicles disabled, all markers are removed and polling stops. It
        // starts again when a settle, a back from search or a main-layout tap posts mTimerRefresh.
        if (disabled == 1) {
            mMap.clear();
            mHandlerCars.removeCallbacks(mTimerRefresh);
            return;
        }
        // Markers are rebuilt only on a successful poll; any other success value leaves the map as
        // it was.
        if (success == 1) {
            mMap.clear();
            HashMap<Integer, Vehicle> map = new HashMap<>();
            for (int i = 0; i < vehicles.length(); i++) {
                try {
                    JSONObject vehicleJson = vehicles.getJSONObject(i);
                    Vehicle vehicle = new Vehicle();
                    vehicle.longitude = vehicleJson.getDouble("longitude");
                    vehicle.latitude = vehicleJson.getDouble("latitude");
                    vehicle.id_vehicle = vehicleJson.getInt("id");
                    try {
                        // For an id missing from the previous poll, get returns null and reading
                        // its fields throws. The inner catch then handles the car as new, placed
                        // where it is without a glide.
                        Vehicle previousVehicle = allvehicles.get(vehicle.id_vehicle);

                        float bearing = DevUtils.bearingBetweenLatLngs(previousVehicle.longitude, previousVehicle.latitude, vehicle.longitude, vehicle.latitude);
                        // A bearing of -1 from DevUtils keeps the car's previous heading.
                        if (bearing == -1) {
                            vehicle.bearing = previousVehicle.bearing;
                        } else {
                            vehicle.bearing = bearing;
                        }

                        map.put(vehicle.id_vehicle, vehicle);
                        // The marker starts at the old point and heading and glides to the new one
                        // over one refresh period.
                        Marker mark = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(previousVehicle.latitude, previousVehicle.longitude))
                                .rotation(previousVehicle.bearing)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerCar)));

                        animateMarker(mark, new LatLng(vehicle.latitude, vehicle.longitude), false, vehicle.bearing, previousVehicle.bearing);
                    } catch (Exception e) {
                        // nextInt(8) times 45 picks one of eight headings from 0 to 315 degrees;
                        // for example, 3 gives 135.
                        vehicle.bearing = new Random().nextInt(8) * 45;
                        map.put(vehicle.id_vehicle, vehicle);
                        mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(vehicle.latitude, vehicle.longitude))
                                .rotation(vehicle.bearing)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerCar)));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Only cars parsed this round are kept for the next glide.
            allvehicles = map;
        }
    }

    public void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker, final float final_rotation, final float starting_rotation) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // The start point is the marker's position passed through the projection to screen and
        // back.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        // Each glide lasts about one refresh period, until the next vehicle list arrives.
        final long duration = REFRESH_TIME;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                float endAngle = final_rotation;
                float startAngle = starting_rotation;
                // Rotation takes the shorter way round. For example, from 350 to 10 the gap is
                // 340, so the end becomes 370 and the marker turns 20 degrees rather than 340.
                if (Math.abs(endAngle - startAngle) > 180) {
                    if (endAngle > startAngle) {
                        startAngle += 360;
                    } else {
                        endAngle += 360;
                    }
                }

                // t is the share of the duration that has elapsed; with a linear interpolator,
                // 5000 ms into a 10000 ms glide gives 0.5, which puts the marker halfway between
                // the two points.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(startAngle + (endAngle - startAngle) * t);

                // Frames are posted every 16 ms until t reaches 1, and then the marker is shown or
                // hidden as hideMarker asks.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    private void cancelAsyncTasks() {
        // cancel(true) also interrupts a running background thread. The server search task is
        // cancelled separately, in deleteSearchResults and onDestroy.
        if(mCarsTask != null) mCarsTask.cancel(true);
        if(mLocationTask != null) mLocationTask.cancel(true);
        if(mZoneInfoTask != null) mZoneInfoTask.cancel(true);
    }

    private void initMap() {
        mPicker.setVisibility(View.VISIBLE);
        mPin.setVisibility(View.VISIBLE);
        // The 150 dp top padding moves the map's centre point below the search bar, and the camera
        // targets that point.
        mMap.setPadding(0, UiUtils.dipToPixels(150, this), 0, 0);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        // Sets position to the default point, so tasks can start before any device fix.
        animateMapToPosition(DEFAULT_POSITION);

        MapStateListener mapStateListener =
                new MapStateListener(mMap, mTouchableMap, this) {
                    @Override
                    public void onMapTouched() {
                        cancelAsyncTasks();
                        setSupportProgressBarIndeterminateVisibility(false);
                        hideSearch();
                        if(isSettled) hideMapElementsWithAnimation();
                        searchVisible = false;
                        isSettled     = false;
                    }

                    @Override
                    public void onMapReleased() {
                        setSupportProgress(Window.PROGRESS_END);
                        setSupportProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    public void onMapUnsettled() { /* Empty */ }

                    @Override
                    public void onMapSettled() {
                        if(isCancel) return;
                        isSettled = true;
                        if (isMapCentered) {
                            position = getPosition().target;
                            if(!searchVisible) showMapElementsWithAnimation();
                            mPicker.setVisibility(View.VISIBLE);

                            startZoneInfoTask();
                            mHandlerCars.removeCallbacks(mTimerRefresh);
                            mHandlerCars.post(mTimerRefresh);
                            if(!searchActive && !isFromGooglePlaces) startLocationTask();
                            else isFromGooglePlaces = false;
                        } else {
                            centerMap();
                        }
                    }
                };
    }

    private void showMapElementsWithAnimation() {
        // The bar slides in and the picker fades in; the bar is made visible at once so the
        // animation shows it.
        mSearchBarCard.startAnimation(slideDown);
        mPicker.startAnimation(fadeIn);
        mSearchBarCard.setVisibility(View.VISIBLE);
        mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
    }

    private void hideMapElementsWithAnimation() {
        // The picker is set invisible straight away, and the fadeOut listener hides the search bar
        // when the fade ends.
        mSearchBarCard.startAnimation(slideUp);
        mPicker.startAnimation(fadeOut);
        mPicker.setVisibility(View.INVISIBLE);
        mPickupLocationListCard.setVisibility(View.GONE);
    }

    /**
     * Going offline has a side effect: the no-network state is shown and every background task is
     * cancelled, on the UI thread, also when a background task asks.
     */
    private boolean isOnline() {
        // Can be called from a background thread. The offline state is posted to the UI thread,
        // and the answer is still returned to the caller.
        if(!ServerFacade.isOnline(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNoNetwork();
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Use this method to animate to user defined position centered on the map
     *
     * @param position user defined {@link LatLng} position
     */
    private void animateMapToPosition(LatLng position) {
        // Updates the position field as well as the camera. The move is instant and only the zoom
        // to 16 is animated.
        this.position = position;
        mMap.moveCamera(CameraUpdateFactory.newLatLng(this.position));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
    }

    /**
     * Use this to show or hide map elements: the pin which points to location and the picker.
     *
     * @param show visibility state which indicates whether to show or hide the elements
     */
    private void showMapElements(boolean show) {
        // false uses INVISIBLE rather than GONE, so the layout keeps its space.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mPin.setVisibility(visibility);
        mPicker.setVisibility(visibility);
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Cycles the three please-wait texts every 300 ms. Once setAddress has replaced the
            // text, no branch matches and the runnable only posts itself again until setAddress
            // removes it.
            if (txtAddress.getText().equals(getString(R.string.lb_please_wait_1))) {
                txtAddress.setText(R.string.lb_please_wait_2);
            } else if (txtAddress.getText().equals(getString(R.string.lb_please_wait_2))) {
                txtAddress.setText(R.string.lb_please_wait_3);
            } else if (txtAddress.getText().equals(getString(R.string.lb_please_wait_3))) {
                txtAddress.setText(R.string.lb_please_wait_1);
            }
            mHandler.postDelayed(this, 300);
        }
    };

    private Runnable mTimerAnimator = new Runnable() {
        public void run() {
            // Trace: with the counter at 1, this tick shows 1 and leaves 0; the next tick resets
            // to 99.
            if (sMinCounter <= 0) sMinCounter = 99;
            int wait = sMinCounter--;
            pgWheel.incrementProgress();

            if (noText) {
                pgWheel.setText("");
            } else {
                pgWheel.setText(String.valueOf(wait));
            }
            // The wheel advances every 10 ms until onZoneInfoTaskPostExecute or onDestroy removes
            // this runnable.
            mHandlerWheel.postDelayed(this, 10);
        }
    };

    private Runnable mTimerRefresh = new Runnable() {
        public void run() {
            // Every caller removes this runnable before posting it, so only one polling loop runs
            // at a time.
            startCarsMapTask();
            mHandlerCars.postDelayed(this, REFRESH_TIME);
        }
    };

    private void onNoNetwork() {
        // Cancels background work, stops polling, hides the pin, picker, search layout and
        // keyboard, and shows the no-network panel over the map.
        cancelAsyncTasks();
        setSupportProgressBarIndeterminateVisibility(false);
        lySearching.setVisibility(View.INVISIBLE);
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mMapContainer.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.GONE);
        mPin.setVisibility(View.INVISIBLE);
        mPicker.setVisibility(View.INVISIBLE);
        mNoNetwork.setVisibility(View.VISIBLE);
        UiUtils.hideSoftKeyboard(mSearchField);
    }

    private void startAnimation() {
        // Plays a pulsing animation on the picker's timer while zone info loads.
        lyPickerTimer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.beating_hard));
    }

    /**
     * Client who execute our request asynchronously
     */
    class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {

        /**
         * Kept so analytics after the request can log the text that was searched.
         */
        private String mSearchText = null;

        @Override
        protected void onPreExecute() {
            // The progress dialog shows only when online, but onPostExecute dismisses it in every
            // case.
            if (ServerFacade.isOnline(SearchActivity.this)) {
                UiUtils.hideSoftKeyboard(mSearchField);
                pd.show();
                lySearching.setVisibility(View.INVISIBLE);
            }
        }

        @Nullable
        @Override
        protected String doInBackground(HashMap<String, String>... hashMaps) {
            // The offline check also shows the no-network state through the UI thread, and a null
            // result makes onPostExecute treat the run as failed.
            if(!isOnline()) return null;
            try {
                mSearchText = hashMaps[0].get("findPickup");
                // Posts all parameters, including the query, the coordinates and the user and
                // company ids, to the search endpoint.
                String responseJson = ServerFacade.store(
                        ServerFacade.StoreMethod.POST,
                        "private/mobileapp/findv1",
                        hashMaps[0]);
                while (responseJson == null && !isCancelled()) {
                    // Waiting...
                }
                return responseJson;
            } catch (IOException e) {
                // An error's message goes back as the result, and the shared isErrorHappened flag
                // tells onPostExecute it is not JSON.
                isErrorHappened = true;
                return e.getMessage();
            } catch (HttpFailException e) {
                isErrorHappened = true;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            // On an error or null result, debug mode shows the message, the flag is reset, and
            // then either the no-results or the no-network state is shown.
            if (isErrorHappened || response == null) {
                if (isDebugModeOn && response != null) Toast.makeText(SearchActivity.this, response, Toast.LENGTH_LONG).show();
                isErrorHappened = false;
                if(isOnline()) {
                    onNoResults();
                } else{
                    onNoNetwork();
                }
                return;
            }
            try {
                JSONObject responseJson = new JSONObject(response);
                // success 1 fills the list from findAddresses; any other value counts as no
                // results.
                if (responseJson.getInt("success") == 1) {
                    onSearchSuccess(responseJson.getJSONArray("findAddresses"));
                    Analytics.logEventSearchAdress(mSearchText);
                } else {
                    onNoResults();
                    Analytics.logEventNoSearchFound(mSearchText);
                }
            } catch (JSONException e) {
                // Unparseable responses are logged and shown as a toast; the list is left as it
                // was.
                Timber.e(e);
                Toast.makeText(SearchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    class CarsMap extends AsyncTask<HashMap<String, String>, String, JSONObject> {
        @Override
        protected void onPreExecute() {}

        @Nullable
        @Override
        protected JSONObject doInBackground(HashMap<String, String>... args) {
            // Offline or without a position, the result is null and onPostExecute changes nothing.
            if (!isOnline()) return null;

            if (position == null) return null;

            JSONObject json = null;

            try {
                json = ServerFacade.requestJson(
                        ServerFacade.StoreMethod.GET,
                        "private/mobileapp/locateallvehicles",
                        args[0]);
                while (json == null && !isCancelled()) {
                    // Waiting...
                }
            } catch (IOException e) {
                // Ignored
            } catch (HttpFailException e) {
                Timber.e(e);
            } catch (JSONException e) {
                Timber.e(e);
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // A null result makes this first read throw, and the catch leaves the markers as
                // they are. The three fields must be set before updateVehiclesMap reads them.
                success = json.getInt("success");
                vehicles = json.getJSONArray("mobileAppLocateVehicles");
                disabled = json.getInt("disabled");
                updateVehiclesMap();
            } catch (Exception e) {

            }
        }
    }

    class GetLocationTask extends AsyncTask<HashMap<String, String>, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            // Clears the old address parts before the new lookup, and hides the wheel countdown
            // until an address returns.
            clearAddress();
            noText = true;

            // When online, the spinner and please-wait cycle restart through loadMap, unless a
            // load is already running.
            if (isOnline()) loadMap();
        }

        @Override
        protected List<Address> doInBackground(HashMap<String, String>... args) {
            if(!isOnline() || position == null) return null;

            List<Address> result = null;
            try {
                // Asks for one English-language address for the current position.
                Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                result = geocoder.getFromLocation(position.latitude, position.longitude, 1);
                while (result == null && !isCancelled()) {}
            } catch (IOException e) {
                e.printStackTrace();
                // When the platform geocoder fails with IOException, the HTTP geocoding service is
                // tried instead.
                return getFromLocation(position.latitude, position.longitude);
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            setSupportProgressBarIndeterminateVisibility(false);
            // With no address, the please-wait cycle restarts and Book stays as loadMap left it.
            if (addresses == null || addresses.isEmpty()) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.post(mUpdateTimeTask);
                return;
            }
            noText = false;
            Address address = addresses.get(0);
            if (address != null) {
                // A missing thoroughfare becomes an empty street, which setAddress skips.
                street = TextUtils.isEmpty(address.getThoroughfare()) ? "" : address.getThoroughfare();
                // Locality falls back from locality to sub-locality to the city name in resources.
                locality = getString(R.string.city_name);
                if (address.getLocality() != null) {
                    locality = address.getLocality();
                } else if (address.getSubLocality() != null) {
                    locality = address.getSubLocality();
                }
                // featureName uses the feature name, then the sub-thoroughfare; with neither it
                // stays empty from clearAddress.
                if (address.getFeatureName() == null) {
                    if (address.getSubThoroughfare() != null) {
                        featureName = address.getSubThoroughfare();
                    }
                } else {
                    featureName = address.getFeatureName();
                }
                mBookingDetails.house = featureName;

                postalCode = address.getPostalCode() == null ? "" : address.getPostalCode();
                setAddress();
            }
        }

        public List<Address> getFromLocation(double latitude, double longitude) {
            OkHttpClient client = OkHttpClientWrapper.getInstance();

            String ENDPOINT = "http://maps.googleapis.com/maps/api/geocode/" +
                    "json?language=en&latlng=%1$f,%2$f";
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals; for
            // example, 53.8 becomes 53.800000.
            String api = String.format(Locale.ENGLISH, ENDPOINT, latitude, longitude);
            Request request = new Request.Builder().url(api).build();
            StringBuilder stringBuilder = new StringBuilder();
            List<Address> returnLocation = new ArrayList<>();

            try {
                Response response = client.newCall(request).execute();
                ResponseBody responseBody = response.body();
                // The body is read one character at a time into the builder, then the response is
                // closed.
                Reader reader = new InputStreamReader(responseBody.byteStream(), "UTF-8");

                while (true) {
                    int currentByte = reader.read();
                    if (currentByte == -1) {
                        // We have reached the end.
                        break;
                    } else {
                        stringBuilder.append((char) currentByte);
                    }
                }
                response.close();
                JSONObject  jsonObject              = new JSONObject(stringBuilder.toString());
                String      statusString            = jsonObject.getString("status");
                // Only an OK status with at least one result builds an address. Any other status
                // returns an empty list, which onPostExecute treats like no result.
                if ("OK".equalsIgnoreCase(statusString)) {
                    JSONArray   results             = jsonObject.getJSONArray("results");
                    int         numResults          = results.length();
                    if (numResults > 0) {
                        JSONObject firstResultJSONObject    = results.getJSONObject(0);
                        String     formattedAddress         = firstResultJSONObject.getString("formatted_address");

                        JSONArray       addressComponentsArray  = firstResultJSONObject.getJSONArray("address_components");

                        String locality = "",
                                route = "",
                                postal_code = "";

                        // For each component, the first matching type sets its value, and a later
                        // component of the same type overwrites it. For example, components typed
                        // route Mill Lane and locality Townton give thoroughfare Mill Lane and
                        // locality Townton.
                        for (int i = 0; i < addressComponentsArray.length(); i++) {
                            JSONObject component = (JSONObject) addressComponentsArray.get(i);
                            JSONArray typeArray = component.getJSONArray("types");

                            for (int j = 0; j < typeArray.length(); j++) {
                                if (typeArray.getString(j).equals("route")) {
                                    route = component.getString("long_name");
                                    break;
                                } else if (typeArray.getString(j).equals("postal_code")) {
                                    postal_code = component.getString("long_name");
                                    break;
                                } else if (typeArray.getString(j).equals("locality")) {
                                    locality = component.getString("long_name");
                                    break;
                                }
                            }
                        }
                        // Unmatched parts stay as empty strings, not null, so onPostExecute's
                        // sub-locality fallback doesn't apply to this address.
                        Address address = new Address(Locale.ENGLISH);
                        address.setAddressLine(0, formattedAddress);
                        address.setThoroughfare(route);
                        address.setPostalCode(postal_code);
                        address.setLocality(locality);
                        returnLocation.add(address);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A network or parse failure returns null, the same as having no result.
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return returnLocation;
        }
    }

    public void setAddress() {
        // After a Places pick the address is kept as it is. Otherwise non-empty parts are joined
        // with commas; for example, Mill Lane, Townton and P1 1PP give Mill Lane, Townton, P1 1PP.
        // A missing part is left out along with its comma.
        if (!isFromGooglePlaces) {
            if (!street.isEmpty()) address = String.format("%1$s", street);
            if (!locality.isEmpty()) {
                if (!address.isEmpty()) address = address.concat(", ");
                address = address.concat(locality);
            }
            if (!postalCode.isEmpty()) {
                if (!address.isEmpty()) address = address.concat(", ");
                address = address.concat(postalCode);
            }
        }
        // Set UI
        if (!featureName.equals(street) && !featureName.isEmpty()) {
            txtAddress.setText(String.format("%1$s, %2$s", featureName, address));
        } else {
            txtAddress.setText(String.format("%1$s", address));
        }

        // The first composed address becomes the default, and the position it was found at
        // replaces DEFAULT_POSITION.
        if (defaultAddress.equals("")) {
            defaultAddress = address;
            DEFAULT_POSITION = position;
        }

        txtTitle.setText("PICKUP FROM");

        // Stops the please-wait cycle so the address stays on screen, and enables Book.
        mHandler.removeCallbacks(mUpdateTimeTask);
        btnBook.setEnabled(true);
    }

    private void showDialog(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true);

        // OK opens the system location settings, and Cancel opens search mode; a failure to show
        // the dialog is logged.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startSearch();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (Exception ex) {
            AmberLog.e("SearchActivity.showDialog", ex.getMessage(), ex);
        }
    }

    private void displayWaitBarHint(boolean flag) {
        // true shows the wheel and minutes label and hides ASAP; false does the reverse. The
        // out-of-area label is always hidden.
        int waitBarVisibility = flag ? View.VISIBLE : View.INVISIBLE;
        int asapVisibility    = flag ? View.INVISIBLE : View.VISIBLE;

        pgWheel.setVisibility(waitBarVisibility);
        txtMins.setVisibility(waitBarVisibility);
        txtAsap.setVisibility(asapVisibility);
        txtOut.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onZoneInfoTaskPreExecute() {
        // Book is disabled while the zone loads. When online, the wheel shows and restarts from
        // zero, unless loadMap already started it.
        btnBook.setEnabled(false);
        if (isOnline()) {
            displayWaitBarHint(true);
            if (!loading) {
                mHandlerWheel.removeCallbacks(mTimerAnimator);
                mHandlerWheel.post(mTimerAnimator);
                pgWheel.setProgress(0);
            }
            startAnimation();
        }
    }

    @Override
    public void onZoneInfoTaskPostExecute(ZoneInfo result) {
        // Ends the loading state begun by loadMap and stops the spinning wheel, whatever the
        // result.
        loading = false;
        mHandlerWheel.removeCallbacks(mTimerAnimator);
        btnBook.setEnabled(true);

        setSupportProgressBarIndeterminateVisibility(false);
        // On a failed lookup the ASAP label shows in place of the wheel.
        if (!result.isSuccess()) {
            displayWaitBarHint(false);
            pgWheel.setProgress(0);
            return;
        }

        // A wait time of -1 skips to the ASAP label. A wait of 0 or zone -1 counts as out of area.
        if (result.getWaitTime() != -1) {
            if (result.getWaitTime() == 0 || "-1".equalsIgnoreCase(result.getZone())) {
                // The dialog shows only while isOutOfAreaActive is set, so once per session. The
                // resource check still shows the out label and disables Book every time.
                if (isOutOfAreaActive) shouldShowDialogOutOfArea(true);
                if (Boolean.valueOf(getString(R.string.out_of_area_active))) {
                    pgWheel.setVisibility(View.INVISIBLE);
                    txtMins.setVisibility(View.INVISIBLE);
                    txtOut.setVisibility(View.VISIBLE);
                    btnBook.setEnabled(false);
                }
                return;
            }

            // Dismissing the dialog also disables Book, so Book is enabled again after it.
            shouldShowDialogOutOfArea(false);
            btnBook.setEnabled(true);

            displayWaitBarHint(true);
            int fullProgress = 360;

            // The wheel is drawn full at 360 and shows the wait with two digits; for example, 7
            // shows as 07 and 12 as 12.
            if (result.getWaitTime() < 10) pgWheel.setText("0" + String.valueOf(result.getWaitTime()));
            else pgWheel.setText(String.valueOf(result.getWaitTime()));
            pgWheel.setProgress(fullProgress);
        } else {
            displayWaitBarHint(false);
            pgWheel.setProgress(0);
        }

        // Checked after the branches above, so a fully booked zone replaces the wheel with the
        // ASAP label. An out-of-area result returns before this check.
        if (result.isInFlullyBookedZone(Calendar.getInstance().getTimeInMillis())) {
            // Car not available.
            displayWaitBarHint(false);
            pgWheel.setProgress(0);
            return;
        }
    }

    public void shouldShowDialogOutOfArea(boolean shouldShow) {
        // Both branches disable Book. Showing the dialog clears isOutOfAreaActive so it won't show
        // again.
        if (shouldShow) {
            btnBook.setEnabled(false);
            try {
                mOutOfAreaDialog.show();
            } catch (Exception ex) {
                AmberLog.e("OUT OF AREA DIALOG", "SearchActivity.showDialogOutOfArea " + ex.getMessage(), ex);
            }
            isOutOfAreaActive = false;
        } else {
            btnBook.setEnabled(false);
            if (mOutOfAreaDialog != null) mOutOfAreaDialog.dismiss();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // initMap needs the map, so everything that depends on it starts from here.
        mMap = googleMap;
        initMap();
    }

    public static void show(Activity activity, boolean hasFavourites) {
        Intent intent = new Intent(activity, SearchActivity.class);
        // REORDER_TO_FRONT brings a running instance forward instead of creating a new one. The
        // extra is read by onResume and onBackPressed.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(HAS_FAVOURITES, hasFavourites);
        activity.startActivity(intent);
    }

    @Override
    public void onNoNetworkError() {
        // Zone-info network errors lead to the same no-network state as other offline paths.
        onNoNetwork();
    }

    @Override
    public void checkPermissions() {
        // Checks the location permission group, using the main layout as the view to show prompts
        // on.
        _checkAllPermissions(this, mMainLayout, DangerousPermissionGroup.LOCATION);
    }

    @Override
    public void onPermissionDenied(String groupName) {
        // Only a denied group name containing LOCATION shows the missing-permission toast.
        if(groupName.contains("LOCATION")) {
            Toast.makeText(this,
                    String.format(
                            getString(R.string.permission_missing_toast_msg),
                            "LOCATION"),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void clearAddress() {
        // An empty address disables onBookClick and makes showMap and the main-layout tap resolve
        // the address again.
        address = "";
        street = "";
        postalCode = "";
        locality = "";
        featureName = "";
    }
}
