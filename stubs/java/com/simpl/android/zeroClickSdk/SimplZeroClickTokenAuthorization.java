// Stand-in for com.simpl.android.zeroClickSdk.SimplZeroClickTokenAuthorization (Simpl zero-click SDK, served by no
// registry here). The stand-in Simpl never issues one, as no user is approved.
package com.simpl.android.zeroClickSdk;

public class SimplZeroClickTokenAuthorization {

    private final String zeroClickToken;

    SimplZeroClickTokenAuthorization(String zeroClickToken) {
        this.zeroClickToken = zeroClickToken;
    }

    public String getZeroClickToken() {
        return zeroClickToken;
    }
}
