/*
 * Runs one screen-share session on top of a lazily obtained DSProvider, either as presenter
 * (startScreenShare) or as attendee (joinScreenShare), with conference settings read per binder
 * from BinderSdkApi. Events from the DS layer (dsEventListener) and from the meeting session
 * (screenShareListener, subscribed in init) both feed one state field and converge on
 * handleStopped or handleDSError. Those two methods notify the side-panel listener and the stop
 * callback, ask the provider to stop unless the session is waiting for DS, then drop and release
 * the provider. init must run before a view-capture start, because it supplies topActivity and
 * creates the session subscriber. cleanup nulls session and preferences, after which the
 * in-progress check fails and logging goes local.
 */
package com.belrazo.meetsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.SidePanel;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxds.MXDSConfConfig;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.sdk.BinderSdkApi;
import app.meet.ActivityTracker;
import app.meet.SessionComponent;
import app.meet.error.MeetError;
import meet.config.ProxyConfig;
import app.model.BinderEntity;
import pririnix.PririNixFragment;
import pririnix.Size;
import app.meet3.MeetSessionSubscriber;
import app.meet3.LiveSessionInteractor;

/**
 * Any state other than Stopped counts as valid; quitShare, forceEndShareByHost, createContainer
 * and getFragment all refuse to act while the state is Stopped.
 */
public class ScreenShareProviderImpl implements MxScreenShareProvider, SessionComponent {

    private static final String TAG = "d";
    /**
     * Used only by initProvider to obtain the DSProvider instance; createContainer uses its own
     * context parameter instead.
     */
    Context context;
    // State variables
    private ScreenShareState state = ScreenShareState.Stopped;

    /**
     * Per-binder values, always looked up with the session's binder id and an empty second
     * argument; set to null in cleanup.
     */
    private BinderSdkApi preferences;
    /**
     * Supplies the binder id, own roster entry, sharing page, the waiting-for-DS flag and server
     * logging; once it is null, hasComponent is false and logEvent logs locally.
     */
    private LiveSessionInteractor session;

    // UI related
    private Activity topActivity;
    /**
     * Replaced on every start or join call, even one that then fails; it receives onShareStopped
     * or onShareError.
     */
    private SidePanel.SidePanelListener listener;
    /**
     * handleDSError calls it on every error, but handleStopped calls it only on a real transition
     * out of a non-Stopped state.
     */
    private ActionCallback stopCallback;
    /**
     * State observer; it is told of connecting and connected DS status and of session pause and
     * resume events.
     */
    private ScreenShareObserver callback;

    // Views
    private MxDSPageContainerView attendeeView;
    /**
     * Created once in init; it delivers session share events to screenShareListener until cleanup
     * tears it down.
     */
    private MeetSessionSubscriber screenCapture;
    private ScreenShareController annotationOverlay = null;

    /**
     * Obtained lazily by initProvider; after a stop, an error or cleanup it is nulled and the
     * singleton released, so the next initProvider asks DSProvider.getInstance again.
     */
    private DSProvider provider;
    /**
     * Kept so startScreenShare can apply the list once view capture begins; setIgnoredViews also
     * pushes it to a live provider.
     */
    private List<String> ignoredViews;

    /**
     * Only stores its dependencies; no provider or session subscription exists until init,
     * startScreenShare or joinScreenShare runs.
     */
    public ScreenShareProviderImpl(Context context, BinderSdkApi pref, LiveSessionInteractor session) {
        this.context = context;
        this.preferences = pref;
        this.session = session;
    }

