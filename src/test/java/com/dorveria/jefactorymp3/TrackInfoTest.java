/*
 * Robolectric tests of track info, opened through context menu group 6 of Audio504110. For a
 * bundled asset and an http file, the tags come from ShadowMediaMetadataRetriever entries. For a
 * STREAM track, the figures come from a /7.html page served by a local HttpServer. serve starts
 * that server, playlist swaps in a one-track playlist, and info opens the dialog and polls for it
 * with awaitInfo. page, code and hold are volatile because the server thread reads them while the
 * test changes them between lookups, and requests counts each hit.
 */
package com.dorveria.jefactorymp3;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/**
 * Track info (context menu group 6): tags of a file, Shoutcast figures of a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile int code = 200;
    /**
     * Six numbers and then the song title; the asserted output maps them to listeners 12, peak 30,
     * maximum 100, unique 20 and bitrate 128, and the title keeps its comma.
     */
    private volatile String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>12,1,30,100,20,128,Song, with commas</body></html>";
    /**
     * When set, each request blocks in the handler until the latch opens, which keeps a lookup in
     * flight.
     */
    private volatile CountDownLatch hold;

    @After
    public void tearDown() {
        // Clears the file descriptor transform a test may have set, so it does not carry into the
        // next test.
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A Shoutcast server on 127.0.0.1 answering 7.html with page and code; returns a stream URL. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Counted before any wait on hold, so a test can see that a request arrived while
                // it is still held.
                requests.incrementAndGet();
                try {
                    if (hold != null) {
                        hold.await();
                    }
                } catch (InterruptedException e) {
                    // answer anyway
                }
                byte[] body = page.getBytes("UTF-8");
                // The body length is known before writing, so the response is sent with a fixed
                // length.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Only /7.html is served, so the lookup is expected to ask that page on the same host and
        // port as this stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Replaces the activity's playlist by one track, the way the manager does. */
    static void playlist(Audio504110 activity, String url, String type) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // Same name as the asset folder that holds the bundled tracks.
        builder.name = "Audio504110/playlist_944046_683406_504110";
        builder.setTracks(new String[]{url}, new String[]{"Radio"}, new String[]{"Live"}, new String[]{type});
        Audio504110_PlaylistManager.setCurrentPlaylist(builder.build());
        // The activity loads the playlist on this broadcast; idling lets that happen before the
        // helper returns.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
            new Intent("com.dorveria.jefactorymp3.Audio504110.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.idle();
    }

    /** Opens track info for a row and waits for dialog 2; returns it, or null when none came. */
    private static Dialog info(Audio504110 activity, int row) throws InterruptedException {
        // Robolectric runs onPrepareDialog only when it creates a managed dialog
        activity.removeDialog(2);
        // Group 6 is track info, and the item id picks the row.
        activity.onContextItemSelected(item(6, row));
        // Gives the lookup up to ten seconds.
        return awaitInfo(10000);
    }

    static RoboMenuItem item(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static Dialog awaitInfo(long ms) throws InterruptedException {
        // Idles the main looper every 10 ms; the latest dialog only counts when it is showing and
        // holds title_text, which tells the info dialog apart from a progress dialog.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Host.idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null) {
                return d;
            }
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        TextView view = (TextView) d.findViewById(id);
        // A hidden field reads as null, so tests can assert that a section is left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void tagsOfAssetAndRemoteFile() throws Exception {
        // the retriever's key for an asset: its offset inside the package
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                // Keys each asset by its offset inside the package, so every file descriptor at
                // one offset maps to the same metadata.
                return "asset@" + offset;
            }
        });
        Audio504110 activity = new Host().launch().get();
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio504110/playlist_944046_683406_504110/track1.mp3");
        fd.close();
        // The same transform turns this offset into the key the retriever will look up for track
        // 1.
        DataSource asset = DataSource.toDataSource(null, fd.getStartOffset(), 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String url = "http://localhost:8080/track3.mp3";
        // The remote track is keyed by its plain URL string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");

        Dialog d = info(activity, 0);
        assertEquals("Tagged", text(d, R.id.title_text));
        assertEquals("Artist", text(d, R.id.artist_text));
        assertEquals("Album", text(d, R.id.album_text));
        assertEquals("1999", text(d, R.id.year_text));
        // The description is not a tag; it comes from the playlist item.
        assertEquals("The first bundled track.", text(d, R.id.description_text));
        assertNull(text(d, R.id.shoutcast_text));
        d.dismiss();

        // no title tag: the item's title
        d = info(activity, 2);
        assertEquals("Track Three", text(d, R.id.title_text));
        assertEquals("Remote", text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        d.dismiss();

        // an unreadable file still opens the dialog with the item's own title
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        d = info(activity, 2);
        assertEquals("Track Three", text(d, R.id.title_text));
        assertNull(text(d, R.id.artist_text));
    }

    @Test
    public void shoutcastFiguresAndBadUrl() throws Exception {
        Audio504110 activity = new Host().launch().get();
        String url = serve();
        playlist(activity, url, "STREAM");

        Dialog d = info(activity, 0);
        assertEquals("Radio" + NL + NL + "Song, with commas", text(d, R.id.title_text));
        assertEquals("The stream is online" + NL + "Listeners: 12 (20 unique)" + NL + "Peak listeners: 30" + NL
            + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        d.dismiss();

        // a failing 7.html (-1) shows the title only and is not asked again
        code = 404;
        d = info(activity, 0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        // A failed lookup records the stream URL as the last bad one.
        assertEquals(url, activity.lastBadUrl);
        d.dismiss();
        d = info(activity, 0);
        assertEquals("Radio", text(d, R.id.title_text));
        // The first and the 404 lookups each asked once; the third dialog came without a request.
        assertEquals(2, requests.get());
        d.dismiss();

        // a page that is not 7.html (-3) likewise
        code = 200;
        page = "<html><body>Not found</body></html>";
        // A new URL is used, so the remembered bad URL does not skip this lookup.
        playlist(activity, url + "2", "STREAM");
        d = info(activity, 0);
        assertEquals("Radio", text(d, R.id.title_text));
        assertEquals(url + "2", activity.lastBadUrl);
        // A non-numeric field makes the whole page unparsable.
        assertNull(StreamMetadata.parse("<body>1,1,x,4,5,6,t</body>"));
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        Audio504110 activity = new Host().launch().get();
        hold = new CountDownLatch(1);
        playlist(activity, serve(), "STREAM");
        // Opened without info(), so the latest dialog is the progress dialog.
        activity.onContextItemSelected(item(6, 0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Waits until the server holds the request, so the cancel lands mid-lookup.
        while (requests.get() == 0) {
            Thread.sleep(10);
        }
        progress.cancel();
        Host.idle();
        // The server answers only after the cancel, and no info dialog may follow within half a
        // second.
        hold.countDown();
        assertFalse(progress.isShowing());
        assertNull(awaitInfo(500));
    }
}
