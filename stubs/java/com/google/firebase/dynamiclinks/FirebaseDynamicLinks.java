// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links, served by no registry
// here). No Firebase service is asked: a long dynamic link carries its deep link in the "link" parameter; any other
// link the app was opened with is no dynamic link, and is answered with no data, as Firebase does.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent.getData();
        if (data == null)
            return Tasks.forException(new IllegalArgumentException("The intent carries no link"));
        String deepLink = data.isHierarchical() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(deepLink != null ? new PendingDynamicLinkData(Uri.parse(deepLink)) : null);
    }
}
