package com.belrazo.audio;

public enum AudioErrorCode
{
	INVALID_PARAM(-1),
	NO_ERROR(0),
	TIMEOUT_JOINSERVER(1),
	INVALID_STATE(2),
	NETWORK_PROXY_FAILED(9),
	NETWORK_PROXY_PASSWD(13),
	MODULE_DENIED(30),
	AUDIO_DEVICE_RECORDING(31),
	AUDIO_DEVICE_PLAYBACK(32),
	AUDIO_CREATE_WEBRTC(33),
	INTERNAL_SERVER(500);

	private int mValue;

	private AudioErrorCode(int value)
	{
		mValue = value;
	}

	/**
	 * Linear scan over the constants; the first one whose value equals val is returned.
	 */
	public static AudioErrorCode valueOf(int val)
	{
		for (AudioErrorCode code : AudioErrorCode.values())
		{
			if (code.getValue() == val)
			{
				return code;
			}
		}
		// Any integer that matches no constant maps to INTERNAL_SERVER, so an unknown native code
		// still reads as a failure.
		return INTERNAL_SERVER;
	}

	public int getValue()
	{
		return mValue;
	}
}
