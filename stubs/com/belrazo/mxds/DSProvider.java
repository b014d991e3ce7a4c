package com.belrazo.mxds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;

import java.util.List;

/**
 * Stand-in for the native screen-share engine (a screen capturer and a renderer): nothing is
 * captured, sent or drawn. It keeps whether this device presents or attends a share and reports
 * the state changes to the listener as the engine would; a presenter's start and stop reach the
 * desktop-share server (the stand-in core).
 */
public class DSProvider {

    public enum DSStatus {
        None, NetworkConnecting, NetworkConnected, PresenterStarted, AttendeeJoined, PresenterOrAttendeeStopped
    }

    public enum DSErrorCode {
        INVALID_PARAM, NO_ERROR, TIMEOUT_JOINSERVER, INVALID_STATE, NETWORK_PROXY_FAILED, NETWORK_PROXY_PASSWD,
        INVALID_DSID, START_DS_DENIED, STOP_DS_DENIED, INTERNAL_SERVER
    }

    public interface OnDSEventListener {
        void onDSStatusNotification(DSProvider ds, DSStatus status);

        void onDSErrorNotification(DSProvider ds, DSErrorCode errorCode);

        void OnDSAttendeeSize(DSProvider ds, int width, int height);
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(DSErrorCode code);
    }

    private static DSProvider instance;
    private final Context context;
    private final OnDSEventListener listener;
    private DSStatus status = DSStatus.None;
    private boolean presenter;
    /** The desktop-share conference joined (its meeting and roster), reported to the server as it presents. */
    private TPConfig conference;

    private DSProvider(Context context, OnDSEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Only the first call's arguments are used while an instance exists. */
    public static DSProvider getInstance(Context context, OnDSEventListener listener) {
        if (instance == null) {
            instance = new DSProvider(context, listener);
        }
        return instance;
    }

    public static void releaseInstance() {
        instance = null;
    }

    public void startDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        connect(config, true, DSStatus.PresenterStarted, callback);
    }

    public void joinDSConference(MXDSConfConfig config, NetworkProxy proxy, ApiCallback callback) {
        connect(config, false, DSStatus.AttendeeJoined, callback);
    }

    private void connect(MXDSConfConfig config, boolean asPresenter, DSStatus started, ApiCallback callback) {
        if (config == null || config.dsId == null) {
            if (callback != null) callback.onFailed(config == null ? DSErrorCode.INVALID_PARAM : DSErrorCode.INVALID_DSID);
            return;
        }
        presenter = asPresenter;
        conference = config.tpConfig;
        setStatus(DSStatus.NetworkConnecting);
        setStatus(DSStatus.NetworkConnected);
        setStatus(started);
        if (asPresenter) MxBinderSdkCoreWrapper.desktopShare(conference.meetId, conference.rosterId, true);
        if (callback != null) callback.onSuccess();
    }

    public void stopDSConference(ApiCallback callback) {
        if (presenter) MxBinderSdkCoreWrapper.desktopShare(conference.meetId, conference.rosterId, false);
        presenter = false;
        if (status != DSStatus.PresenterOrAttendeeStopped) setStatus(DSStatus.PresenterOrAttendeeStopped);
        if (callback != null) callback.onSuccess();
    }

    public void requestStopPresenter(ApiCallback callback) {
        if (status == DSStatus.AttendeeJoined || status == DSStatus.PresenterStarted) {
            stopDSConference(callback);
        } else if (callback != null) {
            callback.onFailed(DSErrorCode.STOP_DS_DENIED);
        }
    }

    public void startCaptureView(View view) {
    }

    public boolean startMediaProjection(MediaProjection projection) {
        return presenter && projection != null;
    }

    public void setIgnoredViews(List<String> views) {
    }

    /** Puts the (blank) attendee view into the container. */
    public void setViewContainer(ViewGroup container) {
        if (container != null && !presenter) {
            container.addView(new MXDSAttendeeView(context));
        }
    }

    public void refreshSharing() {
    }

    public Bitmap getAttendeeBitmap() {
        return null;
    }

    public boolean isSupportAnnotation() {
        return true;
    }

    public void sendAnnotationCommand(int element, int color, int size, List<Point> points) {
    }

    private void setStatus(DSStatus newStatus) {
        status = newStatus;
        if (listener != null) listener.onDSStatusNotification(this, newStatus);
    }
}
