/*
 * Checks the playlist manager's LOAD, SAVE, EXPAND and CANCEL jobs by starting intents and logging
 * the broadcasts they send, then checks how the activity reacts to them on launch, refresh, stop
 * and restart. A saved file's age decides whether LOAD reports it loaded or stale, so the helpers
 * rewrite the file's timestamp. The last tests exercise Playlist's advance and previous rules and
 * AudioItem's parcel round trip.
 */
package com.dorveria.jefactorymp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorveria.jefactorymp3.Playlist.AdvanceReason.MANUAL;
import static com.dorveria.jefactorymp3.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's jobs, the activity's handling of its broadcasts, and the playlist rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix for the manager's action and broadcast names; without its trailing dot it is also the
     * preferences name that holds STATUS.
     */
    private static final String P = "com.dorveria.jefactorymp3.Audio504110.PlaylistManager.";
    private static final String E = "com.dorveria.jefactorymp3.PlaylistManager.extra.";
    private static final String FILE = "Audio504110_playlist.json";
    /**
     * One day in ms; DAY + 60000 makes a file one minute older than a day.
     */
    private static final long DAY = 86400000L;

    private Host h;
    private final List<String> log = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        h = new Host();
        IntentFilter filter = new IntentFilter();
        // The receiver hears exactly these five broadcasts.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // broadcasts tagged with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after Host reset the LocalBroadcastManager, so only this test's receiver is
        // present.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // P.length() + 10 skips "broadcast.", so a LOADED broadcast with no STATUS extra
                // is logged as "PLAYLIST_LOADED:null".
                log.add(intent.getAction().substring(P.length() + 10) + ":" + intent.getStringExtra(E + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsRefreshExpandsAndRestartReloads() throws Exception {
        save(list("Saved A", "Saved B"));
        ActivityController<Audio504110> c = h.launch();
        Audio504110 a = c.get();
        // Launch loads the saved file and then saves it back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null", "PLAYLIST_SAVED:null"), log);
        assertEquals(2, rows(a));
        assertEquals("Saved A", ((PlaylistAdapter) list(a).getAdapter()).playlist.getItem(0).title);

        log.clear();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands the item's action view until the expand job's broadcast arrives.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        h.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), log);
        // Expanding replaces the two saved rows with the three bundled tracks and writes them to
        // the file.
        assertEquals(3, rows(a));
        assertTrue(file().contains("Track Three"));

        // Stopping saves; the file is then overwritten with one track, and restart reloads from
        // it, giving one row.
        c.stop();
        h.run();
        save(list("Other"));
        c.restart();
        h.run();
        assertEquals(1, rows(a));
    }

    @Test
    public void stalePlaylistIsExpandedAndExpandErrorStopsSpinner() throws Exception {
        save(list("Old"));
        // One minute past a day old, so launch reports STALE and expands instead.
        age(DAY + 60000);
        Audio504110 a = h.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:null", "PLAYLIST_SAVED:null"), log);
        assertEquals(3, rows(a));

        log.clear();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // With no playlist held in memory, the expand job fails, yet the spinner still collapses
        // and the three rows stay.
        Audio504110_PlaylistManager.setCurrentPlaylist(null); // nothing left to expand
        h.run();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), log);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, rows(a));
    }

    @Test
    public void expandingStatusHoldsBackLoadAndSaveAndShowsSpinner() throws Exception {
        save(list("A"));
        // With STATUS EXPANDING stored, launch shows the spinner and neither loads nor saves, so
        // stop leaves no rows and no broadcasts.
        h.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio504110> c = h.launch();
        Audio504110 a = c.get();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        c.stop();
        h.run();
        assertEquals(0, rows(a));
        assertTrue(log.isEmpty());
    }

    @Test
    public void managerLoadsByAgeReportsErrorsAndCancels() throws Exception {
        Intent load = job("LOAD").putExtra(E + "FILENAME", FILE);
        // No file has been written yet in this test, so the status becomes NOT_FOUND.
        run(load);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio504110_PlaylistManager.readStatus(h.app));

        Playlist p = list("A", "B", "C");
        // Non-default fields are set so the round trip through the file is checked for each of
        // them.
        p.items.get(1).album = "Al";
        p.items.get(1).year = "1999";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        save(p);
        // Clears memory so q can only come from the file.
        Audio504110_PlaylistManager.setCurrentPlaylist(null);
        run(load);
        Playlist q = Audio504110_PlaylistManager.getCurrentPlaylist();
        assertEquals(p.items, q.items);
        assertEquals(p.shuffledItems, q.shuffledItems);
        assertEquals(p.id, q.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio504110_PlaylistManager.readStatus(h.app));

        age(DAY + 60000);
        run(load);
        // Each run below adds one log entry, in order: stale at one day; loaded by an intent with
        // no age limit; stale when dated a minute ahead; LOADING when the JSON is cut short; and a
        // save error for an empty filename.
        run(Audio504110_PlaylistManager.createLoadIntent(h.app, FILE)); // max age 0: any age
        age(-60000); // written in the future
        run(load);
        // Truncated JSON that cannot be parsed.
        Files.write(path().toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        run(load);
        run(job("SAVE").putExtra(E + "FILENAME", ""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_LOADED:null",
            "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED:null", "PLAYLIST_NOT_LOADED:STALE",
            "PLAYLIST_NOT_LOADED:LOADING", "ERROR:ERROR_SAVING"), log);

        log.clear();
        // A CANCEL leaves the next LOAD and EXPAND each ending in a cancelled error, and the
        // expand never completes; subList allows for later entries.
        run(job("CANCEL"));
        save(list("A"));
        run(load);
        run(job("EXPAND"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), log.subList(0, 2));
        assertFalse(log.contains("PLAYLIST_EXPANDED:null"));
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAnIdlePlayer() {
        // EXPAND needs a playlist already in memory; this one seeds it.
        Audio504110_PlaylistManager.setCurrentPlaylist(list("Seed"));
        run(job("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio504110_track_files)
            .putExtra(E + "TITLES_RES_ID", R.array.Audio504110_track_titles)
            .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio504110_track_descriptions)
            .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio504110_track_types));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null"), log);
        // Nothing is playing, so the player takes the expanded three-track playlist.
        assertEquals(3, h.player.getPlaylist().items.size());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = list("0", "1", "2", "3");
        p.setCurrentIndex(2);
        // Repeat off, sequential: index 2 to 3 on track end; at the last index a manual advance
        // gives -1 and the index stays 3.
        assertEquals(3, p.advance(TRACK_ENDED));
        assertEquals(-1, p.advance(MANUAL));
        assertEquals(3, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // previous at index 0 stays at 0 when repeat is off.
        assertEquals(0, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays 0 on track end, but a manual advance still moves to 1.
        assertEquals(0, p.advance(TRACK_ENDED));
        assertEquals(1, p.advance(MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: from 3 to 0, and from 0 back to 3.
        assertEquals(0, p.advance(TRACK_ENDED));
        assertEquals(3, p.previous());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        p.setCurrentIndex(2);
        // Order [2, 0, 3, 1] starting at 2: manual 0, manual 3, ended 1, then the end wraps to 2;
        // previous from 2 wraps to 1.
        assertEquals(0, p.advance(MANUAL));
        assertEquals(3, p.advance(MANUAL));
        assertEquals(1, p.advance(TRACK_ENDED));
        assertEquals(2, p.advance(TRACK_ENDED));
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // At 1, the last in order, with repeat off, a manual advance gives -1; previous at 2, the
        // first in order, stays at 2.
        assertEquals(-1, p.advance(MANUAL));
        p.setCurrentIndex(2);
        assertEquals(2, p.previous());

        // Shuffle handed to a list with no order (refresh, load) makes one.
        p.shuffledItems = null;
        p.setCurrentIndex(-1);
        // With no order and index -1, advance builds a 4-item order and returns its first entry.
        int first = p.advance(MANUAL);
        assertEquals(4, p.shuffledItems.size());
        assertEquals(p.shuffledItems.get(0).intValue(), first);
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "T", "D", AudioItem.Type.REMOTE);
        item.artist = "Ar";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    private Playlist list(String... titles) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder();
        // Files are t0.mp3, t1.mp3 and so on, all ASSET, with no descriptions.
        b.name = "Audio504110/playlist_944046_683406_504110";
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "ASSET";
        }
        return b.setTracks(files, titles, new String[0], types).build();
    }

    private static RecyclerView list(Audio504110 a) {
        return a.findViewById(R.id.recycler);
    }

    private static int rows(Audio504110 a) {
        RecyclerView.Adapter adapter = list(a).getAdapter();
        // The adapter stays null until a playlist reaches the activity, which counts as 0 rows.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private Intent job(String action) {
        // An explicit intent: the action with no data URI, aimed at the manager class.
        return new Intent(P + "action." + action, null, h.app, Audio504110_PlaylistManager.class);
    }

    private void run(Intent intent) {
        h.app.startService(intent);
        // startService only records the intent; Host.run delivers it and runs the job.
        h.run();
    }

    /** The manager's SAVE of a playlist; its broadcast is not logged. */
    private void save(Playlist p) {
        Audio504110_PlaylistManager.setCurrentPlaylist(p);
        run(job("SAVE").putExtra(E + "FILENAME", FILE));
        // Removes one SAVED entry so the log shows only what the test itself does.
        log.remove("PLAYLIST_SAVED:null");
    }

    private File path() {
        return h.app.getFileStreamPath(FILE);
    }

    private String file() throws Exception {
        return new String(Files.readAllBytes(path().toPath()), "UTF-8");
    }

    /** Dates the saved file back by ms. */
    private void age(long ms) throws Exception {
        JSONObject json = new JSONObject(file());
        // Sets the timestamp to now minus ms; a negative ms dates the file into the future.
        json.put("timestamp", System.currentTimeMillis() - ms);
        Files.write(path().toPath(), json.toString().getBytes("UTF-8"));
    }
}
