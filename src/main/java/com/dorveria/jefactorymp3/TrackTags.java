package com.dorveria.jefactorymp3;

/**
 * Tags read from an audio file; any of them may be null.
 */
final class TrackTags extends AudioData {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackTags(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
