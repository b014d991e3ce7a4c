/*
 * Routes log lines through static listeners. A native log line goes to the registered native
 * listener, or else to Android Log by level, where Off writes nothing. A server log line goes only
 * to the server listener, always with level 0. The listeners and the stored level are volatile, so
 * setters on any thread are seen by later calls.
 */
package com.belrazo.mxtracer;

import android.util.Log;

public class MXTracer {
	/**
	 * Only getLogLevel and getLogLevelAsInt read this; the output methods do not filter by it.
	 */
	private static volatile MXLogLevel mMXLogLevel = MXLogLevel.Info;
	private static volatile OnNativeLogListener mNativeLogListener = null;
	private static volatile OnServerLogListener mServerLogListener = null;

	public static void outputServerLog(String tag, String log){
		// The field is read once into a local, so the null check and the call use the same
		// listener even if another thread clears it in between.
		OnServerLogListener listener = mServerLogListener;
		if (listener != null){
			listener.onOutputServerLog(tag, 0, log);
		}
	}

	public static void outputNativeLog(String tag, int level, String log){
		OnNativeLogListener listener = mNativeLogListener;
		if (listener != null){
			listener.onOutputLocalLog(tag, MXLogLevel.valueOf(level), log);
		}else{
			// Ints outside 0 to 3, such as 7, become Off and hit the default branch, so nothing is
			// logged.
			MXLogLevel l = MXLogLevel.valueOf(level);
			switch (l){
				case Error:
					Log.e(tag, log);
					break;
				case Warn:
					Log.w(tag, log);
					break;
				case Info:
					Log.i(tag, log);
					break;
				default:
					break;
			}
		}
	}

	public static void outputNativeLog(String tag, MXLogLevel level, String log){
		OnNativeLogListener listener = mNativeLogListener;
		if (listener != null){
			listener.onOutputLocalLog(tag, level, log);
		}else{
			switch (level){
				case Error:
					Log.e(tag, log);
					break;
				case Warn:
					Log.w(tag, log);
					break;
				case Info:
					Log.i(tag, log);
					break;
				default:
					break;
			}
		}
	}

	private MXTracer(){
	}
	
	public static MXLogLevel getLogLevel(){
		return mMXLogLevel;
	}

	public static int getLogLevelAsInt(){
		return mMXLogLevel.getValue();
	}

	public static void init(){	
	
	}
	
	public static void setLogLevel(MXLogLevel levelToSet){
		mMXLogLevel = levelToSet;
	}

	public static void setNativeLogListener(OnNativeLogListener listener){
		mNativeLogListener = listener;
	}

	public static void setServerLogListener(OnServerLogListener listener){
		mServerLogListener = listener;
	}
}
