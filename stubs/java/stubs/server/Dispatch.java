// Stand-in for the app's booking server (not reachable here): service area, zones, tariff, bookings and a small
// fleet around Reading that moves a step on each vehicle call.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.BookingServer.empty;
import static stubs.server.BookingServer.fail;
import static stubs.server.BookingServer.num;
import static stubs.server.BookingServer.ok;
import static stubs.server.BookingServer.orEmpty;

final class Dispatch {

    static final double LAT = 51.4543, LNG = -0.9781;
    private static final double UNITS = 3600000, SPEED_KMH = 30, STEP_KM = 0.25, NEAR_KM = 5, BASE = 3.0, PER_MILE = 2.0;
    private static final long MINUTE = 60000, DISPATCH_AHEAD = 30 * MINUTE, JOB_LENGTH = 60 * MINUTE;
    private static final String[] SIZES = {"4 Seater", "6 Seater", "8 Seater"};
    private static final double[] SIZE_FACTORS = {1.0, 1.3, 1.6};
    private static final String[] TYPES = {"Saloon", "Estate", "MPV", "Minibus"};
    private static final int[] TYPE_SEATS = {4, 4, 6, 8};
    /** Points the free vehicles drive between, in turn. */
    private static final double[][] ROUTE = {{51.4587, -0.9714}, {51.4415, -0.9420}, {51.4280, -0.9710},
            {51.4460, -1.0120}, {51.4700, -0.9960}, {51.4610, -0.9300}};
    private static final Pattern POSTCODE = Pattern.compile("\\b[A-Z]{1,2}\\d[A-Z\\d]? ?\\d[A-Z]{2}\\b", Pattern.CASE_INSENSITIVE);

    private static final class Vehicle {
        final int id;
        double lat, lng;
        int leg;
        Booking job;

        Vehicle(int id) {
            this.id = id;
            leg = id;
            lat = ROUTE[(id + 3) % ROUTE.length][0];
            lng = ROUTE[(id + 3) % ROUTE.length][1];
        }
    }

    private static final class Booking {
        String ref, uuid, date, description, house, pickupId;
        long time;
        double lat, lng, total;
        Vehicle vehicle;
    }

    final Places places;
    final List<long[]> fullyBooked = new ArrayList<>();
    private final List<Vehicle> fleet = new ArrayList<>();
    private final List<Booking> bookings = new ArrayList<>();
    private int nextRef = 100001, nextPickupId = 1;

    Dispatch(Places places) {
        this.places = places;
        for (int i = 0; i < ROUTE.length; i++) fleet.add(new Vehicle(i + 1));
    }

    /** Great-circle distance in km (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean inArea(double lat, double lng) {
        return lat >= 51.40 && lat <= 51.50 && lng >= -1.05 && lng <= -0.90;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A position in the app's unit, 1/3 600 000 degree, as integer strings. */
    private static JsonObject position(double lat, double lng) {
        JsonObject reply = ok();
        reply.addProperty("latitude", String.valueOf(Math.round(lat * UNITS)));
        reply.addProperty("longitude", String.valueOf(Math.round(lng * UNITS)));
        return reply;
    }

    /** Fare of one size; index 0, 1, 2 = 4, 6, 8 seats. */
    private static double fare(double km, int size) {
        return (BASE + PER_MILE * km / 1.609344) * SIZE_FACTORS[size];
    }

    private static int sizeFor(int passengers) {
        return passengers <= 4 ? 0 : passengers <= 6 ? 1 : 2;
    }

    private static boolean busy(Vehicle v, long now) {
        return v.job != null && now <= v.job.time + JOB_LENGTH;
    }

    private Vehicle nearestFree(double lat, double lng, long now) {
        Vehicle best = null;
        for (Vehicle v : fleet) {
            if (!busy(v, now) && (best == null || km(lat, lng, v.lat, v.lng) < km(lat, lng, best.lat, best.lng))) best = v;
        }
        return best;
    }

    /** Moves every vehicle one step: towards its booking's pickup, or along the route when free. */
    private void tick(long now) {
        for (Vehicle v : fleet) {
            boolean working = busy(v, now);
            double[] target = working ? new double[]{v.job.lat, v.job.lng} : ROUTE[v.leg % ROUTE.length];
            double d = km(v.lat, v.lng, target[0], target[1]);
            if (d <= STEP_KM) {
                v.lat = target[0];
                v.lng = target[1];
                if (!working) v.leg++;
            } else {
                v.lat += (target[0] - v.lat) * STEP_KM / d;
                v.lng += (target[1] - v.lng) * STEP_KM / d;
            }
        }
    }

