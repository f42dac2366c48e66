/*
 * Drives the player through the activity's views and options menu, with ShadowMediaPlayer standing
 * for the device's media player. Each helper performs one user action and then lets Host deliver
 * the started services, so the assertions that follow see its result. idle(ms) moves the clock
 * forward to reach progress updates and track ends. The service and the activity's adapter each
 * hold a playlist, and the transport test sets them apart on purpose.
 */
package com.dorveria.jefactorymp3;

import android.content.Context;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The player: playing a row, the transport controls, shuffle and repeat, playback errors. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The third row's data source, as tap(2) asserts below.
     */
    private static final String URL = "http://localhost:8080/track3.mp3";
    private Host host;
    private Audio504110 a;
    /**
     * Shadow of the newest MediaPlayer, set by the create listener; it changes whenever the
     * service creates another player.
     */
    private ShadowMediaPlayer mp;

    /** Every data source (asset fd or URL) is a 5 s track unless a test describes it. */
    @Before
    public void setUp() {
        // MediaInfo(5000, 0) is a 5000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
        // The listeners are set before Host and launch, so a player created during launch is
        // already captured.
        host = new Host();
        a = host.launch().get();
    }

    private void tap(int row) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // Measuring with spec 0 (unspecified) and laying out at 480x800 gives the RecyclerView
        // child views to click; before that it has none.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(row).performClick();
        // The click only starts service intents; run delivers them and their broadcasts.
        host.run();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Calls the handler directly with the item from the shadow's menu instead of clicking a
        // menu view.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
        host.run();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs every task that falls due in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String pref(String key) {
        return a.getSharedPreferences("com.dorveria.jefactorymp3.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private Playlist listed() {
        // The activity's own playlist object, separate from host.player.getPlaylist().
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void tapRowPlaysAssetOrUrl() {
        // 3725000 ms is 1 h 2 min 5 s, shown as "1:02:05"; the default 5000 ms shows as "0:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        tap(0);
        assertTrue(mp.isReallyPlaying());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals(View.GONE, shown(R.id.play));
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(5000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        tap(2);
        assertEquals(DataSource.toDataSource(URL), mp.getDataSource());
        assertEquals("Track Three", text(R.id.track_title));
        assertEquals(3725000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:02:05", text(R.id.time_total));
    }

    @Test
    public void transport() {
        click(R.id.play); // nothing selected: the first track
        assertEquals("Track One", text(R.id.track_title));
        // After one second of playing, the current-time label reads 0:01.
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as if the user had dragged to 3000
        // ms; Host.idle runs the seek that it posts.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.idle();
        // 100 ms of tolerance for the playback clock.
        assertEquals(3000, host.player.getPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertFalse(mp.isReallyPlaying());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        idle(500);
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.play); // resumes where it paused
        assertTrue(mp.isReallyPlaying());
        assertEquals(3000, host.player.getPosition(), 100);

        click(R.id.next);
        assertEquals("Track Two", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        // 5100 ms is just past the 5000 ms length, so the completion fires.
        idle(5100); // end of track, repeat off: the next one
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(mp.isReallyPlaying());

        click(R.id.stop);
        assertTrue(host.player.isStopped());
        // Stop clears the title and shows play again.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, shown(R.id.play));
        // Play after stop starts the track that was playing when stopped, not the first one.
        click(R.id.play);
        assertEquals("Track Two", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(host.player.isStopped());
        assertFalse(mp.isReallyPlaying());

        // The service on another playlist: prev and next only move the selection.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(a);
        other.name = "other";
        // The service now holds a different playlist from the one listed, so the buttons below
        // move only the listed index: 1 to 2 on next, then 2 to 0 on two prevs.
        host.player.setPlaylist(other.build());
        click(R.id.next);
        assertEquals(2, listed().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, listed().getCurrentIndex());
        // The service's own playlist keeps index -1 and stays stopped.
        assertEquals(-1, host.player.getPlaylist().getCurrentIndex());
        assertTrue(host.player.isStopped());
    }

    @Test
    public void shuffle() {
        ImageView indicator = a.findViewById(R.id.indicator_shuffle);
        // The filter before any toggle, compared against after each toggle.
        ColorFilter inactive = indicator.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(inactive, indicator.getColorFilter());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        Playlist p = host.player.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        // Turning shuffle on gives the listed playlist and the service the same shuffled order.
        assertEquals(listed().shuffledItems, p.shuffledItems);
        // Taps the row that is first in shuffled order, so track end should move to the second.
        tap(p.shuffledItems.get(0));
        idle(5100); // end of track: the next in shuffled order
        assertEquals(p.shuffledItems.get(1).intValue(), p.getCurrentIndex());
        assertEquals(p.getCurrentItem().title, text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, indicator.getColorFilter());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        // The menu items set a mode outright, unlike the indicator, which toggles.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
    }

    @Test
    public void repeat() {
        ImageView indicator = a.findViewById(R.id.indicator_repeat);
        // Parallel arrays: each indicator click moves OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, so the third click ends where the test began.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
            assertEquals(modes[i], host.player.getRepeatMode());
        }

        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        tap(1);
        // 5500 ms passes the 5000 ms end, and the same track restarts, so its position is back
        // under one second.
        idle(5500); // the same track again
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(host.player.getPosition() < 1000);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        tap(2);
        // Track Three is the last row, so ALL_TRACKS wraps to row 0.
        idle(5100); // wraps to the first
        assertEquals("Track One", text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", pref("REPEAT_MODE"));
        tap(2);
        // With repeat off, the end of the last row stops playback and clears the title.
        idle(5100); // stops after the last
        assertTrue(host.player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void playbackErrorShowsAsTitle() {
        // setDataSource for the URL throws this IOException, and its message becomes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("Host unreachable"));
        tap(2);
        assertEquals("Host unreachable", text(R.id.track_title));
        assertTrue(host.player.isStopped());
        assertEquals(View.VISIBLE, shown(R.id.play));
        tap(0);
        // Fires the error listener with codes 1 and -1004; Host.idle delivers the result, and the
        // title quotes both codes after the track name.
        mp.invokeErrorListener(1, -1004);
        Host.idle();
        assertEquals("Unable to play Track One (1, -1004)", text(R.id.track_title));
        assertTrue(host.player.isStopped());
    }
}
