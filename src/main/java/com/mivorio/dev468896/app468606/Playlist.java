package com.mivorio.dev468896.app468606;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes and the one the player is on: index -1 until a track of it is played.
 */
public class Playlist {
    private final List<AudioItem> items;
    /**
     * Stays -1 or a valid index, since setCurrentIndex ignores any index without a track.
     */
    private int currentIndex = -1;

    public AudioService.State state = AudioService.State.Stopped;
    public String activityClassName;
    public String activityName;

    public Playlist(List<AudioItem> items) {
        // Copies the list only. Later changes to the caller's list do not reach the playlist, but
        // the AudioItem objects are shared, so changes to their fields show here.
        this.items = new ArrayList<AudioItem>(items);
    }

    /**
     * Null for an index with no item.
     */
    public AudioItem getItem(int index) {
        return hasTrack(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean hasTrack(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when no item has the URL.
     */
    public int indexOf(String url) {
        // url must be non-null, and items whose url is null never match.
        for (int index = 0; index < items.size(); index++) {
            if (url.equals(items.get(index).url)) {
                return index;
            }
        }

        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (hasTrack(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same podcast with the same items, whether or not it is the same instance.
     */
    public boolean isSameAs(Playlist other) {
        // String.valueOf lets two null activity names compare as equal.
        if (other == null || other.size() != size() || !String.valueOf(activityName).equals(String.valueOf(other.activityName))) {
            return false;
        }

        for (int index = 0; index < items.size(); index++) {
            if (!items.get(index).isSameAs(other.items.get(index))) {
                return false;
            }
        }

        return true;
    }
}