    private MXDSConfConfig createDSConfig() {
        String server = preferences.getStringValue(session.getBinderId(), "", "desktop_share_conf_address");
        String url = preferences.getStringValue(session.getBinderId(), "", "desktop_share_conf_url");
        int port = (int) preferences.getLongValue(session.getBinderId(), "", "desktop_share_conf_port");
        String token = preferences.getStringValue(session.getBinderId(), "", "desktop_share_conf_token");

        MXDSConfConfig cfg = new MXDSConfConfig();
        cfg.dsId         = preferences.getStringValue(session.getBinderId(), "", "desktop_share_id");
        cfg.tpConfig.meetId = preferences.getStringValue(session.getBinderId(), "", "desktop_share_conf_id");
        cfg.tpConfig.rosterId = session.getMyRoster().getParticipantId();
        cfg.tpConfig.serverAddr = String.format("wss://%s/ds", server);
        cfg.tpConfig.serverUrl = url;
        cfg.tpConfig.token = "MDS " + cfg.tpConfig.meetId + ":" + token;
        cfg.tpConfig.tcpPort  = port;
        return cfg;
    }

    /**
     * Returns null when no proxy is configured or its host is empty. Otherwise it builds a new
     * object field by field, so the DS layer never holds the shared ProxyConfig instance.
     */
    private static NetworkProxy copyNetworkProxy() {
        NetworkProxy networkProxy = ProxyConfig.getInstance().getProxy();
        NetworkProxy result = null;
        if (networkProxy != null && !TextUtils.isEmpty(networkProxy.proxy)) {
            result = new NetworkProxy();
            result.proxy  = networkProxy.proxy;
            result.port   = networkProxy.port;
            result.authorization = networkProxy.authorization;
            result.name   = networkProxy.name;
            result.pass   = networkProxy.pass;
            result.httpEnabled = networkProxy.httpEnabled;
            result.httpsEnabled = networkProxy.httpsEnabled;
            result.socket5Enabled = networkProxy.socket5Enabled;
        }

        return result;
    }

    /**
     * Registered with the provider through DSProvider.getInstance in initProvider, so it only
     * fires while a provider exists.
     */
    private final DSProvider.OnDSEventListener dsEventListener = new DSProvider.OnDSEventListener() {
        @Override
        public void onDSStatusNotification(DSProvider ds, final DSProvider.DSStatus status) {
            Log.d(TAG, "onDSStatusNotification, state={}", status);
            switch (status) {
                case NetworkConnected:
                    if (callback != null)
                        callback.onConnected(ScreenShareProviderImpl.this);
                    break;
                case NetworkConnecting:
                    if (callback != null)
                        callback.onConnecting(ScreenShareProviderImpl.this);
                    break;
                // A stop from the DS layer follows the same path as session-side stop signals,
                // including the remote stop request and the provider release.
                case PresenterOrAttendeeStopped:
                    handleStopped();
                    break;
                // Only the state changes here; callers learn about success through the start or
                // join callbacks instead.
                case PresenterStarted:
                case AttendeeJoined:
                    state = ScreenShareState.Started;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDSErrorNotification(DSProvider ds, final DSProvider.DSErrorCode errorCode) {
            Log.i(TAG, "onDSErrorNotification, errorCode={}", errorCode);
            handleDSError(errorCode);
        }

        // A size that arrives before setContainer has attached a view is dropped, not kept.
        @Override
        public void OnDSAttendeeSize(DSProvider ds, final int width, final int height) {
            Log.e(TAG, "OnDSAttendeeSize: width:" + width + " height:" + height);
            if (attendeeView != null)
                attendeeView.setPageSize(new Size(width, height));
        }
    };

    /**
     * hasComponent only checks that a session exists, and a failure reports error 513. The
     * provider must already be set, which joinScreenShare ensures by calling initProvider first.
     */
    private void joinShare(final Callback<Void> callback) {
        Log.w(TAG, "joinShare");
        if (!hasComponent()) {
            if (callback != null) {
                callback.onError(MeetError.fromCodeAndMessage(513, "There isn't sharing page!"));
            }
            Log.e(TAG, "joinShare fail to init attendee View");
            return;
        }

        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "joinShare, JoinDSConference successfully!");
                // The state becomes Started only on success; a failed join leaves it unchanged.
                state = ScreenShareState.Started;
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode code) {
                Log.d(TAG, "joinShare, JoinDSConference failed, errorCode={}", code);
                if (callback != null)
                    callback.onError(MeetError.fromDSError(code));
            }
        };

