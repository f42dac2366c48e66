/*
 * Loads the cache map named by the FILENAME extra on the IntentService worker thread, registers it
 * with AudioCacheService, and replies with a local LOADED, FILE_NOT_FOUND or ERROR broadcast that
 * carries the filename and echoes the MERGE_AND_DELETE flag of the request.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file on a worker thread and registers the map with
 * \a AudioCacheService.putCache before broadcasting LOADED.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no filename to load and no one to answer, so nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
        String action;
        try {
            // putCache runs only after the whole file was read, so a read that fails partway
            // registers no map.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            action = "com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
        result.putExtra("com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
