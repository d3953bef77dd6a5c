package com.mivorio.dev468896.app468606;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does a device's part for the app under Robolectric: serves the stub podcast host (stubs/podcast)
 * on 127.0.0.1, creates the two services, answers the screens' binds with their binders and hands
 * each started intent, PendingIntents' too, to its service.
 */
final class Device implements AutoCloseable {
    static final String PREFIX = "com.mivorio.dev468896.app468606.";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final HttpServer server;
    final String host;
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * While set, each file is served half, then the rest once it opens.
     */
    volatile CountDownLatch gate;
    /**
     * A path that the host answers with 404.
     */
    volatile String missing;
    private int startId;

    Device() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for host below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Files resolve under stubs/podcast in the working directory. The request path keeps
            // its leading slash, so missing must be set as, for example, "/episode2.wav".
            File file = new File("stubs/podcast", path);

            if (file.isFile() && !path.equals(missing)) {
                byte[] bytes = Files.readAllBytes(file.toPath());

                // The header declares the full length while the body is sent in two writes. The
                // flush after the first half lets a download report partial progress, for example
                // 8022 of 16044 bytes.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes, 0, bytes.length / 2);
                    out.flush();
                    if (gate != null) {
                        // The wait ends after ten seconds even if the test never opens the gate,
                        // and the rest is then sent.
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        // One thread per request, so a download held at the gate does not block the other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every source decodes as a minute of audio, ready 200 ms after prepareAsync.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 200));
        // The device has external storage, which Robolectric reports removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServices();
    }

    /**
     * New service instances, as a new process of the app has.
     */
    void startServices() {
        // Calling this again, as a restart does, replaces both service instances and the binders
        // that screens receive.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Robolectric answers a bind only for an intent equal to the app's own action and
        // component, and AudioService is bound under two actions.
        answerBind(AudioService.class, "audio.action.START", audioService.onBind(null));
        answerBind(AudioService.class, "audio.action.PLAY", audioService.onBind(null));
        answerBind(AudioCacheService.class, "AudioCache.action.START", cacheService.onBind(null));
    }

    void answerBind(Class<?> service, String action, android.os.IBinder binder) {
        Intent intent = new Intent(PREFIX + action, null, app, service);

        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    void setPlayMode(PlayMode mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", mode.name()).commit();
    }

    /**
     * Launches the podcast screen on the stub feed and waits for its list.
     */
    Podcast12053 launch() {
        Podcast12053 screen = Robolectric.buildActivity(Podcast12053.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse(host + "feed.xml"))).setup().get();
        ListView list = screen.findViewById(R.id.episode_list);

        waitFor(() -> list.getCount() > 0);
        return screen;
    }

    /**
     * Taps the episode on the podcast screen and starts the screen that the tap asks for.
     */
    ActivityController<Podcast12053_Episode> open(Podcast12053 screen, int index) {
        ListView list = screen.findViewById(R.id.episode_list);

        // The click only records the intent; the episode activity is built here from that recorded
        // intent.
        list.performItemClick(list.getChildAt(index), index, index);
        ActivityController<Podcast12053_Episode> episode =
                Robolectric.buildActivity(Podcast12053_Episode.class, shadowOf(screen).getNextStartedActivity()).setup();
        run();
        return episode;
    }

    ActivityController<Podcast12053_Episode> launchEpisode(int index) {
        return open(launch(), index);
    }

    /**
     * Runs what the main thread has due and delivers started intents, until nothing is left.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Each delivery gets a new start id, as the system would give.
                audioService.onStartCommand(intent, 0, ++startId);
            } else {
                cacheService.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the main thread's clock go on, as playback does.
     */
    void play(long millis) {
        run();
        // idleFor advances only the main looper's clock; real background threads do not go any
        // faster.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Waits, up to ten seconds, for what background threads bring.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;

        // Calling run() between checks lets posts from background threads reach the main thread,
        // with a 10 ms sleep each round.
        for (run(); !condition.getAsBoolean(); run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
