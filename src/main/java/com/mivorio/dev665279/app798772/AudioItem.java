package com.mivorio.dev665279.app798772;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its texts, its uri and the kind of track the uri points at.
 */
public class AudioItem implements Parcelable {
    /**
     * The track kinds that the screens' track-type arrays name, in lower case.
     */
    public enum Type {
        /** An endless stream from a radio server. */
        STREAM,
        /** A link to a .pls or .m3u playlist, replaced by its entries when the playlist expands. */
        PLAYLIST,
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A file on a web server. */
        REMOTE;

        public boolean isStream() {
            return this == STREAM || this == PLAYLIST;
        }

        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM);

    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared item that stands for no track; compared by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    /**
     * True for the same track: the same kind at the same uri.
     */
    public boolean isSame(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    /**
     * A web address that others can open too.
     */
    public boolean hasUrl() {
        return type != Type.ASSET;
    }

    /**
     * Only whole remote files can be downloaded to the cache.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
