// Stand-in for the app's booking server (not reachable here): HTTP front on 127.0.0.1, sign-up, promotions,
// business accounts, cards and feedback; bookings and the fleet are in Dispatch, the address list in Places.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class BookingServer {

    private static final String PREFIX = "/private/mobileapp/";
    private static final long DAY = 24L * 3600 * 1000;
    /** Discount types as the app's DiscountType declares them: 0 unit, 1 amount, 2 percent off. */
    static final int AMOUNT_OFF = 1, PERCENT_OFF = 2;

    /** A promotion the server accepts as voucherify_code. */
    static final class Voucher {
        final String code, title, description;
        final long expiration;
        final int discountType;
        final double off;

        Voucher(String code, String title, String description, long expiration, int discountType, double off) {
            this.code = code;
            this.title = title;
            this.description = description;
            this.expiration = expiration;
            this.discountType = discountType;
            this.off = off;
        }

        boolean valid() {
            return expiration > System.currentTimeMillis();
        }

        double apply(double price) {
            return discountType == PERCENT_OFF ? price * (100 - off) / 100 : Math.max(0, price - off);
        }

        JsonObject toJson() {
            JsonObject discount = new JsonObject();
            discount.addProperty("off", off);
            discount.addProperty("type", discountType);
            JsonObject o = new JsonObject();
            o.addProperty("title", title);
            o.addProperty("description", description);
            o.addProperty("code", code);
            o.addProperty("expiration", new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US).format(expiration));
            o.addProperty("valid", valid());
            o.addProperty("type", 0);
            o.add("discount", discount);
            return o;
        }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final Dispatch dispatch = new Dispatch(new Places());
    /** Pending sign-ups by uuid|telephone: name, telephone, email, code. */
    private final Map<String, String[]> pending = new LinkedHashMap<>();
    /** Confirmed users by uuid: name, telephone, email. */
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> deviceIds = new HashMap<>();
    private final Map<String, String> referralCodes = new HashMap<>();
    private final Map<String, Voucher> vouchers = new HashMap<>();
    private final Map<String, Map<String, String>> accountUsers = new LinkedHashMap<>();
    private final List<String[]> feedback = new ArrayList<>();
    private int nextCardId = 1001;
    /** HTTP status of the reply being made; set by handlers that answer other than 200. */
    private int status;

    private BookingServer() throws IOException {
        long now = System.currentTimeMillis();
        addVoucher(new Voucher("WELCOME10", "Welcome", "10% off", now + 365 * DAY, PERCENT_OFF, 10));
        addVoucher(new Voucher("FIVEOFF", "Five off", "5.00 off", now + 365 * DAY, AMOUNT_OFF, 5));
        addVoucher(new Voucher("OLD2019", "2019 offer", "3.00 off", 1577836799000L, AMOUNT_OFF, 3));
        Map<String, String> acme = new HashMap<>();
        acme.put("u1", "secret");
        accountUsers.put("ACC-1", acme);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::exchange);
    }

    /** Starts a server with fresh state on a free port. */
    public static BookingServer start() {
        try {
            BookingServer server = new BookingServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The pending registration code of the latest sign-up with this telephone, or null. */
    public synchronized String codeFor(String telephone) {
        String code = null;
        for (String[] p : pending.values()) {
            if (p[1].equals(telephone)) code = p[3];
        }
        return code;
    }

    /** The push device id last sent by updatenotificationdeviceid for this uuid, or null. */
    public synchronized String deviceIdFor(String uuid) {
        return deviceIds.get(uuid);
    }

    /** Adds a window in which no booking is taken (answered by zoneinfo). */
    public synchronized void setFullyBooked(long fromMs, long toMs) {
        dispatch.fullyBooked.add(new long[]{fromMs, toMs});
    }

    private void addVoucher(Voucher v) {
        vouchers.put(v.code, v);
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        String path = ex.getRequestURI().getPath();
        JsonObject reply;
        int code;
        synchronized (this) {
            status = 200;
            reply = path.startsWith(PREFIX) ? route(path.substring(PREFIX.length()), p) : null;
            code = status;
        }
        if (reply == null) {
            reply = fail("message", "Unknown path " + path);
            code = 404;
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(String name, Map<String, String> p) {
        switch (name) {
            case "register": return register(p);
            case "registercodev1": return registerCode(p);
            case "updatenotificationdeviceid": return updateDeviceId(p);
            case "findv1": return dispatch.places.find(p, dispatch.savedAddresses(p.get("uuid")));
            case "quotev1": return dispatch.quote(p, validVoucher(p.get("voucherify_code")));
            case "bookv1": case "book": return dispatch.book(p);
            case "retrievebookingv1": case "retrievebooking": return dispatch.retrieve(p);
            case "locateallvehicles": return dispatch.locateAll(p);
            case "locatevehicle": return dispatch.locate(p);
            case "pickupcoordinates": return dispatch.pickupCoordinates(p);
            case "zoneinfo": return dispatch.zoneInfo(p);
            case "vehicletypes": return dispatch.vehicleTypes(p);
            case "validatevoucher": return validateVoucher(p);
            case "referralcode": return referralCode(p);
            case "accountuser": return accountUser(p);
            case "registercard": return registerCard(p);
            case "feedback": return feedback(p);
            default: return null;
        }
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.get("name"), telephone = p.get("telephone");
        if (empty(name) || empty(telephone)) return fail("message", "Name and telephone are required");
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        String uuid = p.get("uuid");
        pending.remove(uuid + "|" + telephone);
        pending.put(uuid + "|" + telephone, new String[]{name, telephone, orEmpty(p.get("email")), code});
        System.out.println("SMS code for " + telephone + ": " + code);
        JsonObject reply = ok();
        String referral = orEmpty(p.get("referralCode")).trim().toUpperCase(Locale.US);
        String owner = ownerOf(referral);
        if (owner != null && !owner.equals(uuid)) {
            String refCode = "REF-" + referral;
            if (!vouchers.containsKey(refCode)) {
                addVoucher(new Voucher(refCode, "Referral", "3.00 off", System.currentTimeMillis() + 90 * DAY, AMOUNT_OFF, 3));
            }
            reply.add("voucher", vouchers.get(refCode).toJson());
        }
        return reply;
    }

    /** The telephone must match when sent; the app may leave it out, then the uuid alone names the sign-up. */
    private JsonObject registerCode(Map<String, String> p) {
        String uuid = p.get("uuid"), telephone = p.get("telephone"), code = p.get("registrationCode");
        for (Map.Entry<String, String[]> e : pending.entrySet()) {
            String[] s = e.getValue();
            if (e.getKey().equals(uuid + "|" + s[1]) && s[3].equals(code) && (empty(telephone) || telephone.equals(s[1]))) {
                pending.remove(e.getKey());
                users.put(uuid, new String[]{s[0], s[1], s[2]});
                JsonObject reply = with("registerAddresses", dispatch.savedAddresses(uuid));
                reply.addProperty("success", "1");
                return reply;
            }
        }
        JsonObject reply = fail("message", "Wrong registration code");
        reply.addProperty("success", "0");
        return reply;
    }

    private JsonObject updateDeviceId(Map<String, String> p) {
        if (empty(p.get("uuid")) || empty(p.get("notificationDeviceId"))) {
            return fail("message", "uuid and notificationDeviceId are required");
        }
        deviceIds.put(p.get("uuid"), p.get("notificationDeviceId"));
        return ok();
    }

    private Voucher validVoucher(String code) {
        Voucher v = vouchers.get(orEmpty(code).trim().toUpperCase(Locale.US));
        return v != null && v.valid() ? v : null;
    }

    private JsonObject validateVoucher(Map<String, String> p) {
        Voucher v = vouchers.get(orEmpty(p.get("voucherCode")).trim().toUpperCase(Locale.US));
        if (v == null) {
            status = 404;
            return fail("message", "Unknown voucher code");
        }
        return with("promotion", v.toJson());
    }

    private JsonObject referralCode(Map<String, String> p) {
        String code = referralCodes.get(p.get("uuid"));
        if (code == null) {
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                code = sb.toString();
            } while (ownerOf(code) != null);
            referralCodes.put(p.get("uuid"), code);
        }
        JsonObject referral = new JsonObject();
        referral.addProperty("referralCode", code);
        return with("referral", referral);
    }

    private String ownerOf(String referralCode) {
        for (Map.Entry<String, String> e : referralCodes.entrySet()) {
            if (e.getValue().equals(referralCode)) return e.getKey();
        }
        return null;
    }

    private JsonObject accountUser(Map<String, String> p) {
        Map<String, String> members = accountUsers.get(p.get("accountId"));
        String password = members == null ? null : members.get(p.get("userId"));
        if (password != null && password.equals(p.get("password"))) return ok();
        status = 401;
        return fail("message", "Unknown account user or wrong password");
    }

    private JsonObject registerCard(Map<String, String> p) {
        String number = orEmpty(p.get("cardNumber")).replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) return fail("message", "Invalid card number");
        int month = (int) num(p, "expiryMonth"), year = (int) num(p, "expiryYear");
        if (year < 100) year += 2000;
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            return fail("message", "Invalid expiry date");
        }
        char lead = number.charAt(0);
        int type = lead == '4' ? 0 : lead == '5' ? 1 : lead == '3' ? 2 : 3;
        JsonObject reply = ok();
        reply.addProperty("cardId", String.valueOf(nextCardId++));
        reply.addProperty("cardType", type);
        reply.addProperty("cardLastfour", number.substring(number.length() - 4));
        reply.addProperty("cardName", new String[]{"Visa", "MasterCard", "Amex", "Card"}[type]);
        reply.addProperty("serviceChargeType", "ABSOLUTE");
        reply.addProperty("serviceCharge", "0.50");
        return reply;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private JsonObject feedback(Map<String, String> p) {
        double rating = num(p, "rating");
        if (!(rating >= 1 && rating <= 5)) return fail("message", "Rating must be from 1 to 5");
        feedback.add(new String[]{p.get("uuid"), p.get("bookingReference"), p.get("rating"), p.get("comment")});
        return ok();
    }

    static JsonObject with(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonObject ok(String key, JsonElement value) {
        JsonObject o = with(key, value);
        o.addProperty("success", 1);
        return o;
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", 1);
        return o;
    }

    static JsonObject fail(String key, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("success", 0);
        o.addProperty(key, text);
        return o;
    }

    /** The number in a parameter, NaN when absent or unreadable. */
    static double num(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.get(key).trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
