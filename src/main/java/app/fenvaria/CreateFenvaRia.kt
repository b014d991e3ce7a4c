/*
 * Gson-mapped request body in which the SerializedName annotations fix the snake_case JSON keys,
 * while the Kotlin properties stay camelCase. Session and User are nested value types. Every field
 * has a default, so a no-argument instance can be built and then filled in through the var
 * properties.
 */
package app.fenvaria

import com.google.gson.annotations.SerializedName

/**
 * duration and scheduleWindow are non-null Longs defaulting to 0; session, host and participants
 * default to null.
 */
data class CreateFenvaRia(
    @SerializedName("duration")
    var duration: Long = 0,
    @SerializedName("schedule_window")
    var scheduleWindow: Long = 0,
    @SerializedName("session")
    var session: Session? = null,
    @SerializedName("host")
    var host: User? = null,
    @SerializedName("participants")
    var participants: MutableList<User>? = null
) {
    /**
     * Each option is a nullable Boolean, so an unset option (null) stays distinct from false.
     */
    data class Session(
        @SerializedName("board_id")
        var boardId: String? = null,
        @SerializedName("session_key")
        var sessionKey: String? = null,
        @SerializedName("auto_recording")
        var autoRecording: Boolean? = null,
        @SerializedName("mute_upon_entry")
        var muteUponEntry: Boolean? = null,
        @SerializedName("participant_video_on")
        var participantVideoOn: Boolean? = null,
        @SerializedName("host_video_on")
        var hostVideoOn: Boolean? = null,
        @SerializedName("enable_waiting_room")
        var enableWaitingRoom: Boolean? = null,
        @SerializedName("password_protected")
        var passwordProtected: Boolean? = null,
        @SerializedName("is_private")
        var isPrivate: Boolean? = null
    )

    /**
     * Used both for the single host and for each entry in participants.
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
