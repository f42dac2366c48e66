package com.dorveria.jefactorymp3;

/**
 * API of the audio cache, implemented by \a AudioCacheService.
 */
public interface AudioCacheApi {

    /** Notified when the state of a cached item changes. */
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
