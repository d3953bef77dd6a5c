package com.mivorio.dev468896.app468606;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the downloaded episodes, their statuses and the playback positions. Downloads run one at
 * a time, each on a thread of its own, into the app's external files; a file counts as
 * downloaded only once it is whole. The downloads and the positions are saved in two files of
 * the app's own files, named by the loads.
 */
public class AudioCacheService extends Service {
    /**
     * Every action and extra name is built from this prefix, so it must match the one in
     * AudioService and FileDownloader.
     */
    private static final String PREFIX = "com.mivorio.dev468896.app468606.";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * URIs waiting their turn; the head starts only while no download is running.
     */
    private final ArrayDeque<String> queue = new ArrayDeque<String>();
    /**
     * Non-null from the start of a download until the receiver gets its final broadcast.
     */
    private FileDownloader currentDownload;
    /**
     * Null until loadCacheFile runs; saveState writes nothing to a null name.
     */
    private String cacheFile;
    private String podcastCacheFile;
    private LocalBroadcastManager localBroadcastManager;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");

            // AudioService's state changes keep the STREAMING, PLAYING and PAUSED statuses in step
            // with playback.
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");

                if (item != null) {
                    followPlayback(item, AudioService.State.valueOf(intent.getStringExtra(PREFIX + "extra.STATE")));
                }
            } else if ((PREFIX + "FileDownloader.broadcast.PROGRESS").equals(action)) {
                // Only the first PROGRESS of a download changes the status, so a broadcast for
                // every buffer does not become a STATUS_CHANGE every time.
                if (getStatus(fromUri) != CacheItem.Status.DOWNLOADING) {
                    setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcast("DOWNLOADING", fromUri);
                }
            } else {
                // Any other action ends the download, so the slot is freed before the next one can
                // start.
                currentDownload = null;
                if ((PREFIX + "FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                    setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    broadcast("DOWNLOADED", fromUri);
                    autoplay(fromUri);
                } else if ((PREFIX + "FileDownloader.broadcast.CANCELLED").equals(action)) {
                    setStatus(fromUri, CacheItem.Status.CANCELLED);
                    broadcast("CANCELLED", fromUri);
                } else {
                    setStatus(fromUri, CacheItem.Status.ERROR);
                    localBroadcastManager.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast.ERROR")
                            .putExtra(PREFIX + "extra.FROM_URI", fromUri)
                            .putExtra(PREFIX + "extra.ERROR_MESSAGE", intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")));
                }
                // Runs after every outcome, so one failed or cancelled download does not stall the
                // queue.
                startNextDownload();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        // Local broadcasts reach this receiver on the main thread, including those sent from a
        // download thread.
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so the cancelled download's final broadcast is not handled by a
        // destroyed service.
        localBroadcastManager.unregisterReceiver(receiver);
        if (currentDownload != null) {
            currentDownload.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        String fromUri = intent != null ? intent.getStringExtra(PREFIX + "extra.FROM_URI") : null;

        if ((PREFIX + "AudioCache.action.DOWNLOAD").equals(action)) {
            queueDownload(fromUri, false, intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        } else if ((PREFIX + "AudioCache.action.DELETE").equals(action)) {
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * The whole downloaded file of the URI, or null when there is none.
     */
    public static File getCachedFile(Context context, String uri) {
        File dir = context.getExternalFilesDir(null);

        // No external storage gives a null directory, and then nothing counts as downloaded.
        if (dir == null || uri == null) {
            return null;
        }

        File file = fileFor(dir, uri);

        return file.isFile() ? file : null;
    }

    private static File fileFor(File dir, String uri) {
        // For example, ".../ep1.mp3" becomes "audio/<hex of the URI's hashCode>-ep1.mp3", so two
        // URIs with the same last segment get different files. A URI with no path ends in "-null".
        // Changing this name leaves files already downloaded unfound.
        return new File(dir, "audio/" + Integer.toHexString(uri.hashCode()) + "-" + Uri.parse(uri).getLastPathSegment());
    }

    /**
     * Creates the entry on first use; getStatus and getPosition read without creating one.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    /**
     * NONE for a URI the cache does not know.
     */
    public CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);

        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        // Every status change is broadcast with the URI and the status name.
        item(uri).status = status;
        localBroadcastManager.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast.STATUS_CHANGE")
                .putExtra(PREFIX + "extra.FILE", uri)
                .putExtra(PREFIX + "extra.STATUS", status.name()));
    }

    public int getPosition(String uri) {
        CacheItem item = items.get(uri);

        return item != null ? item.position : 0;
    }

    public void setPosition(String uri, int position) {
        // Kept in memory only until saveState; no broadcast.
        item(uri).position = position;
    }

    public void setPositionAndStatus(String uri, int position, CacheItem.Status status) {
        setPosition(uri, position);
        setStatus(uri, status);
    }

    public boolean isCached(String uri) {
        return getCachedFile(this, uri) != null;
    }

    public boolean download(String uri, boolean autoplay) {
        return queueDownload(uri, false, autoplay, null);
    }

    /**
     * Queues the URI unless it is queued or downloading already. A downloaded URI is fetched
     * again only with redownload. Once it is downloaded, the autoplay intent is sent, or without
     * one AudioService plays it from its stored position if autoplay is set. False when there is
     * no URI or nowhere to store it.
     */
    public boolean queueDownload(String uri, boolean redownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (uri == null || uri.length() == 0 || getExternalFilesDir(null) == null) {
            return false;
        }

        CacheItem item = item(uri);

        // The latest request's autoplay settings replace earlier ones, even when the URI is
        // already queued or downloading.
        item.autoplay = autoplay;
        item.autoplayIntent = autoplayIntent;
        // Goes by the file on disk, not by the status.
        if (!redownload && isCached(uri)) {
            broadcast("ALREADY_IN_CACHE", uri);
            autoplay(uri);
        } else if (item.status != CacheItem.Status.QUEUED && item.status != CacheItem.Status.DOWNLOADING) {
            queue.add(uri);
            setStatus(uri, CacheItem.Status.QUEUED);
            startNextDownload();
        }

        return true;
    }

    private void startNextDownload() {
        // One download at a time: a second is started only after the receiver clears
        // currentDownload.
        if (currentDownload == null && !queue.isEmpty()) {
            String uri = queue.poll();

            currentDownload = new FileDownloader(this, uri, fileFor(getExternalFilesDir(null), uri));
            new Thread(currentDownload).start();
        }
    }

    private void autoplay(String uri) {
        CacheItem item = item(uri);

        // An autoplay intent takes the place of the autoplay flag.
        if (item.autoplayIntent != null) {
            try {
                item.autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The screen that asked for it is gone; nothing plays.
            }
        } else if (item.autoplay) {
            startService(new Intent(PREFIX + "audio.action.PLAY", null, this, AudioService.class)
                    .putExtra(PREFIX + "extra.FILE", uri)
                    .putExtra(PREFIX + "extra.SEEK_TO", item.position));
        }
        // Cleared after one use, so a later download of the same URI does not play by itself.
        item.autoplay = false;
        item.autoplayIntent = null;
    }

    public void cancelDownload(String uri) {
        // True only for a URI still waiting. The running download is cancelled by its flag and
        // reports CANCELLED through the receiver.
        if (queue.remove(uri)) {
            setStatus(uri, CacheItem.Status.CANCELLED);
            broadcast("CANCELLED", uri);
        } else if (currentDownload != null && currentDownload.fromUri.equals(uri)) {
            currentDownload.cancel();
        }
    }

    public void delete(String uri) {
        File file = getCachedFile(this, uri);

        // The status resets only when a file existed and was removed.
        if (file != null && file.delete()) {
            setStatus(uri, CacheItem.Status.NONE);
            broadcast("DELETED", uri);
        }
    }

    /**
     * A remote track that plays with no downloaded copy is STREAMING, unless a download of it is
     * queued or running. The screen marks a paused track PAUSED; when any other track plays on, it
     * is PLAYING (DOWNLOADED when it plays from the cache). When it stops, it is none of these.
     */
    private void followPlayback(AudioItem item, AudioService.State state) {
        String uri = item.url;
        CacheItem.Status status = getStatus(uri);
        boolean cached = isCached(uri);

        // A remote, uncached track that is being downloaded keeps QUEUED or DOWNLOADING while it
        // streams.
        if (state == AudioService.State.Playing && item.isRemote() && !cached
                && status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            setStatus(uri, CacheItem.Status.STREAMING);
        } else if (state == AudioService.State.Playing && status == CacheItem.Status.PAUSED) {
            setStatus(uri, cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.PLAYING);
        } else if (state == AudioService.State.Stopped && (status == CacheItem.Status.PAUSED
                || status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)) {
            setStatus(uri, cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.NONE);
        }
    }

    /**
     * Marks the downloads that the file names, and whose files are still whole, as DOWNLOADED.
     * Each file is read once in the service's life; after that what the service holds is newer.
     */
    public void loadCacheFile(String name) {
        // Only the first name is kept; later calls still broadcast LOADED.
        if (cacheFile == null) {
            cacheFile = name;
            Properties downloads = read(name);

            for (String uri : downloads.stringPropertyNames()) {
                // Only NONE is upgraded, so statuses set during this life stay; listed URIs whose
                // files are gone stay unknown.
                if (isCached(uri) && getStatus(uri) == CacheItem.Status.NONE) {
                    item(uri).status = CacheItem.Status.DOWNLOADED;
                }
            }
        }
        loaded(name);
    }

    /**
     * Restores the positions that the podcast's file holds, once in the service's life.
     */
    public void loadPodcastCacheFile(String name) {
        if (podcastCacheFile == null) {
            podcastCacheFile = name;
            Properties positions = read(name);

            for (String uri : positions.stringPropertyNames()) {
                item(uri).position = Integer.parseInt(positions.getProperty(uri));
            }
        }
        loaded(name);
    }

    /**
     * Sent on every call, even when the file was read before, so each screen that asks gets
     * LOADED.
     */
    private void loaded(String name) {
        localBroadcastManager.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast.LOADED")
                .putExtra(PREFIX + "extra.FILENAME", name));
    }

    /**
     * Writes the service's downloads and positions to the files it loaded; nothing for null.
     */
    public static void saveState(Context context, AudioCacheService service) {
        if (service == null) {
            return;
        }

        Properties downloads = new Properties();
        Properties positions = new Properties();

        for (Map.Entry<String, CacheItem> entry : service.items.entrySet()) {
            // Downloads are recorded from the files on disk, whatever their status. Loading reads
            // only the keys, not the stored path.
            File file = getCachedFile(context, entry.getKey());

            if (file != null) {
                downloads.setProperty(entry.getKey(), file.getPath());
            }
            // Zero positions are left out, so a track at its start is not written.
            if (entry.getValue().position > 0) {
                positions.setProperty(entry.getKey(), Integer.toString(entry.getValue().position));
            }
        }
        // Each file is written whole, replacing what was saved before.
        write(context, service.cacheFile, downloads);
        write(context, service.podcastCacheFile, positions);
    }

    private Properties read(String name) {
        Properties properties = new Properties();

        // A missing file throws FileNotFoundException, an IOException, and gives empty properties.
        try (InputStream in = openFileInput(name)) {
            properties.load(in);
        } catch (IOException e) {
            // No file yet: nothing was saved.
        }

        return properties;
    }

    private static void write(Context context, String name, Properties properties) {
        if (name != null) {
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                // Not saved: the next start finds the previous state.
            }
        }
    }

    private void broadcast(String name, String fromUri) {
        localBroadcastManager.sendBroadcast(new Intent(PREFIX + "AudioCache.broadcast." + name)
                .putExtra(PREFIX + "extra.FROM_URI", fromUri));
    }
}
