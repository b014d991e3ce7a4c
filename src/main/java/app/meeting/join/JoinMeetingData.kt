/*
 * Carries the details needed to join a meeting by session code between Android components as a
 * Parcelable. Writing and reading go through the parcel in one fixed field order, and equality,
 * hashing and the string form use the session code alone.
 */
package app.meeting.join

import android.os.Parcel
import android.os.Parcelable

class JoinMeetingData(val sessionCode: String) : Parcelable {
    var displayName:String? = null
    var email:String? = null
    var password:String? = null
    var token:String? = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(sessionCode)
        parcel.writeString(displayName)
        parcel.writeString(email)
        parcel.writeString(password)
        parcel.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a null session code makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        displayName = parcel.readString()
        email = parcel.readString()
        password = parcel.readString()
        token = parcel.readString()
    }

    /**
     * Instances with the same session code are equal even when name, email, password or token
     * differ, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JoinMeetingData) return false
        if (this.sessionCode != other.sessionCode) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        return sessionCode.hashCode()
    }

    override fun toString(): String {
        return "JoinMeetingData(sessionCode=$sessionCode)"
    }

    companion object CREATOR : Parcelable.Creator<JoinMeetingData> {
        override fun createFromParcel(parcel: Parcel): JoinMeetingData {
            return JoinMeetingData(parcel)
        }

        override fun newArray(size: Int): Array<JoinMeetingData?> {
            return arrayOfNulls(size)
        }
    }
}
