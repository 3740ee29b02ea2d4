/*
 * Lets the user pick a destination for a pickup already chosen, gets a fare estimate and hands
 * both on to booking. Stored places from the local "location" table are listed, ordered by
 * closeness to the device's last known position once one is known, else by their count column.
 * Typed text either queries Google Places autocomplete, when the google_search resource reads
 * "true", or on Enter posts to the server's find endpoint. Picking any entry sets
 * destinationLocation and runs FareTask, whose reply feeds moveToBooking, which then finishes this
 * screen. The Google API client connects in onStart and onResume and disconnects in onPause and
 * onStop; mTask holds the one running request, which is cancelled before another starts.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.GooglePlacesAdapter;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.Event;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

/**
 * Registers itself as the client's connection and failure listener in buildGoogleApiClient, so
 * onConnected is where the device location first arrives.
 */
public class DestinationActivity extends AmberListActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Set from the launching intent; moveToBooking uses it to choose between opening
	 * BookingActivity itself and returning a result to the caller.
	 */
	private boolean fromHouse;

	private Activity mActivity;
	/**
	 * Holds the rows parsed from the last server search; the same list is cleared and refilled on
	 * each onSearchSuccess.
	 */
	private ArrayList<LocationDetails> mLocations;

	private LocationCursorAdapter mLocationCursorAdapter;
	@SuppressWarnings("deprecation")
	private Cursor mCursor;

	/**
	 * Read from the intent in onCreate before the first initListViews, which excludes this row by
	 * _id; its coordinates and passenger count also go into every fare request.
	 */
	private LocationDetails pickupLocation;
	private LocationDetails destinationLocation;

	private ProgressDialog pd;
	/**
	 * Written in onPreExecute on the UI thread and read in doInBackground; an HttpFailException
	 * also clears it during the request.
	 */
	private boolean isNetworkAvailable;

	protected GoogleApiClient mGoogleApiClient;
	protected Location mLastLocation;
	/**
	 * Stays null until onConnected gets a fix, and its being null decides the sort order in
	 * initListViews.
	 */
	private Location location;
	/**
	 * Either a FareTask or a SearchTask; every starter cancels the previous one first, so only one
	 * reply drives the UI.
	 */
	private AsyncTask<HashMap<String, String>, Void, String> mTask;
	private LocationDetails mLocationDetails;
	private RelativeLayout mRootView;
	public static final String EXTRA_PRICE_AFTER_DISCOUNT = "extraPriceAfterDiscount";
	public static final String EXTRA_MIN_PRICE = "extraMinPrice";
	public static final String EXTRA_MAX_PRICE = "extraMaxPrice";
	private static final String PRICE_AFTER_DISCOUNT = "priceAfterDiscount";
	/**
	 * Set only when the first price entry has a priceAfterDiscount key; otherwise it keeps its
	 * earlier value, 0.0 if none was ever read.
	 */
	private double mPriceAfterDiscount;

	/**
	 * Google Place Api
	 */
	private SearchEditText mSearchField;
	private ImageButton mImageButtonClear;
	private ListView mListView;
	private ListView mListViewPlaces;
	private View mEmptyContainer;
	private ImageView mImageViewGoogleIcon;
	private TextView mTextViewNoResultsFound;
	private TextView mTextViewNoFavourites;

	private GooglePlacesAdapter mGooglePlacesAdapter;
	/**
	 * Built in onCreate from four string resources and passed with every autocomplete query.
	 */
	private LatLngBounds mBounds;
	private GeoDataClient mGeoDataClient;
	/**
	 * The same set instance is handed to each LocationCursorAdapter, so it outlives list rebuilds.
	 */
	private Set<Long> mSelected = new HashSet<Long>();

	/**
	 * Starts this screen with the pickup and the fromHouse flag as extras, sliding in from the
	 * right.
	 */
	public static void show(Activity activity, LocationDetails pickup, boolean fromHouse) {
		Intent intent = new Intent(activity, DestinationActivity.class);
		intent.putExtra("pickupLocation", pickup);
		intent.putExtra("fromHouse", fromHouse);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// connect Google API client
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Asks the client to reconnect as soon as the connection is suspended; onConnected then
		// runs again when it comes back.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Replaces the client with a fresh instance; the onStart that follows a restart connects
		// this new one.
		if (DevUtils.checkPlayServices(this, this)) {
			// Building the GoogleApi client
			buildGoogleApiClient();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects the client that onPause disconnected.
		mGoogleApiClient.connect();
	}

	/**
	 * Creating google api client object
	 */
	protected synchronized void buildGoogleApiClient() {
		// Adds both the Places geo data API and the location services API, since the fused
		// provider is read in onConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Places.GEO_DATA_API)
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_destination);
		mActivity = this;
		Toolbar toolbar = findViewById(R.id.actionBar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);

		TextView title = findViewById(R.id.ab_title);
		title.setText(R.string.lb_destination);

		Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
		// Tints the standard back arrow with the navbar text colour before it is set as the up
		// indicator.
		upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		UiUtils.setBackArrowId(toolbar);

		mListView = getListView();
		mTextViewNoFavourites = findViewById(R.id.noFavourites);
		mTextViewNoFavourites.setText(Html.fromHtml(getString(R.string.favourites_empty_state)));

		this.mRootView = findViewById(R.id.main_layout);
		// Must run before initListViews below, which reads pickupLocation._id.
		this.pickupLocation = getIntent().getParcelableExtra("pickupLocation");
		this.fromHouse = getIntent().getBooleanExtra("fromHouse", false);

		mSearchField = findViewById(R.id.etxt_searchField);
		mImageViewGoogleIcon = findViewById(R.id.imageViewPoweredByGoogle);
		// Boolean.valueOf is true only for "true", ignoring case, so any other resource text
		// leaves the attribution icon hidden.
		if (Boolean.valueOf(getString(R.string.google_search))) {
			mImageViewGoogleIcon.setVisibility(View.VISIBLE);
		}
		mEmptyContainer = findViewById(R.id.ly_empty_container);
		mTextViewNoResultsFound = findViewById(R.id.textViewNoResultsFound);
		mImageButtonClear = findViewById(R.id.imageButtonClear);
		mListViewPlaces = findViewById(R.id.listViewPlaces);

		setupSearchInput();

		this.pd = new ProgressDialog(this);

		// Only built when Play services pass the check; the connect in onStart then follows
		// onCreate.
		if (DevUtils.checkPlayServices(this, this)) {
			// Building the GoogleApi client
			buildGoogleApiClient();
		}

		// First fill of the stored list; location is still null here, so rows are ordered by
		// count, most first.
		initListViews();
		mLocations = new ArrayList<>();
		// LatLngBounds takes the south-west corner first, so bound1 must be that corner and bound2
		// the north-east one; a first latitude above the second makes the constructor throw.
		mBounds = new LatLngBounds(new LatLng(Double.valueOf(getString(R.string.bound1_latitude)), Double.valueOf(getString(R.string.bound1_longitude))),
				new LatLng(Double.valueOf(getString(R.string.bound2_latitude)), Double.valueOf(getString(R.string.bound2_longitude))));

		mGeoDataClient = Places.getGeoDataClient(this, null);
	}

	private void setupSearchInput() {
		// Tinted search icon drawn at a fixed 60 by 60 pixels at the field's start.
		Drawable draw = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_search_small, R.color.orange);
		draw.setBounds(0, 0, 60, 60);
		mSearchField.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);

		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
				// Look at data only when Google search is enabled
				if (Boolean.valueOf(getString(R.string.google_search))) {
					// Only queries from four characters up: "Mai" hides the places list and
					// restores stored places, while "Main" sends a request.
					if (charSequence.length() > 3) {
						// Get the list of Places matching the query.
						final String query = charSequence.toString();
						// Results are biased to mBounds, with no type filter.
						Task<AutocompletePredictionBufferResponse> results = mGeoDataClient.getAutocompletePredictions(query, mBounds, null);
						Analytics.logKeystroke(charSequence.toString());

						results.addOnCompleteListener(new OnCompleteListener<AutocompletePredictionBufferResponse>() {
							@Override
							public void onComplete(@NonNull Task<AutocompletePredictionBufferResponse> task) {
								// A reply for text that has since changed is dropped.
								if (!query.equals(mSearchField.getText().toString())) {
									return;
								}
								try {
									AutocompletePredictionBufferResponse queryResult = task.getResult();
									// A new adapter for each reply, so results from an older query
									// never mix with the current ones.
									mGooglePlacesAdapter = new GooglePlacesAdapter(DestinationActivity.this);
									mListViewPlaces.setAdapter(mGooglePlacesAdapter);
									mGooglePlacesAdapter.addPlaces(queryResult);
									mListView.setVisibility(View.GONE);
								} catch (RuntimeRemoteException | RuntimeExecutionException e) {
									// Request did not complete successfully
									Timber.e("Place query did not complete.", e);
								}

								// With matches the places list shows; without any, the empty
								// container shows the no-results text built from the typed query.
								if (mListViewPlaces.getCount() > 0) {
									mListViewPlaces.setVisibility(View.VISIBLE);
									mEmptyContainer.setVisibility(View.GONE);
									mTextViewNoFavourites.setVisibility(View.GONE);
									findViewById(R.id.separator).setVisibility(View.VISIBLE);
								} else if (charSequence.length() > 0) {
									mEmptyContainer.setVisibility(View.VISIBLE);
									findViewById(R.id.separator).setVisibility(View.VISIBLE);
									mTextViewNoResultsFound.setText(getString(R.string.search_no_results, charSequence));
								} else {
									mListViewPlaces.setVisibility(View.GONE);
									mEmptyContainer.setVisibility(View.GONE);
									initListViews();
								}
							}
						});
					} else {
						mListViewPlaces.setVisibility(View.GONE);
						mEmptyContainer.setVisibility(View.GONE);
						initListViews();
					}
				}
			}

			@Override public void afterTextChanged(Editable editable) {
				// Toggles the clear button; with Google search off, an emptied field also restores
				// the stored list, which onTextChanged does itself when it is on.
				if (TextUtils.isEmpty(editable)) {
					mImageButtonClear.setVisibility(View.GONE);
					if (!Boolean.valueOf(getString(R.string.google_search))) {
						initListViews();
					}
				} else {
					mImageButtonClear.setVisibility(View.VISIBLE);
				}
			}
		});

		mImageButtonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets the search area, clears the field, then reopens the keyboard so the user
				// can type again at once.
				findViewById(R.id.separator).setVisibility(View.GONE);
				mEmptyContainer.setVisibility(View.GONE);
				deleteSearchResults();
				DevUtils.showKeyboard(R.id.etxt_searchField, mActivity);
			}
		});

		mSearchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Acts only on key down so one Enter press starts one search; returning true keeps
				// the Enter from reaching the field.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					startSearchTask();
					return true;
				}
				return false;
			}
		});
	}

	private void deleteSearchResults() {
		findViewById(R.id.separator).setVisibility(View.GONE);
		// Cancels a running search or fare request before the field is emptied.
		if (mTask != null) {
			mTask.cancel(true);
		}
		setSupportProgressBarIndeterminateVisibility(false);
		// Emptying the field fires the text watcher, which restores the stored list and hides the
		// clear button.
		mSearchField.setText(null);
	}

	/**
	 * With Google search on, Enter only cancels the running task and hides the keyboard; the
	 * server search runs only when it is off.
	 */
	private void startSearchTask() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		DevUtils.hideKeyboard(R.id.etxt_searchField, this);

		if (!Boolean.valueOf(getString(R.string.google_search))) {
			String locationAddress = mSearchField.getText().toString();
			HashMap<String, String> params = new HashMap<>();
			// The typed text goes under findPickup, with the device uuid and the taxi company id
			// as the server expects.
			params.put("findPickup", locationAddress);
			params.put("uuid", AmberApp.getSettings().obtainUuid());
			params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

			mTask = new SearchTask().execute(params);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConnected(Bundle bundle) {
		// Without either location permission it returns early, and the list keeps its count
		// ordering.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// The fused provider can return null when no fix is cached, and then location keeps its
		// old value.
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (mLastLocation != null) {
			location = mLastLocation;
			mLocationDetails = new LocationDetails();
			mLocationDetails.latitude = location.getLatitude();
			mLocationDetails.longitude = location.getLongitude();
		}

		initListViews();
	}

	@SuppressWarnings("deprecation")
	private void initListViews() {
		if (location != null) {
			// Orders by the sum of absolute degree differences from the device: at 51.5, -0.1, a
			// row at 51.6, -0.1 scores 0.1 and is listed before one at 51.5, -0.3, which scores
			// 0.2. The pickup row is left out by _id.
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?", new String[] {String.valueOf(pickupLocation._id)}, null, null,
					"ABS(" + location.getLatitude() + "- latitude) + ABS(" + location.getLongitude() + "-longitude) ASC");
		} else {
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?", new String[] {String.valueOf(pickupLocation._id)}, null, null,
					"count DESC");
		}

		// Each rebuild makes a new cursor and adapter that replace the ones shown.
		mLocationCursorAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);
		mListView.setAdapter(mLocationCursorAdapter);

		if (mLocationCursorAdapter.getCount() > 0) {
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
			mTextViewNoFavourites.setVisibility(View.GONE);
		} else {
			findViewById(R.id.separator).setVisibility(View.GONE);
			mTextViewNoFavourites.setVisibility(View.VISIBLE);
		}
		mListView.setVisibility(View.VISIBLE);
		mListViewPlaces.setVisibility(View.GONE);
		// The place-tap handler is set again on every rebuild; it fetches full details for the
		// tapped prediction by its place id.
		mListViewPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				DevUtils.hideKeyboard(R.id.etxt_searchField, DestinationActivity.this);
				final String placeId = mGooglePlacesAdapter.getItem(position).getPlaceId();
				Task<PlaceBufferResponse> placeResult = mGeoDataClient.getPlaceById(placeId);
				Analytics.logPlaceLookup(placeId);
				placeResult.addOnCompleteListener(new OnCompleteListener<PlaceBufferResponse>() {
					@Override
					public void onComplete(@NonNull Task<PlaceBufferResponse> task) {
						try {
							PlaceBufferResponse queryResult = task.getResult();
							// Uses only the first place in the returned buffer.
							Place myPlace = queryResult.get(0);

							destinationLocation = new LocationDetails();
							destinationLocation.googleId = myPlace.getId();
							String placeName = myPlace.getName().toString();
							if (myPlace.getAddress() != null) {
								String placeAddress = myPlace.getAddress().toString();
								// Avoids repeating the name: for "Central Station" at "Central
								// Station, High Street" the address alone is kept, otherwise the
								// places_full_address resource joins name and address.
								if (placeAddress.contains(placeName)) {
									destinationLocation.description = placeAddress;
								} else {
									destinationLocation.description = getString(R.string.places_full_address, placeName, placeAddress);
								}
							} else {
								destinationLocation.description = placeName;
							}
							destinationLocation.longitude = myPlace.getLatLng().longitude;
							destinationLocation.latitude = myPlace.getLatLng().latitude;

							// The place's fields are already copied into destinationLocation, so
							// the fare request does not depend on the buffer released just after.
							callFareEstimateTask();

							Timber.i("Place details received: " + myPlace.getName());
							queryResult.release();
						} catch (RuntimeRemoteException | RuntimeExecutionException e) {
							// Request did not complete successfully
							Timber.e("Place query did not complete.", e);
						}
					}
				});
			}
		});
		// Hands the cursor to the activity, which then deactivates and requeries it with its own
		// lifecycle.
		startManagingCursor(mCursor);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Handles taps on both the stored list and server search results, cancelling any running
		// request before a new fare request starts.
		if (mTask != null) {
			mTask.cancel(true);
		}
		Analytics.logFavouriteClick(Event.FAVOURITE_DESTINATION);
		DevUtils.hideKeyboard(R.id.etxt_searchField, this);
		// The server search adapter yields LocationDetails; when the item is anything else, the
		// failed cast falls through to loading the row by its id.
		try {
			destinationLocation = (LocationDetails) getListView().getAdapter().getItem(position);
		} catch (Exception e) {
			destinationLocation = AmberDataHelper.getPlaceFromDatabase(id);
		}
		callFareEstimateTask();
	}
	private void callFareEstimateTask() {
		// Both coordinate pairs and the pickup's passenger count make up the quote request, with
		// uuid and company id.
		HashMap<String, String> params = new HashMap<>();

		params.put("pickupLatitude", String.valueOf(pickupLocation.latitude));
		params.put("pickupLongitude", String.valueOf(pickupLocation.longitude));
		params.put("destLatitude", String.valueOf(destinationLocation.latitude));
		params.put("destLongitude", String.valueOf(destinationLocation.longitude));
		// The passenger count is the pickup's, which FareTask matches price entries against.
		params.put("numberOfPassengers", String.valueOf(pickupLocation.numberOfPassengers));
		params.put("uuid", AmberApp.getSettings().obtainUuid());
		params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

		// Replaces mTask, so a later tap or search cancels this request.
		mTask = new FareTask().execute(params);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow behaves like the system back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	public void moveToBooking(double minPrice, double maxPrice) {
		Intent intent = new Intent(this, BookingActivity.class);
		intent.putExtra(EXTRA_PRICE_AFTER_DISCOUNT, mPriceAfterDiscount);
		intent.putExtra(EXTRA_MIN_PRICE, minPrice);
		intent.putExtra(EXTRA_MAX_PRICE, maxPrice);
		intent.putExtra("destination", destinationLocation);
		intent.putExtra("location_item", pickupLocation);

		if (minPrice > 0 && maxPrice > 0) {
			intent.putExtra("minimumPrice", UiUtils.formatAmount(minPrice));
			intent.putExtra("maximumPrice", UiUtils.formatAmount(maxPrice));
		} else {
			intent.putExtra("minimumPrice", String.valueOf(minPrice));
			intent.putExtra("maximumPrice", String.valueOf(maxPrice));
		}
		// When launched from the house flow it opens BookingActivity directly; otherwise it hands
		// the intent back to the caller with result code 999.
		if (fromHouse) {
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			this.setResult(999, intent);
		}

		// This screen closes in both cases.
		this.finish();
	}

	/**
	 * Turns each server address into a LocationDetails; an entry missing a field is logged and
	 * skipped, and the rest are still listed.
	 */
	public void onSearchSuccess(JSONArray jLocationDetails) {
		if (mLocations != null)
			mLocations.clear();

		for (int i = 0; i < jLocationDetails.length(); i++) {
			try {
				JSONObject jLocationDetail = jLocationDetails.getJSONObject(i);
				LocationDetails location = new LocationDetails();
				location.longitude = jLocationDetail.getDouble("longitude");
				location.latitude = jLocationDetail.getDouble("latitude");
				location.description = extractStringValue(jLocationDetail, "description");
				// houseRequired is true only when the value is exactly "1".
				location.houseRequired = "1".equals(extractStringValue(jLocationDetail, "houseRequired"));

				mLocations.add(location);
			} catch (JSONException e) {
				Timber.e(e);
			}
		}

		if (!mLocations.isEmpty()) {
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.separator).setVisibility(View.GONE);
		}
		// A fresh adapter over mLocations replaces the stored-places adapter.
		mListView.setAdapter(new LocationListAdapter(mLocations, this));
		findViewById(R.id.separator).setVisibility(View.VISIBLE);

		// With no usable results, the stored list comes back under a no-results message.
		if (mListView.getCount() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mEmptyContainer.setVisibility(View.GONE);
			mTextViewNoFavourites.setVisibility(View.GONE);
		} else {
			initListViews();
			mEmptyContainer.setVisibility(View.VISIBLE);
			mTextViewNoResultsFound.setText(R.string.no_results_found);
		}
	}

	@Nullable
	private static String extractStringValue(JSONObject root, String key) throws JSONException {
		String value = root.getString(key);
		if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase(JSONObject.NULL.toString())) {
			return value;
		} else {
			return null;
		}
	}

	/**
	 * Posts the quote request, then always ends in moveToBooking, with real prices or -1 when
	 * anything fails.
	 */
	class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.booking_processing_booking));

			// Offline, no dialog is shown and doInBackground returns null, which goes straight to
			// booking with no estimate.
			if (!ServerFacade.isOnline(DestinationActivity.this)) {
				isNetworkAvailable = false;
			} else {
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);

				// The dialog is shown only when the fare_estimate resource reads "true", matching
				// the dismiss in onPostExecute.
				if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
					pd.show();
				}
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			if (!isNetworkAvailable) {
				return null;
			}

			String result;

			try {
				// An exception's message becomes the result; unless it parses as a JSON object,
				// the catch in onPostExecute sends -1 prices, and a null message takes the
				// no-result path.
				result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/quotev1", params[0]);
			} catch (IOException e) {
				result = e.getMessage();
			} catch (HttpFailException e) {
				isNetworkAvailable = false;
				result = e.getMessage();
			}

			return result;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {

			if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
				pd.dismiss();
			}

			// No reply: booking opens without an estimate.
			if (result == null) {
				moveToBooking(-1, -1);
				return;
			}

			try {
				JSONObject jsonObject = new JSONObject(result);
				if (APIURL.isResponseSuccessful(jsonObject)) {
					JSONArray jsonArray = jsonObject.getJSONArray("prices");
					// The first entry gives the default prices; an empty prices array throws here
					// and falls to the -1 path.
					double minPrice = jsonArray.getJSONObject(0).getDouble("minimumPrice");
					double maxPrice = jsonArray.getJSONObject(0).getDouble("maximumPrice");
					try {
						// A bad discount field is logged without giving up the prices already
						// read.
						if (jsonArray.getJSONObject(0).has(PRICE_AFTER_DISCOUNT)) {
							mPriceAfterDiscount = jsonArray.getJSONObject(0).getDouble(PRICE_AFTER_DISCOUNT);
						}
					} catch (JSONException e) {
						Timber.w(e, "Couldn't extract promo fields from JSON");
					}
					// Prefers the entry named after the passenger count, e.g. 6 passengers matches
					// "6 Seater"; if several match the last wins, and if none match the first
					// entry's prices stand.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject price = jsonArray.getJSONObject(i);
						String suffix = " Seater";

						if (price.getString("description").equals(pickupLocation.numberOfPassengers + suffix)) {
							minPrice = price.getDouble("minimumPrice");
							maxPrice = price.getDouble("maximumPrice");
						}
					}
					moveToBooking(minPrice, maxPrice);
				} else {
					moveToBooking(-1, -1);
				}
			} catch (JSONException e) {
				moveToBooking(-1, -1);
			}
		}

	}

	/**
	 * Runs the server address search and shows its results, a server message, or a no-results
	 * state.
	 */
	class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {

		/**
		 * Captured in doInBackground and used afterwards for analytics and the no-results text.
		 */
		private String mSearchText = null;

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.lb_searching_location));

			if (!ServerFacade.isOnline(DestinationActivity.this)) {
				isNetworkAvailable = false;
			} else {
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);
				// Unlike FareTask, the dialog is always shown here when online.
				pd.show();
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			if (!isNetworkAvailable) {
				return null;
			}

			String result;
			try {
				mSearchText = params[0].get("findPickup");
				result = ServerFacade.store(ServerFacade.StoreMethod.POST, "private/mobileapp/findv1", params[0]);
			} catch (IOException e) {
				result = e.getMessage();
			} catch (HttpFailException e) {
				isNetworkAvailable = false;
				result = e.getMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();

			// Offline or no reply opens the error screen.
			if (result == null) {
				ErrorActivity.show(DestinationActivity.this, getString(R.string.smth_wrong_booking), true, false);
				return;
			}

			try {
				JSONObject jsonObject = new JSONObject(result);
				if (APIURL.isResponseSuccessful(jsonObject)) {
					DestinationActivity.this.onSearchSuccess(jsonObject.getJSONArray("findAddresses"));
					Analytics.logEventSearchAdress(mSearchText);
				} else if (jsonObject.has("description") && jsonObject.getString("description") != null) {
					ErrorActivity.show(DestinationActivity.this, jsonObject.getString("description"), true, true);
				} else {
					// Otherwise the stored list comes back with a no-results message naming the
					// searched text.
					initListViews();
					findViewById(R.id.separator).setVisibility(View.VISIBLE);
					mEmptyContainer.setVisibility(View.VISIBLE);
					mTextViewNoResultsFound.setText(getString(R.string.search_no_results, mSearchText));
				}
			} catch (JSONException e) {
				// An unparseable reply opens the error screen with the no-location message.
				e.printStackTrace();
				ErrorActivity.show(DestinationActivity.this, getString(R.string.lb_no_location), true, false);
			}
		}

	}

	@Override
	public void checkPermissions() {
		// Checks every dangerous permission group, using the root layout as the view to report
		// against.
		super._checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}
}
