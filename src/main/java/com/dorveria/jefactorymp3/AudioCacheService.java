/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items as the current cache and drives four
 * worker services through intents: AudioCacheLoader for loading a cache file, AudioCacheSaver for
 * saving one, FileDownloader for fetching an item, and AudioCacheUpdater for recording a finished
 * download in a cache file other than the current one. Their results return as local broadcasts to
 * four inner receivers, which update the map and the tracking fields and send this service's own
 * broadcasts to clients. Clients reach the service either by intent actions or by calling its
 * public methods. currentFile, loadingFile and savingFile name the file that is current, loading
 * or saving, so a repeated load or save of a name already in flight is dropped. lastActivityTime
 * and lastSaveTime decide whether a save is needed, while activeDownloads and pendingDownloads
 * keep the service in the foreground until its download count falls back to zero.
 */
package com.dorveria.jefactorymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 Service to coordinate loading, saving, and updating \a CacheItems in \a AudioCacheMaps to
 synchronize them to disk.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Filename to map table shared by every instance of the service. It is created by the first
     * putCache with a non-empty name, so until then it is null and getCache returns null for every
     * name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty filename
     * does nothing. For example, putCache("a", m) followed by putCache("a", null) leaves
     * getCache("a") returning null.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache has run, or for a name with no
     * stored map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     Broadcast receiver to receive notifications from \a FileDownloader
     for downloads initiated by this service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five downloader actions. An event concerns the current map when its
         * AUDIO_CACHE_FILENAME equals currentFile or the map already holds the URI. Apart from the
         * hand-off in DOWNLOADED, events for other URIs are ignored. Each end event (DOWNLOADED,
         * CANCELLED, ERROR) for a download this service counted lowers activeDownloads, and the
         * one that brings it to zero saves the map if it changed and leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String forFile = intent.getStringExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same file was current, because
            // download() sends currentFile as AUDIO_CACHE_FILENAME; a download started before a
            // switch to another file fails this test.
            boolean isForCurrent = (forFile != null) && forFile.equals(currentFile);
            if ("com.dorveria.jefactorymp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
                // currentMap is used without a null check. onDestroy unregisters this receiver
                // before it clears currentMap, so the map is set whenever this runs.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForCurrent || currentMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Tracking the URI here means its later DOWNLOADED, CANCELLED or ERROR event
                    // is counted as one of ours and lowers activeDownloads, so a download not yet
                    // tracked raises it here.
                    if (!isDownloadPending(fromUri)) {
                        activeDownloads++;
                    }
                    // pendingDownloads is a set, so tracking a URI that is already present leaves
                    // it unchanged.
                    trackDownload(fromUri);
                    // Rebroadcast
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This starts a new if chain rather than continuing the DOWNLOADING test; an action
            // can equal only one of the strings, so at most one branch runs.
            if ("com.dorveria.jefactorymp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrentMapDownload = isForCurrent || currentMap.hasItem(fromUri);
                    if (isCurrentMapDownload) {
                        String toPath = intent.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH");
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The PendingIntent handed to download() comes back in the downloader's
                        // extras and is fired here. A cancelled PendingIntent throws
                        // CanceledException, which is ignored so the rest of the event is still
                        // handled.
                        boolean autoplay = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        
                        // Both flags are read before the URI leaves pendingDownloads below,
                        // because isDownloadPending must still see it. Example: download(u) runs
                        // while "a" is current, then the service switches to "b", whose map also
                        // has u. isForCurrent is false and isOurDownload is true, so wasQueued is
                        // true and the count still drops.
                        boolean isOurDownload = !isForCurrent && isDownloadPending(fromUri);
                        boolean wasQueued = isForCurrent || isOurDownload;
                        // When the set empties it is dropped to null, which isDownloadPending
                        // treats as nothing pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasQueued) {
                            activeDownloads--;
                            // The count is clamped at zero. Reaching zero starts a save only if
                            // lastActivityTime is newer than lastSaveTime, and removes the
                            // foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater,
                    // even when the current map also matched the URI. If the current map lacks the
                    // URI, pendingDownloads still holds it and the count is untouched here; an
                    // updater SAVED, CANCELLED or ERROR with the same KEY later lowers it in
                    // AudioCacheUpdaterReceiver.
                    if (!isForCurrent) {
                        String toPath = intent.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH");
                        if (forFile != null && !forFile.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Context c = getApplicationContext();
                            Intent updaterIntent = new Intent("com.dorveria.jefactorymp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, c, AudioCacheUpdater.class);
                            // All extras of the downloader's intent are copied, including AUTOPLAY
                            // and AUTOPLAY_INTENT, and the cache file, key and path are then set
                            // under the AUDIO_CACHE_FILENAME, KEY and PATH extras.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME", forFile);
                            updaterIntent.putExtra("com.dorveria.jefactorymp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dorveria.jefactorymp3.extra.PATH", toPath);
                            // ContextCompat.startForegroundService calls startForegroundService on
                            // API 26 and later and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.dorveria.jefactorymp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
                boolean isCurrentMapDownload = (fromUri != null)
                        && (fromUri.length() > 0)
                        && (isForCurrent || currentMap.hasItem(fromUri));
                if (isCurrentMapDownload) {
                    // Missing byte counts default to 0. The int casts keep only the low 32 bits,
                    // so counts above Integer.MAX_VALUE do not reach setProgress unchanged.
                    long progress = intent.getLongExtra("com.dorveria.jefactorymp3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dorveria.jefactorymp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dorveria.jefactorymp3.extra.TO_PATH");
                    // The notification text is the last path segment: "/data/audio/track.mp3"
                    // gives "track.mp3". The last '\\' is used only when there is no '/', a path
                    // with neither shows whole, and a null path shows as empty.
                    String name = path == null ? "" : path;
                    int slash = name.lastIndexOf('/');
                    if (slash < 0) { slash = name.lastIndexOf('\\'); }
                    if (slash >= 0) { name = name.substring(slash + 1); }
                    // Only the text and progress are set per event. Posting under the id that
                    // download() passes to startForeground replaces that foreground notification
                    // instead of adding a second one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.dorveria.jefactorymp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Unlike DOWNLOADED, a cancelled download leaves the cached flag alone and is not
                // handed to AudioCacheUpdater; only the status changes and, when the download was
                // counted, the count drops.
                String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrentMapDownload = isForCurrent || currentMap.hasItem(fromUri);
                    if (isCurrentMapDownload) {
                        currentMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // A download counts as this service's when it was started for the current
                        // file or its URI is still tracked; only such downloads lower
                        // activeDownloads.
                        boolean isOurDownload = isForCurrent || isDownloadPending(fromUri);
                        if (isOurDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.dorveria.jefactorymp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isCurrentMapDownload = isForCurrent || currentMap.hasItem(fromUri);
                    if (isCurrentMapDownload) {
                        // As with CANCELLED, an error changes only the status and the count; the
                        // cached flag keeps its previous value.
                        currentMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // When the downloader supplies a message, FILE names the item and
                            // ERROR_MESSAGE carries the message. Otherwise broadcastError sends an
                            // empty FILE.
                            errorIntent.putExtra("com.dorveria.jefactorymp3.extra.FILE", fromUri);
                            errorIntent.putExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The bookkeeping is the same as for CANCELLED: the URI leaves
                        // pendingDownloads, the count drops, and a zero count triggers the
                        // conditional save and stopForeground.
                        boolean isOurDownload = isForCurrent || isDownloadPending(fromUri);
                        if (isOurDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     Broadcast receiver to receive notifications from \a AudioCacheUpdater
     after updating downloaded file entries in a cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results of AudioCacheUpdater runs, which this service starts only for downloads
         * of a cache file other than the current one. Only a KEY still in pendingDownloads lowers
         * activeDownloads here, so a download that FileDownloaderReceiver already counted down is
         * not counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dorveria.jefactorymp3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toPath = intent.getStringExtra("com.dorveria.jefactorymp3.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", false);
                    // Autoplay fires here when the updater's broadcast carries AUTOPLAY and
                    // AUTOPLAY_INTENT, as the copied downloader extras do.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Clients get BROADCAST_DOWNLOADED for every SAVED with a key, tracked or not;
                    // only a tracked key changes pendingDownloads and the count.
                    if (isDownloadPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, toPath);
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dorveria.jefactorymp3.extra.KEY");
                // A cancelled or failed update sends no broadcast to clients; it only untracks the
                // key and lowers the count.
                if (fromUrl != null && fromUrl.length() > 0 && isDownloadPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dorveria.jefactorymp3.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0 && isDownloadPending(fromUrl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUrl);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     Broadcast receiver to receive notifications from \a AudioCacheLoader
     after loading data from storage.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results. A merge load folds a single-download cache file into the current
         * map and then deletes that file. A plain load is applied only when it is for currentFile.
         * CANCELLED, FILE_NOT_FOUND and ERROR for a plain load are reported only when the name
         * matches loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // This was for a single download whose information
                        // was saved into its own cache; merge the
                        // entries from that into our global persistent cache
                        // and delete it
                        AudioCacheMap m = filename.equals(currentFile) ? null : getCache(filename);
                        if (m != null) {
                            m.deleteListener = mapListener;
                            m.statusListener = broadcastListener;
                            // After mergeFrom with the current map, the loaded map replaces
                            // currentMap and is stored under currentFile, so the cache entry for
                            // the current file points at the combined map.
                            if (m != currentMap && currentMap != null) {
                                m.mergeFrom(currentMap);
                            }
                            currentMap = m;
                            putCache(currentFile, currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs through FileDeleteTask, and its result is
                            // ignored.
                            File f = getFileStreamPath(filename);
                            String path = f.getAbsolutePath();
                            if (f.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(boolean bSucceeded) {
                                        // Really don't need to do much here
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Marking the name as not found makes isNotFound return true for it
                            // afterwards, and removing it from the static table drops the
                            // single-download map, which now lives on as currentMap.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            // Mark this as a change and broadcast it
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // We just loaded a full file; make it the current
                        // cache if it is the file we were waiting for
                        if (filename.equals(currentFile)) {
                            // switchToFile finds the map stored under this name, merges it with
                            // the current map and makes it current, keeping statuses set while the
                            // load ran. If no map is stored, it creates an empty one, and its
                            // startLoading call does nothing because loadingFile still names this
                            // file.
                            switchToFile(filename, true);
                            if (filename.equals(pendingSaveFile)) {
                                pendingSaveFile = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFile is cleared only after switchToFile returns, so the
                            // startLoading inside that call sees the same name and starts no
                            // second load.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                // Clients get BROADCAST_CANCELLED only for the load this service is still waiting
                // on; a stale name is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE", false);
                // markNotFound ignores a null or empty name, so a merge FILE_NOT_FOUND without
                // FILENAME does nothing.
                if (merge) {
                    // This was a delete-and-merge operation; we didn't have
                    // any single-file cache
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for the awaited load is reported as the generic error with an
                    // empty FILE.
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast or change to the map.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     Broadcast receiver to receive notifications from \a AudioCacheSaver
     after saving data to storage.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each saver result is applied only when it names the file in savingFile, which startSave
         * set. Clearing savingFile lets the next save of that name start. lastSaveTime moves only
         * on success, so after a cancelled or failed save hasPendingChanges stays true and the
         * next conditional save tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // With lastSaveTime set to now, hasPendingChanges stays false until a later
                    // status change moves lastActivityTime past it.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // When pendingSaveFile names a file, its load starts once the save has ended.
                    // The explicit clear also covers the case where startLoading skips that name
                    // because it is already loading.
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        startLoading(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        startLoading(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            } else if ("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingSaveFile != null && pendingSaveFile.length() > 0) {
                        startLoading(pendingSaveFile);
                        pendingSaveFile = "";
                    }
                }
            }
        }
    }

    /**
     Checks whether the given file was marked as having no persistent data.
     */
    static boolean isNotFound(Context context, String filename) {
        // An empty name returns false without reading preferences. A null name throws
        // NullPointerException at length(), since there is no null check here.
        boolean result = false;
        if (filename.length() > 0) {
            // The key is "notfound_" followed by the filename, the same key markNotFound writes.
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_"+filename, false);
            }
        }
        return result;
    }

    /**
     Marks the given file as having no persistent data.
     */
    private static void markNotFound(Context context, String filename) {
        // A null or empty name is ignored. apply() writes to disk in the background but updates
        // the in-memory preferences at once, so an isNotFound call right after returns true.
        // Nothing in this class sets the flag back to false.
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     Name of a file to load once the current save has finished.
     */
    private String pendingSaveFile = "";

    /**
     Name of the file backing the current cache map.
     */
    String currentFile = "";

    /**
     Broadcast receiver for file download completion intents.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     Broadcast receiver for file saving completion intents.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     Broadcast receiver for file loading completion intents.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Receives AudioCacheUpdater results. Like the other three receivers, it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Used for posting progress notifications of file downloads. */
    private NotificationManager notificationManager;

    /** Used for building progress notifications; note that the same
     builder is used for all notifications, so any other properties but
     those handled on this instance will remain the same through any changes
     to the notification. */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     Returns the shared builder for download progress notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built on first use with the application context and DOWNLOAD_NOTIFICATION_CHANNEL. On
        // API 26 and later that channel must exist before a notification posts, and onCreate
        // creates it.
        if(notificationBuilder == null) {
            Context c = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(c, DOWNLOAD_NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true) // since we'll be updating progress
                .setOngoing(true) // since we'll be updating progress
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /** We don't tear down our service notification for pending downloads
     * until all downloads have completed or been cancelled. */
    private int activeDownloads;

    /**
     Keeps track of the timestamps of the most recent change to the cache,
     modification of which is used to decide whether the on-disk version
     needs to be updated or not.
     */
    private long lastActivityTime;

    /**
     Keeps track of the timestamps of the most recent save of the cache,
     modification since which is a prerequisite for trying to save it again.
     */
    private long lastSaveTime;
    
    /**
     Used to send and receive local broadcasts.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /** URIs of downloads started through this service that have not
     * finished yet. */
    private Set<String> pendingDownloads;
    
    /** Checks whether a download for the given URI is being tracked. */
    final boolean isDownloadPending(String uri) {
        // False for a null uri and while pendingDownloads is null, which is the state both before
        // the first download and after the set has emptied.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    
    /** Tracks this download as started until the next completion intent
     * is received from it. */
    private void trackDownload(String fromUri) {
        // The set is created on first use; the receivers set it back to null when it empties.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     Broadcasts service state changes for the cache map that we keep.
     */
    private AudioCacheApi.AudioCacheStatusListener broadcastListener = new AudioCacheApi.AudioCacheStatusListener() {
        // Clients get BROADCAST_STATUS_CHANGE with STATUS as the enum constant's name(), for
        // example "DOWNLOADED", and FILE as the item key. externalListener, when set, is called
        // after the broadcast on the same thread.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Record the change so that the next save includes it
            lastActivityTime = System.currentTimeMillis();
            Intent result = new Intent();
            result.setAction(BROADCAST_STATUS_CHANGE);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.dorveria.jefactorymp3.extra.STATUS", status.name());
            result.putExtra("com.dorveria.jefactorymp3.extra.FILE", key);
            localBroadcastManager.sendBroadcast(result);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /** Other listener to be notified for state changes, in addition
     * to the broadcasts. */
    private AudioCacheApi.AudioCacheStatusListener externalListener;
    
    /**
     Handles content messages delivered by delete operations.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // A successful delete becomes BROADCAST_DELETED with the key and path. A failure becomes
        // BROADCAST_ERROR whose message is unable_to_delete_file formatted with the path. Every
        // map this service makes current gets this listener, either from its constructor or by
        // assignment.
        @Override
        public final void onDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /// The cache map for the current file.
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     Returns a binder allowing clients to communicate with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder constructed with this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     Sets up the notification channel, the cache map and the broadcast
     receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This is fetched first because the receiver registrations below and every broadcast
        // helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set up our main notification channel
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. This one has low importance, no lights, no
        // vibration and no badge, and is hidden on the lock screen. Creating a channel that
        // already exists does not change its importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mainChannel =
                new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mainChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mainChannel.setShowBadge(false);
            mainChannel.enableLights(false);
            mainChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mainChannel);
        }

        // The field initializer normally has already set currentMap, and mapListener is ready for
        // it because fields initialize in declaration order; a new map is built only if it is null
        // or the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        // The field initializer supplies only the delete listener, so the status listener is
        // attached here.
        currentMap.statusListener = broadcastListener;

        // The null checks make each receiver register once per instance; onDestroy unregisters
        // each one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorveria.jefactorymp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorveria.jefactorymp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorveria.jefactorymp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorveria.jefactorymp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile have no initializer, so they are null until these
                // registrations set them to empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorveria.jefactorymp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     Unregisters the receivers and saves the cache if it has changed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before currentMap is cleared, so none of them can run against
        // a null map.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save for currentFile is started after saverReceiver is gone, so its SAVED,
        // CANCELLED or ERROR result does not reach this instance.
        saveCurrentIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    
    /**
     Starts saving the current map to storage if it has changed since
     the last save.
     */
    private void saveCurrentIfChanged() {
        // Starts a save only when a status change or merge happened after the last successful
        // save. startSave still skips an empty currentFile or a name already being saved.
        if (hasPendingChanges()) {
            startSave(currentFile, currentMap);
        }
    }

    /**
     Retrieves details of the given item in the map.
     */
    public final CacheItem getItem(String url) {
        // CacheItem.empty() is returned only once onDestroy has cleared currentMap; otherwise the
        // map decides what an unknown URL gives.
        if (currentMap != null) {
            return currentMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     Determines whether there's an item at the given key or not.
     @param url URL of the cached item is stored.
     */
    public final boolean hasItem(String url) {
        // False once onDestroy has cleared currentMap, whatever the URL.
        if (currentMap != null) {
            return currentMap.hasItem(url);
        }
        return false;
    }

    /** Set status for any file by URI. */
    public final void setItemStatus(String url, CacheItem.CacheState status) {
        // This and the next two setters do nothing once currentMap is cleared. Otherwise they
        // change the current map only, never a map kept for another file.
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    /** Set progress for any file by URI. */
    public final void setItemProgress(String url, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(url, progress);
        }
    }

    /** Set the cached flag for any file by URI. */
    public final void setItemFlag(String url, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(url, cached);
        }
    }

    /** Tests cached status for any file by URI. */
    public final boolean isItemCached(String url) {
        // Reports only the cached flag, without checking that the file is still on disk;
        // download() makes that check separately.
        if (currentMap != null) {
            return currentMap.isCached(url);
        }
        return false;
    }

    /** Gets the local path to which the remote file has been downloaded. */
    public final String getItemPath(String url) {
        // Returns an empty string once currentMap is cleared; otherwise the map supplies the path.
        if (currentMap != null) {
            return currentMap.getPath(url);
        }
        return "";
    }

    /**
     * Name of the file AudioCacheLoader is loading, empty when none and null before onCreate. The
     * loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
     */
    private String loadingFile;
    
    /**
     * Starts AudioCacheLoader as a plain started service with only FILENAME. A null or empty name,
     * or the name already loading, is ignored. A request for a different name replaces
     * loadingFile, so CANCELLED, FILE_NOT_FOUND and ERROR results for the earlier load then no
     * longer match.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            // A load that starts for the file named in pendingSaveFile clears that field, so the
            // saver receiver will not start the same load again.
            if (filename.equals(pendingSaveFile)) {
                pendingSaveFile = "";
            }
        }
    }

    /**
     * Makes filename current. With no map stored for the name, an empty map becomes current at
     * once and a load is requested to fill it. Otherwise the stored map is given this service's
     * listeners and becomes current, first absorbing currentMap through mergeFrom when merge is
     * true; with merge false the old map is simply replaced. The outgoing map is not saved here.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap currentCache = getCache(filename);
        if (currentCache == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = broadcastListener;
            putCache(filename, currentMap);
            startLoading(filename);
        } else {
            // Preserve any previous download state while re-switching to
            // the current file
            currentCache.deleteListener = mapListener;
            currentCache.statusListener = broadcastListener;
            if (merge && currentMap != null && currentCache != currentMap) {
                currentCache.mergeFrom(currentMap);
            }
            currentMap = currentCache;
        }
        currentFile = filename;
    }
    
    /**
     * A null map, an empty name or the name already in savingFile is ignored, so a second save of
     * that file is dropped, not queued. The saver intent carries only the filename, and the map is
     * stored under that name in the static table just before the saver starts. On API 26 and
     * later, startForegroundService requires the started service to call startForeground soon
     * after.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            saverIntent.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     Handles service start operations.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since action.equals is called directly. The
        // system passes a null intent only when it restarts a sticky service, and START_NOT_STICKY
        // means it does not recreate this one after killing it unless intents are pending. START
        // and SET_ITEM only start the service, and unknown actions are ignored.
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {
            // Nothing to do
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            // Save the cache to its storage file.
            String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFile. If currentFile is empty too,
            // startSave receives the empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED false, the default, the save runs even without changes.
            // startSaving always writes currentMap, even under a FILENAME other than currentFile.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.ONLY_IF_CHANGED", false);
            boolean proceed = (!onlyIfChanged || hasPendingChanges());
            if (proceed) {
                startSaving(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            // Load the map for the given file, defaulting to the current one.
            String filename = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FILENAME");
            // The same fallback to currentFile applies; startLoading ignores a name that is still
            // empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoading(filename);
        } else if(action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if(action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT");
            // download() returns false when nothing was queued, but that result is not reported
            // back to the sender of the intent.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra("com.dorveria.jefactorymp3.extra.FROM_URI");
            // The result of deleteCached is discarded here; failures still reach clients through
            // BROADCAST_ERROR.
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /** See if the file has already been downloaded, and if so don't
     * requeue it. */
    public final boolean queueDownload(String fromUri) {
        // Same as download without overwrite or autoplay. Returns true when the item is already
        // tracked, already cached on disk, or newly queued.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked, when a cached copy exists and overwrite is
     * false, or when a new download was handed to FileDownloader. Returns false for a null or
     * empty URI, after onDestroy has cleared currentMap, or when ConnectionPolicy refuses.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean queued = false;
        if (isDownloadPending(fromUri)) {
            // Already submitted
            return true;
        }
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not enough: the file at getPath must still exist, or the
            // item is fetched again. An existing file is announced with BROADCAST_ALREADY_IN_CACHE
            // and the item is set back to READY.
            if (!overwrite && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", fromUri);
                    alreadyIntent.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            // When the policy refuses, nothing is queued or broadcast and the method returns
            // false.
            if (ConnectionPolicy.isAllowed()) {
                // Update status notification whether we were already in a
                // foreground download state before or not.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up and the service enters the foreground only for a download
                // that is handed to the downloader, whose end lowers the count again.
                activeDownloads++;
                // Calling startForeground again while already in the foreground only replaces the
                // notification, here with empty text until the first PROGRESS event.
                startForeground(R.id.audio_download_notification, notification);
                currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists; the result is ignored,
                // and the downloader writes into it.
                File currentDir = new File(currentMap.getDirectory());
                currentDir.mkdirs();
                // The suffix is read and stored back on the item before getPath is read for
                // TO_PATH below.
                String suffix = currentMap.getSuffix(fromUri);
                currentMap.setSuffix(fromUri, suffix);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", currentMap.getPath(fromUri));
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY", autoplay);
                // Sending currentFile here lets FileDownloaderReceiver later compute isForCurrent,
                // telling whether the result belongs to the file that was current when the
                // download started.
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader is always sent OVERWRITE false.
                downloadIntent.putExtra("com.dorveria.jefactorymp3.extra.OVERWRITE", false);
                ArrayList<String> html = new ArrayList<String>();
                html.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dorveria.jefactorymp3.extra.UNACCEPTABLE_MIME_TYPES", html);
                startService(downloadIntent);
                queued = true;
                // The URI is tracked after activeDownloads was raised, so each tracked download is
                // matched by one count that a later end event lowers.
                trackDownload(fromUri);
            }
        }
        return queued;
    }
    
    /**
     Deletes the cached file for the given URI.

     @param fromUri The URI of the cached file.
     */
    public final boolean deleteCached(String fromUri) {
        // Returns false when the URI is empty or not cached. Only local files are deleted, so the
        // connection policy does not apply.
        boolean deleted = false;
        // Returns true whenever the URI is marked cached. With a file on disk, true only means the
        // delete started and the outcome comes through the callback. With no file at a non-empty
        // path, the item is uncached at once. With an empty path nothing changes, yet true is
        // still returned.
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (currentMap.isCached(fromUri)) {
                final String key = fromUri;
                final AudioCacheMap map = currentMap;
                final String path = currentMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean bSucceeded) {
                                // This callback updates the map the delete was started on, which
                                // stays registered even if the service was destroyed first.
                                if (bSucceeded) {
                                    // Remove the file from the current cache
                                    map.setCached(key, false);
                                    map.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                        return true;
                    }
                    // No file on disk: the item is uncached synchronously, and no
                    // BROADCAST_DELETED is sent.
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                }
                deleted = true;
            }
        }
        return deleted;
    }
    
    /**
     * Name of the file AudioCacheSaver is writing, empty when none and null before onCreate. Saver
     * results are applied only when they match it.
     */
    private String savingFile;
    
    /**
     * Always saves currentMap, whatever name is passed.
     */
    final void startSaving(String filename) {
        startSave(filename, currentMap);
    }

    /**
     Determines whether the map has changed since the last save.
     */
    private boolean hasPendingChanges() {
        // Both times come from System.currentTimeMillis and start at 0, so a new instance has
        // nothing to save until a change. A change in the same millisecond as a completed save
        // compares equal and counts as saved.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Sent after a plain load of currentFile is applied and after a merge load is folded in, with
     * FILENAME naming the loaded file in both cases.
     */
    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(result);
    }
    
    /**
     * FILE is the empty string, so receivers cannot tie this error to an item; broadcastErrorFor
     * sends a name and a message instead.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dorveria.jefactorymp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Callers in this class pass an item key, the download URI, as filename, with a message
     * formatted from the file path.
     */
    final void broadcastErrorFor(String filename, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE", error);
        errorIntent.putExtra("com.dorveria.jefactorymp3.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Uses the FILENAME extra, unlike the error broadcasts, which use FILE.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction(BROADCAST_CANCELLED);
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.dorveria.jefactorymp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Sent for DOWNLOADED events that concern the current map and for every updater SAVED that
     * carries a key.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DOWNLOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", fromUri);
        result.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as BROADCAST_DOWNLOADED, so one receiver can read
     * both.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction(BROADCAST_DELETED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dorveria.jefactorymp3.extra.FROM_URI", fromUri);
        result.putExtra("com.dorveria.jefactorymp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(result);
    }

    /**
     Returns true so that onRebind is called for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Keeping the service across unbinds means later clients are handed to onRebind, which is
        // not overridden here.
        return true;
    }

    /**
     Handles memory-related notifications from the system
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     Handles removal of the task from the list of tasks.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    // Broadcasts sent by this service
    public static final String BROADCAST_CANCELLED = "com.dorveria.jefactorymp3.AudioCache.broadcast.CANCELLED";
    /**
     * Comes in two forms: FILE empty from broadcastError, or FILE naming an item with
     * ERROR_MESSAGE holding the text.
     */
    public static final String BROADCAST_ERROR = "com.dorveria.jefactorymp3.AudioCache.broadcast.ERROR";
    /**
     * Every broadcast this service sends adds CATEGORY_DEFAULT, so a receiving IntentFilter must
     * list that category to match.
     */
    public static final String BROADCAST_DELETED = "com.dorveria.jefactorymp3.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.dorveria.jefactorymp3.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dorveria.jefactorymp3.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent only when AudioCacheSaver reports success for the file in savingFile, with FILENAME
     * set.
     */
    public static final String BROADCAST_SAVED = "com.dorveria.jefactorymp3.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dorveria.jefactorymp3.AudioCache.broadcast.LOADED";
    /**
     * Sent by broadcastListener for each status change of the map it is attached to.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dorveria.jefactorymp3.AudioCache.broadcast.STATUS_CHANGE";
    
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dorveria.jefactorymp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    
    // IDs used for intents handled by this class
    final static String ACTION_START = "com.dorveria.jefactorymp3.AudioCache.action.START";
    /**
     * Reads FILENAME and ONLY_IF_CHANGED; an empty FILENAME falls back to currentFile.
     */
    final static String ACTION_SAVE_CACHE = "com.dorveria.jefactorymp3.AudioCache.action.SAVE_CACHE";
    /**
     * Reads FILENAME, falling back to currentFile when it is missing or empty.
     */
    final static String ACTION_LOAD_CACHE = "com.dorveria.jefactorymp3.AudioCache.action.LOAD_CACHE";
    /**
     * Accepted by onStartCommand but performs no work.
     */
    final static String ACTION_SET_ITEM = "com.dorveria.jefactorymp3.AudioCache.action.SET_ITEM";
    /**
     * Reads FROM_URI, OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT, then calls download().
     */
    final static String ACTION_DOWNLOAD = "com.dorveria.jefactorymp3.AudioCache.action.DOWNLOAD";
    /**
     * Reads FROM_URI and calls deleteCached.
     */
    final static String ACTION_DELETE = "com.dorveria.jefactorymp3.AudioCache.action.DELETE";

    /**
     * ID of the channel created in onCreate on API 26 and later and given to the progress
     * notification builder.
     */
    final static String DOWNLOAD_NOTIFICATION_CHANNEL = "audio_cache";

}
