package com.mivorio.dev468896.app468606;

/**
 * Holds the playlist that the podcast screen loaded, for the screens and services that follow.
 */
public final class Podcast12053_PlaylistManager {
    /**
     * Null until the podcast screen has loaded a feed. It is static, so it lasts as long as the
     * process.
     */
    private static Playlist playlist;

    private Podcast12053_PlaylistManager() {
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }
}
