/*
 * Drives the podcast list screen and its episode screen under Robolectric, with a Device helper
 * that launches them against a stub feed and runs pending work. A feed of three episodes is
 * loaded, then an episode screen is opened by zero-based index. The tests check what that screen
 * shows, its share text, the go-to-current-track item, the play-mode preference and the up button.
 * The playlist manager is static state that outlives one screen, so a test that needs no podcast
 * clears it itself.
 */
package com.mivorio.dev468896.app468606;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast screen and what the episode screen shows of its track.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Device, which tearDown
     * closes.
     */
    private final Device device = new Device();

    /**
     * An initializer may throw a checked exception only if every constructor declares it, so this
     * constructor gives the Device field room to throw.
     */
    public PodcastScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * Fails with a ClassCastException if the id names a view that is not a TextView.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedAndOpensTheSecondEpisode() {
        Podcast12053 podcast = device.launch();
        ListView list = podcast.findViewById(R.id.episode_list);

        assertEquals(3, list.getCount());
        assertEquals("Episode 1: Welcome", list.getItemAtPosition(0));

        // Index 1 is the second episode, so the track text reads "2 of 3": the index plus one, of
        // the list's count of 3.
        View episode = device.open(podcast, 1).get().getWindow().getDecorView();

        assertEquals("Episode 2: Tones", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The expected date is built from the current clock the same way, so the assertion holds
        // whenever the test runs.
        assertEquals(DateUtils.getRelativeTimeSpanString(DateParser.parse("Mon, 14 Sep 2026 10:30:00 +0000").getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString(),
                text(episode, R.id.date_text));
        assertEquals("Two seconds of a 550 Hz tone.", text(episode, R.id.description_text));
        // Hours, then two-digit minutes and seconds: 3723 seconds gives 1:02:03. Under an hour the
        // hours are left out, as "0:45" below shows.
        assertEquals("1:02:03", text(episode, R.id.time_total));
    }

    @Test
    public void aFeedThatCannotBeLoadedSaysSo() {
        // The stub host does not serve this path, and loading is asynchronous, so the test waits
        // until the message becomes visible.
        Podcast12053 podcast = Robolectric.buildActivity(Podcast12053.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse(device.host + "missing.xml"))).setup().get();
        TextView message = podcast.findViewById(R.id.podcast_message);

        device.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString().startsWith("The podcast could not be loaded"));
    }

    @Test
    public void episodesWithoutDescriptionOrWithAnUnreadableDate() {
        Podcast12053 podcast = device.launch();
        View first = device.open(podcast, 0).get().getWindow().getDecorView();
        View third = device.open(podcast, 2).get().getWindow().getDecorView();

        assertEquals("No description", text(first, R.id.description_text));
        assertEquals("0:45", text(first, R.id.time_total));
        // An unreadable date expects a plain text in place of a relative time.
        assertEquals("Sometime in autumn", text(third, R.id.date_text));
    }

    @Test
    public void shareSendsTheBuiltText() {
        Podcast12053_Episode screen = device.launchEpisode(2).get();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the title, the podcast name and author in brackets, then the
        // episode's URL.
        assertEquals("Listening to Episode 3: Autumn (Podcast12053, The Host) " + device.host + "episode3.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsTheTrackThatPlays() {
        Podcast12053_Episode third = device.launchEpisode(2).get();

        // Nothing plays yet, so the item is hidden.
        assertFalse(shadowOf(third).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        device.launchEpisode(0).get().findViewById(R.id.play).performClick();
        // Lets playback run so that the first episode becomes the current track.
        device.play(300);
        // A podcast screen launched again loads a playlist of its own, the same in content.
        Podcast12053_Episode other = device.launchEpisode(2).get();

        assertTrue(shadowOf(other).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 1: Welcome", text(other.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void goToCurrentTrackWithoutAPodcastSaysSo() {
        // Clears the static playlist, which an earlier test may have left set.
        Podcast12053_PlaylistManager.setPlaylist(null);
        Podcast12053_Episode screen = Robolectric.buildActivity(Podcast12053_Episode.class,
                new Intent(device.app, Podcast12053_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No podcast is loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void thePlayModeChosenInPreferencesAppliesOnReturn() {
        ActivityController<Podcast12053_Episode> controller = device.launchEpisode(1);

        shadowOf(controller.get()).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        ((ListPreference) preferences.findPreference("play_mode")).setValue("DOWNLOAD");
        // Only after the screen comes back to the front is the newly chosen play mode expected to
        // apply; device.run then completes any work that is pending.
        controller.pause().stop().restart().resume();
        device.run();

        controller.get().findViewById(R.id.play).performClick();
        // In DOWNLOAD mode, pressing play queues the episode's file in the cache service.
        assertEquals(CacheItem.Status.QUEUED, device.cacheService.getStatus(device.host + "episode2.wav"));
    }

    @Test
    public void upReturnsToThePodcastScreen() {
        Podcast12053_Episode screen = device.launchEpisode(1).get();

        // Tests the single bit for the home-as-up option among the display flags.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Podcast12053.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The up button starts the podcast screen and also finishes this one.
        assertTrue(screen.isFinishing());
    }
}
