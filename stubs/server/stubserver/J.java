/*
 * Builds Gson objects and arrays from plain Java values and reads fields with fallbacks (empty
 * string, 0, false, an empty object or array) when a key is missing or null; it also formats times
 * in UTC.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** JSON and date helpers for the stand-in server: build objects and arrays, read fields with defaults. */
final class J {
    private J() {
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Object from alternating key, value pairs; values go through el(). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray a(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object v : items) a.add(el(v));
        return a;
    }

    /** Whole doubles are written as integers, so Int readers (Gson's nextInt, toInt()) accept them. */
    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        }
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Iterable) return a((Iterable<?>) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonElement get(JsonElement e, String k) {
        if (e == null || !e.isJsonObject()) return null;
        JsonElement v = e.getAsJsonObject().get(k);
        return v == null || v.isJsonNull() ? null : v;
    }

    static String s(JsonElement e, String k) {
        JsonElement v = get(e, k);
        return v == null ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    static double d(JsonElement e, String k) {
        return num(s(e, k));
    }

    static long l(JsonElement e, String k) {
        JsonElement v = get(e, k);
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsNumber().longValue();
        return (long) d(e, k);
    }

    static int i(JsonElement e, String k) {
        return (int) l(e, k);
    }

    static boolean b(JsonElement e, String k) {
        JsonElement v = get(e, k);
        return v != null && v.isJsonPrimitive() && "true".equalsIgnoreCase(v.getAsString());
    }

    static JsonObject obj(JsonElement e, String k) {
        JsonElement v = get(e, k);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : new JsonObject();
    }

    static JsonArray arr(JsonElement e, String k) {
        JsonElement v = get(e, k);
        return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
    }

    static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) l.add(e.getAsJsonObject());
        return l;
    }

    /** Copy of o restricted to the given keys (missing keys are skipped). */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) if (o.has(k)) r.add(k, o.get(k).deepCopy());
        return r;
    }

    static double num(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A number as the app shows it: "170" or "12.5". */
    static String text(double d) {
        return el(money(d)).getAsString();
    }

    static double money(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String iso(long ms) {
        return fmt("yyyy-MM-dd'T'HH:mm:ss.SSSZ", ms);
    }

    static String zulu(long ms) {
        return fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", ms);
    }

    static String day(long ms) {
        return fmt("yyyy-MM-dd", ms);
    }

    private static String fmt(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }
}
