/*
 * Declares the app's key-value preference store, with typed getters and setters addressed by the
 * Key enum, raw string-keyed access for store entries, and storage of whole objects as JSON text.
 * MyPrefsImpl keeps all of it in one SharedPreferences file. In that file, setUser, reset and
 * clearAll each change several entries together.
 */
package com.cyvazo.utils;

import com.google.gson.JsonElement;

public interface MyPrefs {

    void setStore(String key, String value);

    void setUser(JsonElement user);

    void reset();

    String get(Key key);

    String getStore(String key);

    String get(String key, String def);

    int getInt(Key key);

    long getLong(Key key);

    float getFloat(Key key);

    boolean getBoolean(Key key);

    <T> T get(Key key, Class<T> classType);

    boolean set(Key key, Object value);

    void set(Key key, String value);

    void set(Key key, int value);

    void set(Key key, long value);

    void set(Key key, float value);

    void set(Key key, boolean value);

    void clearAll();

    /**
     * Each constant's name() is the literal storage key in MyPrefsImpl, so renaming a constant
     * leaves its saved value unreachable.
     */
    enum Key {
        PROFILE,
        AUTH_TOKEN,
        USER_ID,
        PERMISSIONCOUNT,
        ISLOGIN,
        MOBILE,
        ASSETS,
        PROFILEID,
        PROFILEIMAGE,
        RENTSTARTTIME,
        RENTPOWERBANKID,
        RESERVED_ID,
        RESERVED_STOREID,
        STORE_ID_NAME,
        REVIEW_RENTALID,
        SECURITYDEPOSIT,
        WALLET,
        FRESHDESKID,
        FIREBASEID,
        SUBSRIBEDLIST,
        SUBSCRIPTIONLIST,
        IS_SUBSCRIBED_USER,
        SUBSCRIBED_DATA,
        SUBSCRIBED_PERIOD,
        TARIFF,
        IS_PERMISSION_ASKED,
        IS_DEPOSIT_REQUIRED,
        IS_NEW_USER,
        SUBSCRIBED_ID,
        IS_SIGNUP_USER,
        IS_OPEN_FIRST_TIME,
        DEFAULT_PAYMENT_CONROLLER,
        LAST_RATE_DIALOG_SHOWN_TIME,
        IS_BANNER_ALREADY_SHOWN_FOR_THIS_SESSION
    }
}
