/*
 * Robolectric tests of downloading. Each test builds a fresh Device, opens an episode and drives
 * the options and context menus. It then checks the status text, menu items, progress bar, toasts
 * and the state of AudioCacheService. A gate on the stub host holds a file half served, so the
 * in-progress state can be observed, and a missing path makes the host answer 404. Device.waitFor
 * polls while background threads download, and run() and play() deliver started intents and
 * advance the main thread's clock.
 */
package com.mivorio.dev468896.app468606;

import static com.mivorio.dev468896.app468606.PlaybackTest.contextMenu;
import static com.mivorio.dev468896.app468606.PlaybackTest.drag;
import static com.mivorio.dev468896.app468606.PodcastScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;

/**
 * Downloads, the cache and the positions, through the episode screen and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Built once per test, with its own HTTP server on a free port and new service instances.
     */
    private final Device device = new Device();

    public DownloadTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Stops the stub host so its port and threads do not outlive the test.
        device.close();
    }

    private static String status(Podcast12053_Episode screen) {
        return text(screen.getWindow().getDecorView(), R.id.status_text);
    }

    private void downloaded(Podcast12053_Episode screen) {
        shadowOf(screen).clickMenuItem(R.id.download);
        // waitFor keeps running the main looper and delivering service intents until the
        // background download has reported its end.
        device.waitFor(() -> status(screen).equals("Downloaded"));
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndOffersDelete() {
        Podcast12053_Episode screen = device.launchEpisode(1).get();
        // Set after the launch, so the feed loads in full and only the episode file is held at its
        // half.
        device.gate = new CountDownLatch(1);
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        Menu menu = shadowOf(screen).getOptionsMenu();

        assertTrue(menu.findItem(R.id.download).isVisible());
        shadowOf(screen).clickMenuItem(R.id.download);
        device.waitFor(() -> status(screen).startsWith("Downloading"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // With the file held after 8022 of its 16044 bytes, the bar stands at half; both values
        // pass through FormatUtils.toProgressValue.
        assertEquals(FormatUtils.toProgressValue(16044 / 2), progress.getProgress());
        assertEquals(FormatUtils.toProgressValue(16044), progress.getMax());

        // Releases the server thread, which then sends the second half.
        device.gate.countDown();
        device.waitFor(() -> status(screen).equals("Downloaded"));
        assertEquals(View.GONE, progress.getVisibility());
        // Once the file is downloaded, the menu swaps download for delete.
        assertFalse(menu.findItem(R.id.download).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        contextMenu(screen, "Download and play");
        // Polls until the player is preparing, then play(300) passes the 200 ms the stub media
        // needs to prepare.
        device.waitFor(() -> device.audioService.getState() == AudioService.State.Preparing);
        device.play(300);
        // The player's source must be the cache's local file for the stream URL, not the URL
        // itself.
        String file = AudioCacheService.getCachedFile(screen, device.host + "episode2.wav").getAbsolutePath();
        assertEquals(DataSource.toDataSource(file), shadowOf(device.audioService.player).getDataSource());
        assertTrue(device.audioService.isPlaying());
        assertTrue(device.audioService.isPlayingCachedFile());
    }

    @Test
    public void downloadModeDownloadsThenPlaysFromTheStoredPosition() {
        // With DOWNLOAD chosen, the plain play button downloads first, and the position dragged to
        // beforehand must still apply once the cached copy plays.
        device.setPlayMode(PlayMode.DOWNLOAD);
        Podcast12053_Episode screen = device.launchEpisode(2).get();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        drag(seekBar, 5000);
        screen.findViewById(R.id.play).performClick();
        device.waitFor(() -> device.audioService.getState() == AudioService.State.Preparing);
        device.play(300);
        assertTrue(device.audioService.isPlayingCachedFile());
        assertTrue(device.audioService.getCurrentPosition() >= 5000);
    }

    @Test
    public void cancelStopsTheDownload() {
        Podcast12053_Episode screen = device.launchEpisode(0).get();
        // The gate keeps the transfer open, so the cancel arrives while the status is DOWNLOADING.
        device.gate = new CountDownLatch(1);
        String url = device.host + "episode1.wav";

        shadowOf(screen).clickMenuItem(R.id.download);
        device.waitFor(() -> device.cacheService.getStatus(url) == CacheItem.Status.DOWNLOADING);
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        // Opened only after the cancel, so the server thread finishes its response instead of
        // waiting out its ten seconds.
        device.gate.countDown();
        device.waitFor(() -> status(screen).equals("Cancelled"));
        // A cancelled download leaves nothing cached and offers download again.
        assertFalse(device.cacheService.isCached(url));
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void deleteShowsTheMessageThenTheStatus() {
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        downloaded(screen);
        shadowOf(screen).clickMenuItem(R.id.delete);
        // One run delivers the delete to the cache service and lets the screen show its result.
        device.run();
        assertEquals("Deleted", status(screen));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(device.cacheService.isCached(device.host + "episode2.wav"));

        // The Deleted status outlasts 4000 ms of clock and is gone by 4500 ms, which leaves the
        // status empty.
        device.play(4000);
        assertEquals("Deleted", status(screen));
        device.play(500);
        assertEquals("", status(screen));
    }

    @Test
    public void downloadsAndPositionsSurviveARestart() {
        ActivityController<Podcast12053_Episode> controller = device.launchEpisode(1);
        Podcast12053_Episode screen = controller.get();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);

        downloaded(screen);
        drag(seekBar, 7000);
        // The screen is paused and stopped before the services are replaced, as when the process
        // ends behind it.
        controller.pause().stop();

        // Fresh service instances keep no fields from the old ones, so the Downloaded status and
        // the 7000 ms position must come from stored state.
        device.startServices();
        Podcast12053_Episode restarted = device.launchEpisode(1).get();
        assertEquals("Downloaded", status(restarted));
        assertEquals(7000, ((SeekBar) restarted.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shadowOf(restarted).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void aFailedDownloadShowsItsMessage() {
        // The stub host answers 404 for this path, so the download fails and the status line
        // carries that response.
        device.missing = "/episode2.wav";
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        shadowOf(screen).clickMenuItem(R.id.download);
        device.waitFor(() -> status(screen).startsWith("Error: "));
        assertEquals("Error: HTTP 404 Not Found", status(screen));
    }

    @Test
    public void playWithoutTheCacheServiceSaysSo() {
        // The START bind now returns a binder whose weak reference holds null, as when the cache
        // service is gone.
        device.answerBind(AudioCacheService.class, "AudioCache.action.START", new ServiceBinder(null));
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        screen.findViewById(R.id.play).performClick();
        device.run();
        assertEquals("Unable to access the download cache", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadModeWithoutExternalStorageSaysSo() {
        device.setPlayMode(PlayMode.DOWNLOAD);
        // Overrides the mounted state that Device sets; DOWNLOAD mode must then refuse to start
        // any download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        screen.findViewById(R.id.play).performClick();
        device.run();
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        // No download was recorded for the episode.
        assertEquals(CacheItem.Status.NONE, device.cacheService.getStatus(device.host + "episode2.wav"));
    }
}
