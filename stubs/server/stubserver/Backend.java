/*
 * Serves the app's server API from memory for tests. The constructor turns the seed JSON into
 * stores with weekly operating hours and banner images, boxes with generated power banks, plans,
 * cable plans and coupons. routes binds each method and path to a handler. A handler reads the
 * caller's uid and token from Req, changes the shared maps and lists, and either returns the reply
 * or throws Err with a status and message. No balance is stored: post appends ledger entries made
 * of typed lines, and totals, balance and the deposit check add those lines up again on every
 * call. A reservation past its hold time stays reserved, and still counts against the store's
 * availability, until tick runs; a test calls completeRental and markPaid to act out a returned
 * power bank and a payment made outside the app.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubserver.StubServer.Err;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.StubServer.Auth.NONE;
import static stubserver.StubServer.Auth.USER;

/**
 * The backend half of the stand-in: users and tokens, stores/boxes/power banks, rentals, the wallet ledger, payments,
 * plans, coupons, cable, members, reviews, app config, partners, the support chat, assets and the Places paths.
 * All state is in memory; every method runs under the server's lock (StubServer synchronizes on this object).
 */
final class Backend {
    static final String NO_DEPOSIT = "Security deposit not paid", LOW_BALANCE = "Insufficient balance";
    private static final Pattern MOBILE = Pattern.compile("^\\+?[0-9]{10,13}$");
    private static final String[] USER_KEYS = {"id", "mobile", "firstName", "lastName", "email", "pincode", "dateOfBirth",
            "referralCode", "dynamicReferralLink", "createdDate"};
    private static final String[] ACTIVE = {"reserved", "allocated", "ejected", "started"};
    private static final long MIN = 60_000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    final JsonObject seed, cfg;
    final String base;
    final SecureRandom rnd = new SecureRandom();
    final Map<String, String> tokens = new ConcurrentHashMap<>(), sentOtps = new ConcurrentHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>(), otps = new HashMap<>(), stores = new LinkedHashMap<>(),
            boxes = new LinkedHashMap<>(), powerbanks = new LinkedHashMap<>(), rentals = new LinkedHashMap<>(),
            plans = new LinkedHashMap<>(), cablePlans = new LinkedHashMap<>(), coupons = new LinkedHashMap<>(),
            orders = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(), assets = new LinkedHashMap<>(), scs = new HashMap<>();
    final Map<String, byte[]> assetBytes = new HashMap<>();
    final Map<String, Integer> couponUses = new HashMap<>();
    final List<JsonObject> ledger = new ArrayList<>(), subscriptions = new ArrayList<>(), cableSessions = new ArrayList<>(),
            reviews = new ArrayList<>(), partners = new ArrayList<>();
    /**
     * A Razorpay account signs payments with its own fixed key secret, but this key is drawn at
     * random for each Backend instance. A razorpaySignature that verifyOrder accepts can therefore
     * only come from signature() on this same instance. No value can be prepared ahead of a run.
     */
    private final byte[] razorpaySecret = new byte[24];
    volatile String lastOrderId;

    Backend(JsonObject seed, String base) {
        this.seed = seed;
        this.base = base;
        cfg = J.obj(seed, "config");
        rnd.nextBytes(razorpaySecret);
        for (JsonObject s : J.objs(J.arr(seed, "stores"))) {
            JsonObject st = s.deepCopy();
            if (st.has("open")) {
                String[] hours = J.s(st, "open").split("-");
                JsonArray oh = new JsonArray(), closed = J.arr(st, "closedDays");
                for (int d = 0; d < 7; d++)
                    if (!closed.contains(J.el(d))) oh.add(J.o("dayOfWeek", d, "startTime", hours[0], "endTime", hours[1]));
                st.add("operatingHours", oh);
                st.remove("open");
                st.remove("closedDays");
            }
            for (int n = 1; n <= J.i(st, "banners"); n++)
                newAsset("STORE", J.s(st, "id"), "BANNER", J.s(st, "name") + " " + n, png(J.s(st, "id") + n), "image/png");
            st.remove("banners");
            stores.put(J.s(st, "id"), st);
        }
        for (JsonObject b : J.objs(J.arr(seed, "boxes"))) {
            String dev = J.s(b, "deviceId");
            boxes.put(dev, J.pick(b, "deviceId", "storeId", "totalCapacity", "status"));
            for (int slot = 1; slot <= J.i(b, "powerbanks"); slot++) {
                String id = UUID.nameUUIDFromBytes((dev + "/" + slot).getBytes(StandardCharsets.UTF_8)).toString();
                powerbanks.put(id, J.o("id", id, "deviceId", String.format("PB%06d", powerbanks.size() + 1), "boxId", dev, "slot", slot, "rentalId", ""));
            }
        }
        for (JsonObject p : J.objs(J.arr(seed, "plans"))) plans.put(J.s(p, "id"), p);
        for (JsonObject p : J.objs(J.arr(seed, "cablePlans"))) cablePlans.put(J.s(p, "id"), p);
        for (JsonObject c : J.objs(J.arr(seed, "coupons"))) coupons.put(J.s(c, "code").toUpperCase(Locale.ROOT), c);
    }

    void routes(StubServer s) {
        s.on("POST", "auth/check", NONE, this::check);
        s.on("POST", "auth/onboard", NONE, this::onboard);
        s.on("POST", "auth/otp/verify", NONE, this::otpVerify);
        s.on("POST", "auth/register/{id}", NONE, this::register);
        s.on("POST", "auth/login", NONE, this::login);
        s.on("POST", "auth/forgot-password", NONE, this::forgot);
        s.on("POST", "auth/reset-password", NONE, this::reset);
        s.on("GET", "users/logout", USER, r -> J.o("loggedOut", tokens.remove(r.token) != null));
        s.on("GET", "users/{uid}", USER, r -> userJson(me(r)));
        s.on("PUT", "users/{uid}", USER, this::updateProfile);
        s.on("POST", "users/{uid}/fcm", USER, this::fcm);
        s.on("GET", "stores", USER, this::stores);
        s.on("GET", "stores/coordinates", USER, this::nearby);
        s.on("GET", "stores/{id}", USER, r -> storeJson(store(r.p("id"))));
        s.on("GET", "stores/{id}/boxes", USER, this::boxesOf);
        s.on("GET", "powerbanks/deviceid/{id}", USER, this::powerbank);
        s.on("POST", "users/{uid}/store/{storeId}/reserve", USER, this::reserve);
        s.on("DELETE", "rentals/{id}/reserve", USER, this::cancelReserve);
        s.on("GET", "rentals/active", USER, this::active);
        s.on("GET", "rentals/history", USER, this::history);
        s.on("GET", "rentals/coupon/{code}", USER, this::couponOnRental);
        s.on("POST", "users/{uid}/box/{deviceId}/rentals", USER, this::rent);
        s.on("POST", "rentals/{id}/store/review", USER, this::reviewCheck);
        s.on("POST", "rentals/{id}/reviews", USER, this::review);
        s.on("GET", "users/{uid}/rentals/{id}/transactions", USER, this::rentalTransactions);
        s.on("GET", "users/{uid}/wallets", USER, r -> walletJson(me(r)));
        s.on("GET", "users/{uid}/transactions/consolidated", USER, this::consolidated);
        s.on("POST", "users/{uid}/wallet", USER, this::payFromWallet);
        s.on("POST", "orders", USER, this::createOrder);
        s.on("POST", "orders/verify", USER, this::verifyOrder);
        s.on("GET", "paytm", USER, this::paytmInit);
        s.on("POST", "paytm/otp", USER, this::paytmOtp);
        s.on("POST", "paytm/otp/validate", USER, this::paytmValidate);
        s.on("POST", "paytm/balance", USER, this::paytmBalance);
        s.on("POST", "paytm/transaction", USER, this::paytmTransaction);
        s.on("POST", "mobikwik-wallet", USER, this::mobikwik);
        s.on("GET", "mobikwik-wallet/pay/{id}", NONE, this::mobikwikPage);
        s.on("GET", "mobikwik-wallet/response/{result}", NONE, r -> Res.html("<html><body><h3>Payment "
                + (J.b(orders.getOrDefault(r.q("orderId"), new JsonObject()), "applied") ? "successful" : "failed") + "</h3></body></html>"));
        s.on("GET", "simpl/token", NONE, r -> J.o("userToken", r.uid == null ? "" : J.s(me(r), "simplToken")));
        s.on("PUT", "simpl/token", USER, this::simplSaveToken);
        // Simpl is a billing service: its stand-in answers as for a user with no Simpl account, and nothing is charged.
        s.on("GET", "simpl/check-eligibility", USER, r -> J.o("success", false, "error_code", "zero_click_token_not_found"));
        s.on("POST", "simpl/transactions", USER, r -> J.o("isSuccess", false, "error_code", "zero_click_token_not_found"));
        s.on("GET", "payment-wallet", USER, r -> paymentWallets());
        s.on("GET", "wallet-default", USER, r -> J.o("walletType", defaultWallet(me(r))));
        s.on("PUT", "wallet-default", USER, this::setDefaultWallet);
        s.on("GET", "tariffcharges", NONE, r -> tariff());
        s.on("GET", "subscriptionplans", USER, r -> J.a(activeOnly(plans.values())));
        s.on("GET", "users/{uid}/subscriptions", USER, this::subscriptionsOf);
        s.on("GET", "coupons/valid", USER, this::validCoupons);
        s.on("GET", "coupons/validate", USER, r -> validate(r, "rental"));
        s.on("GET", "coupons/validate/subscription", USER, r -> validate(r, "subscription"));
        s.on("GET", "krampus/all/offer/{uid}", USER, r -> J.o("data", J.o("Offers", J.a(offers(me(r))))));
        s.on("GET", "krampus/offer/{uid}", USER, r -> J.o("data", J.o("Has Offer/s", !offers(me(r)).isEmpty())));
        s.on("GET", "cable/plans", USER, r -> J.a(activeOnly(cablePlans.values())));
        s.on("POST", "cable/plans", USER, r -> J.a(activeOnly(cablePlans.values())));
        s.on("GET", "cable/users/is-active", USER, this::cableActive);
        s.on("GET", "cable/{deviceId}/{plan}", USER, this::cablePass);
        s.on("POST", "accounts/{accountId}/member", USER, this::addMember);
        s.on("GET", "accounts/{accountId}/members", USER, r -> accountJson(ownAccount(r), r.uid).get("members"));
        s.on("DELETE", "accounts/{accountId}/members/{memberId}", USER, this::removeMember);
        s.on("GET", "app/message", NONE, r -> appMessage());
        s.on("GET", "app/version", NONE, r -> J.obj(seed, "appVersion"));
        s.on("POST", "partners/request", USER, this::partnerRequest);
        s.on("GET", "scs/session", USER, r -> newChat(me(r)));
        s.on("GET", "scs/session/process-command", USER, this::chatCommand);
        s.on("GET", "assets", USER, this::assetList);
        s.on("GET", "assets/{id}", NONE, this::assetContent);
        s.on("DELETE", "assets/{id}", USER, this::deleteAsset);
        s.on("POST", "uploads", USER, this::upload);
        s.on("GET", "maps/api/place/autocomplete/json", NONE, this::autocomplete);
        s.on("GET", "maps/api/place/details/json", NONE, this::placeDetails);
        s.on("GET", "maps/api/directions/json", NONE, this::directions);
    }

