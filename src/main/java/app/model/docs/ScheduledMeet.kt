package app.model.docs

import com.google.gson.annotations.SerializedName

/**
 * Response of scheduling a Zoom meeting: the host's email and start url, and the meeting's
 * sharing text, location and dial-in info.
 */
class ScheduledMeet(
    @SerializedName("data") val meetData: MeetData? = null,
    @SerializedName("info") val info: Info? = null
) : RespCode() {

    class MeetData(
        @SerializedName("email") val email: String? = null,
        @SerializedName("url") val url: String? = null
    )

    class Info(
        @SerializedName("sharing_info") val sharingInfo: String? = null,
        @SerializedName("location") val location: String? = null,
        @SerializedName("dial_info") val dialInfo: String? = null
    )
}
