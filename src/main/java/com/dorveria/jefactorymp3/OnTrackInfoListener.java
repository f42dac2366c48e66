package com.dorveria.jefactorymp3;

/**
 * Earlier form of TrackInfoTask.Listener taking the tags as one TrackTags.
 */
interface OnTrackInfoListener extends TrackInfoTask.Listener {
    void onTrackInfo(TrackTags trackTags);

    @Override
    default void onTrackInfo(String title, String album, String artist, String year) {
        onTrackInfo(new TrackTags(title, artist, album, year));
    }
}
