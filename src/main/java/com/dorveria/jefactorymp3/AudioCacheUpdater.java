/*
 * Handles only the SET_DOWNLOADED action: it takes the map registered for AUDIO_CACHE_FILENAME,
 * else loads that file, else starts an empty map, marks KEY downloaded under the file name of
 * PATH, and saves it. The local reply is SAVED with the path and autoplay extras, or ERROR, and
 * both carry the key.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the registered map of
 * that file, or else the file itself, gets the item marked downloaded and is written back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, UniqueIds.next());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.dorveria.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorveria.jefactorymp3.extra.KEY");
        String path = intent.getStringExtra("com.dorveria.jefactorymp3.extra.PATH");
        Intent result = new Intent("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.ERROR");
        try {
            // A registered map is changed in place, so code holding it sees the download as well
            // as the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map is used, so saving it below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setCached and setStatus create the item when it is missing, so getItem below returns
            // the stored item and not a throwaway empty one.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Only the file name is stored; getPath joins it with the cache directory.
            map.getItem(key).filename = new File(path).getName();
            map.save(this, filename);
            // Reached only when save succeeded; an IOException leaves the action ERROR and the
            // reply without path and autoplay extras.
            result.setAction("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.dorveria.jefactorymp3.extra.PATH", path);
            result.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", false));
            // The autoplay PendingIntent is passed on only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                result.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The key goes on both outcomes so a receiver can match the reply to its track.
        result.putExtra("com.dorveria.jefactorymp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
