/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers (readStatus, isLoading and the like) can query progress from other components.
 * Outcomes go out as local broadcasts. A static currentPlaylist links the actions: LOAD and EXPAND
 * set it, while EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread,
 * where it sets flags that the worker checks; onHandleIntent ignores it.
 */
package com.dorveria.jefactorymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorveria.jefactorymp3.Playlist.PlaylistExpander;
import com.dorveria.jefactorymp3.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio504110_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and lets other components read or replace the
     * playlist between intents.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread by onHandleIntent.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handlers.
     */
    private volatile boolean cancelled;

    public Audio504110_PlaylistManager() {
        super("Audio504110_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.LOAD", null, context, Audio504110_PlaylistManager.class);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store loaded, was not cancelled and is fresh enough. On
     * STALE, NOT_FOUND and ERROR_LOADING it sets the status itself. When the store ends cancelled
     * or FAILED without an exception, it returns null and leaves the status as it was.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        this.playlistStore = new PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The clock is read before load runs, so the age is measured from when loading
                // started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, fileName);
                if (!this.playlistStore.isCancelled() && this.playlistStore.state != PlaylistStore.PlaylistStoreState.FAILED) {
                    // A maxAge of 0 or less disables the check. For example, a timestamp 90000000
                    // ms old checked against maxAge = 86400000 is STALE.
                    final long age = currentTimeMillis - this.playlistStore.timestamp;
                    // A negative age, meaning the stored timestamp lies in the future, also counts
                    // as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist playlist = new Playlist(this.playlistStore, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before the caller broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorveria.jefactorymp3.Audio504110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * Every action and broadcast string this service uses starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio504110_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty playlist or fileName, or an IOException while writing, ends at ERROR_SAVING
     * with an error broadcast. Only a full write and close reaches SAVED and PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new PlaylistStore(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                final PlaylistStore store = this.playlistStore;
                store.state = PlaylistStore.PlaylistStoreState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
                    store.write(dataOutputStream);
                    store.state = PlaylistStore.PlaylistStoreState.FINISHED;
                }
                catch (IOException e) {
                    store.state = PlaylistStore.PlaylistStoreState.FAILED;
                    // Rethrowing lets the finally block close the stream first, then the outer
                    // catch skips the SAVED status and the success broadcast.
                    throw e;
                }
                finally {
                    // The stream is flushed and closed on both success and failure, and closed
                    // even when the flush fails.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only after the write, flush and close have all completed without an
                // exception.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorveria.jefactorymp3.Audio504110.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name as the error reason, so callers set the status
     * before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio504110_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so both report
     * true during an expansion.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not marked cancelled, but a pending or running load is, when the
        // service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.state == PlaylistStore.PlaylistStoreState.PENDING || this.playlistStore.state == PlaylistStore.PlaylistStoreState.RUNNING)) {
            this.playlistStore.state = PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == PlaylistExpander.PlaylistExpanderState.PENDING || this.playlistExpander.state == PlaylistExpander.PlaylistExpanderState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day only when the extra is missing; createLoadIntent always
                // sends 0.
                final long maxAge = intent.getLongExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAge);
                    // Any cancellation flag takes precedence, so even a loaded playlist is
                    // reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast, so receivers can fetch it
                        // through getCurrentPlaylist.
                        Audio504110_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status name gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the store failed or was cancelled without an
                        // exception.
                        notLoadedIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = Audio504110_PlaylistManager.currentPlaylist;
                Playlist expand = null;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME");
                    // A null fileName passes this empty-string test, and savePlaylist then reports
                    // it as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The new expander copies the source playlist's id, name and metadata,
                            // then appends tracks built from four parallel string-array resources.
                            this.playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.owner = sourcePlaylist.owner;
                                this.playlistExpander.category = sourcePlaylist.category;
                                this.playlistExpander.coverUrl = sourcePlaylist.coverUrl;
                                expand = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expand != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expand);
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // and it is also what a later SAVE writes.
                            Audio504110_PlaylistManager.currentPlaylist = expand;
                            expandedIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                            // The save runs after the expanded broadcast, on the same worker
                            // thread, so a save failure does not undo the EXPANDED result.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expand, fileName);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist, which also writes
                // currentPlaylist even when it is null and fails.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio504110_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL has already taken effect in onStartCommand, so the worker has nothing
                // left to do for it.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel
        // reaches a load or expansion still running on the worker.
        if (intent != null && "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The super call still queues the CANCEL intent, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
