/*
 * Builds and posts the app's notifications while wrapping the caller's Context. On Android O and
 * later the constructor creates the "com_cyvazo_channel" channel. getNotification builds a
 * notification on that same channel; tapping it opens the given activity with event and id extras.
 * notify posts it under a random id. The channel id literal appears in both setupChannels and
 * getNotification, so the two must be changed together.
 */
package com.cyvazo.activities.home.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cyvazo.R;

import java.util.Random;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        // Notification channels exist only from API 26; on older releases NotificationCompat
        // ignores the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setupChannels() {
        // Re-creating an existing channel only updates its name and description, so the light,
        // vibration and importance set below keep the values from the first creation.
        String CHANNEL_ID = "com_cyvazo_channel";
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);
        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        // The pattern reads as {delay, on}: vibration starts at once and lasts 1000 ms.
        adminChannel.setVibrationPattern(new long[]{0, 1000});
        adminChannel.enableVibration(true);
        adminChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        adminChannel.setShowBadge(true);
        if (getManager() != null) {
            getManager().createNotificationChannel(adminChannel);
        }
    }

    public NotificationCompat.Builder getNotification(String title, String body, String eventCode, String id, Class<?> activityClass) {
        Intent notificationIntent = new Intent(this, activityClass);
        // NEW_TASK with CLEAR_TASK makes a tap replace the app's existing task with a fresh
        // instance of the target activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("event", eventCode);
        notificationIntent.putExtra("rentalid", id);
        // The millisecond clock cut to an int gives a different request code for each call. Each
        // notification therefore gets its own PendingIntent, carrying its own extras, instead of
        // sharing one.
        int requestID = (int) System.currentTimeMillis();
        // From API 31 a mutability flag is mandatory, so FLAG_IMMUTABLE is used there; older
        // releases get FLAG_UPDATE_CURRENT.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID,
                notificationIntent, flags);
        // The sound set on the builder applies only below O; on newer releases the channel's sound
        // is used.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return new NotificationCompat.Builder(this, "com_cyvazo_channel")
                .setSmallIcon(R.drawable.ic_plug_o_marker)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_drop_powerbank))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setSound(alarmSound);
    }

    public void notify(NotificationCompat.Builder builder) {
        // An id drawn from 0 to 59999 lets successive notifications stack. If two draws collide,
        // the later notification replaces the earlier one.
        int notificationId = new Random().nextInt(60000);
        getManager().notify(notificationId, builder.build());
    }

    /**
     * The NotificationManager is looked up on first use and then cached in manager.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }
}
