/*
 * Represents a meeting error as an int code plus a message, exposed through ListItem as getIndex
 * and getLabel. The static factories either translate screen-share, co-browse and audio/video SDK
 * error enums into this class's codes or take a code directly. The message comes from the static
 * messages table, filled once in the static block. Codes are grouped by feature in hex blocks
 * (0x1xx session, 0x2xx screen share, 0x3xx file, 0x4xx audio, 0x5xx video, 0x6xx chat, 0x7xx
 * record, 0x8xx co-browse), plus small values for common errors.
 */
package app.meet.error;

import com.belrazo.meetsdk.ListItem;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

// 用于记录出现的错误。也会转换SDK返回的错误
// 使用统一的错误码
public class MeetError implements ListItem {

	/**
	 * Code-to-message table. A code with no entry returns null from get, and the constructor turns
	 * that into an empty message; E_INTERNAL, E_DS_INTERNAL_SERVER, E_VIDEO_TIMEOUT_JOINSERVER and
	 * E_CB_START_DENIED have no entry.
	 */
	static HashMap<Integer, String> messages = new HashMap<>();

	// common error code
	public static final int E_UNKNOWN = 1;
	public static final int E_PARAM_INVALID = 2;
	public static final int E_NETWORK_PROXY_FAILED = 3;
	public static final int E_CONNECT_SERVER_FAILED = 4;
	public static final int E_NOT_IN_MAINTHREAD = 5; // UI线程错误
	public static final int E_INTERNAL = 6;

	// session public
	public static final int E_SESSION_ALREADY_IN = 0x102;
	/**
	 * Codes in a block are neither contiguous nor in order (0x112 here; 0x213, 0x310 and 0x510
	 * further down), so treat each constant as an opaque value rather than deriving one by offset.
	 */
	public static final int E_SESSSION_NOT_JOIN = 0x112;
	public static final int E_SESSION_INVALID = 0x103;
	public static final int E_COMPONENT_INVALID = 0x104;
	public static final int E_COMPONENT_INIT_FAILED = 0x105;

	// screen share
	public static final int E_DS_NOTREADY = 0x201;
	public static final int E_DS_ALREADY_PROGRESS = 0x202;
	public static final int E_DS_NO_PROGRESS = 0x203;
	public static final int E_DS_NO_PRIVILEGE = 0x204;
	public static final int E_DS_START_FAILED = 0x205;
	public static final int E_DS_NOT_START = 0x213; // 屏幕分享不是共享状态
	public static final int E_DS_START_DENIED = 0x206; // 权限被拒
	public static final int E_DS_STOP_DENIED = 0x207; // 权限被拒
	public static final int E_DS_INVALID_DSID = 0x208; // 无效的dsid
	public static final int E_DS_INTERNAL_SERVER = 0x209;
	public static final int E_DS_TIMEOUT_JOINSERVER = 0x20a;

	// file presenting
	public static final int E_FILE_ALREADY_PROGRESS = 0x301;
	public static final int E_FILE_NO_PRIVILEGE = 0x302;
	public static final int E_FILE_NOT_EXISTS = 0x303;
	public static final int E_FILE_UPLOAD_FAILED = 0x304;
	public static final int E_FILE_NO_FOUND = 0x310;
	public static final int E_FILE_CONVERT_FAILED = 0x307;

	// audio
	public static final int E_AUDIO_NOTREADY = 0x401;
	public static final int E_AUDIO_ALREADY_PROGRESS = 0x402;
	public static final int E_AUDIO_NOT_READY_DEVICE = 0x403;
	public static final int E_AUDIO_NOT_PLAY_DEVICE = 0x404;

	// video
	public static final int E_VIDEO_NOTREADY = 0x501;
	public static final int E_VIDEO_ALREADY_STARTED = 0x502;
	public static final int E_VIDEO_NO_DEVICE = 0x503; // 无摄像头设备
	public static final int E_VIDEO_NO_STARTED = 0x504;
	public static final int E_VIDEO_NOT_JOIN = 0x510;
	public static final int E_VIDEO_INTERNAL_SERVER = 0x505;
	public static final int E_VIDEO_TIMEOUT_JOINSERVER = 0x506;

