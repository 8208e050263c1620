package com.quarivio.utillib.permissionutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequest {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private final Context context;
    private final String[] permissions;
    private final int requestCode;

    PermissionRequest(Context context, String[] permissions, int requestCode) {
        this.context = context;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    /**
     * The permissions not yet granted are asked from the context when it is an activity, through its
     * ActivityResultRegistry; the callback runs once, when the user has answered, with that answer.
     * When nothing is missing, or any other context can only report what is already granted, the
     * callback is posted to the main looper with the grant state of that moment.
     */
    public void enqueue(final PermissionResultCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty() || !(context instanceof ComponentActivity)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onComplete(response(Collections.<String, Boolean>emptyMap()));
                }
            });
            return;
        }
        final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
        launcher.add(((ComponentActivity) context).getActivityResultRegistry().register(
                "permission_request_" + requestCode + "_" + NEXT_KEY.getAndIncrement(),
                new ActivityResultContracts.RequestMultiplePermissions(), answer -> {
                    launcher.get(0).unregister();
                    callback.onComplete(response(answer));
                }));
        launcher.get(0).launch(missing.toArray(new String[0]));
    }

    /** Each permission is granted when it already was or the user's answer grants it. */
    private PermissionResponse response(Map<String, Boolean> answer) {
        int[] grantResults = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            grantResults[i] = Boolean.TRUE.equals(answer.get(permissions[i]))
                    ? PackageManager.PERMISSION_GRANTED : ContextCompat.checkSelfPermission(context, permissions[i]);
        return new PermissionResponse(grantResults);
    }
}
