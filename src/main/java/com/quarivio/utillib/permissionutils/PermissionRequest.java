package com.quarivio.utillib.permissionutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {

    private final Context context;
    private final String[] permissions;
    private final int requestCode;

    PermissionRequest(Context context, String[] permissions, int requestCode) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * The permissions not yet granted are asked from the context when it is an Activity; any other
     * context can only report what is already granted. The callback runs once, on the main looper,
     * with the grant state of every permission at that moment.
     */
    public void enqueue(final PermissionResultCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (!missing.isEmpty() && context instanceof Activity)
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++)
                    grantResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
                callback.onComplete(new PermissionResponse(grantResults));
            }
        });
    }
}
