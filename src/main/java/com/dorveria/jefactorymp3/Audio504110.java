/*
 * Drives an audio playlist screen: it builds or loads a playlist, binds to the playback service
 * and the download-cache service, and keeps the list, seek bar, title and transport buttons in
 * step with local broadcasts from those services. onStart binds both services and registers three
 * local broadcast receivers, and onStop undoes all of it. The two ServiceConnection callbacks hand
 * this screen's playlist to the player and start a background pass that reconciles cache entries
 * with files on disk. Loading, saving and expanding the playlist run in a separate manager service
 * that reports back through PlaylistManagerReceiver, which swaps the new list into the view and
 * the player. Shuffle and repeat choices live in a shared-preferences file and are re-read on each
 * use, and context-menu actions cover ringtones, sharing, downloads and a two-stage track-info
 * dialog.
 */
package com.dorveria.jefactorymp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport and indicator buttons, and as the adapter's
 * item-click and context-menu listener, so PlaylistAdapter routes taps to playTrack and
 * long-presses to onCreatePlaylistItemContextMenu.
 */
public class Audio504110 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener{
    /**
     * Last palette swatch color received in onToolbarSwatchReady; it is also painted onto the
     * music-controls bar.
     */
    int toolbarColor;


    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player's state, returning Boolean true when any entry was written so onPostExecute
     * can redraw the list. The activity field must be set before execute; cacheConnection does
     * this right after the cache service connects.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Back reference to the owning screen, assigned by whoever creates the task; every field
         * the task reads is reached through it.
         */
        Audio504110 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist current = activity.playlist;
            boolean changed = false;

