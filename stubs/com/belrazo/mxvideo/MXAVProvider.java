package com.belrazo.mxvideo;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the native video engine mxvideo (a camera and a renderer): no frames are captured,
 * sent or drawn. It keeps the join state, whether this device's video is on, which camera it uses
 * and the spotlight, and reports them to the sink as the engine would.
 */
class MXAVProvider extends AVProvider {
    private final IAVProviderSink sink;
    private MXVideoStatus status = MXVideoStatus.kAVVideoStatusNone;
    private boolean myVideoStarted;
    private int cameraId = -1;
    /** The video conference joined and this device's roster in it. */
    private TPConfig conference;

    MXAVProvider(Context context, IAVProviderSink sink) {
        this.sink = sink;
    }

    void release() {
        status = MXVideoStatus.kAVVideoStatusNone;
        myVideoStarted = false;
    }

    @Override
    public void joinVideo(VideoConfig config, NetworkProxy proxyConfig, ApiCallback apiCallback) {
        if (config == null) {
            fail(apiCallback, AVErrorCode.INVALID_PARAM);
            return;
        }
        setStatus(MXVideoStatus.kAVVideoStatusJoining);
        setStatus(MXVideoStatus.kAVVideoStatusJoined);
        conference = config.tpConfig;
        tellServer();
        ok(apiCallback);
    }

    @Override
    public void leaveVideo(ApiCallback apiCallback) {
        if (status != MXVideoStatus.kAVVideoStatusJoined) {
            fail(apiCallback, AVErrorCode.INVALID_STATE);
            return;
        }
        if (myVideoStarted) stopMyVideo(null);
        setStatus(MXVideoStatus.KAVVideoStatusLeaving);
        setStatus(MXVideoStatus.KAVVideoStatusLeft);
        tellServer();
        ok(apiCallback);
    }

    @Override
    public boolean isMyVideoStarted() {
        return myVideoStarted;
    }

    @Override
    public MXVideoStatus getVideoStatus() {
        return status;
    }

    @Override
    public void previewCamera(int cameraId, ViewGroup viewContainer, ApiCallback apiCallback) {
        this.cameraId = cameraId;
        ok(apiCallback);
    }

    @Override
    public void stopPreviewCamera(ViewGroup viewContainer, ApiCallback apiCallback) {
        ok(apiCallback);
    }

    @Override
    public void startMyVideo(int cameraId, ApiCallback apiCallback) {
        if (status != MXVideoStatus.kAVVideoStatusJoined) {
            fail(apiCallback, AVErrorCode.INVALID_STATE);
            return;
        }
        this.cameraId = cameraId;
        myVideoStarted = true;
        tellServer();
        if (sink != null) sink.onAVSelfVideoEnabled(this, true);
        ok(apiCallback);
    }

    @Override
    public void stopMyVideo(ApiCallback apiCallback) {
        myVideoStarted = false;
        tellServer();
        if (sink != null) sink.onAVSelfVideoEnabled(this, false);
        ok(apiCallback);
    }

    @Override
    public void requestVideo(String userId, VideoQuality quality, ViewGroup viewContainer, ApiCallback apiCallback) {
        if (status != MXVideoStatus.kAVVideoStatusJoined) {
            fail(apiCallback, AVErrorCode.INVALID_STATE);
        } else {
            ok(apiCallback);
        }
    }

    @Override
    public void unRequestVideo(String userId, ViewGroup viewContainer, ApiCallback apiCallback) {
        ok(apiCallback);
    }

    @Override
    public void setSpotlight(String userId, ApiCallback apiCallback) {
        if (sink != null) sink.onAVSpotlightChanged(this, userId);
        ok(apiCallback);
    }

    @Override
    public void setBackgroundBitmap(Uri path, VideoVBType vbType) {
    }

    @Override
    public boolean canSupportVirtualBackground() {
        return false;
    }

    @Override
    public int getCurrentCameraType() {
        return cameraId;
    }

    @Override
    public void setVVBSoPath(String vvbSoPath) {
    }

    /** Tells the video server (of the stand-in core, in this process) this device's state in the conference. */
    private void tellServer() {
        if (conference != null) {
            MxBinderSdkCoreWrapper.videoRoster(conference.meetId, conference.rosterId,
                    status == MXVideoStatus.kAVVideoStatusJoined, myVideoStarted);
        }
    }

    private void setStatus(MXVideoStatus newStatus) {
        status = newStatus;
        if (sink != null) sink.onAVStatus(this, newStatus, false);
    }

    private static void ok(ApiCallback callback) {
        if (callback != null) callback.onSuccess();
    }

    private static void fail(ApiCallback callback, AVErrorCode code) {
        if (callback != null) callback.onFailed(code);
    }
}