        provider.joinDSConference(createDSConfig(), copyNetworkProxy(), apiCallback);
    }

    /**
     * Unlike handleStopped, this notifies the listener and the stop callback even when the state
     * is already Stopped, so each error reaches them.
     */
    private void handleDSError(final DSProvider.DSErrorCode errorCode) {
        if (state != ScreenShareState.Stopped) {
            state = ScreenShareState.Stopped;
        }

        if (listener != null)
            listener.onShareError(this, MeetError.fromDSError(errorCode));

        if (stopCallback != null)
            stopCallback.onComplete();

        if (provider != null) {
            // While the session is waiting for DS, no remote stop is sent, but the provider is
            // still released below.
            if (!session.isWaitingForDS()) {
                provider.stopDSConference(new DSProvider.ApiCallback() {
                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode) {
                        Log.d(TAG, "onError, stopDSConference fail, errorCode={}", errorCode);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onError, stopDSConference successfully.");
                    }
                });
            }
            // The field is cleared before the singleton is released; the stop request's callback
            // above only logs.
            provider = null;
            DSProvider.releaseInstance();
        }
    }

    /**
     * Runs from DS status, quitShare, forceEndShareByHost and session events. A repeat call finds
     * the state Stopped and skips the notifications, but it still releases a provider if one has
     * been created since.
     */
    private void handleStopped() {
        if (state != ScreenShareState.Stopped) {
            state = ScreenShareState.Stopped;

            if (listener != null)
                listener.onShareStopped(this);

            if (stopCallback != null)
                stopCallback.onComplete();
        }
        if (provider != null) {
            if (!session.isWaitingForDS()) {
                provider.stopDSConference(new DSProvider.ApiCallback() {
                    @Override
                    public void onFailed(DSProvider.DSErrorCode errorCode) {
                        Log.d(TAG, "onStopped, stopDSConference fail, errorCode={}", errorCode);
                    }

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onStopped, stopDSConference successfully.");
                    }
                });
            }
            provider = null;
            DSProvider.releaseInstance();
        }
    }

    /**
     * Cleanup internal resources, stop the screen sharing and do UI cleanup
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        logEvent("cleanup");

        boolean wasValid = isComponentValid();
        state = ScreenShareState.Stopped;

        // Once the field is null again, a later init can create a fresh subscriber.
        if (screenCapture != null) {
            screenCapture.cleanup();
            screenCapture = null;
        }

        if (provider != null) {
            // The validity was read before the state was forced to Stopped, so an active share
            // is stopped before the provider is released.
            if (wasValid) {
                // A null callback means no outcome of this stop is reported.
                provider.stopDSConference(null);
            }
            provider = null;
            DSProvider.releaseInstance();
        }

        // Detaching the tracker listener stops it from writing topActivity after cleanup.
        if (ActivityTracker.getInstance() != null) {
            ActivityTracker.getInstance().setListener(null);
        }
        topActivity = null;
        ignoredViews = null;
        attendeeView = null;
        listener = null;
        callback = null;
        stopCallback = null;
        // From here on, logEvent writes to the local log and isScreenShareInProgress returns
        // false.
        session = null;
        preferences = null;
    }

    /**
     * Returns null whenever no provider exists, for example before start or join or after any
     * stop.
     */
    public Bitmap getAttendeeBitmap() {
        if (provider != null) {
            return provider.getAttendeeBitmap();
        }
        return null;
    }

    /**
     * Needs preferences and session to be set, because the subscriber is built from the binder id.
     * The null check keeps repeated calls from subscribing twice.
     */
    public void init() {
        if (ActivityTracker.getInstance() != null) {
            ActivityTracker.getInstance().setListener(new ActivityTracker.Listener() {
                @Override
                public void onActivityChanged(boolean isAppBackground, Activity activity) {
                    Log.w(TAG, "onActivityChanged isAppBackground=" + isAppBackground + " topActivity=" + activity);
                    logEvent("onActivityChanged isAppBackground=" + isAppBackground + " topActivity=" + activity);
                    topActivity = activity;
                }

                @Override
                public void onBackgroundChanged(boolean isAppBackground, Activity activity) {

                }
            });

            // Seeds the field now, because the listener only fires when the top activity changes.
            topActivity = ActivityTracker.getInstance().getTopActivity();
        }

        if (screenCapture == null) {
            screenCapture = new MeetSessionSubscriber(preferences, session.getBinderId());
            screenCapture.setDocumentShareListener(screenShareListener);
            screenCapture.subscribeEvents();
        }
    }

    /**
     * The attendee path runs in this order: the in-progress flag (error 515), then provider
     * creation (error 261), then joinShare.
     */
    public void joinScreenShare(SidePanel.SidePanelListener listener, final Callback<Void> callback) {
        logEvent("joinScreenShare listener=" + listener);

        this.listener = listener;

        if (!isScreenShareInProgress()) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(515));
            }
            Log.e(TAG, "Join screen share failed because of no screen share in progress!");
            logEvent("Join screen share failed because of no screen share in progress!");
            return;
        }

        if (!initProvider()) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(261));
            }
            return;
        }

        joinShare(callback);
    }

    public void logEvent(String message) {
        if (session != null) {
            session.postServerLog("ScreenShareProviderImpl", message);
        } else {
            Log.w("ScreenShareProviderImpl", message);
        }
    }

    public void setIgnoredViews(List<String> views) {
        logEvent("setIgnoreViews views = " + views);
        ignoredViews = views;
        if (provider != null) {
            provider.setIgnoredViews(views);
        }
    }

    /**
     * The presenter path. A null source captures the top activity's decor view; a MediaProjection
     * source shares the full screen. A provider failure reports error 261 before any request is
     * sent.
     */
    public void startScreenShare(Object source, SidePanel.SidePanelListener listener, final Callback<Void> callback) {
        logEvent("startScreenShare listener=" + listener);

        this.listener = listener;

        if (!initProvider()) {
            if (callback != null) {
                callback.onError(MeetError.fromCode(261));
            }
            return;
        }

        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "startScreenShare, StartDSConference successfully.");
                if (source == null) {
                    // Depends on init having set topActivity; ignored views are applied only after
                    // capture has started.
                    provider.startCaptureView(topActivity.getWindow().getDecorView());
                    provider.setIgnoredViews(ignoredViews);
                    state = ScreenShareState.Started;

                    if (callback != null)
                        callback.onCompleted(null);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (source != null && source instanceof MediaProjection) {
                            ((MediaProjection) source).registerCallback(new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();
                                }
                            }, null);
                        }
                        // Success alone sets Started; a false result reports error code 1 and
                        // leaves the state as it was.
                        if (provider.startMediaProjection((MediaProjection) source)) {
                            Log.d(TAG, "startScreenShare, fullscreen sharing successfully.");
                            state = ScreenShareState.Started;
                            if (callback != null)
                                callback.onCompleted(null);
                        } else {
                            Log.d(TAG, "startScreenShare, fullscreen sharing failed.");
                            if (callback != null) {
                                callback.onError(MeetError.fromCode(1));
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode code) {
                Log.d(TAG, "startScreenShare, StartDSConference failed, code={}", code);
                if (callback != null)
                    callback.onError(MeetError.fromDSError(code));
            }
        };
        // The outcome arrives asynchronously in apiCallback; onFailed reports the DS error without
        // changing state.
        provider.startDSConference(createDSConfig(), copyNetworkProxy(), apiCallback);
    }

    @Override
    public void sendIndicator(Point point, int color) {
        List<Point> points = new ArrayList<>();
        points.add(point);
        sendAnnotation(AnnotationEvent.DS_ANNOTATIONEVENT_INDICATOR, color, 0, points);
    }

    @Override
    public void quitShare(final Callback<Void> callback) {
        logEvent("quitShare");
        if (!isComponentValid()) {
            Log.i(TAG, "quitShare failed: invalid component!");
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            return;
        }
        Log.w(TAG, "quitShare, callback=" + callback);
        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "quitShare, StopDSConference successfully");
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode code) {
                Log.i(TAG, "quitShare, StopDSConference failed, errorCode={}", code);
                if (callback != null)
                    callback.onError(MeetError.fromDSError(code));
            }
        };
        provider.stopDSConference(apiCallback);
        handleStopped();
    }

    @Override
    public void refreshSharingInfo() {
        logEvent("refreshSharingInfo mDSModel= " + provider);

        if (provider != null)
            provider.refreshSharing();
    }

    @Override
    public ViewGroup createContainer(Context context) {
        if (!isComponentValid()) {
            return null;
        }

        MxDSPageContainerView containerView = new MxDSPageContainerView(context);
        setContainer(containerView);
        return containerView;
    }

    @Override
    public void sendAnnotation(AnnotationEvent annoElement, int color, int size, List<Point> points) {
        Log.d(TAG, "annoElement: " + annoElement + ", argb=" + Integer.toHexString(color) + ", weight=" + size + ", " +
                points);
        if (provider != null && attendeeView != null) {
            // swap the red and blue channels of the ARGB color
            int annoColor = (~0xff00ff & color) + ((color & 0xff) << 16) + ((color & 0xff0000) >> 16);
            provider.sendAnnotationCommand(annoElement.getCode(), annoColor, size, points);
        }
    }

    @Override
    public void setContainer(ViewGroup containerView) {
        attendeeView = (MxDSPageContainerView) containerView;
        if (provider != null && attendeeView != null) {
            provider.setViewContainer(attendeeView);
            provider.refreshSharing();
        }
    }

    @Override
    public void eraseAt(Point point) {
        List<Point> points = new ArrayList<>();
        points.add(point);
        sendAnnotation(AnnotationEvent.DS_ANNOTATIONEVENT_ERASER, 0, 0, points);
    }

    @Override
    public Fragment getFragment() {
        logEvent("createScreenShareFragment mComponentValid = " + isComponentValid());

        if (!isComponentValid()) {
            Log.e(TAG, "Component invalid return null fragment!");
            return null;
        }

        PririNixFragment fragment = new PririNixFragment();
        fragment.setFileShare(false);

        BinderEntity object = session.getSharingPage();
        if (object != null) {
            fragment.setObjectId(object.getObjectId());
            fragment.setPageId(object.getId());
        } else {
            Log.e(TAG, "createScreenShareFragment sharing Page is null!");
            logEvent("createScreenShareFragment sharing Page is null!");
        }
        return fragment;
    }

    @Override
    public void forceEndShareByHost(final Callback<Void> callback) {
        logEvent("forceEndShareByHost");
        if (!isComponentValid()) {
            Log.i(TAG, "forceEndShareByHost failed: invalid component!");
            if (callback != null) {
                callback.onError(MeetError.fromCode(260));
            }
            return;
        }

        Log.w(TAG, "forceEndShareByHost, callback=" + callback);
        DSProvider.ApiCallback apiCallback = new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "forceEndShareByHost, requestStopPresenter successfully");
                handleStopped();
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode code) {
                Log.i(TAG, "forceEndShareByHost, requestStopPresenter failed, errorCode={}", code);
                if (callback != null)
                    callback.onError(MeetError.fromDSError(code));
            }
        };
        provider.requestStopPresenter(apiCallback);
    }

    public boolean isComponentValid() {
        return state != ScreenShareState.Stopped;
    }

    /**
     * Sets stop callback
     *
     * @param callback is the specified callback instance.
     */
    public void setStopCallback(ActionCallback callback) {
        stopCallback = callback;
    }

    /**
     * Sets state callback
     *
     * @param callback is the specified callback instance.
     */
    public void setStateCallback(ScreenShareObserver callback) {
        this.callback = callback;
    }

    @Override
    public ScreenShareController getAnnotator() {
        return annotationOverlay;
    }

    @Override
    public void setAnnotator(ScreenShareController annotator) {
        this.annotationOverlay = annotator;
    }

    /**
     * False whenever no provider exists.
     */
    @Override
    public boolean isSupportAnnotation() {
        return (provider != null && provider.isSupportAnnotation());
    }

    @Override
    public void undo() {
        // Undo, redo and clear send an empty point list and are dropped under the same provider
        // and view rule as other annotations.
        sendAnnotation(AnnotationEvent.DS_ANNOTATIONEVENT_UNDO, 0, 0, new ArrayList<>());
    }

    @Override
    public void redo() {
        sendAnnotation(AnnotationEvent.DS_ANNOTATIONEVENT_REDO, 0, 0, new ArrayList<>());
    }

    @Override
    public void clearAll() {
        sendAnnotation(AnnotationEvent.DS_ANNOTATIONEVENT_CLEAR, 0, 0, new ArrayList<>());
    }

    /** Started or resumed; a paused or stopped share is not sharing. */
    @Override
    public boolean isSharing() {
        return state == ScreenShareState.Started || state == ScreenShareState.Resumed;
    }

    @Override
    public void show(Callback<Void> callback) {
        setViewVisibility(View.VISIBLE, callback);
    }

    @Override
    public void hide(Callback<Void> callback) {
        setViewVisibility(View.GONE, callback);
    }

    /**
     * The callback reports success even when no attendee view exists to change.
     */
    private void setViewVisibility(int visibility, Callback<Void> callback) {
        if (attendeeView != null) attendeeView.setVisibility(visibility);
        if (callback != null) callback.onSuccess(null);
    }

    private boolean hasComponent() {
        return session != null;
    }

    /**
     * Reuses an existing provider; any exception from getInstance is printed and turned into
     * false, which start and join report as error 261.
     */
    private boolean initProvider() {
        if (provider != null) {
            return true;
        }
        try {
            provider = DSProvider.getInstance(context, dsEventListener);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * False after cleanup or before a session exists, otherwise the binder's in-progress
     * permission flag.
     */
    private boolean isScreenShareInProgress() {
        return preferences != null && session != null && preferences.checkPermission(session.getBinderId(), "", "desktop_share_is_in_progress");
    }

    @Override
    public void onReady() {
        logEvent("onSessionReconnecting");
    }

    @Override
    public void onPaused() {
        logEvent("onSessionReconnectingTimeout");
    }

    @Override
    public void onStopped() {
        logEvent("onSessionReconnected");
    }

    /**
     * Maps session subscriber events onto this component; the method names and the log strings do
     * not match, so follow the calls made rather than the names.
     */
    private final MeetSessionSubscriber.DocumentShareListener screenShareListener = new MeetSessionSubscriber.DocumentShareListener() {
        @Override
        public void onVideoFinished(String pageItemId) {
            // Ignore
        }

        @Override
        public void onVideoPaused(String pageItemId) {
            // While the session is waiting for DS, the stop is left to the DS status notification
            // instead.
            if (session != null && !session.isWaitingForDS()) {
                Log.d(TAG, "onScreenShareStopped");
                handleStopped();
            } else {
                Log.d(TAG, "onScreenShareStopped, ignore and wait DS notification");
            }
            logEvent("onScreenShareStopped pageItemId=" + pageItemId);
        }

        @Override
        public void onVideoResumed() {
            // Forwards to the observer's onPaused.
            logEvent("onScreenSharePaused");
            if (callback != null) {
                callback.onPaused(ScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onShareInterrupted() {
            // Forwards to the observer's onResumed.
            logEvent("onScreenShareResumed");
            if (callback != null) {
                callback.onResumed(ScreenShareProviderImpl.this);
            }
        }

        @Override
        public void onDocumentShareEnded() {
            // Stops without checking the waiting flag here; handleStopped still checks it before
            // sending a remote stop.
            logEvent("onScreenShareConfEnded");
            handleStopped();
        }

        @Override
        public void onDocumentShareUpdated() {
            // Conference updates and starts are only logged and do not change state.
            logEvent("onScreenShareConfUpdated");
        }

        @Override
        public void onDocumentShareStarted() {
            logEvent("ScreenShareProvider");
        }
    };
}
