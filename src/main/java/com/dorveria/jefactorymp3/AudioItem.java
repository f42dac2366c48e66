package com.dorveria.jefactorymp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. It travels in Bundles
 * and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** The kind of track; the names are the values of the track type resource arrays. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no track, used where a non-null item stands for none. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://host/a.mp3/ " and "http://host/a.mp3"
     * name the same track.
     */
    public static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Two items are the same track when their normalized URIs match, ignoring case. */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null &&
            normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Only remote files over HTTP can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE && uri != null &&
            (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The URL of a remote track or stream is worth showing; an asset's path is not. */
    public boolean shouldShowUrl() {
        return !isAsset();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
            && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(album, other.album)
            && EqualityUtils.equal(artist, other.artist) && EqualityUtils.equal(year, other.year)
            && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
