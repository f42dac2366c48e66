package com.dorveria.jefactorymp3;

/**
 * Earlier name of the 7.html lookup, now ShoutcastInfoTask. Only its callback remains.
 */
final class UrlMetadataTask {

    private UrlMetadataTask() {
    }

    /**
     * A ShoutcastInfoTask.Listener under its earlier names.
     */
    interface LoadCallback extends ShoutcastInfoTask.Listener {
        void onLoaded(AudioData audioData);

        @Override
        void onError(String lastBadUrl, int n);

        @Override
        default void onStreamMetadata(StreamMetadata metadata) {
            onLoaded(metadata);
        }
    }
}
