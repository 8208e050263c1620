/*
 * Is handed the response once an enqueued permission request completes.
 */
package com.quarivio.utillib.permissionutils;

public interface PermissionResultCallback {
    void onComplete(PermissionResponse permissionResponse);
}
