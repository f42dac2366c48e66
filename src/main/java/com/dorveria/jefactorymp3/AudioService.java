package com.dorveria.jefactorymp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist through one MediaPlayer. Clients bind to read the player state
 * and send the PLAY, PAUSE, STOP, PREV and NEXT actions through startService. Every change goes
 * out as a local broadcast.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.dorveria.jefactorymp3.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dorveria.jefactorymp3.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dorveria.jefactorymp3.audio.action.STOP";
    private static final String ACTION_PREV = "com.dorveria.jefactorymp3.audio.action.PREV";
    private static final String ACTION_NEXT = "com.dorveria.jefactorymp3.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.dorveria.jefactorymp3.extra.TRACK_INDEX";

    /**
     * The running service, set in onCreate and cleared in onDestroy, so the playlist manager can
     * hand it a loaded playlist.
     */
    private static volatile AudioService instance;

    /** Index played by setPlaylist when auto-start is on, and by PLAY when no track is chosen. */
    public int startIndex;
    private boolean autoStart;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private LocalBroadcastManager localBroadcastManager;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    /**
     * The playlist decides what comes next from its repeat and shuffle modes. -1 means the end
     * was reached, so the player stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playOrStop(playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1);
        }
    };

    /**
     * Returning true keeps the player from also calling the completion listener.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail("Unable to play " + getTrackTitle() + " (" + what + ", " + extra + ")");
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        player.release();
        player = null;
        super.onDestroy();
    }

    /**
     * PLAY with a track index plays that track, or resumes it when it is the paused one. PLAY
     * without an index resumes a paused track or plays the playlist's current one. Any other
     * action, such as the START sent when binding, only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
                if (state == PlayerState.Paused && playlist != null &&
                        AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
                    resume();
                } else {
                    play(index);
                }
            } else if (state == PlayerState.Paused) {
                resume();
            } else if (playlist != null) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            play(playlist.previous());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    /** -1 from the playlist means its end was reached. */
    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    /**
     * Loads a track of the playlist and prepares it; the prepared listener starts it. A negative
     * index, as sent when nothing is selected yet, plays startIndex instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player.reset();
        broadcast(new Intent("com.dorveria.jefactorymp3.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        Intent textIntent = new Intent("com.dorveria.jefactorymp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.dorveria.jefactorymp3.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Assets live in the playlist's folder, for example "music" and "a.mp3" give
                // "music/a.mp3". With no folder, the URI is used alone.
                String folder = playlist.folder;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.getMessage() != null ? e.getMessage() : "Unable to play " + getTrackTitle());
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        player.reset();
        setState(PlayerState.Stopped);
    }

    /**
     * Stopped goes out before the error, because the activity clears the title on Stopped and
     * shows the error message as the title.
     */
    private void fail(String message) {
        stop();
        Intent intent = new Intent("com.dorveria.jefactorymp3.broadcast.ERROR");
        intent.putExtra("com.dorveria.jefactorymp3.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    /**
     * The playlist keeps a copy of the state, so the list rows and the saved list state follow
     * the player.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.dorveria.jefactorymp3.broadcast.STATE_CHANGED");
        intent.putExtra("com.dorveria.jefactorymp3.extra.STATE", newState.name());
        intent.putExtra("com.dorveria.jefactorymp3.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The track being played keeps playing when the playlist changes. With auto-start on, the
     * new playlist starts at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            play(startIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlayerState.Stopped;
    }

    /** The current track's title, or its URI when it has none; "" with no track. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    private boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Position in milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = new Intent("com.dorveria.jefactorymp3.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dorveria.jefactorymp3.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A live stream or a remote file, as opposed to a bundled asset. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The running service takes the playlist only when it has none: the activity keeps a playing
     * service on its track itself. The manager calls in from its worker thread, so the hand-over
     * is posted to the main thread.
     */
    private static void handOver(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance == service && service.playlist == null) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }
}
