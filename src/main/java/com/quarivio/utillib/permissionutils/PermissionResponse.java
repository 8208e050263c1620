/*
 * Holds one grant result per requested permission, in request order; isAllGranted is true only
 * when none is denied, and also for an empty array.
 */
package com.quarivio.utillib.permissionutils;

import android.content.pm.PackageManager;

public class PermissionResponse {

    private final int[] grantResults;

    PermissionResponse(int[] grantResults) {
        this.grantResults = grantResults;
    }

    public boolean isAllGranted() {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}
