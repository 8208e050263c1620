// Stand-in for com.simpl.android.zeroClickSdk.SimplUser (Simpl zero-click SDK, served by no registry here).
package com.simpl.android.zeroClickSdk;

public class SimplUser {

    public SimplUser(String email, String phoneNumber) {
    }
}
