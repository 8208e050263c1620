/*
 * Opens the permission helper with this library's fixed request code. That code becomes part of
 * the ActivityResultRegistry key when the returned request is enqueued.
 */
package com.quarivio.utillib;

import android.content.Context;

import com.quarivio.utillib.permissionutils.PermissionEverywhere;
import com.quarivio.utillib.permissionutils.PermissionRequest;

public class UtilLib {

    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Same as PermissionEverywhere.getPermission with this library's own request code.
     */
    public static PermissionRequest getPermission(Context context, String[] permissions) {
        return PermissionEverywhere.getPermission(context, permissions, PERMISSION_REQUEST_CODE);
    }
}
