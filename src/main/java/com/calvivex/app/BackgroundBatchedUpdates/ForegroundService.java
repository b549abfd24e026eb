/*
 * Keeps the app in the foreground with a visible notification, and stops broadcast-based location
 * updates when it is destroyed. On Android 8.0 and later, onCreate creates a channel, builds the
 * notification and keeps the builder in a field. onStartCommand then reads the "inputExtra" text
 * and reposts through that builder under the same id. onDestroy unregisters the fused location
 * updates aimed at LocationUpdatesBroadcastReceiver, but only while the shared
 * AppConstants.apiClient is connected.
 */
package com.calvivex.app.BackgroundBatchedUpdates;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.calvivex.app.HomePage.MainActivity;
import com.calvivex.app.R;

import com.google.android.gms.location.LocationServices;

import app.media.util.MediaUtils;
import app.chat.AppConstants;

public class ForegroundService extends Service {
    /**
     * Null until the first onStartCommand, so the notification first posted by onCreate carries no
     * text.
     */
    public String inputText;
    /**
     * Set only on API 26 and later; on older versions it stays null and onStartCommand skips the
     * repost.
     */
    public NotificationCompat.Builder notificationBuilder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.0, where a notification must name one;
        // older versions take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                String NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";

                String channelName = "Foreground Service Channel";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                NotificationManager manager = getSystemService(NotificationManager.class);
                // Creating a channel whose id already exists reuses that channel, so a repeated
                // onCreate does not add a second one.
                manager.createNotificationChannel(notificationChannel);

                //Intent that has to be launched when user will click on notification
                Intent intent = new Intent(ForegroundService.this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(ForegroundService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                notificationBuilder = new NotificationCompat.Builder(ForegroundService.this, NOTIFICATION_CHANNEL_ID);
                notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                notificationBuilder.setContentText(inputText);
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setSound(sound);

                Notification notification = notificationBuilder.build();

                // Id 8 is shared with onStartCommand, so the repost replaces this notification
                // instead of adding another.
                startForeground(8, notification);


            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // No channel is needed here; an empty Notification is posted under id 7 and
            // notificationBuilder stays null.
            startForeground(7, new Notification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        inputText = intent.getStringExtra("inputExtra");
        // The notification posted in onCreate had no text yet: it is posted again with it.
        if (notificationBuilder != null) {
            startForeground(8, notificationBuilder.setContentText(inputText).build());
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until it is started again explicitly.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // With no connected client nothing is removed and the requested flag is left as it is.
        if(AppConstants.apiClient != null && AppConstants.apiClient.isConnected()) {
            MediaUtils.setLocationUpdatesRequested(getApplicationContext(), false);
            // removeLocationUpdates only finds a registration whose PendingIntent equals this one,
            // so the receiver class, the action string and request code 0 must match those used
            // when the updates are requested.
            Intent intent = new Intent(getApplicationContext(), LocationUpdatesBroadcastReceiver.class);
            intent.setAction("com.calvivex.app.BackgroundBatchedUpdates.action.PROCESS_UPDATES");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            LocationServices.FusedLocationApi.removeLocationUpdates(AppConstants.apiClient,
                    pendingIntent);
            MediaUtils.setLocationUpdatesRequested(getApplicationContext(), false);
        }
    }


}
