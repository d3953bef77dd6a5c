/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel, rewind, delete and share it. onStart loads the playlist from
 * Podcast12053_PlaylistManager and shows the requested track. It then binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves cache state and
 * undoes each of those steps. Service callbacks and broadcasts all feed the same helpers
 * (showTrack, refreshPlaybackUi, syncWithService, setStatusText, updateCacheMenuItems). Those
 * helpers share the fields playlist, trackIndex, audioService and audioCacheService, and treat a
 * null service as not yet connected. Commands reach the services by direct calls while bound, or
 * by action intents sent with startService.
 */
package com.mivorio.dev468896.app468606;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * A single podcast episode activity.
 */
public class Podcast12053_Episode extends MivorioActivity
{
    /**
     * Static, so one switch is shared by every instance of this screen. While it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items, and the context menu
     * leaves out its two download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Receivers are registered through it in onStart and unregistered in onStop, so the broadcasts
     * they receive stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart creates and
     * registers a receiver only while its field is null, which keeps the same kind of receiver
     * from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True once the audio service connection has delivered a live service. It becomes false again
     * after an unexpected disconnect or in onStop.
     */
    private boolean serviceBound;
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop. This stops onStart
     * from issuing a second bind while the first is pending, and lets onStop unbind even if the
     * connection never arrived.
     */
    private boolean serviceConnecting;
    /**
     * cacheServiceBound is set by the connection callback, and cacheServiceStarted by onStart once
     * it has started and bound AudioCacheService. Either flag makes onStop unbind, and onStart
     * only binds again when both are false.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Position of this screen's class in the activity_000_classes array. It is searched for once
     * in onCreate and stays -1 when no entry matches.
     */
    int parentIndex = -1;
    /**
     * List of episodes taken from the playlist manager, or adopted from AudioService when the
     * service is on the same or a matching list. trackIndex selects the episode on screen, and -1
     * means none has been shown yet.
     */
    private Playlist playlist;
    private int trackIndex = -1;

    /**
     * Never reassigned in this class, so onCreateOptionsMenu pins the share item to the toolbar. A
     * false value would remove the item from the menu instead.
     */
    private boolean showShareOption = true;

    /**
     * View references are looked up lazily by id and then cached. onStop clears statusText and
     * seekBar so they are found again once the layout is back.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Flipped on each blinker tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Mode used by the play button and MENU_PLAY. onStart replaces this default with the value
     * read from PodcastPreferences on every start.
     */
    private PlayMode preferredPlayMode = PlayMode.STREAM;

    /**
     * Null until the matching service connection delivers the service, and null again after a
     * disconnect or in onStop. Callers test for null themselves or go through helpers such as
     * isPlaylistActive that do.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created together with the activity, so the delayed status restore posted by the DELETED
     * broadcast runs on the thread that built the screen.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so a single navigation helper is shared by all instances; isParentReachable queries
     * it with the material key.
     */
    private static MivorioActivity.ParentNavigation parentNavigationHelper = new MivorioActivity.ParentNavigation();

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
     * each visibility helper checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Title color from the toolbar swatch. It is used as the background of the music controls and
     * of the episode header.
     */
    private int toolbarColor;

    /**
     * Tint for the play and pause icons and text color of the time, status, track and date views.
     * applyToolbarColor replaces the initial value with the swatch body color, or with the toolbar
     * theme's text color.
     */
    private int progressColor = 0xdfffffff;

    /**
     * Download is offered only for items the cache is not already fetching, holding, queuing or
     * playing. Without a bound cache service the answer is false. For example NONE, STOPPED,
     * CANCELLED or ERROR fall to the default branch and return true, while QUEUED returns false.
     */
    private boolean canDownload(String fromUri) {
        boolean canDownload = false;

        if (audioCacheService != null){
            switch (audioCacheService.getStatus(fromUri)) {
                case DOWNLOADING:
                case DOWNLOADED:
                case QUEUED:
                case PLAYING:
                    canDownload = false;
                    break;
                default:
                    canDownload = true;
                    break;
            }
        }

        return canDownload;
    }

    /**
     * True only for QUEUED or DOWNLOADING, which are the states where cancelling makes sense.
     * Returns false when the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean result = false;

        if (audioCacheService != null) {
            switch (audioCacheService.getStatus(fromUri)) {
                case QUEUED:
                case DOWNLOADING:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        }

        return result;
    }

    /**
     * Narrower than isQueuedOrDownloading: an item that is only queued counts as not downloading
     * here.
     */
    private boolean isDownloading(String fromUri) {
        boolean isDownloading = false;

        if (audioCacheService != null) {
            isDownloading = audioCacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING;
        }

        return isDownloading;
    }

