package app.fenvaria

import com.google.gson.annotations.SerializedName

/**
 * Gson request body; every field defaults, so an empty instance serializes with zero duration and
 * window.
 */
data class CreateFenvaRia(
    @SerializedName("duration")
    var duration: Long = 0,
    @SerializedName("schedule_window")
    var schedule_window: Long = 0,
    @SerializedName("session")
    var session: Session? = null,
    @SerializedName("host")
    var host: User? = null,
    @SerializedName("participants")
    var participants: List<User>? = null
) {
    /**
     * Nullable flags let unset options be left out by Gson's default settings rather than sent as
     * false.
     */
    data class Session(
        @SerializedName("board_id")
        var board_id: String? = null,
        @SerializedName("session_key")
        var session_key: String? = null,
        @SerializedName("auto_recording")
        var auto_recording: Boolean? = null,
        @SerializedName("mute_upon_entry")
        var mute_upon_entry: Boolean? = null,
        @SerializedName("participant_video_on")
        var participant_video_on: Boolean? = null,
        @SerializedName("host_video_on")
        var host_video_on: Boolean? = null,
        @SerializedName("enable_waiting_room")
        var enable_waiting_room: Boolean? = null,
        @SerializedName("password_protected")
        var password_protected: Boolean? = null,
        @SerializedName("is_private")
        var is_private: Boolean? = null
    )

    /**
     * Participant or host identity; any field may be null, so which ones identify a user is up to
     * the receiver.
     */
    data class User(
        @SerializedName("id")
        var id: String? = null,
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("phone")
        var phone: String? = null
    )
}
