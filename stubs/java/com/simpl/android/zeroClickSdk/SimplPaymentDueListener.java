// Stand-in for com.simpl.android.zeroClickSdk.SimplPaymentDueListener (Simpl zero-click SDK, served by no registry here).
package com.simpl.android.zeroClickSdk;

public interface SimplPaymentDueListener {
    void onSuccess(String message);

    void onError(Throwable throwable);
}
