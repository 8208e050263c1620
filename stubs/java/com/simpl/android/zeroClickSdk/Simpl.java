// Stand-in for the Simpl zero-click SDK (com.simpl.android:zeroClickSdk, served by no registry here). Without
// Simpl's service every call answers as for a user Simpl has not approved and who has not paid: once, on the main thread.
package com.simpl.android.zeroClickSdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.simpl.approvalsdk.SimplUserApprovalListenerV2;

public class Simpl {

    private static Simpl instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context) {
    }

    public static synchronized Simpl getInstance() {
        if (instance == null)
            instance = new Simpl();
        return instance;
    }

    public void runInSandboxMode() {
    }

    public void generateZeroClickToken(final SimplZeroClickTokenListener listener) {
        mainHandler.post(() -> listener.onFailure(new Throwable("User is not approved by Simpl")));
    }

    public ApprovalRequest isUserApproved(SimplUser user) {
        return new ApprovalRequest();
    }

    public RedirectionRequest openRedirectionURL(Context context, String redirectionUrl, SimplUser user) {
        return new RedirectionRequest();
    }

    public class ApprovalRequest {

        public ApprovalRequest addParam(String key, String value) {
            return this;
        }

        public void execute(final SimplUserApprovalListenerV2 listener) {
            mainHandler.post(() -> listener.onSuccess(false, null, false));
        }
    }

    public class RedirectionRequest {

        public void execute(final SimplPaymentDueListener listener) {
            mainHandler.post(() -> listener.onError(new Throwable("Payment not completed with Simpl")));
        }
    }
}
