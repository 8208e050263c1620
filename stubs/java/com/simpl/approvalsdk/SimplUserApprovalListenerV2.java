// Stand-in for com.simpl.approvalsdk.SimplUserApprovalListenerV2 (Simpl approval SDK, served by no registry here).
package com.simpl.approvalsdk;

public interface SimplUserApprovalListenerV2 {
    void onSuccess(boolean isApproved, String buttonText, boolean showSimplIntroduction);

    void onError(Throwable throwable);
}
