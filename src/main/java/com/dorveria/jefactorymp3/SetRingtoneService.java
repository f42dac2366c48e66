/*
 * Each request is handled on the IntentService worker thread. onHandleIntent reads the ringtone
 * type, the AudioItem and the asset folder from extras. setRingtone opens the track from the app's
 * assets or over HTTP, and writes it through MediaStore on Android 10 and later or to a file in
 * the public directory before that. Any IOException or RuntimeException in setRingtone, including
 * one from a missing item, ends as an ERROR broadcast that still carries the type.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public folder of its ringtone type, registers it in MediaStore, makes it
 * that type's default and broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and broadcast action, e.g. PREFIX + "RINGTONE_SET"; receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.dorveria.jefactorymp3.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra, the request counts as TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            result = new Intent(PREFIX + "RINGTONE_SET")
                .putExtra(PREFIX + "RINGTONE_TYPE", type)
                .putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "RINGTONE_TYPE", type);
        }
        // Every category on a broadcast must appear in the receiver's filter, so listeners have to
        // declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to Notifications, TYPE_ALARM to Alarms, and any other type to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();

        HttpURLConnection connection = null;
        InputStream in;
        // Assets resolve under folder when it is non-empty: folder "tones" and uri "a.mp3" open
        // "tones/a.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // getResponseCode sends the request; a non-200 answer is disconnected here because the
            // finally below is not yet in effect.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = connection.getInputStream();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag matching the requested type is true, and IS_MUSIC false keeps the copy out
        // of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // Closing through try-with-resources releases the source stream on every path, including a
        // failed insert or copy.
        try (InputStream input = in) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore places the file in the public folder and opens it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH takes the directory name chosen above, e.g. Ringtones.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(input, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(input, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the MediaStore table that matches the file's
                // location.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    // When the insert yields no row, the plain file uri is still set as the
                    // default.
                    uri = Uri.fromFile(file);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Writing the system default needs the WRITE_SETTINGS permission; a SecurityException here
        // also ends as an ERROR broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Closes output but leaves in to its caller's try-with-resources.
     */
    private static void copy(InputStream in, OutputStream output) throws IOException {
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
