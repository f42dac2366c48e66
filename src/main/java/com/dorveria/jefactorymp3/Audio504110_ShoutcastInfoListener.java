package com.dorveria.jefactorymp3;

final class Audio504110_ShoutcastInfoListener implements ShoutcastInfoTask.Listener {
    final AudioItem item;
    final Audio504110 audio;

    Audio504110_ShoutcastInfoListener(Audio504110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Both codes (-1 fetch failed, -3 page unreadable) record the URL; any other code is
        // ignored.
        switch (code) {
            case -1:
            case -3:
                audio.lastBadUrl = url;
        }
    }
}
