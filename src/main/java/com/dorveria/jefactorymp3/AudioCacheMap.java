package com.dorveria.jefactorymp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * \a CacheItems keyed by track URI. The map is shared with the loader, saver and updater worker
 * threads, so the items live in a concurrent map.
 */
public class AudioCacheMap {

    /** Notified about the result of deleting a cached file. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.AudioCacheStatusListener statusListener;
    public DeleteListener deleteListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** Returns the stored item, or a fresh empty one when there is none. */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** Returns the stored item, creating it with its file name first if needed. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem fresh = new CacheItem();
            fresh.suffix = suffixOf(uri);
            fresh.filename = nameFor(uri, fresh.suffix);
            item = items.putIfAbsent(uri, fresh);
            if (item == null) {
                item = fresh;
            }
        }
        return item;
    }

    /** Sets the state, telling statusListener when it changes. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.AudioCacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setCached(String uri, boolean cached) {
        obtain(uri).downloaded = cached;
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /** Full path of the item's file, whether or not it exists. */
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        String name = (item != null && item.filename != null && item.filename.length() > 0)
                ? item.filename : nameFor(uri, getSuffix(uri));
        return getDirectory() + "/" + name;
    }

    /** Folder on external storage holding the downloaded files. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dorveria.jefactorymp3/cache/audio").getAbsolutePath();
    }

    /** The stored suffix, else the extension of the URI's path, else ".mp3". */
    public String getSuffix(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.suffix != null && item.suffix.length() > 0) {
            return item.suffix;
        }
        return suffixOf(uri);
    }

    public void setSuffix(String uri, String suffix) {
        CacheItem item = obtain(uri);
        item.suffix = suffix;
        item.filename = nameFor(uri, suffix);
    }

    /**
     * Copies the entries of other that this map lacks, and the downloaded file of entries that
     * are downloaded only in other.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            if (mine == null) {
                mine = new CacheItem();
                mine.progress = theirs.progress;
                items.put(entry.getKey(), mine);
            } else if (!theirs.downloaded || mine.downloaded) {
                continue;
            }
            mine.downloaded = theirs.downloaded;
            mine.state = theirs.state;
            mine.filename = theirs.filename;
            mine.suffix = theirs.suffix;
        }
    }

    private static String suffixOf(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot > 0 ? name.substring(dot) : ".mp3";
    }

    private static String nameFor(String uri, String suffix) {
        return Integer.toHexString(uri.hashCode()) + suffix;
    }

    /**
     * Reads a map written by \a save from a file in the app's files folder. A missing file
     * throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.suffix = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes the map to a private file in the app's files folder, replacing it. */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeUTF(item.suffix != null ? item.suffix : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
