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

/**
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time on a worker thread, while onStartCommand
 * runs on the main thread. Fields touched by both are volatile so a CANCEL seen there reaches the
 * running job. The current playlist is static and shared with other components.
 */
public class Audio504110_PlaylistManager extends IntentService
{
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistStatus status;
    /**
     * This is only ever set to true, so once cancelled, this instance reports every later LOAD and
     * EXPAND as cancelled.
     */
    private volatile boolean cancelled;

    public Audio504110_PlaylistManager() {
        super("Audio504110_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.LOAD", null, context, Audio504110_PlaylistManager.class);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 disables the age check in loadPlaylist. Without this extra,
        // onHandleIntent defaults to 86400000 ms, which is 24 hours.
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or FAILED. In the last
     * two cases the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        Playlist playlist = null;
        this.playlistStore = new PlaylistStore();
        if (this.playlistStore != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, s);
                if (!this.playlistStore.isCancelled() && this.playlistStore.state != PlaylistStore.PlaylistStoreState.FAILED) {
                    // n2 is the stored playlist's age. For example, a timestamp 90000000 ms old
                    // checked against n = 86400000 is STALE.
                    final long n2 = currentTimeMillis - this.playlistStore.timestamp;
                    ageCheck: {
                        if (n <= 0L) {
                            break ageCheck;
                        }
                        // A negative age, meaning a timestamp in the future, is also treated as
                        // stale.
                        if (n2 >= 0L) {
                            if (n2 <= n) {
                                break ageCheck;
                            }
                        }
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist currentPlaylist = new Playlist(this.playlistStore, this, (byte) 0);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(currentPlaylist);
                    return currentPlaylist;
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last written by setStatus, so any context can poll it. The stored name must
     * match a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorveria.jefactorymp3.Audio504110.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio504110_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty filename and any write failure both end in ERROR_SAVING plus an error
     * broadcast. Success ends in SAVED plus PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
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
                    // Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(s, 0)));
                    store.write(dataOutputStream);
                    store.state = PlaylistStore.PlaylistStoreState.FINISHED;
                }
                catch (IOException ex) {
                    store.state = PlaylistStore.PlaylistStoreState.FAILED;
                    // Rethrown so the outer catch reports an error instead of falling through to
                    // SAVED.
                    throw ex;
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
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }

    /**
     * commit() writes synchronously, so a readStatus right after this call sees the new value.
     * Call this before broadcastError, which sends this.status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorveria.jefactorymp3.Audio504110.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(final String s, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", s);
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
     * EXPANDING counts both as loading and as saving, since an expand may save afterwards.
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
        // A store in the middle of SAVING is not marked cancelled; pending or running loads and
        // expansions are.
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
                final String stringExtra = intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME");
                final long longExtra = intent.getLongExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                    // Cancellation wins over a loaded playlist, so a cancelled load never becomes
                    // current.
                    if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(stringExtra, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            Audio504110_PlaylistManager.currentPlaylist = playlist;
                            intent2.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", stringExtra);
                            intent2.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else {
                        // loadPlaylist returned null; the STATUS extra tells receivers why, for
                        // example NOT_FOUND or STALE.
                        final Intent intent3 = new Intent();
                        intent3.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory("android.intent.category.DEFAULT");
                        intent3.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", stringExtra);
                        this.broadcastManager.sendBroadcast(intent3);
                    }
                }
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; with none, it reports
                // ERROR_EXPANDING.
                final Playlist sourcePlaylist = Audio504110_PlaylistManager.currentPlaylist;
                Playlist expand = null;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int intExtra = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME");
                    final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.playlistExpander != null) {
                                // The four extras are string-array resource ids passed to
                                // addTracks as files, titles, descriptions and track types.
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                this.playlistExpander.description = sourcePlaylist.description;
                                this.playlistExpander.owner = sourcePlaylist.owner;
                                this.playlistExpander.category = sourcePlaylist.category;
                                this.playlistExpander.coverUrl = sourcePlaylist.coverUrl;
                                expand = this.playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // The expansion result is discarded if the expander was cancelled in the
                    // meantime.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expand != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expand);
                            if (expand != null) {
                                final Intent intent4 = new Intent();
                                intent4.setAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent4.addCategory("android.intent.category.DEFAULT");
                                // Replaced before the broadcast, so receivers and a later SAVE see
                                // the expanded playlist.
                                Audio504110_PlaylistManager.currentPlaylist = expand;
                                intent4.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                                this.broadcastManager.sendBroadcast(intent4);
                            }
                            // The save runs on this same worker thread, after PLAYLIST_EXPANDED
                            // has been sent.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expand, stringExtra2);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError((String)null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                }
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current when this job runs, not when it was
                // queued.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio504110_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand, so nothing is left to do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // This runs on the main thread ahead of the queue, so the job in progress sees the cancel
        // through the volatile fields.
        if (intent != null && "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service also runs the cancellation checks in onDestroy.
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
