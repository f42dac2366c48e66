package com.dorveria.jefactorymp3;

final class Audio504110$18 implements Runnable {
    final Audio504110 audio;
    final AudioItem item;

    Audio504110$18(Audio504110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio504110.access$5300(audio);
        Audio504110.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio504110.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