            // Without a playlist or a connected cache service nothing is examined and the result
            // is false, so the list is not redrawn.
            if(current != null && activity.audioCacheService != null) {
                String dstate = Environment.getExternalStorageState();
                // Read-only media still counts as ready, since the checks below only test whether
                // a cached file exists.
                boolean diskReady = (Environment.MEDIA_MOUNTED.equals(dstate) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(dstate));
                // Gates the re-submission of QUEUED entries further down; when the connection
                // policy forbids downloads those entries are left as they are.
                boolean runDownloads = ConnectionPolicy.isDownloadAllowed();
                AudioItem currentItem;
                int size;
                int index;
                boolean matchesCurrent;
                CacheItem cacheItem;

                if (activity.audioService != null) {
                    // Current-track marking applies only while the player holds this same
                    // playlist; otherwise currentItem is the empty item and the matchesCurrent
                    // tests below keep every entry from being marked as playing.
                    matchesCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (matchesCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) issued in
                    // onStop ends the walk early instead of finishing the whole list.
                    for (index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        // Two URIs count as the same track when they are equal after normalizeUri,
                        // ignoring letter case; a null URI on either side means not current.
                        boolean isCurrent = currentItem != null && item.uri != null && currentItem.uri != null &&
                                AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            // An entry flagged as downloaded loses the flag when its file is
                            // missing or storage is not mounted. Example: storage unmounted gives
                            // diskReady false, so setItemFlag(uri, false) runs and changed becomes
                            // true.
                            if (cacheItem.downloaded) {
                                if (!(diskReady && activity.isCachedFileAvailable(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (diskReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry is submitted again only when downloads are allowed
                            // and the item is cacheable and not a live stream.
                            if (runDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!matchesCurrent || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current item gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other player state the loop
                        // continues without writing, so changed is not set for this item.
                        if (matchesCurrent && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player connection only the disk reconciliation runs; play-state
                    // marks are left untouched.
                    size = activity.playlist.size();
                    for (index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (diskReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    // Flagged and present on disk means nothing to change, so this
                                    // item does not set changed.
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                // Only entries claiming DOWNLOADED without the flag need work
                                // here; every other state is skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (diskReady && activity.isCachedFileAvailable(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a flag or status has actually been written for
                            // this item.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed, uncancelled pass that changed something,
            // and only if the recycler and its adapter exist.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here, such
     * as the track-info dialog updates, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Position of this class within the activity_000_classes array, -1 until onCreate finds it;
     * used to look up the activity title for share text.
     */
    int activityIndex = -1;

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. Because valueOf either
     * returns a constant or throws, the playlist, service and OFF fallbacks run only when no
     * preferences object is returned; a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if( playlist != null ) {
                mode = playlist.repeatMode;
            } else if( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
            return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under the PLAYLIST_MODE key and
     * defaulting to SEQUENTIAL; the fallbacks apply only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {



        SharedPreferences prefs = getActivityPrefs();

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {

            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }
            return mode;
    }

    /**
     * Re-read from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until playerConnection connects and again after onDestroy; nearly every method tests it
     * before use.
     */
    private AudioService audioService;
    /**
     * True from cacheConnection's connect until onStop unbinds or the service disconnects; guards
     * both the bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track-info dialog (id 2) is up. It is saved in the instance state and, when
     * restored as true, makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The single cache pass being tracked; onStop cancels it and clears the reference.
     */
    private PlaylistCacheTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. After onServiceConnected it can be the very object the service
     * holds, so changes such as reshuffling reach the player as well.
     */
    private Playlist playlist;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Reused by showToast so a new message replaces the one on screen rather than queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls; overwritten by applyThemeColors during onCreate and on every
     * swatch callback.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state, blended by applyThemeColors
     * from the toolbar style and activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrack don't issue a second bind while the first is
     * still pending; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;

    private AudioCacheApi pendingTask;

    /**
     * Runs when the player service binds: stores the service, refreshes the UI, reconciles the two
     * playlists and carries out any auto-play requested by the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing first lets the seek bar, times and title reflect whatever the service is
            // already playing before the playlists are reconciled.
            updatePlayerUi();

            // restart title blink here if currently paused
            if( audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                startTitleBlink();
            }
            if( playlist != null && audioService != null ) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, adopts this screen's list without
                // starting playback: start index 0 and auto-start off.
                if( svcPlaylist == null || svcPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    if( playlist.matches( svcPlaylist ) ) {
                        // the service's copy of the playlist is used in this Activity instance
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the same shared object so redraws show the
                        // service's current index and item states.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra and is consumed once, so
                // a later rebind does not restart playback; autoPlayPending instead asks for the
                // first track.
                if( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are re-tinted from the saved preferences on every connect, after the
            // playlists have been reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;

        }

    };

    /**
     * Each run flips the current-time label between visible and invisible; startTitleBlink and
     * stopTitleBlink post and remove it through the blinker's own handler, and the screen uses it
     * to signal a paused track.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service's position once a second while it is playing and mirrors it onto the seek
     * bar and time label. It stops re-posting itself as soon as the service is not playing;
     * updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) return;

            int position = audioService.getPosition();
            // A position of -1 means the service has none to report, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Handles the player's local broadcasts. Every action is ignored unless this screen's playlist
     * matches the one the service holds, so playback of another playlist never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dorveria.jefactorymp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dorveria.jefactorymp3.extra.STATE");
                // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws
                // on a null or unknown name.
                switch(AudioService.PlayerState.valueOf(stateStr) ) {
                    case Preparing:
                        // Title wasn't necessarily changed yet so force it:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it may have to be found again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop the title is blanked, except when it already shows the
                        // no-track text, which is kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so each row's play and pause marks follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorveria.jefactorymp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Uses the same units as the seek bar's maximum, which updatePlayerUi sets
                    // from getDuration; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.dorveria.jefactorymp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dorveria.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorveria.jefactorymp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Non-empty text is blanked
                // while the player is stopped and the title isn't already no-track, matching the
                // Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if( audioService != null ) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if( state == AudioService.PlayerState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle( text );
            } else if ("com.dorveria.jefactorymp3.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dorveria.jefactorymp3.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE");
                // An error replaces the title only when the broadcast carries a message.
                if( text != null ) {
                    setTrackTitle( text );
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On connect, points the cache service at the shared cache file, asks for this screen's own
     * cache file to be merged if one exists, then starts the reconciliation task. The task starts
     * last so it reads the map selected by switchToFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            AudioCacheService svc = audioCacheService;

            // When the service already holds a map for a different named file, that map is
            // registered and saved under its own name before switching, so its entries are kept; a
            // map with no file name is switched with the second argument true.
            if(svc.currentMap != null) {
                if (!"audio_cache.dat".equals(svc.currentFile)) {
                    if (svc.currentFile == null || svc.currentFile.length() <= 0) {
                        svc.switchToFile("audio_cache.dat", true);
                    } else {
                        AudioCacheService.putCache(svc.currentFile, svc.currentMap);
                        svc.startSaving(svc.currentFile);
                        svc.switchToFile("audio_cache.dat", false);
                    }
                }
            } else {
                svc.switchToFile( "audio_cache.dat", false );
            }

            // The loader is started only when this screen's own cache file is present and is not
            // already the active file; it receives the file name and the MERGE_AND_DELETE flag.
            String altCacheFile = "Audio504110_cache.dat";
            if( !AudioCacheService.isNotFound(svc, altCacheFile) &&
                !altCacheFile.equals( svc.currentFile ) ) {
                Intent intent = new Intent(svc, AudioCacheLoader.class);
                intent.putExtra( "com.dorveria.jefactorymp3.extra.FILENAME", altCacheFile );
                intent.putExtra( "com.dorveria.jefactorymp3.extra.MERGE_AND_DELETE", true );
                svc.startService( intent );
            }
            // A fresh task is created on each connection, since an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio504110.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // pendingTask is cleared together with the bound flag when the cache service goes
            // away.
            cacheBound = false;
            pendingTask = null;
        }
    };

    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null before the menu is built or when the menu has no refresh
     * action; its expanded action view serves as the progress spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honors it, and
     * it is saved across recreation under StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * True when a saved playlist file exists; enables re-expansion or reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever a saved playlist
     * exists.
     */
    private boolean needRefreshAction;

    /**
     * Last title text shown, kept even when the title view isn't found; compared against the
     * no-track string and saved in the instance state.
     */
    private String statusText;
    /**
     * Track index to auto-play once the service connects, -1 for none; consumed by
     * onServiceConnected or refreshPlaylistView, whichever runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private int displayRotation = -1;
    private boolean retainingInstance;

    // Title blinking
    private boolean titleBlinkOn = false;

    // Context and options menu items
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Information about selected track
    AudioItem pendingTrackItem;

    // Dialog content
    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * The title and the fields below are the track-info dialog's contents, filled by fillTrackInfo
     * or the TrackInfoTask listener and read by onPrepareDialog; they survive recreation through
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text; empty for anything that is not a live stream, which hides its
     * section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener or in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose metadata fetch failed, as recorded by the listener; volatile so a write
     * from any thread is visible to isNewUrl.
     */
    volatile String lastBadUrl;

    /**
     * Track index held across the storage-permission and write-settings flows; -1 means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * 1, 2 or 3 (ringtone, notification, alarm) while a permission flow is in progress, otherwise
     * -1; it is also the request code passed to requestPermissions so the result can be mapped
     * back.
     */
    private int permissionRequestCode = -1;





    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio504110_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a ringtone action is still pending, that action resumes;
     * otherwise the pending action is dropped.
     */
    @Override
     protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
                    setRingtoneWithPermission( permissionRequestCode, pendingTrackIndex );
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Expands the refresh action view as a spinner. When the item doesn't exist yet,
     * progressPending records the request: for example, expandPlaylist running before the menu is
     * built sets it to true, and onCreateOptionsMenu then starts the spinner.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner and clears any deferred request, so a later menu build does not start
     * it again.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, restores dialog and title state, then chooses how to get a
     * playlist: wait for a manager load already running, load the saved file, or build the list
     * from resource arrays. Services are bound later, in onStart.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        // Needed before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio504110_activity_title);

        // View.NO_ID lets the inflated controls keep the id from their own layout.
        // onToolbarSwatchReady relies on that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may be absent from a layout, so each listener is attached only when its view
        // exists.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( button != null ) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this line and several later methods use
        // recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the configured activity names; for example, with package name
        // com.dorveria.jefactorymp3, an entry Audio504110 matches this class's full name and sets
        // activityIndex to that entry's position.
        if( activityIndex == -1 ) {
            String[] names = getResources().getStringArray(R.array.activity_000_classes);
            String fullName = this.getClass().getName();
            String prefix = getPackageName() + ".";
            for( int i = 0; i < names.length; ++i ) {
                if( fullName.equals(prefix + names[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;
        // A showing dialog, or a restored pendingTrackItem meaning an info fetch was under way,
        // marks gettingTrackInfo, which changes the load age used below.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo" );
            if( pendingTrackItem != null ) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString("StatusText");
            // Putting the previous title back through setTrackTitle shows it before the service
            // reconnects.
            if( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();
        if( intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
        }
        autoPlayPending = false;
        // A load already running in the manager reports back through PlaylistManagerReceiver, so
        // no second load is started here.
        if( !Audio504110_PlaylistManager.isLoading( this ) ) {

            boolean hasSaved = Playlist.hasSavedPlaylist( this );
            playlistExpandable = hasSaved;
            if( hasSaved ) {
                needRefreshAction = true;
                // Asks the manager to load the saved file with a max age of 86,400,000 ms (1000 ×
                // 60 × 60 × 24) normally, or 0 while track info is showing or being fetched.
                loadPlaylist( !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L );
            } else {
                // create the default list from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name is used by expandPlaylist, so the built-in list and an expanded
                // one are created under one name.
                builder.name = "Audio504110/playlist_944046_683406_504110";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources res = getResources();
                builder.setTracks(
                    res.getStringArray(R.array.Audio504110_track_files),
                    res.getStringArray(R.array.Audio504110_track_titles),
                    res.getStringArray(R.array.Audio504110_track_descriptions),
                    res.getStringArray(R.array.Audio504110_track_types)
                );
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Shuffle and repeat start from the saved preferences rather than from fixed
                // defaults.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                // A list built synchronously can be shown at once; a loaded list is shown when
                // PLAYLIST_LOADED arrives.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags come from checking for a saved file; on recreation they
            // were already restored from the bundle.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is currently expanding the list, the spinner is shown (or deferred
            // until the menu exists).
            if( Audio504110_PlaylistManager.isExpanding( this ) ) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this,
            (LinearLayout) findViewById(R.id.contentAdLayout) );

        WindowManager w = (WindowManager) getSystemService( WINDOW_SERVICE );
        Display d = w.getDefaultDisplay();
        if( d != null ) {
            displayRotation = d.getRotation();
        }

        // -1 means no palette swatch yet, so the toolbar style's colors are used until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);

    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
        if( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if( layout != null ) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd( this,
            (LinearLayout) findViewById(R.id.contentAdLayout) );
    }

    /**
     * True for a non-null URL other than the last one whose metadata fetch failed; onPrepareDialog
     * uses it to skip fetching a stream known to fail.
     */
    private boolean isNewUrl( String url ) {
        return url != null && !url.equals( lastBadUrl );
    }

    /**
     * Requires a connected cache service and a non-empty name, and resolves the name inside the
     * directory of the cache service's current map.
     */
    private boolean isCachedFileAvailable( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.currentMap.getDirectory(), fileName).exists();
    }

    /**
     * statusText is updated even when the view isn't found, so saved state and the no-track
     * comparisons always see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily because onCreate does not cache it and the stub-inflated
     * controls may be missing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Chooses activeColor: the given color, or for -1 the toolbar style's color, left unchanged if
     * the theme defines no toolbar_theme. inactiveColor is a blend of the toolbar style and
     * activeColor, or activeColor itself without that theme. Transport buttons, title and times
     * get activeColor; the shuffle and repeat indicators start with inactiveColor and are
     * re-tinted by their update methods.
     */
    private void applyThemeColors( int themeColor ) {
        if( themeColor == -1 ) {
            // themeColor == -1 indicates that there is no palette swatch, which
            // should use the style value
            int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
            if( toolbarTheme != 0 ) {
                themeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
        if( toolbarTheme != 0 ) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.getThemeStyle( this, toolbarTheme ), activeColor );
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if( image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if( image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if( text != null ) {
            text.setTextColor( activeColor );
        }
        // time_current needs the same color as the title or the blink won't match:
        text = (TextView) findViewById(R.id.time_current);
        if( text != null ) {
            text.setTextColor( activeColor );
        }
        image = (ImageView) findViewById(R.id.prev);
        if( image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if( image != null ) {
            image.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if( image != null ) {
            image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if( image != null ) {
            image.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if( text != null ) {
            text.setTextColor( activeColor );
        }
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. Controls are enabled only
     * while the service holds this playlist; otherwise everything is reset to zero with the
     * no-track title. Called on connect, on Playing broadcasts, after playlist loads, after
     * playTrack and at the end of onStart.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );
                if( audioService.hasTrack() ) {
                    // The seek bar's range equals the track duration, so progress values are
                    // positions in the service's units.
                    seekBar.setMax(audioService.getDuration());

                    if( titleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track))) {
                        // the track change might have been broadcast while away:
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress polling when the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service is on this playlist;
                // programmatic setProgress calls arrive with fromUser false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if( audioService != null ) {
                                if( isPlayingCurrentPlaylist() ) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
                seekBar.setProgress(0);
                updatePlayPauseButtons( false );
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist matching this one; it gates most
     * reactions to player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches( audioService.getPlaylist() );
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist; for example, another playlist playing in the service leaves this screen
     * showing Play.
     */
    private void updatePlayPauseButtons( boolean playing ) {
        boolean showPause = false;
        if( playing ) {
            showPause = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The running flag keeps a second start from posting a duplicate callback.
     */
    private void startTitleBlink() {
        if( titleBlinker != null ) {
            TitleBlinker blinker = titleBlinker;
            if( !blinker.running ) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the pending callback and forces the time label visible, so a stop during the hidden
     * phase doesn't leave it hidden. Nothing happens until currentTimeView has been found.
     */
    private void stopTitleBlink() {

        if( titleBlinker != null && currentTimeView != null ) {
            TitleBlinker blinker = titleBlinker;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use with empty text
     * and then retargeted.
     */
    private void showToast(String message) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is returned; decides whether the ringtone action is offered and allowed.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null ||
            telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M) writing system settings needs explicit user approval, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to this screen's list (reshuffling it for SHUFFLE), mirrors it into the
     * service's list, updates the indicator, persists the choice and optionally shows a toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toast ) {
        if( playlist != null ) {
             playlist.shuffleMode = mode;
             if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                 playlist.shuffle();
             }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean matched = false;
                // The service reuses this screen's shuffled order when the sizes agree or its own
                // list is empty; example: 12 shuffled local items and 12 service items are copied,
                // while 12 against 10 makes the service shuffle on its own.
                if( playlist != null &&
                    playlist.shuffledItems != null &&
                    ( svcPlaylist.items == null || svcPlaylist.items.size() == 0 ||
                        playlist.shuffledItems.size() == svcPlaylist.items.size() ) ) {
                    svcPlaylist.shuffledItems = new ArrayList<>( playlist.shuffledItems );
                    matched = true;
                }
                if( !matched ) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );
        // Stored under PLAYLIST_MODE, where getShuffleMode reads it back; commit writes
        // synchronously before returning.
        SharedPreferences prefs = getActivityPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        // The menu passes null and shows no toast; the indicator button passes text and does.
        if( toast != null && toast.length() > 0 ) {
            showToast(toast);
        }
    }
    /**
     * Sends the mode to the service and this screen's list, updates the indicator and persists the
     * choice under REPEAT_MODE; the toast follows the same rule as setShuffleMode.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toast ) {
        if( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getActivityPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if( toast != null && toast.length() > 0 ) {
            showToast(toast);
        }
    }
    /**
     * SHUFFLE tints the icon with activeColor, SEQUENTIAL resets the icon and uses inactiveColor,
     * and any other mode returns after an inactive tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( indicator != null ) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and end up differing by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color = -1;
        if( indicator != null ) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a load or expansion swaps the new list into this
     * screen and, where appropriate, the service; a failed load triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service followed the old list is decided before the list is
                // replaced, since afterwards the comparison would be against the new one.
                boolean serviceMatches = false;
                if( audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) ) ) {
                    serviceMatches = true;
                }
                // The current preference modes override whatever modes were stored with the loaded
                // file.
                Playlist.RepeatMode currMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updated = Audio504110_PlaylistManager.getCurrentPlaylist();
                if( updated != null ) {
                    playlist = updated;
                    playlist.repeatMode = currMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // The merged list, with the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if( serviceMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // restart title blink here if currently paused
                    if( audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlayerState() == AudioService.PlayerState.Paused ) {
                        startTitleBlink();
                    }
                }
            } else if ( "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ( "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean serviceMatches = false;
                if( audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist) ) ) {
                    serviceMatches = true;
                }
                Playlist.RepeatMode currMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same replacement as for a load, except that the list is not saved here; the
                // expansion request already asked for a save.
                Playlist updated = Audio504110_PlaylistManager.getCurrentPlaylist();
                if( updated != null ) {
                    playlist = updated;
                    playlist.repeatMode = currMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if( serviceMatches ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a playlist came back.
                stopRefreshProgress();
            } else if ( "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if( "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.ERROR".equals(action)) {

                // STATUS must be a PlaylistStatus name; only an expansion error needs UI work,
                // which is stopping the spinner.
                String errStatus = intent.getStringExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.STATUS");
                if( errStatus != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    switch( status ) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before the service adopts newPlaylist, carries over the service's current track position and
     * player state so playback continues at the same track. Requires a connected service; a null
     * newPlaylist does nothing.
     */
    private void syncServicePlaylist( Playlist newPlaylist ) {
        if( audioService != null && newPlaylist != null ) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if( svcPlaylist != null ) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                // Compares this screen's current list with the service's field by field, with
                // identical references counting as the same; the instanceof test fails only when
                // playlist is null.
                if( current != svcPlaylist ) {
                    if( current instanceof Playlist ) {
                        if( !EqualityUtils.equal(svcPlaylist.name, current.name) || !EqualityUtils.equal(svcPlaylist.id, current.id)
                                || !EqualityUtils.equal(svcPlaylist.className, current.className) || !EqualityUtils.equal(svcPlaylist.folder, current.folder)
                                || !EqualityUtils.equal(svcPlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.equal(svcPlaylist.origin, current.origin)
                                || !EqualityUtils.equal(svcPlaylist.repeatMode, current.repeatMode) || !EqualityUtils.equal(svcPlaylist.source, current.source)
                                || !EqualityUtils.equal(svcPlaylist.items, current.items) || !EqualityUtils.equal(svcPlaylist.shuffledItems, current.shuffledItems) ) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if( !same ) {
                    // When the lists differ and the service's list doesn't match the new one, the
                    // service is left alone entirely, without setPlaylist.
                    if( !svcPlaylist.matches( newPlaylist ) ) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // Re-locates the service's current track in the new list, first by equals and
                    // then by case-insensitive URI. Example: the service is playing b.mp3 at index
                    // 3 and the new list holds it at index 5, so index 5 becomes current.
                    if( index == -1 || !AudioItem.sameTrack( svcPlaylist.getItem(index), audioService.getCurrentItem() ) ) {
                        // locate the service's current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if( currentItem != null ) {
                            if( newPlaylist.items != null ) {
                                int size = newPlaylist.items.size();
                                for( int n = 0; n < size; n++ ) {
                                    if( currentItem.equals( newPlaylist.items.get(n) ) ) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if( index == -1 ) {
                                String uri = currentItem.uri;
                                if( newPlaylist.items != null && uri != null ) {
                                    int size = newPlaylist.items.size();
                                    for( int n = 0; n < size; n++ ) {
                                        if( uri.equalsIgnoreCase( newPlaylist.items.get(n).uri ) ) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index accepted by isValidIndex is applied, so a failed search leaves
                    // the new list's current index unchanged.
                    if( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Handed over even when the service had no playlist before.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * position, then performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if( recyclerView == null ) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by saveListState to this activity's private preferences, a
        // different file from getActivityPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if( playlist != null && audioService != null ) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts this list's own playback; the request is consumed
            // either way.
            if (autoPlayTrack >= 0) {

                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if( !autoPlayPending ) {
                    return;
                }
                boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves whatever current playlist it holds, so this screen's list is registered
     * with it before the save request is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.SAVE", null, this,
            Audio504110_PlaylistManager.class);
        saveIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio504110_playlist.json");
        Audio504110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is passed through to the manager untouched; onCreate uses a day in milliseconds or 0,
     * and onRestart a day.
     */
    private void loadPlaylist( long maxAge ) {

            Intent loadIntent = new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.LOAD", null, this,
                Audio504110_PlaylistManager.class);
            loadIntent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio504110_playlist.json");
            loadIntent.putExtra( "com.dorveria.jefactorymp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
            startService(loadIntent);
    }

    /**
     * Moves the cursor to trackNum, hands this list to the service and asks it to play that index;
     * nothing is sent without an item at that position or a connected service.
     */
    private void playTrack(int trackNum) {
        if( playlist != null ) {
            playlist.setCurrentIndex( trackNum );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's playlist, which may be null, rather than from
        // this.playlist.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackNum) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorveria.jefactorymp3.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Dropping titleView forces setTrackTitle to look the view up again.
            titleView = null;
            // When not bound yet, the same intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if( !serviceBound ) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Persists the first fully visible row, plus the playlist's player state and current index, so
     * refreshPlaylistView can scroll back to it.
     */
    private void saveListState() {


        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is completely visible, as with an empty list; it is stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * A preferences file shared under a fixed name, holding the REPEAT_MODE and PLAYLIST_MODE
     * keys.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences( "com.dorveria.jefactorymp3.AudioActivity",
            Context.MODE_PRIVATE );
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The scroll position is saved on every pause so it survives the activity being stopped or
        // killed.
        saveListState();

        retainingInstance = false;


    }

    /**
     * Stores everything onCreate restores, under the same keys. The dialog's scroll offset is
     * written only while the dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( pendingTrackItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem );
        }
        outState.putString( "LastBad7Html", lastBadUrl );
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if( view != null ) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending );
        outState.putBoolean("NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * showing the spinner meanwhile; completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio504110_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio504110/playlist_944046_683406_504110";

        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        // The manager receives an empty playlist carrying only the name, origin, modes and class
        // name; the track data travels as the resource ids of the four arrays used for the
        // built-in list.
        Audio504110_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio504110_track_files);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio504110_track_titles);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio504110_track_descriptions);
        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio504110_track_types);

        intent.putExtra("com.dorveria.jefactorymp3.PlaylistManager.extra.FILENAME", "Audio504110_playlist.json");
        intent.putExtra( "com.dorveria.jefactorymp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        startRefreshProgress();
    }

    /**
     * When a saved list exists, re-expands it if the manager's status is EXPANDED, or reloads it
     * with a one-day max age if the status is SAVED.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if( playlistExpandable ) {
            AdManager.resume();
            // 1000 ms × 60 × 60 × 24 = 86,400,000 ms.
            final long millisInADay = 1000L * 60 * 60 * 24;
            PlaylistStatus status = Audio504110_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if( status == PlaylistStatus.SAVED ) {
                this.loadPlaylist(millisInADay);
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Binds both services and registers the three local receivers; onStop reverses each step, so
     * the null and bound checks keep repeated starts from doing it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays set until onStop, so a pending bind isn't repeated.
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;

            Intent intent = new Intent( "com.dorveria.jefactorymp3.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.dorveria.jefactorymp3.extra.PLAYER_TYPE", 0 );

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if( !cacheBound ) {
            bindService(new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent; onStop unregisters it and
        // nulls the field.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.broadcast.STATE_CHANGED");
            filter.addAction("com.dorveria.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.dorveria.jefactorymp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorveria.jefactorymp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorveria.jefactorymp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if( audioReceiver != null ) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorveria.jefactorymp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
            // If the player isn't connected yet this pass shows the disabled no-track state, and
            // onServiceConnected refreshes again.
            updatePlayerUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list on stop unless the manager is already saving, and only when a saved list
        // exists.
        if( playlistExpandable && !Audio504110_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }


        // Cancelling the cache pass stops it before the cache service it uses is unbound below.
        if( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }
        if( serviceBound ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; the lazy lookups and updatePlayerUi find them again after the
        // next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {

        // The info fetch is cancelled so its listener does not try to show dialogs on a destroyed
        // activity.
        if( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Forces the share item to always show as an icon, or removes it; keeps the refresh item only
     * when needRefreshAction is set, starting a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareActionEnabled ) {
            MenuItem item = menu.findItem(R.id.share);
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if( needRefreshAction ) {

            // Remembered so start and stopRefreshProgress can drive the spinner later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( progressPending ) {
                startRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if( mode != null ) {
            SubMenu sub = mode.getSubMenu();
            if( sub != null ) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int subId = R.id.shuffle_mode_on;
                if( currentMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    subId = R.id.shuffle_mode_off;
                }
                MenuItem item = sub.findItem( subId );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }
        mode = menu.findItem(R.id.repeat_mode);
        if( mode != null ) {
            SubMenu sub = mode.getSubMenu();
            if( sub != null ) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch( currentMode ) {
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem( subId );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        int id = item.getItemId();
        switch( id ) {
            case R.id.share: {
                // Share text is built from the service's track title plus its URL when the item
                // allows showing it, otherwise from the playlist's current item, and finally from
                // the activity title.
                String shareText = "";

                if( audioService != null && audioService.hasTrack() ) {

                    String trackTitle = audioService.getTrackTitle();
                    if( trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)) ) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }


                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null && currentItem.shouldShowUrl() ) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getNowPlayingText( currentItem );
                }
                // Still empty means neither source gave text, so the activity title from
                // ActivityTitles is shared.
                if (shareText.length() == 0) {
                    String name = ActivityTitles.getTitle(this, activityIndex);
                    shareText = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
            } break;

            case R.id.goto_current_track: {
                CharSequence desc = getText(R.string.no_current_track);
                Toast toast = Toast.makeText(this, desc, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
            } break;

            // Stop goes through the service's stop action as an intent, not a direct call.
            case R.id.stop:
                if( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll position is saved before re-expanding, so refreshPlaylistView can restore
            // it when the expanded list arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;
                } break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;

            // The repeat entries change nothing without a playlist, and then fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        if( !handled ) {
            return super.onOptionsItemSelected( item );
        }
        return true;
    }

    /**
     * Builds the listening_to text for one item: the title with its album, artist and year in
     * parentheses, plus the URL when shouldShowUrl allows. Example: title Intro with album Live
     * and artist Band gives Intro (Live, Band); with only the artist it gives Intro (Band).
     * Without a title the URI is used, and a null item yields the format with empty text.
     */
    private String getNowPlayingText( AudioItem item ) {
        String nowPlaying = "";

        if( item != null ) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if( hasAlbum ) {
                        title += item.album;
                        if( hasArtist ) {
                            title += ", " + item.artist;
                        }
                        if( hasYear ) {
                            title += ", " + item.year;
                        }
                    } else if( hasArtist ) {
                        title += item.artist;
                        if( hasYear ) {
                            title += ", " + item.year;
                        }
                    } else if( hasYear ) {
                        title += item.year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.shouldShowUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if( item.uri != null && item.uri.length() > 0 ) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View v) {

        if( v != null ) {
            Intent intent = null;
            int id = v.getId();
            switch (id) {

                case R.id.play:
                    if (audioService != null) {

                        // Play hands this list to the service and plays its current index, or 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dorveria.jefactorymp3.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dorveria.jefactorymp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Inside the service's playlist prev goes to the service; otherwise only this
                // list's cursor moves back and the rows are redrawn.
                case R.id.prev:

                    if (isPlayingCurrentPlaylist()) {

                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            CharSequence desc = getText(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, desc, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    break;

                case R.id.next:

                    // Same split as prev: the service advances when it holds this list, otherwise
                    // the local cursor advances as a manual step.
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            CharSequence desc = getText(R.string.error_no_playlist);
                            Toast toast = Toast.makeText(this, desc, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns shuffle
                    // off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                        this.setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                    } else {
                        this.setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each new mode with a
                    // toast.
                    Playlist.RepeatMode currMode = getRepeatMode();
                    switch (currMode) {
                        case OFF:
                            this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song) );
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs) );
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode( Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off) );
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick( int position ) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if( position < 0 ) {
            return;
        }
        playTrack( position );
    }

    /**
     * Each entry's item id carries the track position and its group id the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry appears only on devices with
     * a phone, and nothing is added for an invalid position.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if( ringtoneMenuEnabled && hasPhone() ) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if( notificationMenuEnabled ) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if( alarmMenuEnabled ) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( shareMenuEnabled ) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int itemId = item.getItemId();
        // Item id -1 carries no track position, so the base class handles it.
        if( itemId == -1 ) {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();
        // Group 6 stores the chosen track and opens the progress dialog (id 3), whose
        // onPrepareDialog starts the info fetch.
        if( groupId == 6 ) {
            // track info
            if( playlist != null ) {
                AudioItem track = playlist.getItem( itemId );
                if( track != null ) {
                    pendingTrackItem = track;
                    showDialog( 3 );
                }
            }
            return true;
        }
        switch( groupId ) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound, first sending
            // the user to the write-settings screen when system settings can't be written.
            case 1:
                if( ringtoneMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission( 1, itemId );
                    } else {
                        requestWriteSettingsPermission( 1, itemId );
                    }
                }
                return true;

            case 2:
                if( notificationMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission( 2, itemId );
                    } else {
                        requestWriteSettingsPermission( 2, itemId );
                    }
                }
                return true;

            case 3:
                if( alarmMenuEnabled ) {
                    if( canWriteSettings() ) {
                        setRingtoneWithPermission( 3, itemId );
                    } else {
                        requestWriteSettingsPermission( 3, itemId );
                    }
                }
                return true;

            // Shares a description of the chosen track, with toasts when there is no playlist or
            // no item at that position.
            case 4:
                if( shareMenuEnabled ) {
                    Intent intent = null;
                    if( playlist != null ) {
                        AudioItem track = playlist.getItem( itemId );
                        if( track != null ) {
                            String shareText = getNowPlayingText( track );
                            if( shareText.length() == 0 ) {
                                shareText = getString( R.string.listening_to, ActivityTitles.getTitle( this, activityIndex ) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if( intent != null ) {
                        startActivity( intent );
                    }
                }
                return true;

            // Group 11 downloads the track and plays it when done: a play intent with the track
            // index, playlist id, manager prefix, title and a pending reload of the playlist file
            // is wrapped in a PendingIntent and passed to the download.
            case 11:
                // download the track and play it when finished
                if( playlist != null ) {
                    AudioItem track = playlist.getItem( itemId );
                    if( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        // Fresh request codes keep this PendingIntent and the reload one distinct,
                        // since PendingIntents that differ only in extras would otherwise be
                        // treated as the same.
                        int requestCode = UniqueIds.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent( "com.dorveria.jefactorymp3.audio.action.PLAY",
                            null, this, AudioService.class );
                        playIntent.putExtra( "com.dorveria.jefactorymp3.extra.TRACK_INDEX", itemId );
                        playIntent.putExtra( "com.dorveria.jefactorymp3.extra.PLAYER_TYPE", 0 );
                        if( current != null ) {
                            playIntent.putExtra( "com.dorveria.jefactorymp3.extra.PLAYLIST_ID", current.id );
                        }
                        playIntent.putExtra( "com.dorveria.jefactorymp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio504110_PlaylistManager.getActionPrefix() );
                        if( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.dorveria.jefactorymp3.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio504110_PlaylistManager.createLoadIntent( this, "Audio504110_playlist.json" );
                        playIntent.putExtra( "com.dorveria.jefactorymp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, UniqueIds.next(), loadIntent, 0 ) );
                        PendingIntent playPending = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        if( playPending == null ) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        // A connected cache service takes the download directly; otherwise a
                        // DOWNLOAD intent with autoplay on starts the service.
                        if( audioCacheService != null ) {
                            audioCacheService.download( track.uri, false, true, playPending );
                        } else {
                            Intent downloadIntent = new Intent( "com.dorveria.jefactorymp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dorveria.jefactorymp3.extra.FROM_URI", track.uri );
                            downloadIntent.putExtra( "com.dorveria.jefactorymp3.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "com.dorveria.jefactorymp3.extra.AUTOPLAY_INTENT", playPending );
                            startService( downloadIntent );
                        }
                    }
                }
                return true;

            // Group 12 only downloads: queued on the connected cache service, or sent as a
            // DOWNLOAD intent with autoplay off.
            case 12:
                // download only
                if( playlist != null ) {
                    AudioItem track = playlist.getItem( itemId );
                    if( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                        if( audioCacheService != null ) {
                            audioCacheService.queueDownload( track.uri );
                            return true;
                        }
                        Intent downloadIntent = new Intent( "com.dorveria.jefactorymp3.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class );
                        downloadIntent.putExtra( "com.dorveria.jefactorymp3.extra.FROM_URI", track.uri );
                        downloadIntent.putExtra( "com.dorveria.jefactorymp3.extra.AUTOPLAY", false );
                        startService( downloadIntent );
                    }
                }
                return true;

            // Group 13 cancels only a QUEUED or DOWNLOADING entry, sending the URI, the current
            // time and the active cache file name to the downloader.
            case 13:
                // cancel a queued or running download
                if( playlist != null && audioCacheService != null ) {
                    AudioItem track = playlist.getItem( itemId );
                    if( track != null ) {
                        AudioCacheService service = audioCacheService;
                        String uri = track.uri;
                        if( service.currentMap != null && uri != null && uri.length() > 0 ) {
                            CacheItem.CacheState state = service.currentMap.getState( uri );
                            if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
                                Intent cancelIntent = new Intent( "com.dorveria.jefactorymp3.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class );
                                cancelIntent.putExtra( "com.dorveria.jefactorymp3.extra.FROM_URI", uri );
                                cancelIntent.putExtra( "com.dorveria.jefactorymp3.extra.TIMESTAMP", System.currentTimeMillis() );
                                cancelIntent.putExtra( "com.dorveria.jefactorymp3.extra.AUDIO_CACHE_FILENAME", service.currentFile );
                                service.startService( cancelIntent );
                            }
                        }
                    }
                }
                return true;

            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack( itemId );
                return true;

            // Group 16 pauses, but only when the service holds this playlist and the item is its
            // current track; group 17 below stops under the same conditions.
            case 16:
                if( audioService != null && playlist != null &&
                    playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                return true;

            case 17:
                if( audioService != null && playlist != null &&
                    playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                return true;

            // Group 18 restarts from the beginning: for the current track it seeks to 0 and clears
            // the saved progress, for any other track it only clears the saved progress; the list
            // is redrawn when either happened.
            case 18:
                // restart the track from the beginning
                if( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart( false );
                        audioService.seekTo( 0 );
                        if( audioCacheService != null ) {
                            audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
                        }
                        changed = true;
                    } else if( audioCacheService != null ) {
                        audioCacheService.setItemProgress( playlist.getUri( itemId ), 0 );
                        changed = true;
                    }
                    if( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached copy through the connected cache service, or with a
            // DELETE intent when it isn't connected.
            case 19:
                // delete the cached file
                if( playlist != null ) {
                    AudioItem track = playlist.getItem( itemId );
                    if( track != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.deleteCached( track.uri );
                            return true;
                        }
                        Intent deleteIntent = new Intent( "com.dorveria.jefactorymp3.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.dorveria.jefactorymp3.extra.FROM_URI", track.uri );
                        startService( deleteIntent );
                    }
                }
                return true;

            default:
                return super.onContextItemSelected( item );
        }
    }

    /**
     * Records the pending action, then either asks for the storage permission (with a rationale
     * dialog when Android advises one) or, if it is already granted, sets the sound at once and
     * clears the pending state. requestCode must be 1, 2 or 3 for anything to be set.
     */
    private void setRingtoneWithPermission( int requestCode, int trackIndex ) {

        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED ) {

            String permReason = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permReason)) {

                showConfirmDialog(getString( R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch( whichButton ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio504110.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The action code itself is the permission request code, so
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch( requestCode ) {
                case 1:
                    setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, an item at trackIndex, that it isn't
     * a live stream, and a phone for the ringtone type, toasting the first failure; the work
     * itself is done by SetRingtoneService.
     */
    private void setRingtone( int trackIndex, int type ) {
        if( !"mounted".equals( Environment.getExternalStorageState() ) ) {
            Toast.makeText( this,
                getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
                Toast.LENGTH_LONG ).show();
            return;
        }
        if( playlist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
        if( item == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            return;
        }
        if( item.type.isLiveStream() ) {
            Toast.makeText( this,
                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
                Toast.LENGTH_LONG ).show();
            return;
        }
        if( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.dorveria.jefactorymp3.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.dorveria.jefactorymp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.dorveria.jefactorymp3.SetRingtoneService.RINGTONE_TYPE", type );
        startService( intent );
    }

    /**
     * Maps the three RingtoneManager types to their display names for error messages; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type ) {
        int resId;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; on a grant the pending track is set for
     * the matching type. The pending state is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {

        switch( requestCode ) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
            } break;
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
            } break;
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
            } break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers dismissing with back or an outside touch.
     */
    private void showConfirmDialog( String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener canceller ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(canceller).create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records the pending action and, after confirmation, opens the system write-settings screen
     * for this app with request code 50; onActivityResult resumes from there. Declining or
     * dismissing clears the pending action.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString( R.string.write_settings_permission_request );
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch( whichButton ) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // A package: URI limits the settings screen to this app's entry.
                            intent.setData(Uri.parse( "package:com.dorveria.jefactorymp3"));
                            startActivityForResult(intent, 50);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        } break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * With real stream metadata (non-null and not the shared empty instance, compared by
     * reference), the title gains two line breaks and the stream's song title, and the status text
     * lists online state, listeners, peak, maximum and bitrate. Otherwise only the item title is
     * used; artist, album and year are always cleared.
     */
    private void fillTrackInfo( AudioItem item, StreamMetadata metadata ) {
        String shoutcast;
        if( metadata != null && metadata != StreamMetadata.empty() ) {
            String newline = System.getProperty( "line.separator" );
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                .append( getString( metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) ).append( newline )
                .append( getString( R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners ) ).append( newline )
                .append( getString( R.string.metadata_peak_listeners,
                    metadata.peakListeners ) ).append( newline )
                .append( getString( R.string.metadata_max_listeners,
                    metadata.maxListeners ) ).append( newline )
                .append( getString( R.string.metadata_bitrate,
                    metadata.bitrate ) ).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the stream listener with the fetched metadata; posts to the UI handler, which
     * closes the progress dialog and opens the track-info dialog with fresh contents and scroll
     * reset to 0.
     */
    void showTrackInfo( final AudioItem item, final StreamMetadata metadata ) {
        infoTask = null;
        pendingTrackItem = null;
        if( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( 3 );
                    fillTrackInfo( item, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewUrl( item.uri );
                }
            } );
        }
    }

    /**
     * Id 2 is the track-info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; id 3 is the indeterminate progress dialog shown while info is being
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        switch( id ) {
            case 2: {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( R.string.track_info_dialog_title );
                return builder.setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int whichButton ) {
                        // Closing either way clears showingTrackInfo so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                } ).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog( this );
                dialog.setMessage( getString( R.string.getting_track_info ) );
                dialog.setIndeterminate( true );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // Cancelling the progress dialog also cancels the fetch and forgets the
                        // pending track, so no result dialog follows.
                        if( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                return dialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Shows a heading, its divider and text only when value is non-empty, and hides all three
     * otherwise, so empty fields leave no gap.
     */
    private void showTrackInfoSection( int headingId, int lineId, int textId, String value ) {
        View heading = trackInfoView.findViewById( headingId );
        View line = trackInfoView.findViewById( lineId );
        TextView text = (TextView) trackInfoView.findViewById( textId );
        if( value != null && value.length() > 0 ) {
            if( heading != null ) {
                heading.setVisibility( View.VISIBLE );
            }
            if( line != null ) {
                line.setVisibility( View.VISIBLE );
            }
            if( text != null ) {
                text.setText( value );
                text.setVisibility( View.VISIBLE );
            }
        } else {
            if( heading != null ) {
                heading.setVisibility( View.GONE );
            }
            if( line != null ) {
                line.setVisibility( View.GONE );
            }
            if( text != null ) {
                text.setVisibility( View.GONE );
            }
        }
    }

    /**
     * For id 2, fills the track-info view from the saved fields; for id 3, starts the fetch that
     * matches the item type: stream metadata for live streams, file tags for assets, remote tags
     * otherwise.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if( id == 2 ) {
            if( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( titleText != null ) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString( R.string.track_has_no_title ) );
                }
                showTrackInfoSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist );
                showTrackInfoSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum );
                showTrackInfoSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear );
                showTrackInfoSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast );

                View heading = trackInfoView.findViewById( R.id.description_heading );
                View line = trackInfoView.findViewById( R.id.description_line );
                TextView text = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if( heading != null ) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if( text != null ) {
                        text.setText( trackInfoDescription );
                        text.setVisibility( View.VISIBLE );
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null ) {
                            // Scrolling is posted so it runs after the text has been laid out and
                            // the scroll range is known.
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if( heading != null ) {
                        heading.setVisibility( View.GONE );
                    }
                    if( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if( text != null ) {
                        text.setVisibility( View.GONE );
                    }
                }
            }
        } else if( id == 3 ) {
            final AudioItem item = pendingTrackItem;
            if( item != null ) {
                // A live stream whose URL previously failed skips the fetch and is shown at once
                // with empty metadata.
                if( item.type.isLiveStream() ) {
                    if( isNewUrl( item.uri ) ) {
                        pendingTrackItem = item;
                        // The listener shows the metadata and, on a failed fetch, records lastBadUrl.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( new Audio504110_ShoutcastInfoListener( this, item ) );
                        infoTask = shoutcastTask;
                        shoutcastTask.execute( new String[]{ item.uri } );
                        return;
                    }
                    showTrackInfo( item, StreamMetadata.empty() );
                    return;
                }
                pendingTrackItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo( final String title, final String album, final String artist, final String year ) {
                        infoTask = null;
                        pendingTrackItem = null;
                        if( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog( 3 );
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        }
                    }
                };
                // An asset path is the playlist folder joined with the URI, e.g. folder audio and
                // URI a.mp3 give audio/a.mp3; an empty or null folder uses the URI alone.
                if( item.isAsset() ) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
                        assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        return;
                    } catch( IOException e ) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if( handler != null ) {
                            handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog( 3 );
                                    fillTrackInfo( item, null );
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask( listener );
                infoTask = remoteTask;
                remoteTask.execute( new String[]{ item.uri } );
                return;
            }
            // With no pending track there is nothing to fetch, so the progress dialog is simply
            // removed.
            if( handler != null ) {
                handler.post( new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
    }
}
