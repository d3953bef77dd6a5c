/*
 * Holds one episode's URL and feed fields and carries it between components as a Parcelable. The
 * URL's prefix alone decides whether the item is remote, a local file, a live stream or
 * unavailable. The parcel constructor and writeToParcel must read and write the same fields in the
 * same order.
 */
package com.mivorio.dev468896.app468606;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode: its enclosure URL and what the feed says of it.
 */
public class AudioItem implements Parcelable {
    public String url;
    public String title;
    public String album;
    public String artist;
    public String pubDate;
    public String description;
    /**
     * Seconds.
     */
    public int duration;

    public AudioItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; if either side is reordered, the values
     * land in the wrong fields.
     */
    private AudioItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        pubDate = in.readString();
        description = in.readString();
        duration = in.readInt();
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return url != null && (url.startsWith("file:") || url.startsWith("/"));
    }

    /**
     * A remote stream playlist (m3u, m3u8 or pls) rather than a file with an end.
     */
    public boolean isLiveStream() {
        String path = isRemote() ? url.split("[?#]")[0].toLowerCase() : "";

        return path.endsWith(".m3u") || path.endsWith(".m3u8") || path.endsWith(".pls");
    }

    public boolean isUnavailable() {
        return url == null || url.length() == 0;
    }

    public boolean isSameAs(AudioItem other) {
        // Two items that both have a null URL are never the same.
        return other != null && url != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeString(description);
        out.writeInt(duration);
    }

    /**
     * Android looks up this CREATOR field to rebuild items from a parcel, for example when an
     * AudioItem extra is read from an intent.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
