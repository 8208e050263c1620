package com.quarivio.utillib.permissionutils;

import android.content.Context;

public class PermissionEverywhere {

    /**
     * Nothing is asked until enqueue is called on the returned request.
     */
    public static PermissionRequest getPermission(Context context, String[] permissions, int requestCode) {
        return new PermissionRequest(context, permissions, requestCode);
    }
}
