/*
 * Creates one preferences store and one API client when the module is built, then hands out those
 * same instances, plus the application as its Context, for the component's singleton bindings.
 */
package com.cyvazo.dagger;

import android.content.Context;

import com.cyvazo.retrofit.APICall;
import com.cyvazo.retrofit.APICallImpl;
import com.cyvazo.utils.MyPrefs;
import com.cyvazo.utils.MyPrefsImpl;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class DModule {
    private MyApplication mApplication;
    private APICall api;
    private MyPrefs prefs;

    public DModule(MyApplication application) {
        // If a step throws, the error is only printed and any field not yet set stays null. A
        // later provide call for that field then fails the factory's null check.
        try {
            mApplication = application;
            prefs = new MyPrefsImpl(mApplication.getApplicationContext());
            api = new APICallImpl();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Provides
    @Singleton
    Context provideApplicationContext() {
        return mApplication;
    }

    @Provides
    @Singleton
    MyPrefs providePrefs() {
        return prefs;
    }

    @Provides
    @Singleton
    APICall provideAPI() {
        return api;
    }
}
