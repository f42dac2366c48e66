/*
 * Shows dialog 2 for an item without reading its tags: removes dialog 3, clears the pending task
 * and item, and fills only title and description, leaving artist, album, year and shoutcast empty.
 */
package com.dorveria.jefactorymp3;

final class Audio504110_UntaggedTrackInfo implements Runnable {
    final Audio504110 audio;
    final AudioItem item;

    Audio504110_UntaggedTrackInfo(Audio504110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
