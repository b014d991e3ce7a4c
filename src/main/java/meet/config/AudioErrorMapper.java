/*
 * Translates an audio failure, given as a feature, a type and a code, into a MeetError list item.
 * Type 10 is checked against two literal codes. Every other type is compared with AudioErrorCode
 * values. Any pair not matched falls back to the item for code 1.
 */
package meet.config;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk;

import app.meet.error.MeetError;

public final class AudioErrorMapper {

    public static ListItem mapError(MeetSdk.MeetFeature feature, int type, int code) {
        // Default result, returned when no branch below matches.
        ListItem error = MeetError.fromCode(1);
        if (type == 10) {
            if (code == 32) {
                error = MeetError.fromCode(1028);
            } else if (code == 31) {
                // Code 31 maps by feature: Audio gives 1027, and any other feature gives 1283.
                error = feature == MeetSdk.MeetFeature.Audio ? MeetError.fromCode(1027) :
                    MeetError.fromCode(1283);
            }
        } else {
            // Both proxy failures (password and connection) collapse to the same item, code 3.
            if (code == AudioErrorCode.NETWORK_PROXY_PASSWD.getValue() || code == AudioErrorCode.NETWORK_PROXY_FAILED.getValue()) {
                error = MeetError.fromCode(3);
            } else if (code == AudioErrorCode.INVALID_STATE.getValue()) {
                error = MeetError.fromCode(1030);
            } else if (code == AudioErrorCode.TIMEOUT_JOINSERVER.getValue()){
                error = MeetError.fromCode(1031);
            } else if (code == AudioErrorCode.INTERNAL_SERVER.getValue()) {
                error = MeetError.fromCode(1033);
            } else if (code == AudioErrorCode.AUDIO_CREATE_WEBRTC.getValue()) {
                error = MeetError.fromCode(1034);
            } else if (code == AudioErrorCode.AUDIO_DEVICE_PLAYBACK.getValue() || code == AudioErrorCode.AUDIO_DEVICE_RECORDING.getValue()){
                error = MeetError.fromCode(1032);
            }
        }
        return error;
    }
}
