/*
 * Persists preferences in a private SharedPreferences file named after the app_name string. Each
 * value is written with apply(), so reads see it at once and it is saved to disk in the
 * background. Typed getters fall back to an empty string, 0 or false, and objects round-trip as
 * Gson JSON strings. setUser and reset also push the login token and user id into API, which keeps
 * the network layer in step with the stored session.
 */
package com.cyvazo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cyvazo.R;
import com.cyvazo.retrofit.API;

public class MyPrefsImpl implements MyPrefs {

    private SharedPreferences myPrefs;

    public MyPrefsImpl(Context context) {
        myPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Override
    public void setStore(String key, String value) {
        // Raw keys share the file with the Key entries, so a raw key equal to a Key name
        // overwrites that entry.
        Log.d("tag", "Adding Prefs STORE: " + key + " > " + value);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(key,value);
        editor.apply();
    }

    @Override
    public void set(Key key, String value) {
        Log.d("tag","Adding Prefs : " + key.name() +" > "+ (key == Key.AUTH_TOKEN ? "***" : value));
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(key.name(),value);
        editor.apply();
    }

    @Override
    public void set(Key key, int value) {
        Log.d("tag", "Adding Prefs : " + key.name() + " > " + value);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putInt(key.name(),value);
        editor.apply();
    }

    @Override
    public void set(Key key, long value) {
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putLong(key.name(),value);
        editor.apply();
    }
    @Override
    public void set(Key key, float value) {
        Log.d("tag", "Adding Prefs : " + key.name() + " > " + value);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putFloat(key.name(), value);
        editor.apply();
    }
    @Override
    public void set(Key key, boolean value) {
        Log.d("tag", "Adding Prefs : " + key.name() + " > " + value);
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putBoolean(key.name(),value);
        editor.apply();
    }

    @Override
    public void setUser(JsonElement json) {
        // Expects a body shaped as data.token plus data.user with id and mobile. A missing member
        // yields null from Gson, and the chained call then throws NullPointerException. Token and
        // id are stored before API.setToken reads them back, which works because apply() updates
        // memory at once. PROFILE goes through the Object overload and is saved as the user's JSON
        // text.
        JsonObject user = json.getAsJsonObject().get("data").getAsJsonObject().get("user").getAsJsonObject();

        set(Key.AUTH_TOKEN, json.getAsJsonObject().get("data").getAsJsonObject().get("token").getAsString());
        set(Key.USER_ID, user.get("id").getAsString());
        API.setToken(get(Key.AUTH_TOKEN), get(Key.USER_ID));
        set(Key.PROFILE, user);
        set(Key.MOBILE, user.get("mobile").getAsString());
    }

    @Override
    public String get(Key key) {
        return myPrefs.getString(key.name(), "");
    }

    public String getStore(String key){
        return myPrefs.getString(key, "");
    }

    @Override
    public String get(String key, String def) {
        return myPrefs.getString(key, def);
    }

    @Override
    public int getInt(Key key) {
        return myPrefs.getInt(key.name(), 0);
    }
    @Override
    public long getLong(Key key) {
        return myPrefs.getLong(key.name(), 0);
    }
    @Override
    public float getFloat(Key key) {
        Log.d("tag", "Get Prefs : " + key.name() + " > " + myPrefs.getFloat(key.name(), 0));
        return myPrefs.getFloat(key.name(), 0);
    }
    @Override
    public boolean getBoolean(Key key) {
        return myPrefs.getBoolean(key.name(), false);
    }

    @Override
    public <T> T get(Key key, Class<T> classType) {
        // For an absent key, get(key) gives an empty string, and Gson returns null for empty
        // input.
        return new Gson().fromJson(get(key), classType);
    }

    @Override
    public boolean set(Key key, Object value) {
        // Compares the new JSON with the stored string. Saving an unchanged profile returns false
        // and skips the write, while any differing serialization is stored and returns true.
        String jsonString = new Gson().toJson(value);
        if (get(key).equals(jsonString))
            return false;

        set(key, jsonString);
        return true;
    }

    @Override
    public void clearAll() {
        // keep the permission-asked flag across a full clear
        boolean isEverAsked = getBoolean(Key.IS_PERMISSION_ASKED);
        // The flag is read before clear(), because afterwards getBoolean would return the default
        // false and the flag would be lost.
        myPrefs.edit().clear().apply();
        set(Key.IS_PERMISSION_ASKED, isEverAsked);
    }

    @Override
    public void reset() {
        // clearAll runs first, so the permission-asked flag survives a reset as well.
        clearAll();
        API.setToken("", "");
    }
}
