package com.dorveria.jefactorymp3;

final class Audio504110$16 implements UrlMetadataTask.LoadCallback {
    final AudioItem item;
    final Audio504110 audio;

    Audio504110$16(Audio504110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final AudioData audioData) {
        Audio504110.showTrackInfo(audio, item, audioData);
    }

    @Override
    public final void onError(final String lastBadUrl, final int n) {
        // Case -1 has no break, so it runs into case -3. Both codes record the URL; any other code
        // is ignored.
        switch (n) {
            case -1: {
            }
            case -3: {
                audio.lastBadUrl = lastBadUrl;
            }
        }
    }
}
