/*
 * Handles Firebase Cloud Messaging callbacks, and acts only while the MyPrefs login flag is set. A
 * refreshed token is sent to the server with the stored user id and saved as FIREBASEID once the
 * server answers. A message with both a notification block and a data payload is posted through
 * NotificationHelper and opens HomeActivity when tapped. A "rental_completed" event also sends a
 * local broadcast on the action named by power_bank_return_intent_filter. Both callbacks read
 * myPrefs, so onCreate must inject the fields before either one runs.
 */
package com.cyvazo.activities.home.notification;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.cyvazo.R;
import com.cyvazo.activities.home.HomeActivity;
import com.cyvazo.dagger.MyApplication;
import com.cyvazo.retrofit.APICall;
import com.cyvazo.retrofit.OnApiResponseListener;
import com.cyvazo.utils.MyPrefs;

import javax.inject.Inject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Inject
    public APICall api;
    @Inject
    public MyPrefs myPrefs;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The api and myPrefs fields stay null until this line runs, and both messaging callbacks
        // dereference myPrefs.
        MyApplication.from(this).getComponent().inject(this);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("FIREBASE", "Refreshed token: " + token);
        // When logged out, the token is only logged: it is neither uploaded nor stored, so
        // FIREBASEID keeps its previous value.
        if (myPrefs.getBoolean(MyPrefs.Key.ISLOGIN))
            uploadTokenToServer(token);
    }

    private void uploadTokenToServer(final String token) {
        api.uploadFCMToken(myPrefs.get(MyPrefs.Key.USER_ID), token, new OnApiResponseListener<JsonElement>() {
            @Override
            public void onResponseComplete(JsonElement response, int code) {
                Log.d("FCM AUTH_TOKEN ", "SUCCESS" + code);
                // FIREBASEID is written only in the completion callback; the error path leaves the
                // stored token unchanged.
                myPrefs.set(MyPrefs.Key.FIREBASEID, token);
            }

            @Override
            public void onResponseError(String msg, int requestCode, int responseCode) {
                Log.d("FCM AUTH_TOKEN ", "FAILED "+msg + responseCode);
            }
        }, getClass());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (myPrefs.getBoolean(MyPrefs.Key.ISLOGIN)) {
            // A data-only message, with no notification block, produces no notification and no
            // broadcast here.
            if (remoteMessage.getNotification() != null && remoteMessage.getData() != null) {
                NotificationHelper notificationHelper = new NotificationHelper(this);
                NotificationCompat.Builder builder = notificationHelper.
                        getNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(),
                                remoteMessage.getData().get("event"), remoteMessage.getData().get("id"), HomeActivity.class);
                notificationHelper.notify(builder);
                // A message with no "event" key is only posted.
                if("rental_completed".equalsIgnoreCase(remoteMessage.getData().get("event"))){
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(getString(R.string.power_bank_return_intent_filter)));
                }
            }
        }
    }

    private void getRentalPowerBank(){
    }

}
