// Stand-in for Google Play services places (not servable here): predictions and details from /stubs/places.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/** Places come from the class-path JSON array of {"id","name","address","lat","lng"}. */
public class GeoDataClient {
    private static final int MAX_PREDICTIONS = 5;
    private static List<Place> places;

    GeoDataClient() {}

    /** Up to five places inside the bounds (null: anywhere) whose name or address contains every query word. */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(String query, LatLngBounds bounds,
                                                                                AutocompleteFilter filter) {
        List<String> words = new ArrayList<>(Arrays.asList(query.trim().toLowerCase(Locale.ROOT).split("[\\s,]+")));
        words.remove("");
        List<AutocompletePrediction> found = new ArrayList<>();
        for (Place p : places()) {
            String text = (p.getName() + " " + p.getAddress()).toLowerCase(Locale.ROOT);
            // Here the bounds restrict the results and the filter is ignored; the real service
            // only biases predictions toward the bounds, so places outside them can still be
            // returned.
            boolean match = !words.isEmpty() && (bounds == null || bounds.contains(p.getLatLng()));
            for (String w : words) match &= text.contains(w);
            if (match && found.size() < MAX_PREDICTIONS) found.add(new AutocompletePrediction(p, words));
        }
        return Tasks.forResult(new AutocompletePredictionBufferResponse(found));
    }

    /** The places in the order asked; an unknown id fails the task with an ApiException. */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            Place place = null;
            for (Place p : places()) if (p.getId().equals(id)) place = p;
            if (place == null) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Unknown place id: " + id)));
            }
            found.add(place);
        }
        return Tasks.forResult(new PlaceBufferResponse(found));
    }

    private static synchronized List<Place> places() {
        if (places == null) {
            try (InputStream in = GeoDataClient.class.getResourceAsStream("/stubs/places.json")) {
                JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                List<Place> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    list.add(new Place(o.getString("id"), o.getString("name"), o.getString("address"),
                            new LatLng(o.getDouble("lat"), o.getDouble("lng"))));
                }
                places = list;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read /stubs/places.json", e);
            }
        }
        return places;
    }
}