    /** Sends the nearest free vehicle once the pickup time is at most 30 minutes away. */
    private void dispatchIfDue(Booking b, long now) {
        if (b.vehicle != null || b.time - now > DISPATCH_AHEAD) return;
        Vehicle v = nearestFree(b.lat, b.lng, now);
        if (v == null) return;
        v.job = b;
        b.vehicle = v;
    }

    JsonObject zoneInfo(Map<String, String> p) {
        double lat = num(p, "latitude"), lng = num(p, "longitude");
        if (Double.isNaN(lat) || Double.isNaN(lng)) return fail("message", "latitude and longitude are required");
        JsonObject reply = ok();
        long now = System.currentTimeMillis();
        Vehicle v = nearestFree(lat, lng, now);
        if (!inArea(lat, lng)) {
            reply.addProperty("waitTime", 0);
            reply.addProperty("zone", "-1");
        } else {
            double d = v == null ? km(lat, lng, LAT, LNG) : km(lat, lng, v.lat, v.lng);
            reply.addProperty("waitTime", Math.max(1, (int) Math.ceil(d / SPEED_KMH * 60)));
            reply.addProperty("zone", km(lat, lng, LAT, LNG) <= 2 ? "1" : "2");
        }
        JsonArray windows = new JsonArray();
        for (long[] w : fullyBooked) {
            JsonObject o = new JsonObject();
            o.addProperty("from", w[0]);
            o.addProperty("to", w[1]);
            windows.add(o);
        }
        reply.add("fullyBooked", windows);
        return reply;
    }

    /** Trip length in km from the pickup and destination parameters; NaN when one is missing. */
    private static double tripKm(Map<String, String> p) {
        return km(num(p, "pickupLatitude"), num(p, "pickupLongitude"), num(p, "destLatitude"), num(p, "destLongitude"));
    }

    /** Adds the price range (fare -10 % to +10 %) and gives the minimum. */
    private static double addPrices(JsonObject o, double km, int size) {
        o.addProperty("minimumPrice", round2(fare(km, size) * 0.9));
        o.addProperty("maximumPrice", round2(fare(km, size) * 1.1));
        return round2(fare(km, size) * 0.9);
    }

    JsonObject quote(Map<String, String> p, BookingServer.Voucher voucher) {
        double km = tripKm(p);
        if (Double.isNaN(km)) return fail("description", "Pickup and destination are required");
        JsonArray prices = new JsonArray();
        for (int i = 0; i < SIZES.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("description", SIZES[i]);
            double min = addPrices(o, km, i);
            if (voucher != null) o.addProperty("priceAfterDiscount", round2(voucher.apply(min)));
            prices.add(o);
        }
        return ok("prices", prices);
    }

    JsonObject vehicleTypes(Map<String, String> p) {
        double km = tripKm(p);
        JsonArray types = new JsonArray();
        for (int i = 0; i < TYPES.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("number", String.valueOf(i + 1));
            o.addProperty("description", TYPES[i]);
            o.addProperty("passengers", TYPE_SEATS[i]);
            if (!Double.isNaN(km)) addPrices(o, km, sizeFor(TYPE_SEATS[i]));
            types.add(o);
        }
        return ok("vehicleTypes", types);
    }

    /** Books; a pickup without coordinates is placed by the address list and gets a pickup id. */
    JsonObject book(Map<String, String> p) {
        if (empty(p.get("pickupDescription"))) return fail("description", "A pickup address is required");
        Booking b = new Booking();
        b.uuid = p.get("uuid");
        b.date = p.get("date");
        b.description = p.get("pickupDescription");
        b.house = orEmpty(p.get("pickupHouse"));
        long now = System.currentTimeMillis();
        try {
            b.time = b.date == null ? now : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(b.date).getTime();
        } catch (ParseException e) {
            return fail("description", "Unreadable date " + b.date);
        }
        b.lat = num(p, "pickupLatitude");
        b.lng = num(p, "pickupLongitude");
        b.pickupId = "0";
        if (Double.isNaN(b.lat + b.lng) || b.lat == 0 || b.lng == 0) {
            double[] at = places.locate(b.description);
            b.lat = at[0];
            b.lng = at[1];
            b.pickupId = String.valueOf(nextPickupId++);
        }
        if (!inArea(b.lat, b.lng)) return fail("description", "The pickup is outside our service area");
        double given = num(p, "total_to_pay_post_discount");
        double trip = km(b.lat, b.lng, num(p, "destLatitude"), num(p, "destLongitude"));
        b.total = round2(given > 0 ? given : fare(Double.isNaN(trip) ? 0 : trip, sizeFor((int) num(p, "numberOfPassengers"))));
        b.ref = String.valueOf(nextRef++);
        bookings.add(b);
        dispatchIfDue(b, now);
        return bookingReply(b);
    }

