/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread, while cancel
 * requests are recorded on the main thread. onStartCommand stores a cancel time per URI in
 * cancelTimes, the only state the two threads share. onHandleIntent checks that map before
 * starting and again after every chunk it reads. Each download streams into a ".part" file that is
 * renamed onto the target only after the whole body has been read. Every outcome goes out through
 * result, which copies the request's identifying extras onto the broadcast so a receiver can match
 * it to its request.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through local broadcasts. A CANCEL intent
 * is handled on the main thread at once, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.dorveria.jefactorymp3.FileDownloader.action.CANCEL";

    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Time of the last cancel of each URI. A download cancels itself when it was requested at or
     * before that time, so a later request for the same URI still runs.
     */
    private final ConcurrentHashMap<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the cancel time is stored even while the
        // worker is busy with that download; the cancel intent is still queued, and onHandleIntent
        // then skips it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP extra the cancel takes the current time, so it stops every
                // request for this URI made up to now.
                cancelTimes.put(fromUri, intent.getLongExtra("com.dorveria.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancelTimes.get(fromUri);
        // For example, a request stamped 1000 is stopped by a cancel at 1200, while a later
        // request at 1300 for the same URI runs.
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URI stops it.
        long requested = intent.getLongExtra("com.dorveria.jefactorymp3.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File toFile = new File(toPath);
        // An existing target counts as already downloaded unless OVERWRITE is set.
        if (toFile.exists() && !intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // The target is replaced only after the whole body is read, so a failed or cancelled
        // download leaves it untouched.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.dorveria.jefactorymp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx becomes an IOException, which the catch below reports as
            // ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The media type is compared without parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.dorveria.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES");
            // For example, "Text/HTML; charset=utf-8" is looked up as "text/html", so entries in
            // the refused list must be lowercase and carry no parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength returns -1 when the size is unknown; the clamp makes TOTAL_BYTES 0
            // in that case.
            long total = Math.max(connection.getContentLength(), 0);
            toFile.getParentFile().mkdirs();
            long done = 0;
            // The first chunk is always reported.
            long lastProgress = SystemClock.uptimeMillis() - PROGRESS_INTERVAL_MS;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per read, so a cancel stops the download within one
                    // buffer of up to 16384 bytes.
                    if (isCancelled(fromUri, requested)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.dorveria.jefactorymp3.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.dorveria.jefactorymp3.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // If deleting the old file or the rename fails, the IOException path removes the part
            // file and reports ERROR.
            if ((toFile.exists() && !toFile.delete()) || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            partFile.delete();
            Intent error = result(intent, "ERROR");
            // String.valueOf turns a null message into "null", so the extra always holds a string.
            error.putExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcastManager.sendBroadcast(error);
        } finally {
            // The connection is closed after every outcome, including the return after a cancel.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Builds the broadcast named by event, echoing the request's identifying extras. */
    private Intent result(Intent request, String event) {
        // The event name ends the action, e.g. "PROGRESS" gives
        // "com.dorveria.jefactorymp3.FileDownloader.broadcast.PROGRESS".
        Intent result = new Intent("com.dorveria.jefactorymp3.FileDownloader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", request.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI"));
        result.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", request.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH"));
        result.putExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME"));
        result.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY",
                request.getBooleanExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", false));
        // The autoplay PendingIntent is copied only when the request carries one.
        PendingIntent autoplayIntent = request.getParcelableExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            result.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return result;
    }

    private void broadcast(Intent request, String event) {
        broadcastManager.sendBroadcast(result(request, event));
    }
}
