// Stand-in for the platform's geocoding backend (not reachable here), in force for every Robolectric run
// through src/test/resources/robolectric.properties: a position's address is that of the nearest place in
// the shared places list (/stubs/places.json on the class path).
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.Places;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final JsonArray PLACES = Places.load();

    /** "Reading RG1 1LZ": the locality, then a UK postcode. */
    private static final Pattern TOWN_AND_POSTCODE = Pattern.compile("(.*?)\\s*([A-Z]{1,2}\\d[A-Z\\d]? \\d[A-Z]{2})$");

    /**
     * The places nearest to the position first, each as an address: name, street, locality and postcode.
     * Declares the platform's IOException, as the app catches it.
     */
    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws IOException {
        List<JsonObject> places = new ArrayList<>();
        for (JsonElement e : PLACES) places.add(e.getAsJsonObject());
        places.sort(Comparator.comparingDouble(p -> distance(p, latitude, longitude)));
        List<Address> found = new ArrayList<>();
        for (JsonObject place : places.subList(0, Math.min(maxResults, places.size()))) {
            // "Town Hall, Blagrave Street, Reading RG1 1QH, UK": the street parts, the town and postcode, the country
            List<String> parts = Arrays.asList(place.get("address").getAsString().split(",\\s*"));
            Address a = new Address(Locale.UK);
            a.setFeatureName(place.get("name").getAsString());
            a.setThoroughfare(String.join(", ", parts.subList(0, Math.max(1, parts.size() - 2))));
            Matcher town = TOWN_AND_POSTCODE.matcher(parts.get(Math.max(0, parts.size() - 2)));
            if (town.matches()) {
                a.setLocality(town.group(1));
                a.setPostalCode(town.group(2));
            }
            found.add(a);
        }
        return found;
    }

    /** Squared distance in degrees, longitude shortened by the latitude. */
    private static double distance(JsonObject place, double latitude, double longitude) {
        double dLat = place.get("lat").getAsDouble() - latitude;
        double dLng = (place.get("lng").getAsDouble() - longitude) * Math.cos(Math.toRadians(latitude));
        return dLat * dLat + dLng * dLng;
    }
}
