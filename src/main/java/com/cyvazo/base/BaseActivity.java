/*
 * Base class for the app's activities. onCreate injects api and myPrefs, registers a local
 * receiver that resets preferences and restarts at splash, and checks Google Play services.
 * Between onResume and onPause, a connectivity receiver keeps the shared static HAS_CONNECTION
 * flag current and tells HomeActivity to refresh. onPause stores the granted-permission count, and
 * the next onResume compares against it to detect a revoked permission and restart. onDestroy
 * cancels the API calls tagged with apiClass, which getApiClass sets.
 */
package com.cyvazo.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cyvazo.activities.home.HomeActivity;
import com.cyvazo.activities.splash.SplashActivity;
import com.cyvazo.activities.splash.entry.SplashFragment;
import com.cyvazo.dagger.MyApplication;
import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.MyPrefs;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the simple class name of the last activity passed to getApiClass. It stays null until
     * that call, and in that case onDestroy cancels nothing.
     */
    public String apiClass;
    private MobileDataStateChangedReceiver mobileDataReceiver;
    @Inject
    public APICall api;
    @Inject
    public MyPrefs myPrefs;
    /**
     * Set to this in onCreate; the inner receivers use it to finish or notify this activity.
     */
    private Activity mContext;
    /**
     * Clears every preference and sends the user back to splash with no splash delay. Each live
     * activity has its own receiver, so each one finishes itself; each also starts splash, and
     * CLEAR_TASK drops the ones started before, so a single splash is left.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            myPrefs.reset();
            SplashFragment.delay = 0;
            startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
            mContext.finish();
        }
    };

    /**
     * Static, so all activities share one value. It is false until a connectivity broadcast
     * reaches some resumed activity.
     */
    protected static boolean HAS_CONNECTION = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Injection must come before registering the receiver, because its onReceive calls
        // myPrefs.reset().
        MyApplication.from(this).getComponent().inject(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("BROADCAST_UPDATE_PAYMENTS_LINKS"));
        // The result is ignored: when the device is unsupported, checkPlayServices finishes the
        // activity, but onCreate still returns normally.
        checkPlayServices();
    }

    public APICall getApiClass(Activity activity) {
        apiClass = activity.getClass().getSimpleName();
        return api;
    }

    public void hideSoftKeyboard(View focussedView) {
        if (focussedView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focussedView.getWindowToken(), 0);
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view == null) {
            // With nothing focused, a throwaway View is created so that hideSoftKeyboard receives
            // a non-null view.
            view = new View(this);
        }
        hideSoftKeyboard(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideKeyboard();
        // This pairs with the registration in onCreate; without it, the local receiver would keep
        // acting for a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        try {
            if (api != null && apiClass != null) {
                api.cancelAllCall(apiClass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Transition inflateTrans(int resource) {
        return TransitionInflater.from(this).inflateTransition(resource);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first, comparing the count saved at the last pause with the current grants before
        // the connectivity receiver is registered.
        checkPermissionChange();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A new receiver is registered on each resume and unregistered in onPause, so at most one
        // is active while the activity is in the foreground.
        mobileDataReceiver = new MobileDataStateChangedReceiver();
        registerReceiver(mobileDataReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The count is saved before the receiver is removed, so the next onResume compares
            // against the grants as they stood at this pause.
            myPrefs.set(MyPrefs.Key.PERMISSIONCOUNT, getGrantedPermissions());
            if (mobileDataReceiver != null) {
                unregisterReceiver(mobileDataReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=========================Network Change=====================================
    private class MobileDataStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Any status other than wifi or mobile comes back as TYPE_NOT_CONNECTED. For
                // example, an ethernet network sets HAS_CONNECTION to false.
                int status = NetworkUtil.getConnectivityStatus(context);
                if (status == NetworkUtil.TYPE_WIFI) {
                    HAS_CONNECTION = true;
                } else if (status == NetworkUtil.TYPE_MOBILE) {
                    HAS_CONNECTION = true;
                } else if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                    HAS_CONNECTION = false;
                }
                // Only HomeActivity is told to refresh; other activities just update the shared
                // flag.
                if (mContext instanceof HomeActivity) {
                    ((HomeActivity) mContext).updateNetwork();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Maps the active network to 1 for wifi and 2 for mobile. Any other type, or no active
     * network, gives 0.
     */
    public static class NetworkUtil {
        final static int TYPE_WIFI = 1;
        final static int TYPE_MOBILE = 2;
        final static int TYPE_NOT_CONNECTED = 0;


        static int getConnectivityStatus(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }

            return TYPE_NOT_CONNECTED;
        }
    }


    private void checkPermissionChange() {
        // Only a drop restarts the app. For example, 5 stored and 4 granted now triggers a
        // restart, while a new grant does not. HomeActivity reopens itself; any other activity
        // reopens SplashActivity.
        if (myPrefs.getInt(MyPrefs.Key.PERMISSIONCOUNT) > getGrantedPermissions()) {
            startActivity(new Intent(this, mContext instanceof HomeActivity ? HomeActivity.class : SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // The new count is stored before finishing, so the relaunched activity's own check
            // finds no drop and does not restart again.
            myPrefs.set(MyPrefs.Key.PERMISSIONCOUNT, getGrantedPermissions());
            // finishAffinity closes this activity and those below it in the task, leaving the
            // newly started one.
            finishAffinity();
        }
    }

    /**
     * Counts requested permissions whose flags carry the GRANTED bit. If any exception is thrown,
     * the count reached so far is returned.
     */
    private int getGrantedPermissions() {
        List<String> permissions = new ArrayList<>();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int p = 0; p < packageInfo.requestedPermissions.length; p++) {
                if ((packageInfo.requestedPermissionsFlags[p] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    permissions.add(packageInfo.requestedPermissions[p]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permissions.size();
    }

    private boolean checkPlayServices() {
        // This request code is passed with the error dialog, and the dialog's result is reported
        // back under it.
        int MY_REQ_CODE = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // A resolvable error shows the Play services dialog and keeps the activity open; any
            // other error finishes it. Both paths return false.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, MY_REQ_CODE).show();
            } else {
                Log.i("BASE ACTIVITY", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
