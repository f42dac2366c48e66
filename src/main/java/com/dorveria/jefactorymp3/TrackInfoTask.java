package com.dorveria.jefactorymp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Background lookup behind the track-info dialog. The tag readers point a MediaMetadataRetriever
 * at the track in setDataSource; ShoutcastInfoTask replaces the lookup with the 7.html page.
 * Nothing is reported once the task is cancelled.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioData> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Sets the retriever's data source; the tag readers override it.
     */
    void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
    }

    /**
     * Returns the tags, or null when the track cannot be read.
     */
    @Override
    protected AudioData doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the retriever is gone either way
            }
        }
    }

    /**
     * A failed read reports nulls, so the activity falls back to the item's own title.
     */
    @Override
    protected void onPostExecute(AudioData data) {
        TrackTags tags = data != null ? (TrackTags) data : new TrackTags(null, null, null, null);
        listener.onTrackInfo(tags.title, tags.album, tags.artist, tags.year);
    }
}
