package com.mivorio.dev468896.app468606;

import android.app.PendingIntent;
import android.content.Context;

/**
 * What the cache knows of one audio URI: its status, its playback position and how a queued
 * download is to be played when it ends.
 */
public class CacheItem {
    /**
     * Each status has its label in a string resource, read in the current locale.
     */
    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        Status(int labelResId) {
            this.labelResId = labelResId;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    /**
     * A new item has NONE and position 0.
     */
    public Status status = Status.NONE;
    /**
     * Milliseconds.
     */
    public int position;
    /**
     * Used once: AudioCacheService clears both after the download ends or is found in the cache.
     */
    public boolean autoplay;
    public PendingIntent autoplayIntent;
}
