/*
 * Each test drives the cache code through intents and context-menu items on a Robolectric
 * activity. It runs against a loopback HttpServer whose paths answer with a fixed status, content
 * type and body of zeros. The recorder turns every cache, loader and progress broadcast into a
 * short string in events. The assertions combine those strings with the service's map, its states
 * and the files on disk. launch builds a Host and the activity and registers the recorder;
 * cacheIntent and select start one action and then call host.run(); and waitFor polls for work
 * that finishes on other threads.
 */
package com.dorveria.jefactorymp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: AudioCacheService with its loader, saver, updater and downloader, and
 * the activity's track actions, against files served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Every action and extra in the app begins with this prefix; the recorder strips it from
     * actions.
     */
    private static final String X = "com.dorveria.jefactorymp3.";
    private final Context app = RuntimeEnvironment.getApplication();
    /** Broadcasts seen, as "Sender.EVENT detail". */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FILE wins over FILENAME when a broadcast carries both.
            String detail = intent.hasExtra(X + "extra.FILE") ? intent.getStringExtra(X + "extra.FILE")
                : intent.getStringExtra(X + "extra.FILENAME");
            String message = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
            // Example: action X + "AudioCache.broadcast.ERROR" with FILE "u" and message "HTTP 404
            // Not Found" is recorded as "AudioCache.ERROR u HTTP 404 Not Found"; absent parts add
            // no space.
            events.add(intent.getAction().substring(X.length()).replace(".broadcast", "") + (detail != null ? " " + detail : "")
                + (message != null ? " " + message : ""));
        }
    };
    private HttpServer server;
    private Host host;
    private ActivityController<Audio504110> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // These sizes are what the downloaded files are later compared with, e.g. 40000 bytes for
        // a.mp3.
        serve("/a.mp3", 200, "audio/mpeg", 40000);
        serve("/b.mp3", 200, "audio/mpeg", 1000);
        serve("/c.mp3", 200, "audio/mpeg", 1000);
        // page.mp3 is refused for its text/html type and gone.mp3 for its 404 status, each
        // reported by an AudioCache.ERROR event.
        serve("/page.mp3", 200, "text/html; charset=utf-8", 10);
        serve("/gone.mp3", 404, "text/plain", 3);
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a duration of 60000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final int code, final String type, final int size) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length matches the bytes written, so clients read exactly size bytes,
            // even for the 404 answer.
            exchange.sendResponseHeaders(code, size);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[size]);
            out.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A new host, whose broadcast manager the test's recorder listens to. */
    private void newHost() {
        host = new Host();
        // Only the listed actions reach the recorder; any other broadcast is left out of events.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String event : new String[] {"ERROR", "DELETED", "DOWNLOADED", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        for (String event : new String[] {"LOADED", "FILE_NOT_FOUND", "ERROR"}) {
            filter.addAction(X + "AudioCacheLoader.broadcast." + event);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only filters that list it; broadcasts
        // without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private Audio504110 launch() {
        newHost();
        controller = host.launch();
        return controller.get();
    }

    /** Starts the cache service with one of its actions, as another part of the app would. */
    private void cacheIntent(String action, String uri) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // FROM_URI is added only for actions that name a track.
        app.startService(uri != null ? intent.putExtra(X + "extra.FROM_URI", uri) : intent);
        host.run();
    }

    private static RoboMenuItem item(int group, int row) {
        // The item id is the playlist row and the group id is the track action, as select(18, 0)
        // and select(18, 1) act on Track A and Track B.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void select(int group, int row) {
        // true means the activity handled the item.
        assertTrue(controller.get().onContextItemSelected(item(group, row)));
        host.run();
    }

    /** AsyncTasks and downloader workers run on their own threads: wait a bounded time. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of 10 ms sleep, about five seconds, before the final assert reports a
        // timeout as a failure.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Host.idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void cacheServiceLoadsSavesDownloadsAndDeletes() throws Exception {
        final String a = url("/a.mp3"), b = url("/b.mp3");
        // An older per-screen cache file is merged into audio_cache.dat and deleted once bound.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(b, 777);
        old.save(app, "Audio504110_cache.dat");
        launch();
        final AudioCacheService cache = host.cache;
        assertEquals("audio_cache.dat", cache.currentFile);
        // 777 comes from the old per-screen file, so the merge happened while binding.
        assertEquals(777, cache.getItem(b).progress);
        // The old file goes away later than the bind, hence the wait.
        waitFor(() -> !app.getFileStreamPath("Audio504110_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio504110_cache.dat"));

        cacheIntent("START", null);
        cacheIntent("DOWNLOAD", a);
        final File fileA = new File(cache.getItemPath(a));
        // The downloaded file has the 40000 bytes served for a.mp3.
        assertEquals(40000, fileA.length());
        assertTrue(cache.isItemCached(a));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(a).state);
        assertTrue(events.toString(), events.contains("FileDownloader.PROGRESS") && events.contains("AudioCache.DOWNLOADED"));
        cacheIntent("DOWNLOAD", a);
        assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped()); // nothing to download: no notification
        // A repeated request leaves the item READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(a).state);
        cacheIntent("DOWNLOAD", url("/page.mp3"));
        cacheIntent("DOWNLOAD", url("/gone.mp3"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/page.mp3")).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url("/gone.mp3")).state);
        // The rejected HTML body leaves no file at the item's path.
        assertFalse(new File(cache.getItemPath(url("/page.mp3"))).exists());
        assertTrue(events.toString(), events.contains("AudioCache.ERROR " + url("/page.mp3") + " Unacceptable content type text/html; charset=utf-8")
            && events.contains("AudioCache.ERROR " + url("/gone.mp3") + " HTTP 404 Not Found"));

        // A download made for another cache file is recorded in that file by AudioCacheUpdater.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", b)
            .putExtra(X + "extra.TO_PATH", cache.getItemPath(b)).putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat")
            .putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()));
        host.run();
        // b is recorded in other.dat, the file named by AUDIO_CACHE_FILENAME.
        assertTrue(AudioCacheMap.load(app, "other.dat").isCached(b));

        cacheIntent("DELETE", a);
        // Deleting finishes later, so both the map and the DELETED event are polled.
        waitFor(() -> !cache.isItemCached(a) && events.contains("AudioCache.DELETED"));
        assertFalse(fileA.exists());
        events.clear();
        // events was cleared just before, so the SAVED event belongs to this request; the reload
        // from disk shows the delete was written.
        cacheIntent("SAVE_CACHE", null);
        assertTrue(events.contains("AudioCache.SAVED audio_cache.dat"));
        assertFalse(AudioCacheMap.load(app, "audio_cache.dat").isCached(a));

        // A new process: a new service instance, bound by a new screen, loads the file back.
        controller.pause().stop().destroy();
        // The old service is destroyed by hand before a new launch binds a fresh one.
        cache.onDestroy();
        host.run();
        // With the held map for audio_cache.dat set to null, the checks below can only pass by
        // reading the saved file.
        AudioCacheService.putCache("audio_cache.dat", null);
        launch();
        assertTrue(host.cache.isItemCached(b));
        assertEquals(777, host.cache.getItem(b).progress);
        // The ERROR state of gone.mp3 survives the save and load as well.
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(url("/gone.mp3")).state);
        // LOAD_CACHE reads the current file again.
        AudioCacheMap disk = AudioCacheMap.load(app, "audio_cache.dat");
        // The file on disk now says 1234 while the service still holds 777, so the next check
        // shows that LOAD_CACHE reread it.
        disk.setProgress(b, 1234);
        disk.save(app, "audio_cache.dat");
        cacheIntent("LOAD_CACHE", null);
        assertEquals(1234, host.cache.getItem(b).progress);

        // A delete still running when the service goes is recorded in its map all the same.
        final File fileB = new File(host.cache.getItemPath(b));
        // deleteCached returning true means the delete was started; onDestroy follows at once.
        assertTrue(fileB.exists() && host.cache.deleteCached(b));
        host.cache.onDestroy();
        // Both the file and the held map's record are polled, since the delete ends after
        // onDestroy.
        waitFor(() -> !fileB.exists() && !AudioCacheService.getCache("audio_cache.dat").isCached(b));
    }

    @Test
    public void trackActionsAndPlaylistCacheTask() throws Exception {
        final String a = url("/a.mp3"), b = url("/b.mp3"), c = url("/c.mp3");
        Audio504110 activity = launch();
        Playlist list = new Playlist.PlaylistBuilder(activity).setTracks(new String[] {a, b, c},
            new String[] {"Track A", "Track B", "Track C"}, new String[0], new String[] {"REMOTE", "REMOTE", "REMOTE"}).build();
        list.id = "remote";
        Audio504110_PlaylistManager.setCurrentPlaylist(list);
        // The PLAYLIST_LOADED broadcast has the activity pick up the playlist set just above.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(X + "Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.run();
        final AudioService player = host.player;
        final AudioCacheService cache = host.cache;

        select(11, 0); // the autoplay PendingIntent plays it once downloaded
        assertTrue(new File(cache.getItemPath(a)).exists());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals("Track A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Group 16 pauses and group 14 resumes, as the states asserted after each show.
        select(16, 0);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        select(14, 0);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        player.seekTo(5000);
        cache.setItemProgress(a, 5000);
        cache.setItemProgress(b, 4000);
        select(18, 0); // current track: back to 0 in the player and the record
        select(18, 1); // another track: its saved position only
        // Below 1000 rather than 0 leaves room for play time between the reset and the check.
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getItem(a).progress);
        assertEquals(0, cache.getItem(b).progress);
        // Group 17 stops the player.
        select(17, 0);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());

        // Group 12 downloads row 1 without starting playback; the player stays Stopped.
        select(12, 1);
        assertTrue(cache.isItemCached(b));
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
        // 13 cancels a download that still waits in the downloader's queue.
        assertTrue(activity.onContextItemSelected(item(12, 2)));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(c).state);
        assertTrue(activity.onContextItemSelected(item(13, 2)));
        // The downloader's start request is taken before host.run() and handed to FileDownloader's
        // onStartCommand by hand with start id 2, after the cancel from group 13 is already in
        // place.
        Intent queued = shadowOf(host.app).getNextStartedService();
        host.run();
        host.service(FileDownloader.class).onStartCommand(queued, 0, 2);
        waitFor(() -> cache.getItem(c).state == CacheItem.CacheState.CANCELLED);
        // The cancelled download leaves no file behind.
        assertFalse(new File(cache.getItemPath(c)).exists());

        // Group 15 makes row 1 current and plays it.
        select(15, 1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        // Group 19 deletes the cached copy of b; the removal is polled since it finishes later.
        select(19, 1);
        waitFor(() -> !cache.isItemCached(b));
        assertFalse(new File(cache.getItemPath(b)).exists());

        // On the next start PlaylistCacheTask drops the flag of a record whose file is gone and
        // mirrors the player on the playing track's record.
        assertTrue(new File(cache.getItemPath(a)).delete());
        // Stopping and restarting the activity runs its start path again, with a's file already
        // removed.
        controller.stop();
        host.run();
        controller.restart();
        host.run();
        waitFor(() -> !cache.isItemCached(a));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(b).state);
    }

    @Test
    public void mapMergeAndPaths() {
        AudioCacheMap mine = new AudioCacheMap(null), theirs = new AudioCacheMap(null);
        // k1 carries ".wav" only in its query and k2 ends in a slash, so their suffixes come from
        // the path and from the ".mp3" default.
        String k1 = "http://h/1.ogg?x=1.wav", k2 = "http://h/dir/", k3 = "http://h/3.mp3", k4 = "http://h/4.mp3";
        assertEquals(".ogg", mine.getSuffix(k1));
        assertEquals(".mp3", mine.getSuffix(k2));
        mine.setSuffix(k1, ".m4a");
        assertEquals(mine.getDirectory() + "/" + mine.getItem(k1).filename, mine.getPath(k1));
        // setSuffix changes the file name itself, so the path now ends in ".m4a".
        assertTrue(mine.getPath(k1).endsWith(".m4a"));
        assertTrue(mine.getDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // Two different keys get different file paths.
        assertNotEquals(mine.getPath(k3), mine.getPath(k4));

        theirs.setProgress(k2, 5); // missing here: taken
        mine.setProgress(k3, 7); // downloaded only there: its file taken, own position kept
        theirs.setCached(k3, true);
        theirs.setSuffix(k3, ".aac");
        mine.setCached(k4, true); // downloaded here: kept
        mine.setSuffix(k4, ".wav");
        theirs.setStatus(k4, CacheItem.CacheState.ERROR);
        mine.setStatus(k1, CacheItem.CacheState.PAUSED); // neither downloaded: kept
        theirs.setStatus(k1, CacheItem.CacheState.ERROR);
        mine.mergeFrom(theirs);
        assertEquals(5, mine.getItem(k2).progress);
        assertTrue(mine.isCached(k3));
        assertEquals(7, mine.getItem(k3).progress);
        // For k3, mine takes theirs' file name, so both maps point at the same file.
        assertEquals(theirs.getPath(k3), mine.getPath(k3));
        assertTrue(mine.isCached(k4));
        assertTrue(mine.getPath(k4).endsWith(".wav"));
        assertEquals(CacheItem.CacheState.PAUSED, mine.getState(k1));
    }

    @Test
    public void loaderReportsMissingAndDamagedFiles() throws Exception {
        newHost();
        FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
        out.write(new byte[] {0, 0, 0, 1, 0}); // one entry announced, cut short
        out.close();
        for (String file : new String[] {"none.dat", "bad.dat", "Audio504110_cache.dat"}) {
            // Only the per-screen file is loaded with MERGE_AND_DELETE set.
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", file)
                .putExtra(X + "extra.MERGE_AND_DELETE", file.startsWith("Audio")));
        }
        host.run();
        // Events arrive in start order: none.dat missing, bad.dat unreadable, the merge file
        // missing.
        assertEquals("[AudioCacheLoader.FILE_NOT_FOUND none.dat, AudioCacheLoader.ERROR bad.dat, "
            + "AudioCacheLoader.FILE_NOT_FOUND Audio504110_cache.dat]", events.toString());
        // A damaged file leaves no map registered under its name.
        assertNull(AudioCacheService.getCache("bad.dat"));
        // A missing merge file is remembered, so the screen does not ask for it again.
        assertTrue(AudioCacheService.isNotFound(app, "Audio504110_cache.dat"));
        assertFalse(AudioCacheService.isNotFound(app, "none.dat"));
    }
}
