/*
 * The run method opens a connection, copies the body in 8 KB reads into the part file, and checks
 * the cancel flag between reads. It then renames the part file into place. Any HTTP status other
 * than 200, any I/O failure and a failed rename all end in ERROR, and the part file is removed.
 * Cancel may be called from another thread while run is going.
 */
package com.mivorio.dev468896.app468606;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URI over HTTP into a file, on the thread that runs it, and broadcasts PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. The file appears only once it is whole: until then the
 * bytes go to a ".part" file beside it.
 */
public class FileDownloader implements Runnable {
    private static final String PREFIX = "com.mivorio.dev468896.app468606.";

    private final LocalBroadcastManager localBroadcastManager;
    final String fromUri;
    private final File toFile;
    /**
     * Volatile, so the loop on the download thread sees a cancel made from the service's thread.
     */
    private volatile boolean cancelled;

    public FileDownloader(Context context, String fromUri, File toFile) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.fromUri = fromUri;
        this.toFile = toFile;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File partFile = new File(toFile.getPath() + ".part");

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

            try {
                // Only 200 is accepted; a 404, for example, fails with a message like "HTTP 404
                // Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }

                // This is -1 when the server sends no length, and it is broadcast as it is.
                long totalBytes = connection.getContentLengthLong();
                long bytes = 0;
                byte[] buffer = new byte[8192];

                // Creates the audio directory the first time. Its result is not checked; a failure
                // shows up when the part file is opened.
                toFile.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    // The flag is checked after each read, so a cancel stops the copy within one
                    // buffer and drops the bytes just read.
                    for (int count = in.read(buffer); count != -1 && !cancelled; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // One PROGRESS broadcast goes out per buffer written, carrying the running
                        // byte count.
                        send(broadcast("PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // The connection is closed whether the copy ends, is cancelled or fails.
                connection.disconnect();
            }

            if (cancelled) {
                partFile.delete();
                send(broadcast("CANCELLED"));
            } else if (partFile.renameTo(toFile)) {
                send(broadcast("DOWNLOADED"));
            } else {
                // Thrown so that the catch deletes the part file and reports ERROR like any other
                // failure.
                throw new IOException("Cannot write " + toFile);
            }
        } catch (IOException e) {
            partFile.delete();
            // The message passes through AudioCacheService to the screens in its ERROR broadcast.
            send(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "FileDownloader.broadcast." + name).putExtra(PREFIX + "extra.FROM_URI", fromUri);
    }

    private void send(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }
}
