package com.dorveria.jefactorymp3;

/**
 * The cache record of one track, keyed by its URI in an \a AudioCacheMap.
 */
public class CacheItem {

    /** Download and playback state of a track. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the file has been downloaded into the cache. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** File name inside the map's directory. */
    public String filename;
    /** Saved play position in milliseconds. */
    public int progress;
    /** File name suffix, such as ".mp3". */
    public String suffix;

    /** Returns a fresh item that is not stored in any map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
