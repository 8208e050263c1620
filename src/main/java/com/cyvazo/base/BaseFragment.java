/*
 * Base class for the app's fragments. onAttach injects api and myPrefs and hides the keyboard, and
 * getApiClass records a class name so onDestroy can cancel that fragment's pending calls. The
 * other methods forward to the host activity after checking its concrete type. Navigation goes to
 * HomeActivity or SplashActivity, toasts go to one of six activity types, and keyboard hiding goes
 * to BaseActivity. startWeb opens LinksWebViewAct with a URL and title, and the nested Log class
 * writes under a fixed tag.
 */
package com.cyvazo.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cyvazo.activities.addmembers.AddMemberAct;
import com.cyvazo.activities.home.HomeActivity;
import com.cyvazo.activities.home.helpdesk.HelpDeskAct;
import com.cyvazo.activities.home.wallet.securitydeposit.CyvazoGoodiesServiceAct;
import com.cyvazo.activities.powercable.PowerCableAct;
import com.cyvazo.activities.splash.SplashActivity;
import com.cyvazo.activities.web.LinksWebViewAct;
import com.cyvazo.dagger.MyApplication;
import com.cyvazo.retrofit.APICall;
import com.cyvazo.utils.BundleCode;
import com.cyvazo.utils.MyPrefs;

import javax.inject.Inject;

public class BaseFragment extends Fragment {

    public String apiClass;

    @Inject
    public APICall api;

    @Inject
    public MyPrefs myPrefs;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Injecting here means api and myPrefs are set before onCreate and every later lifecycle
        // step.
        MyApplication.from(context).getComponent().inject(this);
        // hideKeyboard casts the host to BaseActivity, so a host of any other type throws
        // ClassCastException at attach.
        hideKeyboard();
    }

    public APICall getApiClass(Fragment fragment) {
        // Each call overwrites the name, so onDestroy cancels calls only under the last fragment
        // passed in.
        apiClass = fragment.getClass().getSimpleName();
        return api;
    }

    public void setActivityFragment(Fragment fragment, String tag, boolean keepBackStack, boolean isAnimate, Fragment targetFragment, View... sharedViewArray) {
        // HomeActivity takes an extra trailing false argument. A host that is neither HomeActivity
        // nor SplashActivity ignores the request.
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).setFragment(fragment, tag, keepBackStack, isAnimate, targetFragment, sharedViewArray, false);
        else if (getActivity() instanceof SplashActivity)
            ((SplashActivity) getActivity()).setFragment(fragment, tag, keepBackStack, isAnimate, targetFragment, sharedViewArray);
    }

    /**
     * The cast is unchecked: a different host throws ClassCastException, and a detached fragment
     * gets null.
     */
    public HomeActivity getHomeActivity() {
        return ((HomeActivity) getActivity());
    }

    public SplashActivity getSplashActivity() {
        return ((SplashActivity) getActivity());
    }

    public PowerCableAct getPowerCableAct() {
        return ((PowerCableAct) getActivity());
    }

    public void errorToast(String message) {
        // The host types are tried in this order; a host of any other type drops the message
        // silently. infoToast and successToast follow the same order.
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).errorToast(message);
        else if (getActivity() instanceof SplashActivity)
            ((SplashActivity) getActivity()).errorToast(message);
        else if (getActivity() instanceof PowerCableAct)
            ((PowerCableAct) getActivity()).errorToast(message);
        else if (getActivity() instanceof CyvazoGoodiesServiceAct)
            ((CyvazoGoodiesServiceAct) getActivity()).errorToast(message);
        else if (getActivity() instanceof AddMemberAct)
            ((AddMemberAct) getActivity()).errorToast(message);
        else if (getActivity() instanceof HelpDeskAct)
            ((HelpDeskAct) getActivity()).errorToast(message);
    }

    public void infoToast(String message) {
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).infoToast(message);
        else if (getActivity() instanceof SplashActivity)
            ((SplashActivity) getActivity()).infoToast(message);
        else if (getActivity() instanceof PowerCableAct)
            ((PowerCableAct) getActivity()).infoToast(message);
        else if (getActivity() instanceof CyvazoGoodiesServiceAct)
            ((CyvazoGoodiesServiceAct) getActivity()).infoToast(message);
        else if (getActivity() instanceof AddMemberAct)
            ((AddMemberAct) getActivity()).infoToast(message);
        else if (getActivity() instanceof HelpDeskAct)
            ((HelpDeskAct) getActivity()).infoToast(message);
    }

    public void successToast(String message) {
        if (getActivity() instanceof HomeActivity)
            ((HomeActivity) getActivity()).successToast(message);
        else if (getActivity() instanceof SplashActivity)
            ((SplashActivity) getActivity()).successToast(message);
        else if (getActivity() instanceof PowerCableAct)
            ((PowerCableAct) getActivity()).successToast(message);
        else if (getActivity() instanceof CyvazoGoodiesServiceAct)
            ((CyvazoGoodiesServiceAct) getActivity()).successToast(message);
        else if (getActivity() instanceof AddMemberAct)
            ((AddMemberAct) getActivity()).successToast(message);
        else if (getActivity() instanceof HelpDeskAct)
            ((HelpDeskAct) getActivity()).successToast(message);
    }

    public void startWeb(String url, String title) {
        Intent intent = new Intent(getContext(), LinksWebViewAct.class);
        Bundle bundle = new Bundle();
        // The URL and title travel as extras under the BundleCode keys that LinksWebViewAct reads.
        bundle.putString(BundleCode.WEBVIEW_URL, url);
        bundle.putString(BundleCode.WEBVIEW_TITLE, title);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void hideKeyboard() {
        ((BaseActivity) getActivity()).hideKeyboard();
    }

    public void hideSoftKeyboard(View focussedView) {
        // Unlike hideKeyboard, this returns quietly when the fragment is detached or the view is
        // null.
        if (getActivity() != null && focussedView != null) {
            ((BaseActivity) getActivity()).hideSoftKeyboard(focussedView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If getApiClass was never called, apiClass is null and no calls are cancelled.
        if (api != null && apiClass != null) {
            api.cancelAllCall(apiClass);
        }
        hideKeyboard();
    }

    /**
     * All three levels write under the tag "Tag"; w also passes the throwable, so its stack trace
     * is logged.
     */
    public static class Log {
        private static final String TAG = "Tag";

        public static void d(String message) {
            android.util.Log.d(TAG, message);
        }

        public static void w(String message, Throwable tr) {
            android.util.Log.w(TAG, message, tr);
        }

        public static void e(String toastMessage) {
            android.util.Log.e(TAG, toastMessage);
        }

    }
}