    /** The latest booking of this uuid at this date (and pickup, when sent). */
    JsonObject retrieve(Map<String, String> p) {
        String pickup = p.get("pickupDescription");
        for (int i = bookings.size() - 1; i >= 0; i--) {
            Booking b = bookings.get(i);
            if (b.uuid != null && b.uuid.equals(p.get("uuid")) && b.date != null && b.date.equals(p.get("date"))
                    && (empty(pickup) || pickup.equals(b.description))) {
                return bookingReply(b);
            }
        }
        return fail("description", "Booking not found");
    }

    private static JsonObject bookingReply(Booking b) {
        JsonObject reply = ok();
        reply.addProperty("bookCustomerReference", "C" + b.ref);
        reply.addProperty("bookReference", b.ref);
        reply.addProperty("bookingTotal", b.total);
        reply.addProperty("bookTime", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(b.time));
        reply.addProperty("bookPickupId", b.pickupId);
        return reply;
    }

    JsonObject locateAll(Map<String, String> p) {
        double lat = num(p, "latitude"), lng = num(p, "longitude");
        tick(System.currentTimeMillis());
        JsonArray list = new JsonArray();
        for (Vehicle v : fleet) {
            if (Double.isNaN(lat + lng) || km(lat, lng, v.lat, v.lng) <= NEAR_KM) {
                JsonObject o = new JsonObject();
                o.addProperty("id", v.id);
                o.addProperty("latitude", v.lat);
                o.addProperty("longitude", v.lng);
                list.add(o);
            }
        }
        JsonObject reply = ok();
        reply.add("mobileAppLocateVehicles", list);
        reply.addProperty("disabled", 0);
        return reply;
    }

    JsonObject locate(Map<String, String> p) {
        Booking b = null;
        for (Booking each : bookings) {
            if (each.ref.equals(p.get("reference")) && (empty(p.get("uuid")) || p.get("uuid").equals(each.uuid))) b = each;
        }
        if (b == null) return fail("description", "Booking not found");
        long now = System.currentTimeMillis();
        dispatchIfDue(b, now);
        tick(now);
        if (b.vehicle == null) return fail("description", "not dispatched");
        if (b.vehicle.job != b || now > b.time + JOB_LENGTH) return fail("description", "Booking completed");
        return position(b.vehicle.lat, b.vehicle.lng);
    }

    JsonObject pickupCoordinates(Map<String, String> p) {
        String id = p.get("bookPickupId");
        for (Booking b : bookings) {
            if (!"0".equals(b.pickupId) && b.pickupId.equals(id) && (empty(p.get("uuid")) || p.get("uuid").equals(b.uuid))) {
                return position(b.lat, b.lng);
            }
        }
        return fail("description", "Unknown pickup");
    }

    /** The pickups of this user's bookings, one per description, as the app stores saved places. */
    JsonArray savedAddresses(String uuid) {
        Map<String, JsonObject> saved = new LinkedHashMap<>();
        for (Booking b : bookings) {
            if (uuid == null || !uuid.equals(b.uuid) || saved.containsKey(b.description)) continue;
            Matcher postcode = POSTCODE.matcher(b.description);
            JsonObject o = new JsonObject();
            o.addProperty("description", b.description);
            o.addProperty("latitude", b.lat);
            o.addProperty("longitude", b.lng);
            o.addProperty("house", b.house);
            o.addProperty("houseRequired", b.house.isEmpty() && !Places.hasNumber(b.description) ? "1" : "0");
            o.addProperty("postcode", postcode.find() ? postcode.group().toUpperCase(Locale.UK) : "");
            saved.put(b.description, o);
        }
        JsonArray list = new JsonArray();
        for (JsonObject o : saved.values()) list.add(o);
        return list;
    }
}
