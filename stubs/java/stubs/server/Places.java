// Stand-in for the app's booking server (not reachable here): the address search over the shared places list
// (/stubs/places.json on the class path) and the user's saved addresses.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Places {

    private final JsonArray places = load();

    /** The shared places list, also read by the geocoder stand-in. */
    public static JsonArray load() {
        JsonArray list = new JsonArray();
        try (InputStream in = Places.class.getResourceAsStream("/stubs/places.json")) {
            if (in != null) list = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** True when the text starts with a house number, e.g. "12 Broad Street". */
    static boolean hasNumber(String text) {
        return text.trim().matches("\\d.*");
    }

    private static String[] words(String text) {
        String trimmed = text == null ? "" : text.trim().toLowerCase(Locale.UK);
        return trimmed.isEmpty() ? new String[0] : trimmed.split("[\\s,]+");
    }

    private static String text(JsonObject place) {
        return place.get("name").getAsString() + ", " + place.get("address").getAsString();
    }

    /** Places and saved addresses containing every typed word, nearest to latitude/longitude first. */
    JsonObject find(Map<String, String> p, JsonArray saved) {
        String[] words = words(p.get("findPickup"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (!matches(text(place), words)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("description", text(place));
            o.addProperty("latitude", place.get("lat").getAsDouble());
            o.addProperty("longitude", place.get("lng").getAsDouble());
            o.addProperty("houseRequired", hasNumber(place.get("name").getAsString())
                    || hasNumber(place.get("address").getAsString()) ? "0" : "1");
            found.add(o);
        }
        for (JsonElement e : saved) {
            JsonObject o = e.getAsJsonObject();
            if (matches(o.get("description").getAsString() + " " + o.get("house").getAsString(), words)) found.add(o);
        }
        if (found.isEmpty()) return BookingServer.fail("description", "No address found for \"" + p.get("findPickup") + "\"");
        double lat = BookingServer.num(p, "latitude"), lng = BookingServer.num(p, "longitude");
        final double fromLat = Double.isNaN(lat + lng) ? Dispatch.LAT : lat, fromLng = Double.isNaN(lat + lng) ? Dispatch.LNG : lng;
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(distance(a, fromLat, fromLng), distance(b, fromLat, fromLng));
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject o : found) list.add(o);
        return BookingServer.ok("findAddresses", list);
    }

    private static boolean matches(String text, String[] words) {
        String lower = text.toLowerCase(Locale.UK);
        for (String w : words) {
            if (!lower.contains(w)) return false;
        }
        return words.length > 0;
    }

    private static double distance(JsonObject o, double lat, double lng) {
        return Dispatch.km(lat, lng, o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble());
    }

    /** Position of the place sharing most words with the address; the town centre when none does. */
    double[] locate(String address) {
        double[] best = {Dispatch.LAT, Dispatch.LNG};
        int bestCount = 0;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String lower = text(place).toLowerCase(Locale.UK);
            int count = 0;
            for (String w : words(address)) {
                if (lower.contains(w)) count++;
            }
            if (count > bestCount) {
                bestCount = count;
                best = new double[]{place.get("lat").getAsDouble(), place.get("lng").getAsDouble()};
            }
        }
        return best;
    }
}
