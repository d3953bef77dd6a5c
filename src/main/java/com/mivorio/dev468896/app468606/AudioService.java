/*
 * Plays tracks by building a fresh MediaPlayer for each one in play, preparing it asynchronously
 * and seeking and starting it in onPrepared. Completion and errors release the player. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts
 * STATE_CHANGED with the current item. A playlist must be set through setPlaylist before PLAY does
 * anything. The prepared flag guards every read of the player's position or duration.
 */
package com.mivorio.dev468896.app468606;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, by started intents (START, PLAY, PAUSE,
 * STOP) and through its bound ServiceBinder, and broadcasts its state with LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String PREFIX = "com.mivorio.dev468896.app468606.";

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public State state = State.Stopped;
    /**
     * -1 until a track is played.
     */
    public int currentTrackIndex = -1;
    public int playerType;

    private Playlist playlist;
    /**
     * The track played last; an item with no URL until one is played.
     */
    private AudioItem currentItem = new AudioItem();
    private boolean autoPlay;
    /**
     * Null whenever no track is loaded; releasePlayer both releases it and sets it to null.
     */
    MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    private int startPosition;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if ((PREFIX + "audio.action.PLAY").equals(action)) {
            // When the extra is absent, the player type from the previous PLAY is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            // A URL names the track wherever it stands in the playlist; otherwise the index does.
            String file = intent.getStringExtra(PREFIX + "extra.FILE");
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);

            if (file != null) {
                // Without a playlist the index becomes -1, and play then returns at once on the
                // null playlist.
                index = playlist != null ? playlist.indexOf(file) : -1;
            }
            // With no SEEK_TO the track starts from 0; AudioCacheService's autoplay passes the
            // stored position here.
            play(index, intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0));
        } else if ((PREFIX + "audio.action.PAUSE").equals(action)) {
            pause();
        } else if ((PREFIX + "audio.action.STOP").equals(action)) {
            stop();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A paused track resumes; any other track starts from the position, its downloaded copy
     * playing in place of the remote URL, once the track before it is stopped.
     */
    private void play(int index, int position) {
        if (playlist == null || !playlist.hasTrack(index)) {
            return;
        }

        // Resuming keeps the paused player and seeks to the given position, so the caller supplies
        // where playback resumes.
        if (index == currentTrackIndex && state == State.Paused && player != null) {
            player.seekTo(position);
            player.start();
            setState(State.Playing);
            return;
        }

        // The old player is stopped first, so its position is broadcast and it is released before
        // the field is overwritten.
        stop();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Replaying the same index restarts the track without a TRACK_CHANGED broadcast.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        }

        AudioItem item = currentItem;
        File cachedFile = AudioCacheService.getCachedFile(this, item.url);

        // A downloaded copy always wins over the URL. Only a remote item with no copy streams; a
        // local file does neither.
        playingCachedFile = cachedFile != null;
        streaming = !playingCachedFile && item.isRemote();
        // Kept for onPrepared, because the player can seek only once it is prepared.
        startPosition = position;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(playingCachedFile ? cachedFile.getAbsolutePath() : item.url);
            player.prepareAsync();
            setState(State.Preparing);
        } catch (IOException e) {
            // A data-source failure takes the same path as a player error: release, Stopped, then
            // ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        // Ignored in any other state, for example while Preparing, because the player has nothing
        // to pause yet.
        if (state == State.Playing) {
            player.pause();
            broadcastPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // An unprepared player has no position, so a stop during Preparing broadcasts none.
            // With no player at all, stop sends no Stopped broadcast.
            if (prepared) {
                broadcastPosition();
            }
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A position of 0 needs no seek; playback starts at the beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * With autoplay on, the next track of the playlist follows.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The player is released first, so the stop inside the following play finds no player and
        // broadcasts nothing more.
        releasePlayer();
        setState(State.Stopped);
        // For example, when track 2 ends with autoplay on, track 3 plays from 0 if the playlist
        // has it.
        if (autoPlay && playlist != null && playlist.hasTrack(currentTrackIndex + 1)) {
            play(currentTrackIndex + 1, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(State.Stopped);
        // Posted, so the error reaches the screens after all that the stop brings about.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                broadcast(new Intent(PREFIX + "broadcast.ERROR"));
            }
        });
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's state in step, so holders of the playlist see the same state as
            // the service.
            playlist.state = newState;
        }

        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");

        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // AudioCacheService reads this item to set the episode's cache status.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
    }

    /**
     * Tells the screens where the current track stands, so the position is kept.
     */
    private void broadcastPosition() {
        AudioItem item = getCurrentItem();

        if (item != null) {
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.FILE", item.url)
                    .putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition()));
        }
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Milliseconds; only a prepared player has a position.
     */
    public void seekTo(int position) {
        // A seek before preparation is dropped, not deferred; a start position must come through
        // PLAY's SEEK_TO instead.
        if (prepared) {
            player.seekTo(position);
        }
    }

    public int getCurrentPosition() {
        // Returns 0 both before preparation and after a stop.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }
}
