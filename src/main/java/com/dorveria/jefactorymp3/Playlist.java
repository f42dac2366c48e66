package com.dorveria.jefactorymp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a repeat mode and a shuffle order. The activity
 * and the player service may share one instance.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the playlist moves on: a user's next, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static Random random;

    public String id;
    public String name;
    public String description;
    public String owner;
    public String category;
    public String coverUrl;
    public String className;
    /** Asset folder of the bundled tracks; empty or null for the assets' root. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public PlaylistBuilder.BuilderSource source = PlaylistBuilder.BuilderSource.RESOURCES;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** Play order in shuffle mode: a permutation of the item indices. */
    public ArrayList<Integer> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist that a store has loaded. The manager passes itself; the context is not
     * needed to copy the loaded fields.
     */
    Playlist(PlaylistStore store, Context context) {
        copyFrom(store.playlist);
    }

    private void copyFrom(Playlist p) {
        id = p.id;
        name = p.name;
        description = p.description;
        owner = p.owner;
        category = p.category;
        coverUrl = p.coverUrl;
        className = p.className;
        folder = p.folder;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        origin = p.origin;
        source = p.source;
        items = new ArrayList<>(p.items);
        shuffledItems = p.shuffledItems != null ? new ArrayList<>(p.shuffledItems) : null;
        currentIndex = p.currentIndex;
    }

    /** Sets up the shared random source used for shuffling. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** A saved copy is the file "<activity class name>_playlist.json" in the app's files. */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Two playlists match when they have the same id, whatever their order or current track. */
    public boolean matches(Playlist other) {
        return other != null && EqualityUtils.equal(id, other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        ensureInitialized();
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems, random);
    }

    /**
     * In shuffle mode a missing or outdated play order is made afresh, as after a refresh or a
     * load hands the mode to a list that has none.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffledItems == null || shuffledItems.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** Item index at a place in the play order. */
    private int indexAt(int place) {
        return isShuffled() ? shuffledItems.get(place) : place;
    }

    /** Place of an item in the play order, -1 for none. */
    private int placeOf(int index) {
        return isShuffled() ? shuffledItems.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track,
     * ONE_TRACK stays on it. Past the last track, ALL_TRACKS wraps to the first; otherwise the
     * index is kept and -1 is returned.
     */
    public int advance(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) + 1 : 0;
        if (place >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track,
     * ALL_TRACKS wraps to the last; otherwise it stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) - 1 : 0;
        if (place < 0) {
            place = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        currentIndex = indexAt(place);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four parallel track arrays: files, titles, descriptions and
     * track types (AudioItem.Type names).
     */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES }

        public String id;
        public String name;
        public String description;
        public String owner;
        public String category;
        public String coverUrl;
        public String className;
        public BuilderSource source = BuilderSource.RESOURCES;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder() {
        }

        public PlaylistBuilder(Context context) {
            className = context.getClass().getName();
        }

        /** A missing title falls back to the file, a missing description to "". */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = i < types.length ? AudioItem.Type.valueOf(types[i].trim()) : AudioItem.Type.ASSET;
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                    i < descriptions.length ? descriptions[i] : "", type));
            }
            return this;
        }

        /** The id defaults to the name, and the asset folder is the name. */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id != null ? id : name;
            p.name = name;
            p.description = description;
            p.owner = owner;
            p.category = category;
            p.coverUrl = coverUrl;
            p.className = className;
            p.folder = name;
            p.source = source;
            p.origin = origin;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Rebuilds a playlist from the resource arrays on the manager's worker thread. cancel() may
     * come from the main thread; a cancelled expander builds nothing.
     */
    public static class PlaylistExpander extends PlaylistBuilder {

        public enum PlaylistExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
                setTracks(files, titles, descriptions, types);
            }
            return this;
        }

        @Override
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistExpanderState.FINISHED;
            return super.build();
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }
    }

    /**
     * Writes a playlist as JSON with the time of writing, and reads it back. The manager sets the
     * state around a write; load sets it itself.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** When the stored playlist was written, in ms since the epoch. */
        public long timestamp;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("owner", playlist.owner);
                json.put("category", playlist.category);
                json.put("coverUrl", playlist.coverUrl);
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                if (playlist.shuffledItems != null) {
                    json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file is FAILED. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistStoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                timestamp = json.getLong("timestamp");
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.description = json.optString("description", null);
                p.owner = json.optString("owner", null);
                p.category = json.optString("category", null);
                p.coverUrl = json.optString("coverUrl", null);
                p.className = json.optString("className", null);
                p.folder = json.optString("folder", null);
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffledItems");
                if (order != null) {
                    p.shuffledItems = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffledItems.add(order.getInt(i));
                    }
                }
                playlist = p;
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistStoreState.FAILED;
            }
        }
    }
}