	// chat
	public static final int E_CHAT_ALREADY_PROGRESS = 0x601;

	// record
	public static final int E_RECORD_ALREADY_PROGRESS = 0x701;

	// co-browse
	public static final int E_CB_START_DENIED = 0x804;


	private int code;
	/**
	 * This default stays when a null message is passed, so getLabel never returns null.
	 */
	private String message = "";

	static {
		messages.put(E_UNKNOWN, "Unknown error!");
		messages.put(E_PARAM_INVALID, "Invalid parameters!");
		messages.put(E_NETWORK_PROXY_FAILED, "Network Proxy connection failed. Please make sure it is valid.");
		messages.put(E_CONNECT_SERVER_FAILED, "Connect server failed!");
		messages.put(E_NOT_IN_MAINTHREAD, "The API must be called in Main Thread!");

		// session
		messages.put(E_SESSION_ALREADY_IN, "Already in one session, end or leave the session firstly!");
		messages.put(E_SESSSION_NOT_JOIN, "Has not joined session!");
		messages.put(E_SESSION_INVALID, "Session invalid, you have quited session or session has been ended!");
		messages.put(E_COMPONENT_INVALID, "Component invalid, component has already been ended or session has been ended!");
		messages.put(E_COMPONENT_INIT_FAILED, "Component initialization failed!");

		// screen share
		messages.put(E_DS_NOTREADY, "Screen share conference is not ready!");
		messages.put(E_DS_ALREADY_PROGRESS, "ScreenShare already in progress!");
		messages.put(E_DS_NO_PROGRESS, "No screen share in progress!");
		messages.put(E_DS_NO_PRIVILEGE, "Screen share privilege not acquired");
		messages.put(E_DS_START_FAILED, "Start screen share failed!");
		messages.put(E_DS_NOT_START, "ScreenShare isn't in start/resume state!");
		messages.put(E_DS_START_DENIED, "Another one is in progress!");
		messages.put(E_DS_STOP_DENIED, "You are not presenter nor host!");
		messages.put(E_DS_INVALID_DSID, "ScreenShare has been stopped!");


		// file presenting
		messages.put(E_FILE_ALREADY_PROGRESS, "File presenting already in progress!");
		messages.put(E_FILE_NO_PRIVILEGE, "File presenting privilege not acquired");
		messages.put(E_FILE_NOT_EXISTS, "Input file doesn't exist!");
		messages.put(E_FILE_UPLOAD_FAILED, "Fail to upload file to server!");
		messages.put(E_FILE_NO_FOUND, "No sharing page found!");
		messages.put(E_FILE_CONVERT_FAILED, "Fail to convert file!");

		// audio
		messages.put(E_AUDIO_NOTREADY, "Audio conference not ready!");
		messages.put(E_AUDIO_ALREADY_PROGRESS, "VOIP already in progress!");
		messages.put(E_AUDIO_NOT_READY_DEVICE, "Audio recording device not found!");
		messages.put(E_AUDIO_NOT_PLAY_DEVICE, "Audio playback device not found!");

		// video
		messages.put(E_VIDEO_NOTREADY, "Video conference not ready!");
		messages.put(E_VIDEO_ALREADY_STARTED, "Video already in progress!");
		messages.put(E_VIDEO_NO_DEVICE, "Camera capture device not found or occupied by other application!");
		messages.put(E_VIDEO_NO_STARTED, "Video camera has not been turned on!");
		messages.put(E_VIDEO_NOT_JOIN, "Has not joined video yet!");

		// chat
		messages.put(E_CHAT_ALREADY_PROGRESS, "Chat already in progress!");

		// record
		messages.put(E_RECORD_ALREADY_PROGRESS, "Already started recording");


	}

	// message stays empty if null
	private MeetError(int code, String message) {
		this.code = code;
		if (message != null) {
			this.message = message;
		}
	}

