/*
 * Defines the public video API as an abstract class with one concrete implementation,
 * MXAVProvider, which is kept as a static singleton. Loading the class initialises the tracer and
 * loads the mxvideo native library. Callers obtain the provider from getInstance, then drive
 * joins, camera preview, their own video and remote video through methods that report completion
 * via ApiCallback. Events that arrive unasked go to the IAVProviderSink passed at creation. Enum
 * codes are plain ints, and valueOf turns them back into enum values.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtp.TPConfig;
import com.belrazo.mxtracer.MXTracer;

public abstract class AVProvider {
    static private MXAVProvider g_inst = null;

    static {
        MXTracer.init();
        System.loadLibrary("mxvideo");
    }
	/**
	 * Each event names the provider that raised it.
	 */
	public interface  IAVProviderSink {
		public void onAVError(AVProvider provider, AVErrorCode errorCode);
		public void onAVStatus(AVProvider provider, MXVideoStatus status,boolean isShareSessionReady);
		public void onAVSpotlightChanged(AVProvider provider, String userID);
		public void onAVBroadcasted(AVProvider provider, boolean isBroadcasted, String userID);
		public void onAVBlockedStatus(AVProvider provider, boolean isBlocked, String userID);
		public void onAVActiveSpeakerChanged(AVProvider provider, String userID);
        public void onAVSelfVideoEnabled(AVProvider provider, boolean enabled);
        public void onAVSizeChanged(AVProvider provider, int width,int height, String userID);
	}

	/**
	 * Each code equals the ordinal, from 0 for Low to 3 for HD.
	 */
	public enum VideoQuality {
		Low(0),
		Standard(1),      
		High(2),           
		HD(3);              
		private int code;
		private VideoQuality(int code) {
			 this.code = code;		
		}
		public int getValue(){
			return code;
		}
	}

	/**
	 * The codes are not contiguous, so valueOf searches every constant instead of indexing. For
	 * example, 301 gives ERR_VIDEO_NO_DEVICE and 404 gives INTERNAL_SERVER.
	 */
	public enum AVErrorCode {
		INVALID_PARAM(-1),
		NO_ERROR(0),
		TIMEOUT_JOINSERVER(1),
		INVALID_STATE(2),
		INTERNAL(3),
		NETWORK_PROXY_FAILED(9),
		NETWORK_PROXY_PASSWD(13),
		ERR_MODULE_DENIED(30),
		ERR_VIDEO_NO_DEVICE(301),
		INTERNAL_SERVER(500);
		
		private int mValue;
		
		private AVErrorCode(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		/**
		 * Unknown codes map to INTERNAL_SERVER, so an unrecognised failure still reads as a failure.
		 */
		public static AVErrorCode valueOf( int codeValue ) {
			for (AVErrorCode errorCode : AVErrorCode.values()) {
				if ( errorCode.getValue() == codeValue ) {
					return errorCode;
				}
			}			
			return INTERNAL_SERVER;
		}
	}

	public enum MXVideoStatus {
		kAVVideoStatusNone(0),           ///< video status is none
		kAVVideoStatusJoining(1),        ///< video status is joining
		kAVVideoStatusJoined(2),         ///< video status is joined
		KAVVideoStatusLeaving(3),        ///< video status is leaving
		KAVVideoStatusLeft(4);           ///< video status is left
		
		private int mValue;
		
		private MXVideoStatus(int value) {
			mValue = value;
		}
		
		public int getValue() {
			return mValue;
		}
		
		/**
		 * Values with no match, such as 9, give kAVVideoStatusNone.
		 */
		public static MXVideoStatus valueOf( int statusValue ) {
			for (MXVideoStatus errorCode : MXVideoStatus.values()) {
				if ( errorCode.getValue() == statusValue ) {
					return errorCode;
				}
			}			
			return kAVVideoStatusNone;
		}
		
	}

    // 0: none; 1: big blur; 2: less blur; 3: image
    public enum VideoVBType{
        None(0),
        BigBlur(1),
        LessBlur(2),
        Image(3);

        private int code;
        private VideoVBType(int code) {
            this.code = code;
        }

        public int getValue(){
            return code;
        }
    }

	/**
	 * The constructor allocates a fresh TPConfig, while quality stays null and both flags stay
	 * false until the caller sets them.
	 */
	public static class VideoConfig {
		public TPConfig	tpConfig;	
		public VideoQuality 	quality;
		public boolean isPresenter;
		public boolean isBroadcast;
		public VideoConfig(){
			tpConfig 		= new TPConfig();	
		}
	}
	
	public interface ApiCallback {
		public void onSuccess();
		public void onFailed(AVErrorCode errorCode);
	}

	/**
	 * Only the first call builds the provider. Later calls return it and ignore their context and
	 * sink arguments. Any exception from construction leaves g_inst null, so the next call tries
	 * again.
	 */
	public static AVProvider getInstance( Context context, IAVProviderSink inst ) throws Exception {
		if( null == g_inst ){
			g_inst = new MXAVProvider(context, inst);
		}
		return g_inst;
	}

	public static void releaseInstance() {
        if (g_inst != null) {
            // The old instance is released before the reference is cleared, and System.gc then
            // only requests a collection.
            g_inst.release();
        }
        g_inst = null;
		System.gc();
	}

    /**
     * The proxy goes in separately from config, whose tpConfig carries the transport settings.
     */
    public abstract void joinVideo(VideoConfig config, NetworkProxy proxyConfig, ApiCallback apiCallback);
	public abstract void leaveVideo(ApiCallback apiCallback);
	public abstract boolean isMyVideoStarted();
	public abstract MXVideoStatus getVideoStatus();
	
	public abstract void previewCamera(int cameraId, ViewGroup viewContainer, ApiCallback apiCallback);
	public abstract void stopPreviewCamera(ViewGroup viewContainer, ApiCallback apiCallback);
	
	public abstract void	startMyVideo(int cameraId, ApiCallback apiCallback);
	public abstract void	stopMyVideo(ApiCallback apiCallback);
	
	public abstract void	requestVideo(String userId, VideoQuality quality, ViewGroup viewContainer, ApiCallback apiCallback);
	public abstract void	unRequestVideo(String userId, ViewGroup viewContainer, ApiCallback apiCallback);
	
	public abstract void	setSpotlight(String userId, ApiCallback apiCallback);

    public abstract void setBackgroundBitmap(Uri path, VideoVBType vbType);
    public abstract boolean canSupportVirtualBackground();
    public abstract int getCurrentCameraType();
    public abstract void      setVVBSoPath(String vvbSoPath);
}
