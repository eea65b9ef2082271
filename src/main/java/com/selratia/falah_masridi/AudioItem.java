package com.selratia.falah_masridi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. {@code uri} is an asset path (relative to the playlist's folder), or the
 * link of a remote file or live stream. Parcelable so saved state and intents can carry it.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no item": no playlist row matches it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the link is a web link, so it is worth sharing. */
    public boolean isWebLink() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote file that can be downloaded for offline play. */
    public boolean isDownloadable() {
        return (type == TrackType.FILE) && isWebLink();
    }

    /** True when the other item is the same track: same link, title and type. */
    public boolean matches(AudioItem other) {
        return (other != null) && equal(uri, other.uri) && equal(title, other.title) && (type == other.type);
    }

    /** Like {@link #matches}, but either item may be null (two nulls are the same). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
