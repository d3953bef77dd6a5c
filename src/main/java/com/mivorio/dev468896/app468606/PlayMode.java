package com.mivorio.dev468896.app468606;

/**
 * How a remote episode is played: streamed at once, or downloaded first.
 */
public enum PlayMode {
    /**
     * Saved by name(), so a stored string must match a constant for getPlayMode's valueOf.
     */
    STREAM,
    DOWNLOAD
}
