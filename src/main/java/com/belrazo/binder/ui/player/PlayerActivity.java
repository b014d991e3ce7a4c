/*
 * Plays one or more media URIs named by the launching intent with an ExoPlayer, with optional DRM,
 * a download cache, pinch-zoom and pan of the video frame, picture-in-picture and a media session.
 * The lifecycle callbacks build the player in initializePlayer and tear it down in releasePlayer.
 * Before release, play-when-ready, window and position are copied into startAutoPlay, startWindow
 * and startPosition so the next build resumes there, and onSaveInstanceState and onCreate carry
 * the same fields across re-creation. Media sources read through a cache-backed data source
 * factory whose cache and download tracker are created lazily on first use. Playback changes are
 * posted as MessageBusEvent on the default EventBus, and incoming events with what 505 close,
 * pause or resume the player.
 */
package com.belrazo.binder.ui.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Toast;

import app.kit.ApplicationDelegate;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.hls.playlist.FilteringHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.util.Log;

import download.DownloadTracker;

import app.meetings.model.MessageBusEvent;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.talmelor.pestdaily.R;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class PlayerActivity extends Activity
        implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {

    /**
     * Intent action that plays the single URI in the intent data; EXTENSION_EXTRA, when present,
     * overrides the type inferred from that URI.
     */
    public static final String ACTION_VIEW = "com.belrazo.binder.player.action.VIEW";
    public static final String EXTENSION_EXTRA = "extension";
    /**
     * Boolean extra, default false; when true the activity finishes as soon as playback reaches
     * the ended state.
     */
    public static final String AUTO_CLOSE = "auto_close";
    /**
     * Boolean extra, default true; false hides the picture-in-picture button even where the
     * platform and the app op allow it.
     */
    public static final String SHOW_MINI_BUTTON = "show_mini_button";

    /**
     * Intent action that plays every URI of URI_LIST_EXTRA in sequence; EXTENSION_LIST_EXTRA, if
     * given, is read index by index against that list, so it needs at least as many entries as
     * there are URIs.
     */
    public static final String ACTION_VIEW_LIST =
            "com.google.android.exoplayer.demo.action.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";

    /**
     * Absent or "default" selects adaptive track selection, "random" selects random selection, and
     * any other value makes initializePlayer finish the activity.
     */
    public static final String ABR_ALGORITHM_EXTRA = "abr_algorithm";

    /**
     * The presence of either the scheme extra or the scheme UUID extra turns DRM on; when both are
     * set the scheme extra is the one read. Key request properties are a flat array of alternating
     * header names and values.
     */
    public static final String DRM_SCHEME_EXTRA = "drm_scheme";
    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL_EXTRA = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES_EXTRA = "drm_key_request_properties";
    public static final String DRM_MULTI_SESSION_EXTRA = "drm_multi_session";

    private static final String TAG = "PlayerActivity";
    // Saved instance state keys.
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    /**
     * Process-wide cookie store that keeps cookies only for the server that set them; onCreate
     * installs it as the default CookieHandler unless it already is, so HttpURLConnection-based
     * requests share it across activity instances.
     */
    private static final CookieManager cookieManager;
    /**
     * Static, and reassigned from the library's singleton in each onCreate; it is handed to the
     * player builder and, when metering is requested, to the playback data source factory as its
     * transfer listener.
     */
    private static DefaultBandwidthMeter bandwidthMeter;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private PlayerView playerView;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Last track group array seen by onTracksChanged, compared by reference; initializePlayer
     * resets it to null so the first report from a new player always counts as a change.
     */
    private TrackGroupArray lastTrackGroups;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Current scale of the content frame, kept within 0.4 to 4 by onScale and reset to 1 by a
     * double tap; both clamp methods read it to size their bounds.
     */
    private float zoomScale = 1.0f;
    /**
     * Set on each ACTION_UP in onTouchEvent and cleared by the first scroll callback of the next
     * drag, so the distance of that first scroll is dropped instead of moving the frame.
     */
    private boolean ignoreScroll = true;

    private Button pipButton;
    private Button closeButton;
    private AspectRatioFrameLayout aspectRatioFrame;
    private MediaSessionCompat mediaSession;
    /**
     * Assigned in onCreate; every HTTP data source factory reads it, so none of them may be built
     * before onCreate has set it.
     */
    private String userAgent;
    private File cacheDirectory;
    private Cache downloadCache;
    /**
     * Non-null marks the download tracker as built; initDownloadTracker tests this field and
     * nothing else.
     */
    private DownloadManager downloadManager;
    private DownloadTracker downloadTracker;

    /**
     * The FrameworkMediaDrm instance owned by this activity; createDrmSessionManager releases any
     * earlier one before replacing it, and releasePlayer releases it together with the player.
     */
    private FrameworkMediaDrm drmSessionManager;
    /**
     * The session manager built on drmSessionManager for the current player, or null without DRM.
     */
    private DefaultDrmSessionManager mediaDrmSessionManager;
    /**
     * Resume state for the next initializePlayer; a startWindow of C.INDEX_UNSET means no saved
     * position, so the player is prepared from its default position.
     */
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;

    /**
     * Builds an HTTP license callback for licenseUrl, adds the key request headers pairwise, then
     * creates a fresh FrameworkMediaDrm for the scheme and wraps it in a session manager. The loop
     * stops before the last index, so with five entries the pairs (0,1) and (2,3) are set and
     * entry 4 is skipped. If newInstance throws UnsupportedDrmException, the earlier instance has
     * already been released by then.
     */
    private DefaultDrmSessionManager createDrmSessionManager(UUID uuid,
                                                                                   String licenseUrl,
                                                                                   String[] keyRequestPropertiesArray,
                                                                                   boolean multiSession) throws UnsupportedDrmException {
        HttpDataSource.Factory licenseDataSourceFactory = createHttpDataSourceFactory(null);
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                licenseDataSourceFactory);
        if (keyRequestPropertiesArray != null) {
            for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                drmCallback.setKeyRequestProperty(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
            }
        }
        releaseDrmSession();
        drmSessionManager = FrameworkMediaDrm.newInstance(uuid);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, new ExoMediaDrm.AppManagedProvider(drmSessionManager))
                .setMultiSession(multiSession)
                .build(drmCallback);
    }

    /**
     * Chooses a media source factory by the content type the library infers from the URI, or from
     * overrideExtension when that is non-null. DASH and SmoothStreaming fetch chunks through
     * dataSourceFactory and manifests through an unmetered factory; HLS and progressive use
     * dataSourceFactory for everything. Manifest and playlist parsers are filtered to the stream
     * keys already downloaded for the URI, which builds the download tracker as a side effect. Any
     * other type throws IllegalStateException.
     */
    private MediaSource createMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(uri, overrideExtension);
        // Reads mediaDrmSessionManager when the library asks for it; initializePlayer stores that
        // field before creating sources, and a null field yields DRM_UNSUPPORTED.
        DrmSessionManagerProvider drmProvider = mediaItem ->
                mediaDrmSessionManager != null ? mediaDrmSessionManager : DrmSessionManager.DRM_UNSUPPORTED;
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        buildPlaybackDataSourceFactory(false))
                        .setDrmSessionManagerProvider(drmProvider)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), getDownloadedTracks(uri)))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        buildPlaybackDataSourceFactory(false))
                        .setDrmSessionManagerProvider(drmProvider)
                        .setManifestParser(new FilteringManifestParser<>(new SsManifestParser(), getDownloadedTracks(uri)))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(drmProvider)
                        .setPlaylistParserFactory(new FilteringHlsPlaylistParserFactory(new DefaultHlsPlaylistParserFactory(), getDownloadedTracks(uri)))
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(
                        dataSourceFactory).setDrmSessionManagerProvider(drmProvider).createMediaSource(MediaItem.fromUri(uri));
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Goes through getDownloadTracker, so the first call also creates the download manager, its
     * database provider and the download cache.
     */
    private List<StreamKey> getDownloadedTracks(Uri uri) {
        return getDownloadTracker().getDownloadedStreamKeys(uri);
    }

    /**
     * Shows the button only when isPipSupported passes and the intent has not turned the mini
     * button off; onCreate and onNewIntent call it.
     */
    private void updatePipButtonVisibility() {
        boolean shown = false;
        if (isPipSupported() && shouldShowMiniButton()) {
            shown = true;
        }
        Log.d(TAG, "checkPiPVisibility: shown={}", shown);
        pipButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Defaults for a fresh start: play as soon as ready, with no saved window or position, so the
     * next prepare resets to the default position.
     */
    private void resetStartPosition() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }

    /**
     * Hides the player controls before the window shrinks so only video shows;
     * onPictureInPictureModeChanged turns them back on when picture-in-picture ends. Without
     * support it only logs a warning.
     */
    private void enterPip() {

        if (isPipSupported()) {
            if (playerView != null) {
                playerView.setUseController(false);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                PictureInPictureParams p = new PictureInPictureParams.Builder().build();
                enterPictureInPictureMode(p);
            } else {
                enterPictureInPictureMode();
            }
        } else {
            Log.w(TAG, "enterPIPMode: PiP disabled!");
        }
    }

    /**
     * Lazily creates one SimpleCache in a "downloads" folder under the app's cache directory with
     * an evictor that never removes content; synchronized so concurrent first callers share one
     * instance.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getCacheDirectory(), "downloads");
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }
        return downloadCache;
    }

    /**
     * Resolves the platform cache directory on first use and keeps it for later calls.
     */
    private File getCacheDirectory() {
        if (cacheDirectory == null) {
            cacheDirectory = getCacheDir();
        }
        return cacheDirectory;
    }

    // ############ android gesture logic below #############################

    private float clampTranslationX(float dX) {

        // Returns the new X translation after moving by -dX, limited to bounds from the pivot and
        // the scale. Example: width 1000, pivot 500, zoom 2 gives bounds 500 and -500; a
        // translation of 400 moved by dX -200 becomes 600 and is clamped to 500. Below scale 1 the
        // same bounds use 1 - zoom, so zoom 0.5 allows ±250. At exactly 1 the result is 0,
        // recentring the frame. Passing 0 clamps the current translation without moving it.
        if (zoomScale > 1.0f) {
            return Math.max(Math.min((aspectRatioFrame.getTranslationX() - dX),
                    (aspectRatioFrame.getPivotX() * (zoomScale - 1))),
                    -(aspectRatioFrame.getWidth() - aspectRatioFrame.getPivotX()) * (zoomScale - 1));
        } else if (zoomScale < 1.0f) {
            return Math.max(Math.min((aspectRatioFrame.getTranslationX() - dX),
                    (aspectRatioFrame.getPivotX() * (1 - zoomScale))),
                    -(aspectRatioFrame.getWidth() - aspectRatioFrame.getPivotX()) * (1 - zoomScale));
        } else {
            return 0.0f;
        }
    }

    private float clampTranslationY(float dY) {

        // Same rule as clampTranslationX on the vertical axis, using the frame height and pivotY;
        // for example height 800, pivot 400, zoom 3 allows translations between -800 and 800.
        if (zoomScale > 1.0f) {
            return Math.max(Math.min((aspectRatioFrame.getTranslationY() - dY),
                    (aspectRatioFrame.getPivotY() * (zoomScale - 1))),
                    -(aspectRatioFrame.getHeight() - aspectRatioFrame.getPivotY()) * (zoomScale - 1));
        } else if (zoomScale < 1.0f) {
            return Math.max(Math.min((aspectRatioFrame.getTranslationY() - dY),
                    (aspectRatioFrame.getPivotY() * (1 - zoomScale))),
                    -(aspectRatioFrame.getHeight() - aspectRatioFrame.getPivotY()) * (1 - zoomScale));
        } else {
            return 0.0f;
        }
    }

    /**
     * Builds the download manager and tracker once per activity, using the download cache and a
     * plain HTTP factory; the Runnable::run executor runs each submitted task on the thread that
     * submits it. Synchronized so two first callers cannot both build a manager.
     */
    private synchronized void initDownloadTracker() {
        if (downloadManager == null) {
            Cache cache = getDownloadCache();
            HttpDataSource.Factory httpFactory = createHttpDataSourceFactory(null);
            // Up to 2 downloads run at once, each retried at least 5 times. Pending downloads
            // persist in the download index of the database provider.
            downloadManager =
                    new DownloadManager(this, new StandaloneDatabaseProvider(this), cache, httpFactory, Runnable::run);
            downloadManager.setMaxParallelDownloads(2);
            downloadManager.setMinRetryCount(5);
            // The tracker gets a cache-backed factory with no transfer listener, and it is
            // registered as a manager listener so it hears download state changes.
            DataSource.Factory dataSourceFactory = buildDataSourceFactory(null);
            downloadTracker = new DownloadTracker(
                    this, dataSourceFactory, downloadManager);
            downloadManager.addListener(downloadTracker);
        }
    }

    /**
     * Builds a player only when none exists, then on every call seeks to any saved position and
     * prepares. Building reads the URIs from the intent action, waits for storage permission if
     * needed, resolves DRM and the track selection algorithm, then creates the player and one
     * source per URI. An unknown action, a failed DRM setup or an unknown algorithm finishes the
     * activity before any player exists, which makes the code after the build block unreachable on
     * those paths.
     */
    private void initializePlayer() {
        if (player == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            Uri[] uris;
            String[] extensions;
            if (ACTION_VIEW.equals(action)) {
                // The extension may be null here, in which case the type is inferred from the URI
                // alone.
                uris = new Uri[]{intent.getData()};
                extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
            } else if (ACTION_VIEW_LIST.equals(action)) {
                // The list extra is required for this action; its length fixes how many sources
                // are built.
                String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
                uris = new Uri[uriStrings.length];
                for (int i = 0; i < uriStrings.length; i++) {
                    uris[i] = Uri.parse(uriStrings[i]);
                }
                extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
                // A missing extension list becomes an array of nulls, so each type is inferred
                // from its own URI.
                if (extensions == null) {
                    extensions = new String[uriStrings.length];
                }
            } else {
                finish();
                return;
            }
            if (Util.maybeRequestReadExternalStoragePermission(this, uris)) {
                // The player will be reinitialized if the permission is granted.
                return;
            }
            // Local session manager, distinct from the field of the same name; it stays null
            // without DRM and is stored in mediaDrmSessionManager once the player is built.
            DefaultDrmSessionManager drmSessionManager = null;
            if (intent.hasExtra(DRM_SCHEME_EXTRA) || intent.hasExtra(DRM_SCHEME_UUID_EXTRA)) {
                String drmLicenseUrl = intent.getStringExtra(DRM_LICENSE_URL_EXTRA);
                String[] keyRequestPropertiesArray =
                        intent.getStringArrayExtra(DRM_KEY_REQUEST_PROPERTIES_EXTRA);
                boolean multiSession = intent.getBooleanExtra(DRM_MULTI_SESSION_EXTRA, false);
                int errorStringId = R.string.error_drm_unknown;
                // Below API 18 no DRM attempt is made and the not-supported message is shown.
                if (Util.SDK_INT < 18) {
                    errorStringId = R.string.error_drm_not_supported;
                } else {
                    try {
                        String drmSchemeExtra = intent.hasExtra(DRM_SCHEME_EXTRA) ? DRM_SCHEME_EXTRA
                                : DRM_SCHEME_UUID_EXTRA;
                        // A null result means the extra names no scheme the library recognises.
                        UUID drmSchemeUuid = Util.getDrmUuid(intent.getStringExtra(drmSchemeExtra));
                        if (drmSchemeUuid == null) {
                            errorStringId = R.string.error_drm_unsupported_scheme;
                        } else {
                            drmSessionManager =
                                    createDrmSessionManager(drmSchemeUuid, drmLicenseUrl, keyRequestPropertiesArray,
                                            multiSession);
                        }
                    } catch (UnsupportedDrmException e) {
                        // Only an unsupported-scheme reason gets its own message; every other
                        // reason falls back to the unknown DRM error.
                        errorStringId = e.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME
                                ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown;
                    }
                }
                // Any DRM failure leaves the local null, shows the chosen message and ends the
                // activity instead of playing without protection.
                if (drmSessionManager == null) {
                    showToastResource(errorStringId);
                    finish();
                    return;
                }
            }
            ExoTrackSelection.Factory trackSelectionFactory;
            String abrAlgorithm = intent.getStringExtra(ABR_ALGORITHM_EXTRA);
            if (abrAlgorithm == null || "default".equals(abrAlgorithm)) {
                trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            } else if ("random".equals(abrAlgorithm)) {
                trackSelectionFactory = new RandomTrackSelection.Factory();
            } else {
                finish();
                return;
            }
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(this).setExtensionRendererMode(/* extensionRendererMode= */ 0);
            trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);
            // Applies the parameters restored in onCreate or saved by releasePlayer, so track
            // choices survive a rebuild or re-creation.
            trackSelector.setParameters(trackSelectorParameters);
            lastTrackGroups = null;
            // The DRM session manager is handed to the media source factories in createMediaSource.
            mediaDrmSessionManager = drmSessionManager;
            player =
                    new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector)
                            .setBandwidthMeter(bandwidthMeter).build();
            player.addListener(new PlaybackListener());
            // Restores play or pause from the last snapshot; resetStartPosition makes a fresh
            // start play.
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            // The view's retry goes through preparePlayback, as a PlaybackPreparer did.
            playerView.setPlayer(new ForwardingPlayer(player) {
                @Override
                public void prepare() {
                    preparePlayback();
                }
            });
            // Each URI is paired with the extension at the same index; a single source is used as
            // is, and several are concatenated so they play one after another.
            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = createMediaSource(uris[i], extensions[i]);
            }
            mediaSource =
                    mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);
        }
        // With a saved window the player seeks first and is prepared without resetting position;
        // otherwise resetPosition is true and playback starts at the default position. Example:
        // released at window 1, 42000 ms, the rebuilt player seeks to window 1 at 42000.
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(startWindow, startPosition);
        }
        player.prepare(mediaSource, !haveStartPosition, false);
        onPlayerStateUpdated();

        // media session connected to the player, made once for each player built above; a call
        // that only re-prepares the current source keeps it
        if (mediaSession != null) {
            return;
        }
        mediaSession = new MediaSessionCompat(this, getPackageName());
        // Playing an ended player restarts it from the beginning, and pausing clears play-when-ready.
        MediaSessionConnector connector = new MediaSessionConnector(mediaSession);
        // stop, pause, play, rewind, fast forward, seek, play/pause, repeat and shuffle
        connector.setEnabledPlaybackActions(2360143L);
        // The connector forwards the session's transport commands to this player and publishes its
        // state; the session has to be active to receive them.
        connector.setPlayer(player);
        mediaSession.setActive(true);
    }

    /**
     * Reads the current intent, so a new intent delivered through onNewIntent changes the answer.
     */
    private boolean shouldAutoClose() {
        return getIntent().getBooleanExtra(AUTO_CLOSE, false);
    }

    /**
     * True only for a source-type error whose source exception, or any cause in its chain, is a
     * BehindLiveWindowException. The type is checked first because getSourceException is valid
     * only for source errors.
     */
    private static boolean isSourceException(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Requires API 26 or later, the picture-in-picture system feature, and MODE_ALLOWED for this
     * app's uid on the picture-in-picture app op, so turning it off in system settings yields
     * false. A failed lookup of the own package logs a warning and yields false.
     */
    private boolean isPipSupported() {
        try {
            /* return applicable and enabled in settings */
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            boolean applicable =
                    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && getPackageManager()
                            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
            boolean enabled =
                    applicable &&
                            appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                                    getPackageManager().getApplicationInfo(getPackageName(),
                                            PackageManager.GET_META_DATA).uid,
                                    getPackageName()) == AppOpsManager.MODE_ALLOWED;
            return applicable && enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "isSupportPIP: PiP is disabled!");
            return false;
        }
    }

    /**
     * Called from onPause when finishing and from onDestroy, so a finishing activity reaches it
     * twice.
     */
    private void releaseDownloadCache() {
        if (downloadCache != null) {
            downloadCache.release();
        }
    }

    /**
     * Clears the field after release, so repeated calls do nothing.
     */
    private void releaseDrmSession() {
        if (drmSessionManager != null) {
            drmSessionManager.release();
            drmSessionManager = null;
        }
    }

    /**
     * The media session goes first because its connector holds the player. Track parameters and
     * position are copied before release because both read the live player. Nulling player, source
     * and selector makes the next initializePlayer build from scratch, and a null mediaSession
     * makes it create a new session.
     */
    private void releasePlayer() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        if (player != null) {
            updateTrackSelectorParameters();
            updateStartPosition();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        releaseDrmSession();
    }

    /**
     * Empty hook, reached when playback ends and on errors that are not retried.
     */
    private void onPlaybackEnded() {
    }

    // UI ACTION
    private void updateButtonVisibility(boolean show) {
        // The close button follows show directly; the PiP button also needs the intent's
        // mini-button flag, but unlike updatePipButtonVisibility it does not check isPipSupported.
        Log.d(TAG, "showActions: show={}", show);
        closeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        pipButton.setVisibility((show && shouldShowMiniButton()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Controller visibility changes are received but not acted on.
     */
    @Override
    public void onVisibilityChange(int visibility) {
    }

    /**
     * Negative positions are stored as 0, so a seek to startPosition never receives a negative
     * time.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            startPosition = Math.max(0, player.getCurrentPosition());
        }
    }

    /**
     * Keeps the selector's current parameters so a rebuilt player or saved state restores the same
     * track choices.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Without an intent the button is allowed; otherwise the extra decides, defaulting to true.
     */
    private boolean shouldShowMiniButton() {
        return (getIntent() == null || getIntent().getBooleanExtra(SHOW_MINI_BUTTON, true));
    }

    private void onPipButtonClick(View v) {
        enterPip();
    }

    private void onCloseButtonClick(View v) {
        finish();
    }

    /**
     * Receives clicks on the root layout and does nothing with them.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * The player view sees keys first, and the activity handles only those it declines.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // See whether the player view wants to handle media or DPAD keys events.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * The position travels as the payload and the action as the first argument; this activity also
     * subscribes to the default bus but handles only 505, so it ignores its own events.
     */
    private void sendPlaybackEvent(int action, long position) {
        // 506: local playback event, action travels as first argument
        MessageBusEvent event = MessageBusEvent.obtainWithArgs(position, 506, action, 0);
        EventBus.getDefault().post(event);
    }

    // ui helper

    private void showToastResource(int messageId) {
        showToast (getString(messageId));
    }

    /**
     * Uses the application context, since several callers finish this activity right after showing
     * a toast.
     */
    private void showToast(String message) {
        Context context = getApplicationContext();
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    // Misc.

    private void onPlayerStateUpdated() {
        // Do nothing.
    }

    /**
     * Builds the tracker on first use, so callers always get a non-null tracker.
     */
    public DownloadTracker getDownloadTracker() {
        initDownloadTracker();
        return downloadTracker;
    }


    /**
     * The default upstream factory serves local and HTTP URIs, and the result is wrapped so reads
     * come from the download cache first; the listener observes transfers of both the default and
     * the HTTP source.
     */
    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(this, listener, createHttpDataSourceFactory(listener));
        return buildCacheDataSourceFactory(upstreamFactory, getDownloadCache());
    }

    /**
     * True passes the shared bandwidth meter as transfer listener so adaptive selection learns
     * from playback traffic; false, used for manifests, leaves traffic unmetered.
     */
    private DataSource.Factory buildPlaybackDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Each call returns a new factory with the current userAgent and the given listener, which may
     * be null.
     */
    public HttpDataSource.Factory createHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener);
    }

    /**
     * Cached data is read from files, and the null write sink means upstream data is never written
     * into the cache, so it only holds what the download manager stored.
     */
    private static CacheDataSource.Factory buildCacheDataSourceFactory(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheReadDataSourceFactory(new FileDataSource.Factory())
                .setCacheWriteDataSinkFactory(/* cacheWriteDataSinkFactory= */ null)
                .setFlags(/* flags: ignore cache on error */ 2)
                .setEventListener(/* eventListener= */ null);
    }

    /**
     * Reached from the player view's retry through the ForwardingPlayer set in initializePlayer;
     * it prepares the existing player again, or builds one if it was released.
     */
    @Override
    public void preparePlayback() {
        initializePlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: userAgent must be set before dataSourceFactory is built, and the
        // views must exist before the gesture setup and updatePipButtonVisibility touch them.
        // Player building is left to onStart or onResume.
        super.onCreate(savedInstanceState);

        /* register event bus */
        EventBus.getDefault().register(this);

        // The process-wide meter; it needs a context, so it is taken here rather than statically.
        bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
        userAgent = Util.getUserAgent(this, "Belrazo");
        // The metered factory is reused for every chunk and progressive source of each player this
        // activity builds.
        dataSourceFactory = buildPlaybackDataSourceFactory(true);
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.player_exo_layout);
        View rootView = findViewById(R.id.fullscreen_layout);
        rootView.setOnClickListener(this);

        pipButton = findViewById(R.id.pip_button);
        pipButton.setOnClickListener(view -> onPipButtonClick(view));
        updatePipButtonVisibility();

        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> onCloseButtonClick(v));

        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        // Focus on the player view lets dispatchKeyEvent route DPAD and media keys to its
        // controls.
        playerView.requestFocus();

        // The content frame inside the player view is what pinch and pan scale and translate; the
        // controls stay untouched.
        aspectRatioFrame = playerView.findViewById(R.id.exo_content_frame);
        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the scale by the detector's factor and clamps it, for example 3.5
                // times 1.2 gives 4.2, which is clamped to 4. The view is updated only when the
                // clamped value changed.
                float prev = zoomScale;

                zoomScale *= detector.getScaleFactor();

                // adjust
                if (zoomScale < 0.4f) {
                    zoomScale = 0.4f;
                } else if (zoomScale > 4.0f) {
                    zoomScale = 4.0f;
                }
                if (prev != zoomScale) {
                    aspectRatioFrame.setScaleX(zoomScale);
                    aspectRatioFrame.setScaleY(zoomScale);
                }
                return true;
            }

            // When a pinch ends, the frame's translation is animated over 800 ms into the bounds
            // for the new scale; if both axes are already inside, no animation starts.
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // to nearest position if needed
                float tx = aspectRatioFrame.getTranslationX();
                float toTx = clampTranslationX(0);
                float ty = aspectRatioFrame.getTranslationY();
                float toTy = clampTranslationY(0);

                List<Animator> lst = new ArrayList<Animator>(2);
                if (tx != toTx) {
                    ObjectAnimator oa =
                            ObjectAnimator.ofFloat(aspectRatioFrame, "translationX", new float[]{tx, toTx});
                    lst.add(oa);
                }
                if (ty != toTy) {
                    ObjectAnimator oa =
                            ObjectAnimator.ofFloat(aspectRatioFrame, "translationY", new float[]{ty, toTy});
                    lst.add(oa);
                }

                if (!lst.isEmpty()) {
                    AnimatorSet a = new AnimatorSet();
                    a.setInterpolator(new AccelerateInterpolator());
                    a.setDuration(800);
                    a.playTogether(lst);
                    a.start();
                }
            }

            // Returning true accepts every pinch, so onScale receives its updates.
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }
        };
        scaleDetector = new ScaleGestureDetector(this, onScaleGestureListener);

        GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Drops the first scroll of each drag through ignoreScroll, then moves the frame by
            // the negated distance, clamped to the current bounds; the detector reports distance
            // as old minus new position, so subtracting it makes the frame follow the finger.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (ignoreScroll) {
                    ignoreScroll = false;
                    return true;
                }

                aspectRatioFrame.setTranslationX(clampTranslationX(distanceX));
                aspectRatioFrame.setTranslationY(clampTranslationY(distanceY));
                return true;
            }
        };
        gestureDetector = new GestureDetector(this, mOnGestureListener);

        GestureDetector.SimpleOnGestureListener onDoubleTapOnGestureListener =
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Restores unit scale and zero translation on both axes at once.
                        zoomScale = 1.0f;
                        aspectRatioFrame.setScaleX(1.0f);
                        aspectRatioFrame.setScaleY(1.0f);
                        aspectRatioFrame.setTranslationX(0);
                        aspectRatioFrame.setTranslationY(0);
                        return false;
                    }
                };
        GestureDetector clickDetector = new GestureDetector(this, onDoubleTapOnGestureListener);
        // The player view's own touch listener feeds only the double-tap detector; pinch and pan
        // detectors are fed from the activity's onTouchEvent.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return clickDetector.onTouchEvent(event);
            }
        });

        // A restored state lets the next initializePlayer resume the saved window, position and
        // play state.
        if (savedInstanceState != null) {
            trackSelectorParameters = DefaultTrackSelector.Parameters.CREATOR.fromBundle(savedInstanceState.getBundle(KEY_TRACK_SELECTOR_PARAMETERS));
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            // Fresh launch: default track parameters and a start at the default position with
            // autoplay.
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetStartPosition();
        }
    }

    @Override
    protected void onDestroy() {
        // Posts action 0 with position 0 on the way out, the same action sent when playback ends,
        // then leaves the bus.
        super.onDestroy();
        releaseDownloadCache();

        // notify closed
        sendPlaybackEvent(0, 0);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Drops the current player and resume point so the next initializePlayer, from onStart or
        // onResume, reads the new intent from the beginning. The null check covers delivery before
        // onCreate has set the button.
        releasePlayer();
        resetStartPosition();
        setIntent(intent);
        if (pipButton != null) updatePipButtonVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears this activity as the current one and disables user interaction while it is not in
        // front.
        ApplicationDelegate.setCurrentActivity(null);
        ApplicationDelegate.getInstance().setUserInteractionEnabled(false);

        // On API 23 and below the player lives from onResume to onPause; later versions use
        // onStart and onStop, which keep it alive through picture-in-picture.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        if (isFinishing()) {
            releaseDownloadCache(); // clean up cache
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Entering picture-in-picture hides both buttons; leaving it shows them again and restores
        // the controls that enterPip turned off.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            updateButtonVisibility(false);
        } else {
            //restore
            updateButtonVisibility(true);
            if (playerView != null) {
                playerView.setUseController(true);
                playerView.showController();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            // Empty results are triggered if a permission is requested while another request was already
            // pending and can be safely ignored in this case.
            return;
        }
        // Only the first result is checked, matching the single storage permission requested in
        // initializePlayer; denial finishes the activity.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToastResource(R.string.storage_permission_denied);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ApplicationDelegate.setCurrentActivity(this);

        // On API 23 and below the player is always rebuilt here; later versions build only when
        // onStart left no player.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Refreshes the snapshot from the live player first; with no player the fields keep the
        // values saved at its release.
        updateTrackSelectorParameters();
        updateStartPosition();
        outState.putBundle(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters.toBundle());
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: above API 23 the player exists from start to stop.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releasing here saves the resume point that the next onStart restores.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    // bus events
    @Subscribe
    public void onSubscribeEvent(MessageBusEvent event) {

        // Only events with what 505 are handled; their payload is a position in milliseconds and
        // arg1 the requested action.
        switch (event.getWhat()) {
            // remote playback event
            case 505:
                // action passed by arg1
                long position = (long) event.getPayload();
                int status = event.arg1;

                // Action 0 closes the activity; 20 stops, seeks and stays paused; any other value
                // seeks, plays and prepares the current source again without resetting position,
                // which also recovers a player stopped by 20.
                switch (status) {
                    case 0:
                        finish();
                        break;

                    case 20:
                        if (player != null) {
                            player.stop();
                            player.seekTo(position);
                            player.setPlayWhenReady(false);
                        }
                        break;

                    default:
                        if (player != null) {
                            player.seekTo(position);
                            player.setPlayWhenReady(true);
                            player.prepare(mediaSource, false, false);
                        }
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Every lifted finger re-arms ignoreScroll, so each new drag starts by dropping one
        // scroll.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ignoreScroll = true;
        }

        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }

        // Pan gestures are fed only while no pinch is in progress, so a pinch is not also read as
        // a drag. The method always returns false.
        if (!scaleDetector.isInProgress()) {
            // handle pan / scale
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        enterPip();
    }

    /**
     * Reacts to player changes by toggling user interaction, the progress dialog and playback
     * events on the bus, and retries behind-live-window errors.
     */
    private class PlaybackListener implements Player.Listener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if ((playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) &&
                    player.getPlayWhenReady()) {
                ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
            } else {
                ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
            }

            if (playbackState == Player.STATE_ENDED) {
                onPlaybackEnded();
                sendPlaybackEvent(0, 0);
                if (shouldAutoClose()) {
                    finish();
                }
            } else if (playbackState == Player.STATE_BUFFERING) {
                ProgressDialogManager.showDefault(PlayerActivity.this);
            } else if (playbackState == Player.STATE_READY) {
                ProgressDialogManager.dismissForContext(PlayerActivity.this);
                if (playWhenReady) {
                    sendPlaybackEvent(10,
                            Math.max(0, player.getCurrentPosition()));
                } else {
                    sendPlaybackEvent(20,
                            Math.max(0, player.getCurrentPosition()));
                }
            }
            onPlayerStateUpdated();
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            if (isSourceException((ExoPlaybackException) e)) {
                resetStartPosition();
                initializePlayer();
            } else {
                updateStartPosition();
                onPlayerStateUpdated();
                onPlaybackEnded();
            }
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(Tracks tracks) {
            TrackGroupArray trackGroups = player.getCurrentTrackGroups();
            onPlayerStateUpdated();
            if (trackGroups != lastTrackGroups) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
                    mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO);
                }
                lastTrackGroups = trackGroups;
            }
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            if (player.getPlayerError() != null) {
                // The user has performed a seek whilst in the error state. Update the resume position so
                // that if the user then retries, playback will resume from the position to which they seeked.
                updateStartPosition();
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
                                            @Player.DiscontinuityReason int reason) {
            // Player.Listener no longer reports processed seeks; a seek discontinuity stands in.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                onSeekProcessed();
            }
        }

        /**
         * Posts action 10 with the position after each seek, the same action sent when ready and
         * playing.
         */
        public void onSeekProcessed() {
            sendPlaybackEvent(10,
                    Math.max(0, player.getCurrentPosition()));
        }
    }
}
