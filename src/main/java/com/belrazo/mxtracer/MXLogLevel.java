/*
 * Maps integer log levels to named ones, and out-of-range ints fall back to Off.
 */
package com.belrazo.mxtracer;

public enum MXLogLevel {
	Off(0),
	Error(1),
	Warn(2),
	Info(3),
	;
	private int code;
	private MXLogLevel(int code) {
		this.code = code;
	}

	public static MXLogLevel valueOf(int level){
		if (level >= MXLogLevel.values().length || level < 0){
			return MXLogLevel.Off;
		}
		return MXLogLevel.values()[level];
	}

	public int getValue(){
		return code;
	}
}
