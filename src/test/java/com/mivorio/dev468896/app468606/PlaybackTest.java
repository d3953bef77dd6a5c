/*
 * Robolectric tests of playback. Each test builds a fresh Device, opens an episode and drives its
 * play and pause buttons, context menu, seek bar and options menu. It then checks AudioService's
 * state, position and data source, the screen's labels, and the positions and statuses kept by
 * AudioCacheService. The stub media player reports every source as 60000 ms long and ready 200 ms
 * after prepareAsync, and the clock steps passed to play() are chosen around those figures.
 * contextMenu and drag are shared with DownloadTest.
 */
package com.mivorio.dev468896.app468606;

import static com.mivorio.dev468896.app468606.PodcastScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Playing through the episode screen and AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * New for each test, so each test gets its own server, services and shadows.
     */
    private final Device device = new Device();

    public PlaybackTest() throws Exception {
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Opens the screen's context menu on the play button and selects the item with that title.
     */
    static void contextMenu(Podcast12053_Episode screen, String title) {
        // The menu is built by calling the screen's own onCreateContextMenu with the play button
        // as target, not by a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(index));
                return;
            }
        }
        // Reached only when no item carries the title.
        fail("no " + title + " in the context menu");
    }

    /**
     * Drags the seek bar to the position, as a user does.
     */
    static void drag(SeekBar seekBar, int position) {
        // setProgress alone reports the change as not coming from the user, so the listener is
        // called again with fromUser true, as a touch would.
        seekBar.setProgress(position);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
    }

    private Podcast12053_Episode playing(int track) {
        Podcast12053_Episode screen = device.launchEpisode(track).get();

        screen.findViewById(R.id.play).performClick();
        // 2300 ms covers the 200 ms of preparation and leaves about 2100 ms of playback, which the
        // pause test relies on for a position of at least 2000.
        device.play(2300);
        return screen;
    }

    @Test
    public void playStreamsShowingBufferingThenStreaming() {
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        screen.findViewById(R.id.play).performClick();
        // Delivers the play intent, but the clock does not move, so the stub player is still
        // preparing.
        device.run();
        assertEquals("Buffering…", text(screen.getWindow().getDecorView(), R.id.status_text));

        device.play(2300);
        assertEquals("Streaming", text(screen.getWindow().getDecorView(), R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // At least 1000 ms must have played, and the seek bar reflects the player's position.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
        // Streaming hands the player the remote URL itself.
        assertEquals(DataSource.toDataSource(device.host + "episode2.wav"), shadowOf(device.audioService.player).getDataSource());
    }

    @Test
    public void aLocalFilePlaysAtOnceFromTheSeekBarPosition() {
        Podcast12053 podcast = device.launch();
        String path = new File("stubs/podcast/episode1.wav").getAbsolutePath();
        // The shared playlist is edited after the feed has loaded and before the episode opens, so
        // the screen sees a local path for track 0.
        Podcast12053_PlaylistManager.getPlaylist().getItem(0).url = path;
        Podcast12053_Episode screen = device.open(podcast, 0).get();

        drag(screen.findViewById(R.id.seekbar), 4000);
        screen.findViewById(R.id.play).performClick();
        // A local file plays without a download or buffering, so 300 ms, past the 200 ms of
        // preparation, is enough.
        device.play(300);
        assertEquals(DataSource.toDataSource(path), shadowOf(device.audioService.player).getDataSource());
        assertTrue(device.audioService.getCurrentPosition() >= 4000);
        // Playing a local file leaves the cache service untouched.
        assertEquals(CacheItem.Status.NONE, device.cacheService.getStatus(path));
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() {
        Podcast12053_Episode screen = playing(1);
        String url = device.host + "episode2.wav";

        // Pausing writes the position to both the cache service and the seek bar.
        screen.findViewById(R.id.pause).performClick();
        device.run();
        assertEquals("Paused", text(screen.getWindow().getDecorView(), R.id.status_text));
        int position = device.audioService.getCurrentPosition();
        assertTrue(position >= 2000);
        assertEquals(position, device.cacheService.getPosition(url));
        assertEquals(position, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        // The clock moves while paused, yet the position must not.
        device.play(1000);
        assertEquals(position, device.audioService.getCurrentPosition());

        screen.findViewById(R.id.play).performClick();
        // Resuming continues from the paused position instead of restarting.
        device.play(1000);
        assertEquals("Streaming", text(screen.getWindow().getDecorView(), R.id.status_text));
        assertTrue(device.audioService.getCurrentPosition() > position);
    }

    @Test
    public void stopFromTheOptionsMenu() {
        Podcast12053_Episode screen = playing(0);

        // Stop resets the seek bar to 0 and shows the play button again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        device.run();
        assertEquals(AudioService.State.Stopped, device.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void rewindGoesBackToTheStart() {
        Podcast12053_Episode screen = playing(0);

        // Rewind sets the player, the time label and the stored position all to 0.
        contextMenu(screen, "Rewind");
        device.run();
        assertEquals(0, device.audioService.getCurrentPosition());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(0, device.cacheService.getPosition(device.host + "episode1.wav"));
    }

    @Test
    public void draggingTheSeekBarSeeksAndStoresThePosition() {
        Podcast12053_Episode screen = playing(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        // A drag seeks the player and stores the position; 30000 ms shows as 0:30.
        drag(seekBar, 30000);
        device.run();
        assertEquals(30000, device.audioService.getCurrentPosition());
        assertEquals(30000, device.cacheService.getPosition(device.host + "episode1.wav"));
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theScreenFollowsToTheNextTrackAndKeepsItWhenRecreated() {
        ActivityController<Podcast12053_Episode> controller = device.launchEpisode(0);

        controller.get().findViewById(R.id.play).performClick();
        // Each stub track lasts 60000 ms, so 61000 ms of clock passes the end of track 0 and the
        // service moves on to index 1, which the screen must show.
        device.play(61000);
        assertEquals(1, device.audioService.currentTrackIndex);
        assertEquals("Episode 2: Tones", text(controller.get().getWindow().getDecorView(), R.id.title_text));

        // The recreated activity must show the track the service is on, not the index from its
        // launching intent.
        controller.recreate();
        device.run();
        assertEquals("Episode 2: Tones", text(controller.get().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void anotherTrackShownWhileOnePlaysOffersPlay() {
        ActivityController<Podcast12053_Episode> controller = device.launchEpisode(0);

        controller.get().findViewById(R.id.play).performClick();
        device.play(300);
        // A new intent for track 2 while track 0 plays must show track 2 as not playing: play
        // visible and status empty.
        controller.newIntent(new Intent(device.app, Podcast12053_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Episode 3: Autumn", text(controller.get().getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
        assertEquals("", text(controller.get().getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void aPlayerErrorShowsTheErrorLabel() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 200);
            // The stub player raises an error once playback reaches 1000 ms, a point that the 2300
            // ms inside playing passes.
            info.scheduleErrorAtOffset(1000, 1, -1004);
            return info;
        });
        Podcast12053_Episode screen = playing(1);

        assertEquals(AudioService.State.Stopped, device.audioService.getState());
        assertEquals("Error", text(screen.getWindow().getDecorView(), R.id.status_text));
    }

    @Test
    public void streamFromTheContextMenuStreamsInDownloadMode() {
        // Even with DOWNLOAD chosen, the context menu's Stream item plays the remote file at once
        // and marks it STREAMING in the cache service.
        device.setPlayMode(PlayMode.DOWNLOAD);
        Podcast12053_Episode screen = device.launchEpisode(2).get();

        contextMenu(screen, "Stream");
        device.play(300);
        assertTrue(device.audioService.isStreaming());
        assertTrue(device.audioService.isPlaying());
        assertEquals(CacheItem.Status.STREAMING, device.cacheService.getStatus(device.host + "episode3.wav"));
    }

    @Test
    public void aStreamOffersDownloadNotStreamAndKeepsItsStatusUntilStopped() {
        ActivityController<Podcast12053_Episode> controller = device.launchEpisode(1);
        Podcast12053_Episode screen = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        screen.findViewById(R.id.play).performClick();
        device.play(300);
        // The menu is built by hand here because the test checks that an item is absent, which
        // contextMenu cannot do.
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.play), null);
        for (int index = 0; index < menu.size(); index++) {
            assertNotEquals("Stream", menu.getItem(index).getTitle().toString());
        }
        // A track that is streaming can still be downloaded.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.download).isVisible());

        // The recreated screen keeps the Streaming status, taken from the running service.
        controller.recreate();
        device.run();
        assertEquals("Streaming", text(controller.get().getWindow().getDecorView(), R.id.status_text));

        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        device.run();
        // Stopping clears the STREAMING mark from the cache service.
        assertEquals(CacheItem.Status.NONE, device.cacheService.getStatus(device.host + "episode2.wav"));
    }
}