    // ---------------------------------------------------------------- common

    static long now() {
        return System.currentTimeMillis();
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static Err bad(String msg) {
        return new Err(400, msg);
    }

    private static Err notFound(String msg) {
        return new Err(404, msg);
    }

    private static String require(String v, String msg) {
        if (v == null || v.trim().isEmpty()) throw bad(msg);
        return v.trim();
    }

    private double cfgNum(String k, double def) {
        return cfg.has(k) ? J.d(cfg, k) : def;
    }

    /** Called before every request: reservations past their hold time expire. */
    void tick() {
        for (JsonObject rt : rentals.values())
            if (is(rt, "reserved") && J.l(rt, "reservedUntil") < now()) rt.addProperty("state", "expired");
    }

    // ---------------------------------------------------------------- users and auth

    private JsonObject me(Req r) {
        JsonObject u = users.get(r.uid);
        if (u == null) throw new Err(403, "Your session has expired, please login again");
        return u;
    }

    private JsonObject userByMobile(String m) {
        for (JsonObject u : users.values()) if (J.s(u, "mobile").equals(m)) return u;
        return null;
    }

    private static String mobile(JsonObject b, String key) {
        String m = J.s(b, key).replace(" ", "");
        if (!MOBILE.matcher(m).matches()) throw bad("Please enter a valid mobile number");
        return m;
    }

    private JsonObject userJson(JsonObject u) {
        return J.pick(u, USER_KEYS);
    }

    private String fullName(JsonObject u) {
        return (J.s(u, "firstName") + " " + J.s(u, "lastName")).trim();
    }

    /** Issues a 6-digit OTP and "delivers" it: printed like an SMS and kept for lastOtp(mobile). */
    private String sendOtp(String mobile, String sender) {
        String otp = String.format("%06d", rnd.nextInt(1_000_000));
        sentOtps.put(mobile, otp);
        System.out.println("[stub-sms] to " + mobile + ": <#> " + otp + " is your " + sender + " OTP. Do not share it with anyone.");
        return otp;
    }

    private JsonObject issueOtp(String mobile, String purpose) {
        JsonObject old = otps.get(mobile);
        String pending = old != null && purpose.equals(J.s(old, "purpose")) ? J.s(old, "pendingId") : newId();
        JsonObject rec = J.o("otp", sendOtp(mobile, "Cyvazo"), "purpose", purpose, "pendingId", pending,
                "expiresAt", now() + (long) (cfgNum("otpMinutes", 10) * MIN), "verified", false);
        otps.put(mobile, rec);
        return rec;
    }

    private JsonObject checkOtp(String mobile, String otp, String purpose) {
        JsonObject rec = otps.get(mobile);
        if (rec == null || !purpose.equals(J.s(rec, "purpose"))) throw bad("Please request an OTP first");
        if (J.l(rec, "expiresAt") < now()) throw bad("OTP has expired, please request a new one");
        if (!J.s(rec, "otp").equals(otp.trim())) throw bad("Invalid OTP");
        return rec;
    }

    private JsonObject session(JsonObject u) {
        String token = randomHex(24);
        tokens.put(token, J.s(u, "id"));
        return J.o("data", J.o("token", token, "user", userJson(u)));
    }

    private Object check(Req r) {
        String m = mobile(r.json(), "mobile");
        if (userByMobile(m) == null) throw notFound("User not registered");
        return J.o("mobile", m, "registered", true);
    }

    private Object onboard(Req r) {
        String m = mobile(r.json(), "mobile");
        if (userByMobile(m) != null) throw bad("Mobile number already registered");
        issueOtp(m, "onboard");
        return J.o("mobile", m, "otpSent", true);
    }

    private Object otpVerify(Req r) {
        String m = mobile(r.json(), "mobile");
        JsonObject rec = checkOtp(m, J.s(r.json(), "otp"), "onboard");
        rec.addProperty("verified", true);
        return J.o("id", J.s(rec, "pendingId"), "mobile", m, "verified", true);
    }

    private Object register(Req r) {
        JsonObject b = r.json();
        String m = mobile(b, "mobile");
        JsonObject rec = otps.get(m);
        if (rec == null || !J.b(rec, "verified") || !J.s(rec, "pendingId").equals(r.p("id")))
            throw bad("Mobile number not verified");
        if (userByMobile(m) != null) throw bad("Mobile number already registered");
        String first = require(J.s(b, "firstName"), "Please enter your name");
        String pass = require(J.s(b, "password"), "Please enter a password");
        String email = J.s(b, "email").trim();
        checkEmail(email, null);
        JsonObject referrer = null;
        String code = J.s(b, "referredByCode").trim();
        if (!code.isEmpty()) {
            for (JsonObject u : users.values()) if (J.s(u, "referralCode").equalsIgnoreCase(code)) referrer = u;
            if (referrer == null) throw bad("Invalid referral code");
        }
        String id = r.p("id");
        String ref = (first.replaceAll("[^A-Za-z]", "") + "USER").substring(0, 4).toUpperCase(Locale.ROOT) + (1000 + rnd.nextInt(9000));
        JsonObject u = J.o("id", id, "mobile", m, "firstName", first, "lastName", J.s(b, "lastName"), "email", email,
                "pincode", J.s(b, "pincode"), "dateOfBirth", J.s(b, "dateOfBirth"), "referralCode", ref,
                "dynamicReferralLink", base + "r/" + ref, "createdDate", J.iso(now()), "password", pass,
                "referredBy", referrer == null ? "" : J.s(referrer, "id"));
        users.put(id, u);
        otps.remove(m);
        double bonus = cfgNum("referralBonus", 0);
        if (referrer != null && bonus > 0) {
            post(id, "DISCOUNT", bonus, "Referral bonus", null, line("DISCOUNT", bonus, "Joined with code " + code));
            post(J.s(referrer, "id"), "DISCOUNT", bonus, "Referral bonus", null, line("DISCOUNT", bonus, first + " joined with your code"));
        }
        return session(u);
    }

    private void checkEmail(String email, String selfId) {
        if (email.isEmpty()) return;
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw bad("Please enter a valid email");
        for (JsonObject u : users.values())
            if (J.s(u, "email").equalsIgnoreCase(email) && !J.s(u, "id").equals(selfId)) throw bad("Email already in use");
    }

    private Object login(Req r) {
        String m = mobile(r.json(), "mobile");
        JsonObject u = userByMobile(m);
        if (u == null) throw notFound("User not registered");
        if (!J.s(u, "password").equals(J.s(r.json(), "password"))) throw bad("Invalid mobile number or password");
        return session(u);
    }

    private Object forgot(Req r) {
        String m = mobile(r.json(), "mobile");
        if (userByMobile(m) == null) throw notFound("User not registered");
        issueOtp(m, "forgot");
        return J.o("mobile", m, "otpSent", true);
    }

    private Object reset(Req r) {
        JsonObject b = r.json();
        String m = mobile(b, "mobile");
        JsonObject u = userByMobile(m);
        if (u == null) throw notFound("User not registered");
        checkOtp(m, J.s(b, "otp"), "forgot");
        u.addProperty("password", require(J.s(b, "password"), "Please enter a password"));
        otps.remove(m);
        tokens.values().removeIf(id -> id.equals(J.s(u, "id")));
        return J.o("mobile", m, "passwordReset", true);
    }

    private Object updateProfile(Req r) {
        JsonObject u = me(r), b = r.json();
        if (b.has("firstName")) u.addProperty("firstName", require(J.s(b, "firstName"), "Please enter your name"));
        if (b.has("email")) {
            checkEmail(J.s(b, "email").trim(), J.s(u, "id"));
            u.addProperty("email", J.s(b, "email").trim());
        }
        for (String k : new String[]{"lastName", "pincode", "dateOfBirth"}) if (b.has(k)) u.addProperty(k, J.s(b, k).trim());
        return userJson(u);
    }

    private Object fcm(Req r) {
        JsonObject u = me(r);
        u.addProperty("fcmToken", require(J.s(r.json(), "token"), "FCM token is required"));
        return J.o("userId", r.uid, "fcmToken", J.s(u, "fcmToken"));
    }

    // ---------------------------------------------------------------- stores, boxes, power banks

    private JsonObject store(String id) {
        JsonObject s = stores.get(id);
        if (s == null) throw notFound("Store not found");
        return s;
    }

    private int inBox(String dev, boolean freeOnly) {
        int n = 0;
        for (JsonObject pb : powerbanks.values())
            if (J.s(pb, "boxId").equals(dev) && (!freeOnly || J.s(pb, "rentalId").isEmpty())) n++;
        return n;
    }

    private List<JsonObject> boxesAt(String storeId) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : boxes.values()) if (J.s(b, "storeId").equals(storeId)) l.add(b);
        return l;
    }

    private JsonObject boxJson(JsonObject b) {
        String dev = J.s(b, "deviceId");
        return J.o("deviceId", dev, "storeId", J.s(b, "storeId"), "totalCapacity", J.i(b, "totalCapacity"),
                "availablePowerbanks", inBox(dev, true), "emptySlots", J.i(b, "totalCapacity") - inBox(dev, false), "status", J.b(b, "status"));
    }

    /** Power banks free to take at the store: online boxes' free banks less the store's held reservations. */
    private int available(String storeId) {
        int n = 0;
        for (JsonObject b : boxesAt(storeId)) if (J.b(b, "status")) n += inBox(J.s(b, "deviceId"), true);
        for (JsonObject rt : rentals.values()) if (is(rt, "reserved") && J.s(rt, "rentStoreId").equals(storeId)) n--;
        return Math.max(n, 0);
    }

    private JsonObject storeJson(JsonObject s) {
        JsonObject o = s.deepCopy();
        int empty = 0;
        for (JsonObject b : boxesAt(J.s(s, "id")))
            if (J.b(b, "status")) empty += J.i(b, "totalCapacity") - inBox(J.s(b, "deviceId"), false);
        o.addProperty("totalAvailablePowerbanks", available(J.s(s, "id")));
        o.addProperty("totalEmptySlots", empty);
        for (JsonObject a : assets.values())
            if (J.s(a, "parentId").equals(J.s(s, "id")) && "BANNER".equals(J.s(a, "type"))) {
                o.addProperty("logoURL", J.s(a, "imageUrl"));
                break;
            }
        if (!o.has("logoURL")) o.addProperty("logoURL", "");
        return o;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray storesWithin(Req r, double radius) {
        double lat = J.num(r.q("lat")), lng = J.num(r.q("lng"));
        if (r.q("lat").isEmpty() || r.q("lng").isEmpty() || Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
            throw bad("Invalid location");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : stores.values()) {
            double d = distance(lat, lng, J.d(s, "lat"), J.d(s, "lng"));
            if (d <= radius) {
                JsonObject o = storeJson(s);
                o.addProperty("distance", Math.round(d));
                found.add(o);
            }
        }
        found.sort(Comparator.comparingLong(o -> J.l(o, "distance")));
        return J.a(found);
    }

    private Object stores(Req r) {
        double radius = r.q("radius").isEmpty() ? 50_000 : J.num(r.q("radius"));
        if (!(radius > 0)) throw bad("Invalid radius");
        JsonArray a = storesWithin(r, radius);
        if (a.size() == 0) throw notFound("No store found near this location");
        return a;
    }

    private Object nearby(Req r) {
        return storesWithin(r, cfgNum("nearbyRadiusMeters", 3000));
    }

    private Object boxesOf(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : boxesAt(J.s(store(r.p("id")), "id"))) l.add(boxJson(b));
        return J.a(l);
    }

    private Object powerbank(Req r) {
        JsonObject pb = powerbanks.get(r.p("id"));
        if (pb == null) throw notFound("Power bank not found");
        return J.o("id", J.s(pb, "id"), "deviceId", J.s(pb, "deviceId"), "boxDeviceId", J.s(pb, "boxId"));
    }

    /** Open now by the store's operatingHours (dayOfWeek 0 = Sunday, times "hh:mmAM"), in this machine's time zone. */
    private static boolean isOpen(JsonObject s) {
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK) - 1, nowMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (JsonObject h : J.objs(J.arr(s, "operatingHours")))
            if (J.i(h, "dayOfWeek") == day && minutes(J.s(h, "startTime")) <= nowMin && nowMin <= minutes(J.s(h, "endTime")))
                return true;
        return false;
    }

    private static int minutes(String hhmma) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("hh:mma", Locale.US).parse(hhmma.trim().toUpperCase(Locale.ROOT)));
            return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- rentals

    private static boolean is(JsonObject rt, String... states) {
        String s = J.s(rt, "state");
        for (String x : states) if (x.equals(s)) return true;
        return false;
    }

    private List<JsonObject> rentalsOf(String uid, String... states) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject rt : rentals.values()) if (J.s(rt, "userId").equals(uid) && is(rt, states)) l.add(rt);
        return l;
    }

    private JsonObject ownRental(Req r) {
        JsonObject rt = rentals.get(r.p("id"));
        if (rt == null || !J.s(rt, "userId").equals(r.uid)) throw notFound("Rental not found");
        return rt;
    }

    private JsonObject rentalJson(JsonObject rt) {
        JsonObject o = rt.deepCopy();
        o.remove("shown");
        o.remove("reviewed");
        return o;
    }

    private JsonObject newRental(String uid, String state, String storeId) {
        JsonObject rt = J.o("id", newId(), "userId", uid, "state", state, "createdAt", now(), "startTime", now(), "endTime", 0,
                "rentStoreId", storeId, "returnStoreId", "", "boxDeviceId", "", "powerbankId", "", "ejectedSlot", "",
                "couponCode", "", "amount", 0);
        rentals.put(J.s(rt, "id"), rt);
        return rt;
    }

    private void depositCheck(JsonObject u) {
        if (depositRequired(u) && totals(J.s(u, "id"))[3] <= 0) throw bad(NO_DEPOSIT);
    }

    private Object reserve(Req r) {
        JsonObject u = me(r), s = store(r.p("storeId"));
        if (!rentalsOf(r.uid, ACTIVE).isEmpty()) throw bad("You already have an active reservation or rental");
        depositCheck(u);
        if (balance(r.uid) < 0) throw bad(LOW_BALANCE);
        String today = J.day(now());
        int count = 0;
        for (JsonObject rt : rentals.values())
            if (J.s(rt, "userId").equals(r.uid) && J.l(rt, "reservedAt") > 0 && J.day(J.l(rt, "reservedAt")).equals(today)) count++;
        if (count >= cfgNum("maxReservationsPerDay", 2)) throw new Err(500, "You cannot reserve more than twice a day");
        if (!isOpen(s)) throw bad("This store is closed now");
        if (available(r.p("storeId")) <= 0) throw bad("No power bank available at this store");
        JsonObject rt = newRental(r.uid, "reserved", r.p("storeId"));
        rt.addProperty("reservedAt", now());
        rt.addProperty("reservedUntil", now() + (long) (cfgNum("reservationMinutes", 15) * MIN));
        return rentalJson(rt);
    }

    private Object cancelReserve(Req r) {
        JsonObject rt = ownRental(r);
        if (!is(rt, "reserved")) throw bad("This reservation can no longer be cancelled");
        rt.addProperty("state", "cancelled");
        return rentalJson(rt);
    }

    /** Each poll moves a shown allocated/ejected rental one step: allocated -> ejected (slot opens) -> started.
     *  With nothing running, the last completed rental of the past day not yet reviewed is listed (the app asks for a rating). */
    private Object active(Req r) {
        List<JsonObject> l = rentalsOf(r.uid, ACTIVE);
        for (JsonObject rt : l) {
            if (is(rt, "allocated", "ejected") && J.b(rt, "shown")) advance(rt);
            rt.addProperty("shown", true);
        }
        if (l.isEmpty()) {
            JsonObject last = null;
            for (JsonObject rt : rentalsOf(r.uid, "completed"))
                if (!J.b(rt, "reviewed") && now() - J.l(rt, "endTime") < DAY && (last == null || J.l(rt, "endTime") > J.l(last, "endTime"))) last = rt;
            if (last != null) l.add(last);
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rt : l) out.add(rentalJson(rt));
        return J.a(out);
    }

    private void advance(JsonObject rt) {
        if (is(rt, "allocated")) {
            JsonObject pb = powerbanks.get(J.s(rt, "powerbankId"));
            rt.addProperty("ejectedSlot", J.i(pb, "slot"));
            pb.addProperty("boxId", "");
            pb.addProperty("slot", 0);
            rt.addProperty("state", "ejected");
        } else if (is(rt, "ejected")) {
            rt.addProperty("state", "started");
            rt.addProperty("startTime", now());
        }
    }

    private Object rent(Req r) {
        JsonObject u = me(r);
        JsonObject box = boxes.get(r.p("deviceId"));
        if (box == null) throw notFound("Invalid box");
        if (!J.b(box, "status")) throw bad("This box is offline, please try another box");
        if (!rentalsOf(r.uid, "allocated", "ejected", "started").isEmpty()) throw bad("You already have an active rental");
        depositCheck(u);
        String code = J.s(r.json(), "couponCode").trim();
        JsonObject coupon = null;
        if (!code.isEmpty()) {
            coupon = coupons.get(code.toUpperCase(Locale.ROOT));
            if (!couponOk(coupon, r.uid, "rental", "", "")) throw bad("Invalid coupon code");
        }
        double first = rate("hour");
        if (activeSubscription(u) == null && balance(r.uid) < first - (coupon == null ? 0 : couponDiscount(coupon, first)))
            throw bad(LOW_BALANCE);
        JsonObject pb = null;
        for (JsonObject p : powerbanks.values())
            if (J.s(p, "boxId").equals(r.p("deviceId")) && J.s(p, "rentalId").isEmpty() && (pb == null || J.i(p, "slot") < J.i(pb, "slot"))) pb = p;
        if (pb == null) throw bad("No power bank available in this box");
        String storeId = J.s(box, "storeId");
        JsonObject rt = null;
        for (JsonObject res : rentalsOf(r.uid, "reserved")) {
            if (J.s(res, "rentStoreId").equals(storeId)) rt = res;
            else res.addProperty("state", "cancelled");
        }
        if (rt == null) rt = newRental(r.uid, "allocated", storeId);
        rt.addProperty("state", "allocated");
        rt.addProperty("startTime", now());
        rt.addProperty("boxDeviceId", r.p("deviceId"));
        rt.addProperty("powerbankId", J.s(pb, "id"));
        rt.addProperty("couponCode", coupon == null ? "" : J.s(coupon, "code"));
        rt.addProperty("shown", false);
        rt.remove("reservedUntil");
        pb.addProperty("rentalId", J.s(rt, "id"));
        return rentalJson(rt);
    }

    /** Test hook: the power bank goes back into a box; the rental completes and is charged. */
    void completeRental(String rentalOrUserId) {
        JsonObject rt = rentals.get(rentalOrUserId);
        if (rt == null) {
            List<JsonObject> l = rentalsOf(rentalOrUserId, "allocated", "ejected", "started");
            if (l.isEmpty()) throw new IllegalStateException("No running rental for " + rentalOrUserId);
            rt = l.get(0);
        }
        while (is(rt, "allocated", "ejected")) advance(rt);
        if (!is(rt, "started")) throw bad("This rental is not running");
        JsonObject box = null;
        for (int pass = 0; pass < 2; pass++) // a free slot at the rental's store first, then anywhere
            for (JsonObject b : boxes.values())
                if (box == null && J.b(b, "status") && inBox(J.s(b, "deviceId"), false) < J.i(b, "totalCapacity")
                        && (pass == 1 || J.s(b, "storeId").equals(J.s(rt, "rentStoreId")))) box = b;
        if (box == null || inBox(J.s(box, "deviceId"), false) >= J.i(box, "totalCapacity")) throw bad("This box is full");
        String dev = J.s(box, "deviceId");
        int slot = 1;
        while (slotTaken(dev, slot)) slot++;
        JsonObject pb = powerbanks.get(J.s(rt, "powerbankId"));
        pb.addProperty("boxId", dev);
        pb.addProperty("slot", slot);
        pb.addProperty("rentalId", "");
        rt.addProperty("state", "completed");
        rt.addProperty("endTime", now());
        rt.addProperty("returnStoreId", J.s(box, "storeId"));
        charge(rt);
    }

    private boolean slotTaken(String dev, int slot) {
        for (JsonObject p : powerbanks.values()) if (J.s(p, "boxId").equals(dev) && J.i(p, "slot") == slot) return true;
        return false;
    }

    private double rate(String unit) {
        for (JsonObject b : J.objs(J.arr(J.obj(seed, "tariff"), "baseRates"))) if (unit.equalsIgnoreCase(J.s(b, "unit"))) return J.d(b, "price");
        return 0;
    }

    /** First hour at the hour rate, then the day rate for each started day after it; coupon off the base; GST on the rest. */
    private void charge(JsonObject rt) {
        String uid = J.s(rt, "userId");
        long dur = Math.max(0, J.l(rt, "endTime") - J.l(rt, "startTime"));
        String length = (dur / HOUR) + "h " + (dur % HOUR / MIN) + "m";
        JsonObject sub = activeSubscription(users.get(uid));
        List<JsonObject> lines = new ArrayList<>();
        double total;
        if (sub != null) {
            lines.add(line("DEBIT", 0, "Rental " + length + ", covered by your " + J.s(plans.get(J.s(sub, "planId")), "name") + " plan"));
            total = 0;
        } else {
            double baseAmt = rate("hour") + (dur > HOUR ? rate("day") * Math.ceil((dur - HOUR) / (double) DAY) : 0);
            lines.add(line("DEBIT", baseAmt, "Rental charges (" + length + ")"));
            double off = 0;
            JsonObject c = coupons.get(J.s(rt, "couponCode").toUpperCase(Locale.ROOT));
            if (c != null) {
                off = J.money(couponDiscount(c, baseAmt));
                useCoupon(uid, c);
                lines.add(line("COUPON", off, "Coupon " + J.s(c, "code")));
            }
            double half = J.money((baseAmt - off) * cfgNum("gstPercent", 18) / 200);
            lines.add(line("CGST", half, "CGST"));
            lines.add(line("SGST", half, "SGST"));
            total = J.money(baseAmt - off + 2 * half);
        }
        rt.addProperty("amount", total);
        post(uid, "DEBIT", total, "Power bank rental", J.s(rt, "id"), lines.toArray(new JsonObject[0]));
    }

    private Object history(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject rt : rentalsOf(r.uid, "completed")) l.add(rentalJson(rt));
        l.sort(Comparator.comparingLong((JsonObject o) -> J.l(o, "endTime")).reversed());
        return page(r, l, "No rentals found", true);
    }

    /** Spring-style page (object) or bare array of the page's items; page 0 with nothing is a 404. */
    private JsonElement page(Req r, List<JsonObject> all, String emptyMsg, boolean asObject) {
        int size = r.q("size").isEmpty() ? 20 : Math.max(1, (int) J.num(r.q("size"))), pg = Math.max(0, (int) J.num(r.q("page")));
        if (all.isEmpty() && pg == 0) throw notFound(emptyMsg);
        List<JsonObject> items = new ArrayList<>();
        for (int i = pg * size; i < Math.min(all.size(), (pg + 1) * size); i++) items.add(all.get(i));
        if (!asObject) return J.a(items);
        int pages = (all.size() + size - 1) / size;
        return J.o("content", J.a(items), "totalElements", all.size(), "totalPages", pages, "number", pg, "size", size,
                "numberOfElements", items.size(), "first", pg == 0, "last", pg >= pages - 1, "empty", items.isEmpty());
    }

    private Object couponOnRental(Req r) {
        List<JsonObject> l = rentalsOf(r.uid, "allocated", "ejected", "started");
        if (l.isEmpty()) throw notFound("No active rental found");
        JsonObject rt = l.get(0), c = coupons.get(r.p("code").toUpperCase(Locale.ROOT));
        if (!J.s(rt, "couponCode").isEmpty()) throw bad("A coupon is already applied to this rental");
        if (!couponOk(c, r.uid, "rental", "", "")) throw bad("Invalid coupon code");
        rt.addProperty("couponCode", J.s(c, "code"));
        return rentalJson(rt);
    }

    private Object reviewCheck(Req r) {
        JsonObject rt = ownRental(r);
        if (!is(rt, "completed")) throw bad("This rental is not completed yet");
        JsonObject s = storeJson(store(J.s(rt, "rentStoreId")));
        boolean done = false;
        for (JsonObject v : reviews)
            if (J.s(v, "userId").equals(r.uid) && J.s(J.obj(v, "storeReview"), "storeId").equals(J.s(s, "id"))) done = true;
        return J.o("applicable", !done, "logoURL", J.s(s, "logoURL"), "storeId", J.s(s, "id"), "storeName", J.s(s, "name"));
    }

    private Object review(Req r) {
        JsonObject rt = ownRental(r), b = r.json();
        if (!is(rt, "completed")) throw bad("This rental is not completed yet");
        if (J.b(rt, "reviewed")) throw bad("You have already reviewed this rental");
        int rating = J.i(b, "rating");
        if (rating < 1 || rating > 5) throw bad("Please give a rating");
        JsonObject v = J.o("id", newId(), "rentalId", J.s(rt, "id"), "userId", r.uid, "rating", rating,
                "feedback", J.s(b, "feedback"), "reviewTags", J.s(b, "reviewTags"), "createdDate", J.iso(now()));
        if (b.has("storeReview") && b.get("storeReview").isJsonObject()) v.add("storeReview", J.obj(b, "storeReview"));
        reviews.add(v);
        rt.addProperty("reviewed", true);
        return v;
    }

    // ---------------------------------------------------------------- wallet ledger

    private static JsonObject line(String type, double amount, String description) {
        return J.o("type", type, "amount", amount, "description", description);
    }

    /** One ledger entry (shown as one consolidated transaction) made of lines; totals come from the lines. */
    private void post(String uid, String type, double amount, String description, String rentalId, JsonObject... lines) {
        JsonArray a = new JsonArray();
        for (JsonObject l : lines) a.add(l);
        ledger.add(J.o("id", newId(), "userId", uid, "createdAt", now(), "createdDate", J.iso(now()), "type", type,
                "amount", amount, "description", description, "rentalId", rentalId == null ? "" : rentalId, "lines", a));
    }

    /** {credit, discount, debit, security deposit}. */
    private double[] totals(String uid) {
        double[] t = new double[4];
        for (JsonObject g : ledger)
            if (J.s(g, "userId").equals(uid)) for (JsonObject l : J.objs(J.arr(g, "lines"))) {
                String type = J.s(l, "type");
                int k = type.matches("CREDIT|INCOMING|REFUND") ? 0 : type.matches("COUPON|DISCOUNT") ? 1 : type.equals("SECURITY_DEPOSIT") ? 3 : 2;
                t[k] += J.d(l, "amount");
            }
        return t;
    }

    private double balance(String uid) {
        double[] t = totals(uid);
        return J.money(t[0] + t[1] - t[2]);
    }

    private boolean depositRequired(JsonObject u) {
        return !cfg.has("depositRequired") || J.b(cfg, "depositRequired");
    }

    private JsonObject walletJson(JsonObject u) {
        String uid = J.s(u, "id");
        double[] t = totals(uid);
        boolean rented = !rentalsOf(uid, "started", "completed").isEmpty();
        return J.o("userId", uid, "totalCredit", J.money(t[0]), "totalDiscount", J.money(t[1]), "totalDebit", J.money(t[2]),
                "totalSecurityDeposit", J.money(t[3]), "balance", balance(uid), "depositRequired", depositRequired(u),
                "securityDepositAmount", cfgNum("securityDeposit", 299), "newUser", !rented, "subscribed", activeSubscription(u) != null);
    }

    private List<JsonObject> entriesOf(String uid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : ledger) if (J.s(g, "userId").equals(uid)) l.add(g);
        Collections.reverse(l);
        return l;
    }

    private Object consolidated(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject g : entriesOf(r.uid)) {
            JsonArray lines = J.arr(g, "lines");
            l.add(J.o("id", J.s(g, "id"), "createdDate", J.s(g, "createdDate"), "type", J.s(g, "type"), "amount", g.get("amount"),
                    "description", J.s(g, "description"), "rentalId", J.s(g, "rentalId"), "transactionList", lines,
                    "moreVisible", lines.size() > 1, "consolidationVisible", false));
        }
        return page(r, l, "No transactions found", false);
    }

    private Object rentalTransactions(Req r) {
        JsonObject rt = ownRental(r);
        JsonArray a = new JsonArray();
        for (JsonObject g : ledger) if (J.s(g, "rentalId").equals(J.s(rt, "id"))) a.addAll(J.arr(g, "lines"));
        return a;
    }

    // ---------------------------------------------------------------- payments

    private static double amountOf(JsonObject b) {
        if (!J.s(b, "amountInPaisa").isEmpty()) return J.d(b, "amountInPaisa") / 100;
        return J.d(b, "amount");
    }

    private JsonObject newOrder(String kind, String id, String uid, double amount, JsonObject request) {
        if (!(amount > 0)) throw bad("Invalid amount");
        JsonObject o = J.o("id", id, "kind", kind, "userId", uid, "amount", J.money(amount), "status", "created", "applied", false,
                "createdDate", J.iso(now()), "request", request);
        orders.put(id, o);
        lastOrderId = id;
        return o;
    }

    /** Checks a payment request before a session is opened for it. */
    private void checkPayment(JsonObject req, String uid) {
        String type = J.s(req, "paymentType");
        if (!type.matches("wallet_recharge|security_deposit|subscription|upgrade_subscription|100|101")) throw bad("Invalid payment type");
        if (type.matches("subscription|upgrade_subscription|100") && !plans.containsKey(J.s(req, "planId"))) throw bad("Invalid plan");
        String code = J.s(req, "couponCode").trim();
        if (!code.isEmpty() && !couponOk(coupons.get(code.toUpperCase(Locale.ROOT)), uid, "subscription", "", "")) throw bad("Invalid coupon code");
    }

    /** Applies a paid order once, by its request's paymentType (Razorpay orders carry none: see verifyOrder). */
    private void apply(JsonObject order) {
        if (J.b(order, "applied")) return;
        order.addProperty("applied", true);
        order.addProperty("status", "paid");
        JsonObject req = J.obj(order, "request");
        String uid = J.s(order, "userId"), type = J.s(req, "paymentType"), via = J.s(order, "kind");
        double amount = J.d(order, "amount"), deposit = cfgNum("securityDeposit", 299);
        JsonObject paid = line("CREDIT", amount, "Paid via " + via + " (" + J.s(order, "id") + ")");
        if (type.equals("security_deposit")) {
            post(uid, "SECURITY_DEPOSIT", amount, "Security deposit", null, line("SECURITY_DEPOSIT", amount, "Security deposit via " + via));
        } else if (type.equals("100") || type.equals("101")) {
            double dep = Math.min(deposit, amount);
            post(uid, "SECURITY_DEPOSIT", dep, "Security deposit", null, line("SECURITY_DEPOSIT", dep, "Security deposit via " + via));
            JsonObject rest = order.deepCopy();
            rest.addProperty("amount", amount - dep);
            rest.addProperty("applied", false);
            J.obj(rest, "request").addProperty("paymentType", type.equals("100") ? "subscription" : "wallet_recharge");
            if (amount - dep > 0) apply(rest);
        } else if (type.contains("subscription")) {
            JsonObject plan = plans.get(J.s(req, "planId"));
            JsonObject c = coupons.get(J.s(req, "couponCode").trim().toUpperCase(Locale.ROOT));
            subscribe(uid, plan, type.startsWith("upgrade"), c, via, paid);
        } else {
            post(uid, "CREDIT", amount, "Wallet recharge", null, paid);
        }
    }

    private void subscribe(String uid, JsonObject plan, boolean upgrade, JsonObject coupon, String via, JsonObject paid) {
        double price = J.d(plan, "actualAmount");
        JsonObject current = null;
        for (JsonObject s : subscriptions) if (J.s(s, "userId").equals(uid) && subActive(s)) current = s;
        long start = now();
        if (current != null && upgrade) current.addProperty("endAt", now());
        else if (current != null) start = J.l(current, "endAt");
        JsonObject acc = null;
        for (JsonObject a : accounts.values()) if (J.s(a, "adminUserId").equals(uid)) acc = a;
        if (acc == null) {
            JsonObject u = users.get(uid);
            acc = J.o("id", newId(), "adminUserId", uid, "members", J.a(Collections.singletonList(J.o("id", newId(),
                    "member", J.s(u, "mobile"), "memberType", "MOBILE", "membershipType", "ACCOUNT_ADMIN"))));
            accounts.put(J.s(acc, "id"), acc);
        }
        long end = start + Math.max(1, J.i(plan, "interval")) * 30 * DAY; // the app shows interval * 30 days
        subscriptions.add(J.o("id", newId(), "userId", uid, "planId", J.s(plan, "id"), "accountId", J.s(acc, "id"),
                "startAt", start, "endAt", end, "createdAt", now(), "couponCode", coupon == null ? "" : J.s(coupon, "code")));
        List<JsonObject> lines = new ArrayList<>();
        if (paid != null) lines.add(paid);
        lines.add(line(upgrade ? "UPGRADE_SUBSCRIPTION" : "SUBSCRIPTION", price, J.s(plan, "name") + " plan"));
        if (coupon != null) {
            useCoupon(uid, coupon);
            lines.add(line("DISCOUNT", J.money(couponDiscount(coupon, price)), "Coupon " + J.s(coupon, "code")));
        }
        post(uid, upgrade ? "UPGRADE_SUBSCRIPTION" : "SUBSCRIPTION", paid != null ? J.d(paid, "amount") : price,
                J.s(plan, "name") + " subscription" + (via.isEmpty() ? "" : " via " + via), null, lines.toArray(new JsonObject[0]));
    }

    private Object payFromWallet(Req r) {
        JsonObject b = r.json();
        if (!J.s(b, "paymentType").contains("subscription")) throw bad("Only subscriptions can be paid from the wallet");
        checkPayment(b, r.uid);
        JsonObject plan = plans.get(J.s(b, "planId"));
        JsonObject c = coupons.get(J.s(b, "couponCode").trim().toUpperCase(Locale.ROOT));
        double price = J.d(plan, "actualAmount") - (c == null ? 0 : couponDiscount(c, J.d(plan, "actualAmount")));
        if (balance(r.uid) < price) throw bad(LOW_BALANCE);
        subscribe(r.uid, plan, J.s(b, "paymentType").startsWith("upgrade"), c, "", null);
        return walletJson(me(r));
    }

    private Object createOrder(Req r) {
        JsonObject b = r.json();
        if (!J.s(b, "userId").isEmpty() && !J.s(b, "userId").equals(r.uid)) throw new Err(403, "Access denied");
        String id = "order_" + randomHex(7);
        JsonObject o = newOrder("RAZORPAY", id, r.uid, J.d(b, "amount"), new JsonObject());
        return J.o("id", id, "razorpayOrderId", id, "amount", o.get("amount"), "amountInPaise", Math.round(J.d(o, "amount") * 100),
                "currency", "INR", "status", "created", "userId", r.uid);
    }

    String signature(String orderId, String paymentId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(razorpaySecret, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal((orderId + "|" + paymentId).getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Razorpay orders carry no purpose; an order of the deposit amount while none is paid is taken as the deposit. */
    private Object verifyOrder(Req r) {
        JsonObject b = r.json(), o = orders.get(J.s(b, "razorpayOrderId"));
        if (o == null || !"RAZORPAY".equals(J.s(o, "kind")) || !J.s(o, "userId").equals(r.uid)) throw notFound("Order not found");
        if (J.b(o, "applied")) throw bad("Payment already verified");
        String pay = require(J.s(b, "razorpayPaymentId"), "Payment id is required");
        if (!signature(J.s(o, "id"), pay).equals(J.s(b, "razorpaySignature"))) throw bad("Payment verification failed");
        boolean deposit = J.d(o, "amount") == cfgNum("securityDeposit", 299) && totals(r.uid)[3] <= 0;
        J.obj(o, "request").addProperty("paymentType", deposit ? "security_deposit" : "wallet_recharge");
        o.addProperty("razorpayPaymentId", pay);
        apply(o);
        return J.o("razorpayOrderId", J.s(o, "id"), "razorpayPaymentId", pay, "status", "paid", "amount", o.get("amount"),
                "paymentType", J.s(J.obj(o, "request"), "paymentType"));
    }

    /** The test hook: the outside party pays a Paytm or Mobikwik session. */
    void markPaid(String orderId) {
        JsonObject o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("No such order: " + orderId);
        String kind = J.s(o, "kind");
        if (kind.equals("RAZORPAY")) throw new IllegalArgumentException("Razorpay orders are verified with razorpaySignature()");
        o.addProperty("paid", true);
        if (kind.equals("MOBIKWIK") || kind.equals("PAYTM") && J.b(o, "pending")) apply(o);
        else o.addProperty("status", "paid");
    }

    private JsonObject paytm(Req r) {
        JsonObject b = r.json(), o = orders.get(J.s(b, "orderId"));
        if (o == null || !"PAYTM".equals(J.s(o, "kind")) || !J.s(o, "userId").equals(r.uid) || !J.s(o, "txnToken").equals(J.s(b, "txnToken")))
            throw notFound("Paytm session not found");
        return o;
    }

    /** A Paytm answer: the app parses the JSON text in "response". */
    private static JsonObject paytmAnswer(int code, String msg, JsonObject extra) {
        JsonObject body = J.o("resultInfo", J.o("resultStatus", code == 0 || code == 1 ? "S" : "F", "resultCode", code, "resultMsg", msg));
        for (String k : extra.keySet()) body.add(k, extra.get(k));
        return J.o("response", J.GSON.toJson(J.o("head", J.o("responseTimestamp", String.valueOf(now())), "body", body)));
    }

    private Object paytmInit(Req r) {
        String id = "PTM" + now() + rnd.nextInt(1000);
        JsonObject o = newOrder("PAYTM", id, r.uid, J.num(r.q("amount")), new JsonObject());
        o.addProperty("txnToken", randomHex(16));
        return J.o("orderId", id, "txnToken", J.s(o, "txnToken"), "amount", o.get("amount"));
    }

    private Object paytmOtp(Req r) {
        JsonObject o = paytm(r);
        String m = J.s(r.json(), "mobileNumber").replace(" ", "");
        if (!MOBILE.matcher(m).matches()) return paytmAnswer(2, "Invalid mobile number", new JsonObject());
        o.addProperty("mobile", m);
        o.addProperty("otp", sendOtp(m, "Paytm"));
        return paytmAnswer(1, "OTP sent to " + m, new JsonObject());
    }

    private Object paytmValidate(Req r) {
        JsonObject o = paytm(r);
        if (J.s(o, "otp").isEmpty() || !J.s(o, "otp").equals(J.s(r.json(), "otp").trim())) return paytmAnswer(2, "Invalid OTP", new JsonObject());
        o.addProperty("linked", true);
        return paytmAnswer(1, "Paytm wallet linked", new JsonObject());
    }

    /** The linked wallet holds the session's amount once its owner has paid it (markPaid), nothing before. */
    private Object paytmBalance(Req r) {
        JsonObject o = paytm(r);
        if (!J.b(o, "linked")) return paytmAnswer(2, "Paytm wallet not linked", new JsonObject());
        return paytmAnswer(0, "Success", J.o("balanceInfo", J.o("value", J.b(o, "paid") ? J.d(o, "amount") : 0.0, "currency", "INR")));
    }

    private Object paytmTransaction(Req r) {
        JsonObject o = paytm(r), req = J.obj(r.json(), "incomingRequest");
        if (!J.b(o, "linked")) return paytmAnswer(2, "Paytm wallet not linked", new JsonObject());
        if (!J.b(o, "applied")) {
            checkPayment(req, r.uid);
            o.add("request", req);
            o.addProperty("pending", true);
        }
        if (J.b(o, "paid")) apply(o);
        boolean ok = J.b(o, "applied");
        return J.o("response", J.GSON.toJson(J.o("ORDERID", J.s(o, "id"), "TXNAMOUNT", J.s(o, "amount"), "RESPCODE", ok ? 1 : 400,
                "STATUS", ok ? "TXN_SUCCESS" : "PENDING", "RESPMSG", ok ? "Txn Success" : "Payment not yet completed in Paytm")));
    }

    private Object mobikwik(Req r) {
        JsonObject b = r.json();
        checkPayment(b, r.uid);
        String id = "MBK" + now() + rnd.nextInt(1000);
        newOrder("MOBIKWIK", id, r.uid, amountOf(b), b);
        return J.o("orderId", id, "mobikwikUrl", base + "mobikwik-wallet/pay/" + id);
    }

    /** The page the app's WebView opens: on to .../response/success once paid, else it waits and reloads. */
    private Object mobikwikPage(Req r) {
        // MobiKwik's hosted page takes the payment itself, but nothing on this page can pay. Only
        // markPaid applies a MOBIKWIK order, and then the next reload redirects to the success
        // response. Until then the meta refresh reloads the page every two seconds. An id that is
        // unknown, or that belongs to another kind of order, goes straight to the fail response.
        JsonObject o = orders.get(r.p("id"));
        if (o == null || !"MOBIKWIK".equals(J.s(o, "kind"))) return Res.redirect(base + "mobikwik-wallet/response/fail?orderId=" + r.p("id"));
        if (J.b(o, "applied")) return Res.redirect(base + "mobikwik-wallet/response/success?orderId=" + r.p("id"));
        return Res.html("<html><head><meta http-equiv=\"refresh\" content=\"2\"></head><body><h3>MobiKwik</h3><p>Pay Rs "
                + J.s(o, "amount") + " for order " + r.p("id") + "; waiting for payment.</p></body></html>");
    }

    private Object simplSaveToken(Req r) {
        String token = r.q("token");
        if (token.isEmpty()) return J.o("isSuccess", false, "userToken", "");
        me(r).addProperty("simplToken", token);
        return J.o("isSuccess", true, "userToken", token);
    }

    private JsonArray paymentWallets() {
        List<JsonObject> l = J.objs(J.arr(seed, "paymentWallets"));
        l.sort(Comparator.comparingInt(o -> J.i(o, "sequenceId")));
        return J.a(l);
    }

    private String defaultWallet(JsonObject u) {
        if (!J.s(u, "defaultWalletType").isEmpty()) return J.s(u, "defaultWalletType");
        for (JsonObject w : J.objs(paymentWallets())) if (J.b(w, "isEnabled")) return J.s(w, "paymentWalletType");
        return "RAZORPAY";
    }

    private Object setDefaultWallet(Req r) {
        String type = r.q("walletType");
        for (JsonObject w : J.objs(paymentWallets()))
            if (J.b(w, "isEnabled") && J.s(w, "paymentWalletType").equals(type)) {
                me(r).addProperty("defaultWalletType", type);
                return J.o("walletType", type);
            }
        throw bad("Unknown payment method");
    }

    // ---------------------------------------------------------------- tariff, plans, subscriptions, coupons, offers

    private static List<JsonObject> activeOnly(Iterable<JsonObject> items) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : items) if (!o.has("active") || J.b(o, "active")) {
            JsonObject c = o.deepCopy();
            c.addProperty("groupPlan", J.b(o, "isGroupPlan"));
            l.add(c);
        }
        return l;
    }

    private JsonObject tariff() {
        JsonObject t = J.obj(seed, "tariff").deepCopy();
        List<JsonObject> ps = new ArrayList<>();
        for (JsonObject p : activeOnly(plans.values()))
            if (!J.b(p, "isGroupPlan")) // the tariff lists the solo rates by period; family plans are sold on their own page
                ps.add(J.pick(p, "id", "name", "period", "amount", "actualAmount", "interval", "discount"));
        t.add("plans", J.a(ps));
        t.addProperty("securityDeposit", cfgNum("securityDeposit", 299));
        t.addProperty("gstPercent", cfgNum("gstPercent", 18));
        return t;
    }

    private static boolean subActive(JsonObject s) {
        return J.l(s, "startAt") <= now() && now() < J.l(s, "endAt");
    }

    /** The user's own running subscription, or that of an account the user's mobile is a member of. */
    private JsonObject activeSubscription(JsonObject u) {
        if (u == null) return null;
        for (JsonObject s : subscriptions) {
            if (!subActive(s)) continue;
            if (J.s(s, "userId").equals(J.s(u, "id"))) return s;
            for (JsonObject m : J.objs(J.arr(accounts.get(J.s(s, "accountId")), "members")))
                if (J.s(m, "member").equals(J.s(u, "mobile"))) return s;
        }
        return null;
    }

    private JsonObject accountJson(JsonObject acc, String viewer) {
        JsonObject sub = null;
        for (JsonObject s : subscriptions) if (J.s(s, "accountId").equals(J.s(acc, "id")) && (sub == null || subActive(s))) sub = s;
        JsonObject plan = sub == null ? new JsonObject() : plans.get(J.s(sub, "planId"));
        List<JsonObject> members = new ArrayList<>();
        String viewerType = "ACCOUNT_MEMBER";
        for (JsonObject m : J.objs(J.arr(acc, "members"))) {
            JsonObject o = m.deepCopy(), u = userByMobile(J.s(m, "member"));
            if (u != null && J.s(u, "id").equals(viewer)) viewerType = J.s(m, "membershipType");
            o.addProperty("displayName", u == null || fullName(u).isEmpty() ? J.s(m, "member") : fullName(u));
            String pic = "";
            if (u != null) for (JsonObject a : assets.values()) if (J.s(a, "parentId").equals(J.s(u, "id")) && "PROFILE".equals(J.s(a, "type"))) pic = J.s(a, "imageUrl");
            o.add("user", u == null ? J.o("mobile", J.s(m, "member"), "profilePicUrl", "") : J.o("id", J.s(u, "id"),
                    "firstName", J.s(u, "firstName"), "lastName", J.s(u, "lastName"), "mobile", J.s(u, "mobile"), "profilePicUrl", pic));
            members.add(o);
        }
        return J.o("id", J.s(acc, "id"), "adminUserId", J.s(acc, "adminUserId"), "memberLimit", Math.max(1, J.i(plan, "memberLimit")),
                "membershipType", viewerType, "members", J.a(members));
    }

    private JsonObject subscriptionJson(JsonObject s, String viewer) {
        JsonObject plan = plans.get(J.s(s, "planId")).deepCopy();
        plan.addProperty("groupPlan", J.b(plan, "isGroupPlan"));
        plan.add("accountDto", accountJson(accounts.get(J.s(s, "accountId")), viewer));
        JsonObject o = s.deepCopy();
        o.addProperty("active", subActive(s));
        o.add("plan", plan);
        return o;
    }

    /** Oldest first: the app keeps the last entry's state. */
    private Object subscriptionsOf(Req r) {
        JsonObject u = me(r), shared = activeSubscription(u);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject s : subscriptions) if (J.s(s, "userId").equals(r.uid) || s == shared) l.add(subscriptionJson(s, r.uid));
        l.sort(Comparator.comparing((JsonObject o) -> J.b(o, "active")).thenComparingLong(o -> J.l(o, "startAt")));
        return J.a(l);
    }

    private boolean couponOk(JsonObject c, String uid, String scope, String city, String pincode) {
        if (c == null || (c.has("active") && !J.b(c, "active")) || !scope.equalsIgnoreCase(J.s(c, "scope"))) return false;
        if (!J.s(c, "expiredDate").isEmpty() && J.day(now()).compareTo(J.s(c, "expiredDate")) > 0) return false;
        if (!city.isEmpty() && J.arr(c, "cities").size() > 0 && !containsIgnoreCase(J.arr(c, "cities"), city)) return false;
        if (!pincode.isEmpty() && J.arr(c, "pincodes").size() > 0 && !containsIgnoreCase(J.arr(c, "pincodes"), pincode)) return false;
        int limit = c.has("perUserLimit") ? J.i(c, "perUserLimit") : 1;
        return uid == null || couponUses.getOrDefault(uid + "|" + J.s(c, "code"), 0) < limit;
    }

    private static boolean containsIgnoreCase(JsonArray a, String v) {
        for (JsonElement e : a) if (e.getAsString().equalsIgnoreCase(v.trim())) return true;
        return false;
    }

    private static double couponDiscount(JsonObject c, double amount) {
        double off = "PERCENT".equalsIgnoreCase(J.s(c, "type")) ? amount * J.d(c, "value") / 100 : J.d(c, "value");
        return Math.min(off, amount);
    }

    private void useCoupon(String uid, JsonObject c) {
        couponUses.merge(uid + "|" + J.s(c, "code"), 1, Integer::sum);
    }

    private static JsonObject couponJson(JsonObject c) {
        JsonObject o = J.pick(c, "id", "type", "value", "name", "description", "code", "availableDuration", "scope");
        o.addProperty("expiredDate", J.s(c, "expiredDate"));
        return o;
    }

    private Object validCoupons(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : coupons.values())
            if (couponOk(c, r.uid, J.s(c, "scope"), r.q("city"), r.q("pincode"))) l.add(couponJson(c));
        return J.a(l);
    }

    private Object validate(Req r, String scope) {
        JsonObject c = coupons.get(r.q("code").toUpperCase(Locale.ROOT));
        if (!couponOk(c, r.uid, scope, r.q("city"), r.q("pincode")))
            return J.o("code", "INVALID_COUPON", "message", "This coupon is not valid");
        return J.o("code", "VALID_COUPON", "message", "Coupon applied", "couponModel", couponJson(c));
    }

    private List<JsonObject> offers(JsonObject u) {
        boolean fresh = J.b(walletJson(u), "newUser");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : J.objs(J.arr(seed, "offers")))
            if (!J.b(o, "newUsersOnly") || fresh) l.add(J.pick(o, "id", "name", "header", "description", "imageUri", "url"));
        return l;
    }

    // ---------------------------------------------------------------- cable

    private JsonObject liveCable(String uid, String deviceId) {
        for (JsonObject c : cableSessions)
            if (J.s(c, "userId").equals(uid) && J.l(c, "expiresAt") > now() && (deviceId == null || J.s(c, "deviceId").equals(deviceId))) return c;
        return null;
    }

    private Object cableActive(Req r) {
        JsonObject c = liveCable(r.uid, null);
        if (c == null) return J.o("sessionActive", false, "passCode", "");
        return J.o("sessionActive", true, "passCode", J.s(c, "passCode"), "deviceId", J.s(c, "deviceId"), "expiresAt", J.l(c, "expiresAt"));
    }

    /** cable/{deviceId}/{planId or interval}: opens a session (its price comes off the wallet) and gives its pass code. */
    private Object cablePass(Req r) {
        String dev = r.p("deviceId");
        boolean known = false;
        for (JsonObject d : J.objs(J.arr(seed, "cableDevices"))) if (J.s(d, "deviceId").equals(dev)) known = true;
        if (!known) throw notFound("Invalid cable device");
        JsonObject plan = cablePlans.get(r.p("plan"));
        if (plan == null) for (JsonObject p : cablePlans.values()) if (J.s(p, "interval").equals(r.p("plan"))) plan = p;
        if (plan == null) throw notFound("Plan not found");
        JsonObject c = liveCable(r.uid, dev);
        if (c == null) {
            double price = J.d(plan, "actualAmount");
            if (balance(r.uid) < price) throw bad(LOW_BALANCE);
            long start = now(), hours = "DAILY".equalsIgnoreCase(J.s(plan, "period")) ? 24 : 1;
            String pass = String.format("%04d", Integer.parseInt(signature(dev, String.valueOf(start)).substring(0, 4), 16) % 10000);
            c = J.o("userId", r.uid, "deviceId", dev, "planId", J.s(plan, "id"), "passCode", pass, "startAt", start,
                    "expiresAt", start + Math.max(1, J.i(plan, "interval")) * hours * HOUR);
            cableSessions.add(c);
            post(r.uid, "DEBIT", price, "Shared cable", null, line("DEBIT", price, J.s(plan, "name") + " (" + dev + ")"));
        }
        return J.o("passCode", J.s(c, "passCode"), "deviceId", dev, "planId", J.s(c, "planId"), "expiresAt", J.l(c, "expiresAt"));
    }

    // ---------------------------------------------------------------- members

    private JsonObject ownAccount(Req r) {
        JsonObject acc = accounts.get(r.p("accountId"));
        if (acc == null) throw notFound("Account not found");
        if (!J.s(acc, "adminUserId").equals(r.uid)) throw new Err(403, "Only the account admin can manage members");
        return acc;
    }

    private Object addMember(Req r) {
        JsonObject acc = ownAccount(r), b = r.json();
        String m = mobile(b, "member");
        JsonObject view = accountJson(acc, r.uid);
        boolean active = false;
        for (JsonObject s : subscriptions) if (J.s(s, "accountId").equals(J.s(acc, "id")) && subActive(s)) active = true;
        if (!active) throw bad("Your subscription is not active");
        for (JsonObject x : J.objs(J.arr(acc, "members"))) if (J.s(x, "member").equals(m)) throw bad("This member is already added");
        if (J.arr(acc, "members").size() >= J.i(view, "memberLimit")) throw bad("Member limit reached for this plan");
        J.arr(acc, "members").add(J.o("id", newId(), "member", m, "memberType", J.s(b, "memberType").isEmpty() ? "MOBILE" : J.s(b, "memberType"),
                "membershipType", "ACCOUNT_MEMBER"));
        return accountJson(acc, r.uid);
    }

    private Object removeMember(Req r) {
        JsonObject acc = ownAccount(r);
        JsonArray members = J.arr(acc, "members");
        for (int i = 0; i < members.size(); i++) {
            JsonObject m = members.get(i).getAsJsonObject();
            if (!J.s(m, "id").equals(r.p("memberId"))) continue;
            if ("ACCOUNT_ADMIN".equals(J.s(m, "membershipType"))) throw bad("The account admin cannot be removed");
            members.remove(i);
            return accountJson(acc, r.uid);
        }
        throw notFound("Member not found");
    }

    // ---------------------------------------------------------------- app, partners

    /** The first message whose window (optional from/to, yyyy-MM-dd) holds today; none is []. */
    private JsonElement appMessage() {
        String today = J.day(now());
        for (JsonObject m : J.objs(J.arr(seed, "appMessages")))
            if ((J.s(m, "from").isEmpty() || J.s(m, "from").compareTo(today) <= 0) && (J.s(m, "to").isEmpty() || J.s(m, "to").compareTo(today) >= 0))
                return m;
        return new JsonArray();
    }

    private Object partnerRequest(Req r) {
        JsonObject b = r.json();
        require(J.s(b, "name"), "Please enter your name");
        if (!J.s(b, "mobile").trim().matches("^[0-9]{10}$")) throw bad("Please enter a valid mobile number");
        require(J.s(b, "businessName"), "Please enter your business name");
        String email = J.s(b, "email").trim();
        if (!email.isEmpty() && !email.contains("@")) throw bad("Please enter a valid email");
        JsonObject p = b.deepCopy();
        p.addProperty("id", newId());
        p.addProperty("userId", r.uid);
        p.addProperty("status", "PENDING");
        p.addProperty("createdDate", J.iso(now()));
        partners.add(p);
        return p;
    }

    // ---------------------------------------------------------------- support chat

    private JsonObject chatNode(String id) {
        return J.obj(J.obj(J.obj(seed, "supportChat"), "commands"), id);
    }

    private JsonObject say(String type, String msg) {
        return J.o("conversationType", type, "message", msg, "conversationTypeString", ("SYSTEM".equals(type) ? "Support: " : "Me: ") + msg);
    }

    private JsonArray commands(JsonArray ids) {
        JsonArray a = new JsonArray();
        for (JsonElement e : ids) {
            JsonObject n = chatNode(e.getAsString());
            a.add(J.o("id", e.getAsString(), "name", J.s(n, "name"), "response", J.s(n, "response")));
        }
        return a;
    }

    private Object newChat(JsonObject u) {
        JsonObject chat = J.obj(seed, "supportChat");
        String sid = newId();
        JsonArray start = J.arr(chat, "start");
        scs.put(sid, J.o("userId", J.s(u, "id"), "offered", start));
        return J.o("sessionId", sid, "conversations", J.a(Collections.singletonList(say("SYSTEM", fill(J.s(chat, "greeting"), u)))),
                "commands", commands(start));
    }

    /** Runs an offered command: echoes its label, answers (placeholders filled from state), offers its next commands. */
    private Object chatCommand(Req r) {
        JsonObject u = me(r), sess = scs.get(r.q("sessionId"));
        if (sess == null || !J.s(sess, "userId").equals(r.uid)) return newChat(u);
        if (!J.arr(sess, "offered").contains(J.el(r.q("id")))) throw bad("This option is no longer available");
        JsonObject n = chatNode(r.q("id"));
        JsonArray next = J.arr(n, "next");
        sess.add("offered", next);
        return J.o("sessionId", r.q("sessionId"), "conversations", J.a(Arrays.asList(say("USER", J.s(n, "response")),
                say("SYSTEM", fill(J.s(n, "reply"), u)))), "commands", commands(next));
    }

    private String fill(String text, JsonObject u) {
        String uid = J.s(u, "id");
        double[] t = totals(uid);
        JsonObject sub = activeSubscription(u);
        String rental = "You have no active rental right now.";
        List<JsonObject> act = rentalsOf(uid, ACTIVE), done = rentalsOf(uid, "completed");
        SimpleDateFormat hm = new SimpleDateFormat("hh:mm a", Locale.US);
        if (!act.isEmpty()) {
            JsonObject rt = act.get(0);
            String store = J.s(stores.get(J.s(rt, "rentStoreId")), "name");
            rental = is(rt, "reserved") ? "A power bank is reserved for you at " + store + " until " + hm.format(new Date(J.l(rt, "reservedUntil"))) + "."
                    : is(rt, "started") ? "Your rental from " + store + " is running since " + hm.format(new Date(J.l(rt, "startTime"))) + "."
                    : "A power bank is being released for you at " + store + ".";
        } else if (!done.isEmpty()) {
            JsonObject rt = done.get(done.size() - 1);
            rental += " Your last rental ended at " + J.s(stores.get(J.s(rt, "returnStoreId")), "name") + " and cost Rs " + J.text(J.d(rt, "amount")) + ".";
        }
        return text.replace("{firstName}", J.s(u, "firstName")).replace("{balance}", J.text(balance(uid)))
                .replace("{deposit}", J.text(t[3])).replace("{rental}", rental)
                .replace("{subscription}", sub == null ? "You have no active subscription." : "Your " + J.s(plans.get(J.s(sub, "planId")), "name")
                        + " plan is active until " + J.day(J.l(sub, "endAt")) + ".");
    }

    // ---------------------------------------------------------------- assets and uploads

    private JsonObject newAsset(String parent, String parentId, String type, String title, byte[] bytes, String contentType) {
        String id = newId();
        String url = base + "assets/" + id + "?parent=" + parent + "&pid=" + parentId + "&id=" + id;
        JsonObject a = J.o("id", id, "type", type, "title", title, "parent", parent, "parentId", parentId, "imageUrl", url,
                "url", url, "contentType", contentType, "size", bytes.length, "createdDate", J.iso(now()));
        assets.put(id, a);
        assetBytes.put(id, bytes);
        return a;
    }

    private static byte[] png(String seedText) {
        try {
            BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(seedText.hashCode() & 0xFFFFFF).getRGB();
            for (int x = 0; x < 96; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, (x + y) % 16 < 8 ? rgb : 0xFFFFFF);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object assetList(Req r) {
        String parent = r.q("parent").toUpperCase(Locale.ROOT), pid = r.q("pid");
        if (parent.equals("USER") && !pid.equals(r.uid)) throw new Err(403, "Access denied");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject a : assets.values()) if (J.s(a, "parent").equals(parent) && J.s(a, "parentId").equals(pid)) l.add(a);
        return J.a(l);
    }

    private Object assetContent(Req r) {
        JsonObject a = assets.get(r.p("id"));
        if (a == null) throw notFound("Asset not found");
        return new Res(200, J.s(a, "contentType"), assetBytes.get(r.p("id")));
    }

    private Object deleteAsset(Req r) {
        JsonObject a = assets.get(r.p("id"));
        if (a == null || !"USER".equals(J.s(a, "parent")) || !J.s(a, "parentId").equals(r.uid)) throw notFound("Asset not found");
        assets.remove(r.p("id"));
        assetBytes.remove(r.p("id"));
        return a;
    }

    private static String assetType(String type) {
        String t = type.toUpperCase(Locale.ROOT);
        if (!t.matches("PROFILE|BANNER|AADHAR_CARD|PAN_CARD|DRIVING_LICENCE")) throw bad("Invalid document type");
        return t;
    }

    private Object upload(Req r) {
        if (!"USER".equalsIgnoreCase(r.q("parent")) || !r.q("parentId").equals(r.uid)) throw new Err(403, "Access denied");
        String type = assetType(r.q("type"));
        for (Multipart.Part p : Multipart.parse(r))
            if (p.filename != null && p.data.length > 0)
                return newAsset("USER", r.uid, type, r.q("title"), p.data, p.type.isEmpty() || p.type.contains("*") || p.type.startsWith("multipart") ? "image/jpeg" : p.type);
        throw bad("Please choose a file to upload");
    }

    // ---------------------------------------------------------------- Google Places (autocomplete, details)

    /** Known places: the seed's places and every store, with a place id each. */
    private List<JsonObject> places() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : J.objs(J.arr(seed, "places"))) l.add(p);
        for (JsonObject s : stores.values())
            l.add(J.o("placeId", "store-" + J.s(s, "id"), "description", J.s(s, "name") + ", " + J.s(s, "address") + ", " + J.s(s, "city"),
                    "lat", J.d(s, "lat"), "lng", J.d(s, "lng")));
        return l;
    }

    /**
     * Google's Place Autocomplete needs an API key (it answers REQUEST_DENIED without one) and
     * predicts from Google's own place data. Its predictions carry terms, types,
     * matched_substrings and secondary_text. Here the key, location bias and session token are not
     * read. Only the seed places and the stores from places() are searched. Each prediction holds
     * just description, place_id, an extra camel-case placeId and main_text. A place matches when
     * its description contains every word of the input, in any order and ignoring case: "main st,
     * north" splits into "main", "st" and "north", and all three must occur.
     */
    private Object autocomplete(Req r) {
        String input = r.q("input").toLowerCase(Locale.ROOT);
        if (input.isEmpty()) return J.o("predictions", new JsonArray(), "status", "INVALID_REQUEST");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : places()) {
            boolean all = true;
            for (String w : input.split("[\\s,]+")) if (!w.isEmpty() && !J.s(p, "description").toLowerCase(Locale.ROOT).contains(w)) all = false;
            if (all) l.add(J.o("description", J.s(p, "description"), "place_id", J.s(p, "placeId"), "placeId", J.s(p, "placeId"),
                    "structured_formatting", J.o("main_text", J.s(p, "description").split(",")[0])));
        }
        return J.o("predictions", J.a(l), "status", l.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private Object placeDetails(Req r) {
        for (JsonObject p : places())
            if (J.s(p, "placeId").equals(r.q("place_id")))
                return J.o("result", J.o("place_id", J.s(p, "placeId"), "formatted_address", J.s(p, "description"),
                        "geometry", J.o("location", J.o("lat", J.d(p, "lat"), "lng", J.d(p, "lng")))), "status", "OK");
        return J.o("status", r.q("place_id").isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
    }

    // ---------------------------------------------------------------- Google Directions

    /** A route along the street grid: origin, the corner at the origin's latitude and the destination's longitude, destination. */
    private Object directions(Req r) {
        // The Directions API routes along real roads. It accepts an address or a place id as well
        // as coordinates. Its legs carry distance, duration, addresses and locations, and its
        // steps carry instructions and durations. Here origin and destination must each be
        // "lat,lng"; any other form gives INVALID_REQUEST, and no key or travel mode is read. The
        // single leg has two straight steps whose only fields are a polyline and a distance value
        // in meters, with no text form. The first step runs along the origin's latitude to the
        // destination's longitude, the second runs along that longitude, and the overview polyline
        // joins all three points.
        String[] o = r.q("origin").split(","), d = r.q("destination").split(",");
        if (o.length != 2 || d.length != 2 || Double.isNaN(J.num(o[0])) || Double.isNaN(J.num(o[1]))
                || Double.isNaN(J.num(d[0])) || Double.isNaN(J.num(d[1])))
            return J.o("routes", new JsonArray(), "status", "INVALID_REQUEST", "error_message", "Invalid request. Invalid 'origin' or 'destination' parameter.");
        double[] a = {J.num(o[0]), J.num(o[1])}, corner = {J.num(o[0]), J.num(d[1])}, b = {J.num(d[0]), J.num(d[1])};
        JsonArray steps = new JsonArray();
        steps.add(J.o("polyline", J.o("points", polyline(a, corner)), "distance", J.o("value", Math.round(distance(a[0], a[1], corner[0], corner[1])))));
        steps.add(J.o("polyline", J.o("points", polyline(corner, b)), "distance", J.o("value", Math.round(distance(corner[0], corner[1], b[0], b[1])))));
        return J.o("routes", J.a(List.of(J.o("legs", J.a(List.of(J.o("steps", steps))),
                "overview_polyline", J.o("points", polyline(a, corner, b))))), "status", "OK");
    }

    /** Google's encoded polyline: zig-zag deltas in 1e-5 degrees, 5-bit chunks offset by 63. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
