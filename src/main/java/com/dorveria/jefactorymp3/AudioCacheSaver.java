/*
 * Saves the map registered with AudioCacheService under the FILENAME extra to that file, then
 * broadcasts SAVED or ERROR locally with the filename. While an instance lives, from onCreate to
 * onDestroy, it is a foreground service with an ongoing low-importance notification;
 * AudioCacheUpdater uses the same enterForeground helper.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with \a AudioCacheService under FILENAME to that file. Started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts service in the foreground with a small notification on the download channel, creating
     * the channel if it is missing.
     */
    static void enterForeground(Service service, int id) {
        String title = service.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist from Android O on; on older versions NotificationCompat
        // ignores the channel id, so nothing has to be created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL,
                        title, NotificationManager.IMPORTANCE_LOW));
            }
        }
        // setOngoing keeps the notification from being swiped away while the service works, and
        // setShowWhen(false) hides the timestamp.
        service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate happens once per instance, before any intent is
        // handled; each instance takes a new notification id from UniqueIds.next().
        enterForeground(this, UniqueIds.next());
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification before the service goes away.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default and stays when no map is registered under the filename or when save
        // throws an IOException.
        String action = "com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
