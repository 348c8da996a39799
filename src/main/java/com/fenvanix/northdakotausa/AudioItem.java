package com.fenvanix.northdakotausa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens put it in Bundles and Intents, so it is Parcelable.
 * The uri is a stream address, a remote file address or an asset path relative to the
 * playlist folder.
 */
public class AudioItem implements Parcelable {

    // The kind of track, from the track type resource array ("live", "web", ...)
    public enum TrackType {
        LIVE, WEB, REMOTE, ASSET;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        // "live" and "web" name their type; any other entry is a remote file when its uri
        // has a scheme and an asset otherwise.
        static TrackType from(String trackType, String uri) {
            if ("live".equalsIgnoreCase(trackType)) {
                return LIVE;
            }
            if ("web".equalsIgnoreCase(trackType)) {
                return WEB;
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // An item with empty fields that matches no track of a playlist
    public static AudioItem empty() {
        return EMPTY;
    }

    // Null-safe: two nulls are the same, a null and an item are not
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    // Same track: same address, type and text
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // A track with a network address, which can be fetched into the cache
    public boolean isDownloadable() {
        return isRemote();
    }

    // The uri is a network address worth sharing
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