    /**
     * Current seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     * playWithMode sends this value as the start position and also stores it in the cache service.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Finds the seek bar once and caches it. onStop and refreshPlaybackUi reset the cached
     * reference.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Both time setters look their view up lazily and quietly do nothing when the layout has no
     * such view.
     */
    private void setTotalTime(String total) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(current);
        }
    }

    /**
     * Prefers the status the cache service records for the URI, and falls back to the given status
     * only when there is no cache service or it reports NONE. For example, a downloaded file that
     * starts playing keeps showing DOWNLOADED, while a URI the cache reports as NONE shows the
     * PLAYING fallback.
     */
    private CacheItem.Status resolveCacheStatus(String fromUri, CacheItem.Status status) {
        CacheItem.Status  result = CacheItem.Status.NONE;

        if (audioCacheService != null) {
            result = audioCacheService.getStatus(fromUri);
        }

        if (result == CacheItem.Status.NONE) {
            result = status;
        }

        return result;
    }

    /**
     * Shows play or pause according to isPlaying and points the surrounding buttons view at the
     * matching listener. A tap on that area therefore pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the text, which is how idle states stay blank. Every other status
     * shows the label it supplies for this context.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Applies the position the cache service saved for this URI, in milliseconds, to the seek bar
     * and the current-time text. A stored 0, or no bound cache service, leaves the seek bar
     * untouched. For example a stored 125000 moves the seek bar to 125000 and shows that value
     * through formatMillis.
     */
    private void restoreStoredPosition(String fromUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(fromUri);

            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            }
        }
    }

    /**
     * Hides the byte progress bar. It is called when a download finishes, fails or is cancelled,
     * and when a track that is not downloading is shown.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * URL of the shown episode, or an empty string when there is no playlist or no item at
     * trackIndex. Broadcast handlers compare incoming URIs with it after rejecting empty ones, so
     * an empty result never matches.
     */
    private String getCurrentFile() {
        String file = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                file = item.url;
            }
        }

        return file;
    }

    /**
     * Acts only when the service holds this playlist and is on this track, so pausing from another
     * episode's screen does nothing. The cache entry is marked PAUSED before the PAUSE action is
     * delivered through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }

            Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class);

            startService(serviceIntent);
        }
    }

    /**
     * Starts the service so it keeps running beyond this binding, then binds if not yet bound.
     * When it is already bound no new connection callback will arrive, so the playback UI is
     * refreshed directly instead.
     */
    private void startAndBindService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            serviceConnecting = true;
            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * True when the bound service plays the same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Uses the playlist's own current index, unlike isCurrentTrackPlaying, which reads the
     * service's currentTrackIndex and also requires the same playlist.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Same test pausePlayback makes: service bound, same playlist, and the service's current track
     * equal to the one shown.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match, so an empty getCurrentFile result cannot be taken for the
     * current file.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
    }

    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheItem.Status getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        }

        return CacheItem.Status.NONE;
    }

    /**
     * Shows the go-to-current-track item only when the service plays this playlist but the
     * playlist's current track is not the one on screen. The options menu is invalidated only when
     * the visibility actually changes.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1;

            shouldBeVisible = shouldBeVisible
                    && (isPlaylistActive() && !isCurrentTrack());

            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and invalidates the
     * options menu once, only if something changed. Without the cache service or a playlist, all
     * three are hidden. Download needs a remote, uncached item in a downloadable state, cancel
     * needs it to be actively downloading, and delete needs it cached.
     */
    private void updateCacheMenuItems() {
        boolean update = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }
        else {
            String currentFile = getCurrentFile();
            boolean episodeDownloadEnabled = false;
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                episodeDownloadEnabled = item.isRemote();
            }

            episodeDownloadEnabled = episodeDownloadEnabled && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = episodeDownloadEnabled && canDownload(currentFile);

                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = episodeDownloadEnabled && isDownloading(currentFile);

                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCached(getCurrentFile());

                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    update = true;
                }
            }

        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Adds an item with group 0 and order 0 unless one with the same id is already present, so
     * repeated building of the menu does not duplicate entries.
     */
    private static void addContextMenuItem(ContextMenu contextMenu, int id, int resId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, resId);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12053_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Same class list that onCreate searches to find parentIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A titleColor of -1 means the swatch has no title color, so the controls and header keep
     * their layout backgrounds. The body color is applied either way, and -1 there falls back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlView = findViewById(R.id.music_controls);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
            controlView = findViewById(R.id.episode_header);
            if (controlView != null) {
                controlView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(bodyColor);
    }

    /**
     * Loads the content ad again after the base class has run its own delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the control stub, wires the play and pause buttons, and registers them and the
     * buttons view for the long-press context menu. It then locates parentIndex and restores the
     * saved track index. The playlist itself is loaded in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12053_activity_title);

        // The music_controls stub is filled with episode_controls. NO_ID leaves the inflated root
        // with whatever id it has in that layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();

            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets a click listener and a context menu, so a long press opens the playback
        // menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (parentIndex == -1) {
            // Position of the podcast activity in the parent class list
            int[] classArrayIds = {R.array.activity_000_classes};
            int foundIndex = -1;

            // The labeled break leaves both loops on the first match. For example, an entry
            // Podcast12053 is turned into the package name, a dot and Podcast12053, and it matches
            // when that equals the fixed qualified name.
            search:
            for (int arrayId : classArrayIds) {
                String[] classNames = getResources().getStringArray(arrayId);
                String prefix = getPackageName() + ".";

                for (int index = 0; index < classNames.length; index++) {
                    if ("com.mivorio.dev468896.app468606.Podcast12053".equals(prefix + classNames[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }

            parentIndex = foundIndex;
        }

        // Bundle.getInt returns 0 when the key is absent. onSaveInstanceState always writes it,
        // including -1.
        if (savedInstanceState != null)
        {
            // Restore the selected track
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();

            if (activityIntent != null) {
                int requestedTrack = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12053_PlaylistManager.getPlaylist();
                showTrack(requestedTrack);
            }
        }

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the toolbar theme's text color before any swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * A bodyColor of -1 asks for the text color of the toolbar_theme attribute; if that attribute
     * does not resolve, progressColor keeps its previous value. The chosen color tints both
     * playback icons with SRC_IN, which keeps each icon's shape and replaces its color. It also
     * colors the five text views.
     */
    private void applyToolbarColor(int bodyColor) {
        if (bodyColor == -1) {
            int theme = ThemeUtils.getThemeAttributeResId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                bodyColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                progressColor = bodyColor;
            }
        }
        else {
            progressColor = bodyColor;
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(progressColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(progressColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(progressColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(progressColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(progressColor);
        }
    }

    /**
     * Builds the long-press menu each time it opens. Remote items not yet cached get download,
     * download-and-play, cancel and stream entries; other items get play. Pause, stop, rewind and
     * delete are added when the current state allows them. Only the header is set until both the
     * cache service and a playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(contextMenu, v, info);

        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isEnclosure = false;

            if (currentItem != null) {
                isEnclosure = currentItem.isRemote();
            }

            // Items that are not remote, or are already cached, take the plain play branch further
            // down.
            if (isEnclosure && !audioCacheService.isCached(currentFile))
            {
                if (downloadEnabled && canDownload(currentFile)) {
                    addContextMenuItem(contextMenu, MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(contextMenu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(currentFile)) {
                    addContextMenuItem(contextMenu, MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.Status currentStatus = audioCacheService.getStatus(currentFile);
                // Streaming is offered only while the item is not already being streamed,
                // downloaded, held, played or paused. For example a PAUSED or DOWNLOADING item
                // gets no stream entry, while NONE or CANCELLED does.
                boolean canStream = currentStatus != CacheItem.Status.STREAMING
                        && currentStatus != CacheItem.Status.DOWNLOADING
                        && currentStatus != CacheItem.Status.DOWNLOADED
                        && currentStatus != CacheItem.Status.PLAYING
                        && currentStatus != CacheItem.Status.PAUSED;

                if (canStream) {
                    addContextMenuItem(contextMenu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause appears only while this track is playing; stop also appears while it is
                // paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) addContextMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addContextMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
            }
            else {
                // With no service, isCurrentTrackPlaying is false, so the short-circuit adds Play
                // without touching audioService.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addContextMenuItem(contextMenu, MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    {
                        addContextMenuItem(contextMenu, MENU_PLAY,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) addContextMenuItem(contextMenu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addContextMenuItem(contextMenu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) addContextMenuItem(contextMenu, MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete is offered for any cached copy, remote or not.
            if (audioCacheService.isCached(getCurrentFile())) addContextMenuItem(contextMenu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu and passes anything else to the base class.
     * Download and delete fall back to action intents for AudioCacheService when the service is
     * not bound. Cancel does nothing without it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A fresh request code for each request keeps this PendingIntent from
                        // being matched to an earlier one built for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent resultIntent = Podcast12053.createPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(getCurrentFile(), false, true, resultIntent);
                        }
                        else {
                            // Unbound fallback. It carries the URI, autoplay true and the
                            // PendingIntent as extras for AudioCacheService.
                            Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.AUTOPLAY_INTENT", resultIntent);

                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            // Plain download without autoplay; the unbound fallback sends AUTOPLAY false.
            case MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.AUTOPLAY", false);

                    startService(serviceIntent);
                }
            }
            break;
            case MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            break;
            // Always streams, ignoring the preferred play mode.
            case MENU_STREAM: {
                playWithMode(PlayMode.STREAM);

                getActivityTitleForAnalytics();
            }
            break;
            // Uses the mode read from preferences in onStart.
            case MENU_PLAY: {
                playWithMode(preferredPlayMode);

                getActivityTitleForAnalytics();
            }
            break;
            case MENU_PAUSE: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
            }
            break;
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            case MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(serviceIntent);
                }
            }
            break;
            // Rewinds the service to 0 and clears the stored position of the playlist's current
            // item, which may not be the shown track. The seek bar is reset only when the shown
            // track is the one playing.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null) {
                                audioCacheService.setPosition(currentItem.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE action intent when the cache
            // service is not bound.
            case MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.FROM_URI", getCurrentFile());

                    startService(serviceIntent);
                }
            }
            break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Inflates the episode menu and keeps the four items whose visibility changes later. The share
     * item is either pinned to the toolbar with a share icon or removed, depending on
     * showShareOption.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu is prepared, including after supportInvalidateOptionsMenu, and sets
     * visibility from the current state without comparing to old values. Download, cancel and
     * delete follow the rules of updateCacheMenuItems, except that cancel also shows for queued
     * items. All three are hidden when downloads are off, the cache service is unbound or there is
     * no playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean shouldBeVisible = false;

            if (playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                // For example, the service on track 3 while this screen shows track 5 makes the
                // item visible. A current index of -1 means the playlist has no current track and
                // keeps it hidden.
                shouldBeVisible = isServicePlaylist && currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(shouldBeVisible);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean episodeDownloadEnabled = false;
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                episodeDownloadEnabled = item.isRemote();
            }

            episodeDownloadEnabled = episodeDownloadEnabled && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(episodeDownloadEnabled && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(episodeDownloadEnabled && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that act in place return true at once. Preferences and share only build an intent and
     * break, so it is launched after the switch. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId())
        {
            // Jumps to the playlist's current track, or explains with a toast why it cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.AUTOPLAY", false);

                    startService(serviceIntent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(serviceIntent);
                }
                return true;
            // Same rewind steps as MENU_REWIND in the context menu.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null) {
                                audioCacheService.setPosition(currentItem.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds the title, then album, artist and publication date in parentheses joined by
            // commas, then a space and the URL. For example, title Ep 3, album Show, no artist and
            // a readable date give Ep 3 (Show, formatted date) and the URL. Without a playlist the
            // activity title is shared instead. The result is wrapped in the listening_to string
            // and sent as plain text.
            case R.id.share: {
                String textToShare = "";
                String titleToShare = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        textToShare = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String pubDate = audioItem.pubDate;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasAlbum || hasArtist || hasDate) {
                            textToShare = textToShare + " (";
                            if (hasAlbum) {
                                textToShare = textToShare + album;
                                if (hasArtist) {
                                    textToShare = textToShare + ", " + artist;
                                }
                                if (hasDate) {
                                    // A date the parser cannot read is left out rather than shown
                                    // raw.
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        textToShare = textToShare + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasArtist) {
                                textToShare = textToShare + artist;
                                if (hasDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        textToShare = textToShare + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    textToShare = textToShare + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            textToShare = textToShare + ")";
                        }
                        textToShare = textToShare + " ";
                        textToShare = textToShare + audioItem.url;
                    }

                    titleToShare = textToShare;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleToShare));
            }
            break;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.FROM_URI", getCurrentFile());

                    startService(serviceIntent);
                }
            }
                return true;
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new extras. A
     * null playlist from the manager keeps the current one, and a missing TRACK_INDEX leaves the
     * shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast12053_PlaylistManager.getPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saved under Track and read back in onCreate, so a recreated activity returns to the same
     * episode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * The order matters here. The playlist and track are shown first, then the services are bound
     * and the receivers registered. The final refreshPlaybackUi draws whatever service state is
     * already known. Each binding and registration is guarded by its flag or null field.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Only a missing playlist is fetched, so one adopted from AudioService earlier is kept
        // across stop and start.
        if (playlist == null) {
            playlist = Podcast12053_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, restored or shown earlier, wins over the TRACK_INDEX extra of
            // the launching intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent activityIntent = getIntent();

                if (activityIntent != null) {
                    int requestedTrack = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns from that screen.
        preferredPlayMode = PodcastPreferences.getPlayMode(this);

        // AudioService is only bound here, not started. Playback commands start it later through
        // startService or startAndBindService.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            // Bind to Service
            Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT marks it as important to this client while bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev468896.app468606.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.loadCacheFile("audio_cache.dat");
            audioCacheService.loadPodcastCacheFile("Podcast12053_cache.dat");
        }


        if (audioServiceReceiver == null)
        {
            // Playback state, position, track and error broadcasts from AudioService.
            // CATEGORY_DEFAULT is added so that intents carrying that category still match the
            // filter.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app468606.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of the receiver class
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null)
        {
            // create an intent filter for the types of broadcasts we want to receive
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app468606.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev468896.app468606.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of the receiver class
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            // Cache service events, from file loading to download, delete and status changes.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app468606.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev468896.app468606.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of the receiver class
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Draws the current service state, or the stored position, for the shown track.
        refreshPlaybackUi();
    }

    /**
     * Defines the interface to the AudioService that gets passed to the
     * ServiceConnection
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder yields the service. If none is returned, the callback exits before
            // serviceBound is set, and serviceConnecting stays true so onStop still unbinds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;
            refreshPlaybackUi();

            // With a playlist of its own, the screen reconciles with the service. An equal list is
            // replaced by the service's instance, so both share current index and state. Otherwise
            // the screen's list is handed over unless the service is busy with another one.
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    }
                    else {
                        // Service has a different playlist, but don't replace it if
                        //  it's preparing, playing or paused.
                        if (!(audioServicePlaylist.state == AudioService.State.Preparing || audioServicePlaylist.state == AudioService.State.Playing || audioServicePlaylist.state == AudioService.State.Paused)) {
                            audioService.setPlaylist(playlist);
                            // This is the same player type value sent as PLAYER_TYPE in every
                            // intent built here. The else branch below and the STATE_CHANGED
                            // receiver only trust playlists tagged with it.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // Service playlist was missing or empty so set it for the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The new service state may change the go-to-track and download items.
                supportInvalidateOptionsMenu();

                // If the service sits paused on this same item, the time text stops blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.State.Paused) {
                        AudioItem item = playlist.getCurrentItem();

                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist, the screen adopts the service's list only if it has tracks,
                // carries player type 2 and was started from this activity. The match is by full
                // class name, or by activityName contained in it. The service's current track is
                // then shown.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String screenClassName = Podcast12053_Episode.this.getClass().getName();

                    if (screenClassName.equals(audioServicePlaylist.activityClassName) ||
                            screenClassName.contains(audioServicePlaylist.activityName))
                    {
                        playlist = audioServicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        /**
         * Called when the connection with the service disconnects unexpectedly.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceConnecting is still set after this, so the next onStop still unbinds.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Defines the interface to the AudioCacheService that gets passed to the
     * ServiceConnection
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, cacheServiceBound is set even when the binder yields no
            // service, so onStop unbinds in both cases.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Both the shared audio cache file and this podcast's cache file are loaded before
                // any status is read for the shown item.
                audioCacheService.loadCacheFile("audio_cache.dat");
                audioCacheService.loadPodcastCacheFile("Podcast12053_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.url);

                        boolean isPlayingThisTrack =
                                audioService != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && audioService.currentTrackIndex == trackIndex;

                        // While the service plays this track, its live position is drawn by
                        // refreshPlaybackUi. Otherwise the stored position is shown.
                        if (audioService == null || !isPlayingThisTrack) {
                            restoreStoredPosition(item.url);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }
        /**
         * Called when the connection with the service disconnects unexpectedly.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the field null, cache-based menu items hide on their next update, and status
            // lookups fall back to NONE.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Saves cache state first, while audioCacheService is still set. It then unbinds both
     * services, unregisters the three receivers, and drops cached views so the next start looks
     * them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.saveState(this, audioCacheService);

        // A bind still waiting for its connection, or one whose service was gone, is released
        // too.
        if (serviceBound || serviceConnecting)
        {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceStarted)
        {
            // Unbind from the service
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next lookups find the views again.
        statusText = null;
        seekBar = null;
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Starts blinking only when the current-time view has been found. It makes the view visible at
     * once so it does not stay hidden from an earlier blink.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position to the seek bar and time text while this track is the one
     * playing. It reposts itself after 1000 ms only while playback continues, so once paused or
     * stopped it stops. refreshPlaybackUi posts it again when playback resumes. A position of 0 or
     * less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean isPlayingThisTrack =
                            playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && audioService.currentTrackIndex == trackIndex;

                    if (isPlayingThisTrack)
                    {
                        int position = audioService.getCurrentPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(FormatUtils.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The wrapped runnable flips the time text between visible and invisible on each tick;
     * stopBlinking ends the cycle.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the seek bar up again on each call and does nothing until both the seek bar and the
     * service exist. For the track the service has prepared, duration and position come from the
     * service, and the per-second updater starts while playing. Any other track shows the position
     * stored by the cache service, or 0. Then the drag listener and the play or pause button are
     * set.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingThisTrack =
                    playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isPlayingThisTrack) {
                // Duration and position are in milliseconds. A duration of 1800000 makes the seek
                // bar run to 1800000, and the total time is formatted from that value.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();

                if (duration > 0) {
                    setTotalTime(FormatUtils.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getPosition(item.url);

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags act; setProgress calls made by code also arrive here with
                    // fromUser false and are ignored. A drag on the playing track seeks the
                    // service. On any track it updates the time text and stores the position, so a
                    // later play starts from there through SEEK_TO.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive() && audioService.currentTrackIndex == trackIndex)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Pause is shown only when the service is playing and the shown track is the one
            // playing.
            updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack);
        }
    }

    /**
     * Shows free text such as buffering, byte progress or an error message, unlike setStatusText,
     * which maps a status to its label.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling of AudioServiceReceiver, so a newly shown track reflects
     * the service at once instead of waiting for the next broadcast. Preparing shows buffering for
     * remote uncached items and returns early so that message is not overwritten. Other unlisted
     * states change nothing beyond the buttons.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean isPlayingThisTrack = isCurrentTrackPlaying();

            updatePlayPauseButtons(audioService.isPlaying() && isPlayingThisTrack);

            CacheItem.Status status = CacheItem.Status.NONE;
            // A service on another track leaves this track stopped, as the receiver shows it.
            AudioService.State audioServiceState = isPlayingThisTrack ? audioService.getState() : AudioService.State.Stopped;

            if (audioServiceState == AudioService.State.Playing) {
                refreshPlaybackUi();
                startBlinking();
                status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING);
            }
            else if (audioServiceState == AudioService.State.Paused) {
                status = CacheItem.Status.PAUSED;
                stopBlinking();
            }
            else if (audioServiceState == AudioService.State.Stopped) {
                status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED);
                resetSeekBar();
                startBlinking();
            }
            else if (audioServiceState == AudioService.State.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isCached(item.url)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                return;
            }
            else {
                return;
            }

            setStatusText(status);
        }
    }

    /**
     * Puts the seek bar and current time back at zero. It is used when playback stops or another
     * episode takes over the service.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * MENU_STREAM passes STREAM explicitly, while the play button and MENU_PLAY pass the
     * preferred mode read in onStart.
     */
    private void playWithMode(PlayMode playMode) {
        // Does nothing unless the playlist has the shown track. When the service is bound, it
        // receives this playlist, player type 2 and autoplay before any PLAY intent arrives.
        if (playlist != null && playlist.hasTrack(trackIndex))
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                // Local files and live streams play directly. The start position comes from the
                // seek bar, for example 90000 after a drag to that point, and is both sent as
                // SEEK_TO and stored for the item.
                if (item.isLocalFile() || item.isLiveStream()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();

                    serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.SEEK_TO", position);

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(item.url,
                                position);
                    }

                    setStatusText(CacheItem.Status.PLAYING);

                    startAndBindService(serviceIntent);
                }
                else if (!item.isUnavailable() && item.isRemote()) {
                    // Remote items need the cache service. A cached copy plays, STREAM mode
                    // streams, and otherwise a download starts if allowed. Without the service
                    // only a toast appears.
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.url)) {
                            Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();

                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.SEEK_TO", position);

                            audioCacheService.setPosition(item.url,
                                    position);

                            CacheItem.Status status = CacheItem.Status.PLAYING;

                            // The label is STREAMING only when the service is already on this file
                            // and streaming it.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().url)) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                }
                            }
                            setStatusText(status);

                            startAndBindService(serviceIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // Stream
                            Intent serviceIntent = new Intent("com.mivorio.dev468896.app468606.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();

                            serviceIntent.putExtra("com.mivorio.dev468896.app468606.extra.SEEK_TO", position);

                            audioCacheService.setPosition(item.url,
                                    position);

                            CacheItem.Status status = CacheItem.Status.STREAMING;

                            // Shown as PLAYING instead when the service is already on this file
                            // and playing its cached copy.
                            if (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().url)) {
                                if (audioService.isPlayingCachedFile()) {
                                    status = CacheItem.Status.PLAYING;
                                }
                            }
                            setStatusText(status);

                            startAndBindService(serviceIntent);

                        } else if (canDownload(item.url)) {
                            String fromUri = item.url;

                            // An item without a URL cannot be fetched, so the method returns
                            // without any message.
                            if (fromUri == null || fromUri.length() <= 0) {
                                return;
                            }

                            if (StorageUtils.isExternalStorageAvailable()) {
                                int position = getSeekPosition();

                                audioCacheService.setPosition(item.url, position);

                                if (!audioCacheService.download(fromUri, true)) {
                                    // Error. Notify user.
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // External storage not available.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Cache service not connected - error
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * Run by the play button, and by the buttons view while nothing is playing.
     */
    final class PlayClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {

            playWithMode(preferredPlayMode);

            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Run by the pause button, and by the buttons view while this track is playing.
     */
    final class PauseClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();


    /**
     * Ids of the context menu entries added in onCreateContextMenu and handled in
     * onContextItemSelected.
     */
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_CANCEL_DOWNLOAD = 13;
    private final static int MENU_STREAM = 14;
    private final static int MENU_PLAY = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_REWIND = 18;
    private final static int MENU_DELETE = 19;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Handles download progress, cancel and error broadcasts, and ignores any URI other than the
     * shown episode's. Each handled event also refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();

            if ("com.mivorio.dev468896.app468606.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long bytesProgress = intent.getLongExtra("com.mivorio.dev468896.app468606.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev468896.app468606.extra.TOTAL_BYTES", 0);
                        // A positive total shows x of y text and a bar. Both byte counts are
                        // converted with FormatUtils.toProgressValue before reaching the
                        // ProgressBar, which takes ints, and the bar hides once progress reaches
                        // the total. For example 3000 of 10000 bytes keeps it visible. Without a
                        // total only the byte count is shown.
                        if (bytesTotal > 0) {

                            setStatusMessage(FormatUtils.formatByteProgress(context, bytesProgress, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progress = FormatUtils.toProgressValue(bytesProgress);
                            int total = FormatUtils.toProgressValue(bytesTotal);

                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            setStatusMessage(FormatUtils.formatBytes(context, bytesProgress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty message from the downloader is shown inside the
                        // error_message string; otherwise the generic ERROR label is shown.
                        String message = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.Status.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into button, seek bar, status and track changes for this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheItem.Status status = CacheItem.Status.NONE;

            if ("com.mivorio.dev468896.app468606.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev468896.app468606.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev468896.app468606.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra(
                        "com.mivorio.dev468896.app468606.extra.CURRENT_ITEM");

                // State updates count only when they come from player type 2, the shown track is
                // the playlist's current one, and the broadcast item is that same item. Any other
                // state change, such as another episode starting, resets this screen to stopped
                // with the play button.
                if (playerType == 2 && playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // update playbutton
                    AudioService.State state = AudioService.State.valueOf(stateString);

                    updatePlayPauseButtons(state == AudioService.State.Playing);

                    if (state == AudioService.State.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING);
                    }
                    else if (state == AudioService.State.Paused) {
                        status = CacheItem.Status.PAUSED;
                        stopBlinking();
                    }
                    else if (state == AudioService.State.Stopped) {
                        status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED);
                        resetSeekBar();
                        startBlinking();
                    }
                    else if (state == AudioService.State.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(item.url)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        // Returns before setStatusText so the buffering message stays on screen.
                        return;
                    }
                    else {
                        return;
                    }

                    setStatusText(status);

                    // Once playing, the go-to-track item is checked again.
                    if (AudioService.State.valueOf(stateString) == AudioService.State.Playing) {
                        updateGotoTrackMenu();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev468896.app468606.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name the file in the FILE extra. The seek bar follows, and the
                // cache service stores the position so it can be restored on later visits.
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FILE");

                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev468896.app468606.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(fromUri, position);
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev468896.app468606.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track, the screen follows it.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev468896.app468606.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev468896.app468606.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Turns cache service broadcasts into status text and menu changes. Apart from LOADED, each
     * event is acted on only when its URI is the shown episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();

            if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FILENAME");

                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12053_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev468896.app468606.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Hide Progress Bar
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheItem.Status.DOWNLOADED);

                        // The cache entry is marked DOWNLOADED together with the service's current
                        // position when the service is bound. -1 stands for no service and stores
                        // the status alone.
                        if (audioCacheService != null && playlist != null) {
                            int position = -1;

                            if (audioService != null) {
                                position = audioService.getCurrentPosition();
                            }

                            if (position != -1) {
                                audioCacheService.setPositionAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deleted notice stays for 4500 ms. Then the status is rebuilt
                            // from the service if it is playing or paused, otherwise from the
                            // cache entry, and the menu items are refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.Status.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.Status.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast12053_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.Status.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.Status.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev468896.app468606.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra. The status string goes through
                // CacheItem.Status.valueOf, which throws on an unknown name.
                fromUri = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.FILE");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String statusStr = intent.getStringExtra("com.mivorio.dev468896.app468606.extra.STATUS");

                        if (statusStr != null) {
                            CacheItem.Status status = CacheItem.Status.valueOf(statusStr);

                            setStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Central refresh for one episode; an index without an item changes nothing. Otherwise
     * trackIndex is set, then the header, description, cache status, stored position, duration,
     * menus and service state are updated in that order. syncWithService runs last, so playback
     * state overrides the cache status set earlier.
     */
    private void showTrack(int index) {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String pubDate = null;

                // A readable date becomes a relative span measured in minutes against now, with
                // abbreviated month and relative words. An unreadable one is shown as given.
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (d != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        pubDate = item.pubDate;
                    }
                }

                TextView heading = findViewById(R.id.title_text);
                if (heading != null) {
                    heading.setText(title);
                }

                heading = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The x_of_y text gets a 1-based position: index 0 in a 12-item playlist
                    // passes 1 and 12.
                    String trackFormat = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (heading != null) {
                        heading.setText(trackFormat);
                        heading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }

                heading = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (heading != null) {
                        heading.setText(pubDate);
                        heading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }

                heading = findViewById(R.id.description_text);
                if (heading != null) {
                    // A missing description shows the no_description text instead.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    heading.setText(description);
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                heading = findViewById(R.id.artist_text);
                String extra = "";

                if (extra.length() > 0)
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (heading != null) {
                        heading.setText(extra);
                        heading.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.url);

                CacheItem.Status status = getCacheStatus(item.url);

                // The byte progress bar stays only if the new episode is downloading, so a bar
                // left from another episode does not remain.
                if (status != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreStoredPosition(item.url);

                // Item durations are in seconds while the seek bar works in milliseconds, so 1800
                // seconds sets a max of 1800000. A duration of 0 keeps the previous max and total.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus are updated after trackIndex changes, because both helpers read the item
                // at that index.
                updateGotoTrackMenu();

                updateCacheMenuItems();

                syncWithService();

                getActivityTitleForAnalytics();
                String subTitle = "Podcast (" + ActivityTitles.getTitle(this, parentIndex) + ")";
            }
        }
    }

    /**
     * Shows the cache service's status for the URI. With no cache service, the status text is left
     * as it is.
     */
    private void refreshCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(fromUri);
            setStatusText(status);
        }
    }
}
