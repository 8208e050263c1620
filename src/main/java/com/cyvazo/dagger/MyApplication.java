/*
 * At process start, builds the dependency component, restores the stored token and user id into
 * the HTTP layer, and initialises the Simpl SDK. forceLogout clears the stored preferences and
 * restarts the app at the splash screen in a fresh task. Other code reaches the instance through
 * appInstance or from(context), and the component through getComponent.
 */
package com.cyvazo.dagger;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.cyvazo.BuildConfig;
import com.cyvazo.activities.home.HomeActivity;
import com.cyvazo.activities.splash.SplashActivity;
import com.cyvazo.activities.splash.entry.SplashFragment;
import com.cyvazo.retrofit.API;
import com.cyvazo.retrofit.WebAPI;
import com.cyvazo.utils.MyPrefs;
import com.cyvazo.utils.MyPrefsImpl;
import com.simpl.android.zeroClickSdk.Simpl;

public class MyApplication extends MultiDexApplication {

    public static MyApplication appInstance;
    private DComponent mComponent;

    /**
     * Casts the application context, so it works only while the running Application is this class.
     */
    public static MyApplication from(Context context) {
        return (MyApplication) context.getApplicationContext();
    }

    public void forceLogout() {
        // Relies on appInstance, so it needs onCreate to have finished. Preferences are cleared
        // before the restart intent is built.
        resetPreferences();
        if (HomeActivity.Companion.getHomeActivity() != null)
            HomeActivity.Companion.getHomeActivity().homeMenuselection();
        SplashFragment.delay = -1;
        Intent intent = new Intent(MyApplication.appInstance.getApplicationContext(), SplashActivity.class);
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TASK
        // discards the existing back stack, so no screen from the previous session stays behind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    private void resetPreferences() {
        MyPrefs myPrefs = new MyPrefsImpl(MyApplication.appInstance.getApplicationContext());
        myPrefs.reset();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new WebAPI();

        setComponent();

        // setComponent runs before the token is read. API.setToken also drops any cached Retrofit,
        // so the first request builds its client with the stored token. appInstance is assigned
        // only afterwards, so forceLogout before this point would find it null.
        MyPrefs myPrefs = new MyPrefsImpl(this);
        API.setToken(myPrefs.get(MyPrefs.Key.AUTH_TOKEN), myPrefs.get(MyPrefs.Key.USER_ID));
        appInstance = this;

        initializeSimplGateway();
    }

    private void initializeSimplGateway() {

        // Simpl SDK initialisation
        Simpl.init(this);

        // Use the sandbox outside production builds.
        if (!BuildConfig.IS_PRODUCTION)
            Simpl.getInstance().runInSandboxMode();
    }


    public void setComponent() {
        mComponent = DaggerDComponent.builder().dModule(new DModule(this)).build();
        mComponent.inject(this);
    }

    public DComponent getComponent() {
        return mComponent;
    }


}
