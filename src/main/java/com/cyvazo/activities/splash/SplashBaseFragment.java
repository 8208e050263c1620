/*
 * Base class for fragments hosted by SplashActivity. It keeps the cast host in splashActivity and
 * forwards fragment replacement to it. startHomeActivity sets IS_OPEN_FIRST_TIME, opens
 * HomeActivity and closes the splash.
 */
package com.cyvazo.activities.splash;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvazo.activities.home.HomeActivity;
import com.cyvazo.base.BaseFragment;
import com.cyvazo.utils.MyPrefs;

import java.util.Objects;

public class SplashBaseFragment extends BaseFragment {
    public SplashActivity splashActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // With a different host the cast fails and is printed; splashActivity stays null, so
            // replaceFragment would then throw a NullPointerException.
            splashActivity = (SplashActivity) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startHomeActivity() {
        myPrefs.set(MyPrefs.Key.IS_OPEN_FIRST_TIME, true);
        Intent intent = new Intent(getActivity(), HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing the splash keeps Back in HomeActivity from returning to it; requireNonNull
        // throws if the fragment has already detached.
        Objects.requireNonNull(getActivity()).finish();
    }

    public void replaceFragment(Fragment fragment, String tag, boolean animate) {
        splashActivity.replaceFragment(fragment, tag, animate);
    }

    public void replaceFragment(Fragment fragment, String tag) {
        splashActivity.replaceFragment(fragment, tag);
    }
}
