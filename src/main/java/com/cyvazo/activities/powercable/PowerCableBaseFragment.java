/*
 * Base class for fragments hosted by PowerCableAct. On attach it keeps the host, cast to
 * PowerCableAct, in powerCableAct, and it hides the keyboard once the activity exists.
 */
package com.cyvazo.activities.powercable;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cyvazo.base.BaseFragment;
import com.cyvazo.retrofit.APICall;

public class PowerCableBaseFragment extends BaseFragment {
    public PowerCableAct powerCableAct;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideKeyboard();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the host is not a PowerCableAct, the cast exception is printed and powerCableAct
            // stays null.
            powerCableAct = (PowerCableAct) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public APICall getApiClass(Fragment frag) {
        return super.getApiClass(frag);
    }
}
