package com.mivorio.dev468896.app468606;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The podcast screen and what the episode screen shows of its track.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private final Device device = new Device();

    public PodcastScreenTest() throws Exception {
    }

    @After
    public void tearDown() {
        device.close();
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedAndOpensTheSecondEpisode() {
        Podcast12053 podcast = device.launch();
        ListView list = podcast.findViewById(R.id.episode_list);

        assertEquals(3, list.getCount());
        assertEquals("Episode 1: Welcome", list.getItemAtPosition(0));

        View episode = device.open(podcast, 1).get().getWindow().getDecorView();

        assertEquals("Episode 2: Tones", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        System.out.println("DATE " + text(episode, R.id.date_text));
        assertEquals("Two seconds of a 550 Hz tone.", text(episode, R.id.description_text));
        assertEquals("1:02:03", text(episode, R.id.time_total));
    }

    @Test
    public void aFeedThatCannotBeLoadedSaysSo() {
        Podcast12053 podcast = Robolectric.buildActivity(Podcast12053.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse(device.host + "missing.xml"))).setup().get();
        TextView message = podcast.findViewById(R.id.podcast_message);

        device.waitFor(() -> message.getVisibility() == View.VISIBLE);
        System.out.println("MSG " + message.getText());
    }
}
