// Stand-in for com.simpl.android.zeroClickSdk.SimplZeroClickTokenListener (Simpl zero-click SDK, served by no registry here).
package com.simpl.android.zeroClickSdk;

public interface SimplZeroClickTokenListener {
    void onSuccess(SimplZeroClickTokenAuthorization simplZeroClickTokenAuthorization);

    void onFailure(Throwable throwable);
}