	/**
	 * Both proxy error kinds collapse to E_NETWORK_PROXY_FAILED, and any unlisted enum value
	 * becomes E_UNKNOWN. A null errorCode throws NullPointerException at the switch, as with any
	 * enum switch. E_DS_INTERNAL_SERVER and E_DS_TIMEOUT_JOINSERVER come back with an empty label
	 * because the table lacks them.
	 */
	public static ListItem fromDSError(DSProvider.DSErrorCode errorCode){

		int meetErrorCode;

		switch (errorCode) {
			case INVALID_PARAM:
				meetErrorCode =  E_PARAM_INVALID;
				break;
			case NETWORK_PROXY_PASSWD:
			case NETWORK_PROXY_FAILED:
				meetErrorCode = E_NETWORK_PROXY_FAILED;
				break;
			case INVALID_DSID:
				meetErrorCode = E_DS_INVALID_DSID;
				break;
			case START_DS_DENIED :
				meetErrorCode = E_DS_START_DENIED;
				break;
			case STOP_DS_DENIED:
				meetErrorCode = E_DS_STOP_DENIED;
				break;
			case INTERNAL_SERVER:
				meetErrorCode = E_DS_INTERNAL_SERVER;
				break;
			case TIMEOUT_JOINSERVER:
				meetErrorCode = E_DS_TIMEOUT_JOINSERVER;
				break;
			default:
				meetErrorCode = E_UNKNOWN;
		}

		return new MeetError(meetErrorCode, messages.get(meetErrorCode));
	}

	/**
	 * Only START_CB_DENIED gets its own code, 0x804, and its label is empty because the table has
	 * no entry for it. Every other value gives E_UNKNOWN with the "Unknown error!" text.
	 */
	public static ListItem fromCallbackError(CBProvider.CBErrorCode errorCode) {
		int meetErrorCode;

		switch (errorCode) {
			case START_CB_DENIED:
				meetErrorCode = E_CB_START_DENIED;
				break;
			default:
				meetErrorCode = E_UNKNOWN;
				break;


		}

		return new MeetError(meetErrorCode, messages.get(meetErrorCode));
	}

	/**
	 * Works like fromDSError for audio and video: INVALID_PARAM and the two proxy values map to
	 * the shared common codes, and the server and timeout values map to 0x5xx video codes.
	 * Example: ERR_VIDEO_NO_DEVICE gives code 0x503 (1283) with the camera message.
	 */
	public static ListItem fromAVError(AVProvider.AVErrorCode errorCode) {
		int meetErrorCode;

		switch (errorCode) {
			case INVALID_PARAM:
				meetErrorCode =  E_PARAM_INVALID;
				break;
			case ERR_VIDEO_NO_DEVICE:
				meetErrorCode =  E_VIDEO_NO_DEVICE;
				break;
			case NETWORK_PROXY_FAILED:
			case NETWORK_PROXY_PASSWD:
				meetErrorCode = E_NETWORK_PROXY_FAILED;
				break;
			case INTERNAL_SERVER:
				meetErrorCode = E_VIDEO_INTERNAL_SERVER;
				break;
			case TIMEOUT_JOINSERVER:
				meetErrorCode = E_VIDEO_TIMEOUT_JOINSERVER;
				break;
			case INTERNAL:
				meetErrorCode = E_INTERNAL;
				break;


			default:
				meetErrorCode = E_UNKNOWN;
				break;
		}

		return new MeetError(meetErrorCode, messages.get(meetErrorCode));
	}



	// 直接一个错误代码， 用messages里的错误提示
	public static ListItem fromCode(int code) {
		// Takes any int without checking it against the constants; fromCode(0x999) gives code 2457
		// with an empty label.
		return new MeetError(code, messages.get(code));
	}

	// 可以指定error message
	public static ListItem fromCodeAndMessage(int code, String msg) {
		// The given text replaces the table lookup entirely; null becomes an empty message.
		return new MeetError(code, msg);
	}

	@Override
	public String getLabel() {
		return message;
	}

	@Override
	public int getIndex() {
		return code;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Prints the code in decimal, so E_DS_NOTREADY (0x201) reads "error code=[513]
		// message=Screen share conference is not ready!".
		sb.append("error code=[").append(code).append("] message=").append(message);
		return sb.toString();
	}


}
