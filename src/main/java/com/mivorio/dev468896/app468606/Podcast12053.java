/*
 * Starts the app on the podcast screen. A background thread downloads the RSS feed and parses it
 * into a Playlist. The main thread then publishes that playlist through
 * Podcast12053_PlaylistManager and lists the episode titles. Tapping a row opens the episode
 * screen with the row's position as its track index, which matches the playlist index because rows
 * are added in playlist order. If loading throws, the screen shows the error text instead. A
 * static helper builds the PendingIntent that asks AudioService to play one track by its URL.
 */
package com.mivorio.dev468896.app468606;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The podcast screen and the app's start: loads the podcast's RSS feed, the launching intent's
 * data or else the Podcast12053_feed_url setting, and lists its episodes.
 */
public class Podcast12053 extends MivorioActivity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate inflates podcast_main through setContentView(), so the views found
        // below exist only after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast12053_activity_title);

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.episode_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(Podcast12053.this, Podcast12053_Episode.class);

                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });

        // Intent data, when present, overrides the configured feed, so a launcher can point the
        // screen at another feed.
        final String feedUrl = getIntent().getData() != null ? getIntent().getDataString() : getString(R.string.Podcast12053_feed_url);

        // Network and parsing run off the main thread, and any exception from either lands in the
        // catch below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Playlist playlist = loadFeed(feedUrl);

                    // Views and the adapter may be touched only on the main thread, so both
                    // outcomes are posted back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPlaylist(playlist);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView message = findViewById(R.id.podcast_message);

                            // An exception with no message shows the text null here.
                            message.setText(getString(R.string.error_loading_feed, String.valueOf(e.getMessage())));
                            message.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    private void showPlaylist(Playlist playlist) {
        // The playlist is stored before the rows appear, so any row a user can tap already has its
        // item in the shared playlist.
        Podcast12053_PlaylistManager.setPlaylist(playlist);

        adapter.clear();
        for (int index = 0; index < playlist.size(); index++) {
            adapter.add(playlist.getItem(index).title);
        }
    }

    private static Playlist loadFeed(String feedUrl) throws Exception {
        URL url = new URL(feedUrl);
        Document feed;

        try (InputStream in = url.openStream()) {
            feed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }

        // Without a channel element this is null and the next line throws, which ends in the error
        // message.
        Element channel = (Element) feed.getElementsByTagName("channel").item(0);
        // getElementsByTagName searches all descendants, so the album is the first title in
        // document order under the channel.
        String album = childText(channel, "title");
        NodeList itemNodes = channel.getElementsByTagName("item");
        List<AudioItem> items = new ArrayList<AudioItem>();

        for (int index = 0; index < itemNodes.getLength(); index++) {
            Element itemElement = (Element) itemNodes.item(index);
            Element enclosure = (Element) itemElement.getElementsByTagName("enclosure").item(0);
            AudioItem item = new AudioItem();

            item.title = childText(itemElement, "title");
            item.description = childText(itemElement, "description");
            item.pubDate = childText(itemElement, "pubDate");
            // The default factory is not namespace aware, so the prefixed name is matched
            // literally.
            item.artist = childText(itemElement, "itunes:author");
            item.album = album;
            item.duration = parseDuration(childText(itemElement, "itunes:duration"));
            if (enclosure != null) {
                item.url = new URL(url, enclosure.getAttribute("url")).toString();
            }
            items.add(item);
        }

        Playlist playlist = new Playlist(items);

        playlist.activityClassName = Podcast12053_Episode.class.getName();
        playlist.activityName = "Podcast12053";

        return playlist;
    }

    /**
     * The text of the first element of that name below the parent, or null.
     */
    private static String childText(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);

        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    /**
     * Seconds, from "s", "m:ss" or "h:mm:ss"; 0 when missing or unreadable.
     */
    static int parseDuration(String text) {
        int seconds = 0;

        if (text != null) {
            try {
                for (String part : text.split(":")) {
                    // Each part shifts the total one unit up: 1:02:03 gives (1×60+2)×60+3 = 3723.
                    // An empty or non-numeric part, as in 1:xx, resets the result to 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                seconds = 0;
            }
        }

        return seconds;
    }

    /**
     * The intent that, sent when a download ends, has AudioService play that track of that
     * playlist. It names the track by URL, so a service on another playlist plays nothing.
     */
    public static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev468896.app468606.audio.action.PLAY", null, context, AudioService.class);

        // The track index must name an item of the playlist; the service is told the URL, not the
        // index.
        intent.putExtra("com.mivorio.dev468896.app468606.extra.FILE", playlist.getItem(trackIndex).url);
        intent.putExtra("com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 2);

        // PendingIntents with equal intents and the same requestCode are one, so
        // FLAG_UPDATE_CURRENT then replaces the extras; FLAG_IMMUTABLE keeps the sender from
        // changing them.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
