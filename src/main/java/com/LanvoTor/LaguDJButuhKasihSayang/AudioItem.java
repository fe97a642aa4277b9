package com.LanvoTor.LaguDJButuhKasihSayang;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /** The kind of a track, from its entry in the track types array. */
    public enum Source {
        FILE, LIVE;

        static Source fromType(String type) {
            // Any other type, null included, is FILE.
            return "live".equalsIgnoreCase(type) ? LIVE : FILE;
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * EMPTY is shared and its fields are public, so changing it changes every empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String uri;
    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A web address, rather than a file bundled with the app. */
    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // A null or empty uri is neither an asset nor a web url.
        return !TextUtils.isEmpty(uri) && !isWebUrl();
    }

    /** A remote file (not a live stream) can be downloaded into the cache. */
    public boolean isDownloadable() {
        // source must not be null here.
        return isWebUrl() && !source.isLive();
    }

    public boolean isSameTrack(AudioItem other) {
        // Only uri and title are compared; two null uris match.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // Two nulls are the same track.
        return first == null ? second == null : first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match the reads in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // source must not be null; an unknown name makes valueOf throw when read back.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // description is passed as null here and read in its written place, after year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, Source.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
