/*
 * Callback for a tag lookup on one item: it copies the item's title and description and the read
 * tags into the activity's trackInfo fields, clears the finished task and pending item, then shows
 * dialog 2.
 */
package com.dorveria.jefactorymp3;

final class Audio504110_TrackTagsListener implements OnTrackInfoListener {
    final Audio504110 audio;
    final AudioItem item;

    Audio504110_TrackTagsListener(Audio504110 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackTags trackTags) {
        // Dialog 3 is removed before dialog 2 is shown. The track fields are filled first so
        // dialog 2 reads the new values.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A lookup that found no tags passes null; empty strings keep dialog 2 from showing values
        // left from an earlier track.
        if (trackTags != null) {
            audio.trackInfoArtist = trackTags.artist;
            audio.trackInfoAlbum = trackTags.album;
            audio.trackInfoYear = trackTags.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Dialog 2 opens scrolled to the top for each new track.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
