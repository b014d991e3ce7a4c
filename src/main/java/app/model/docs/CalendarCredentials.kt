package app.model.docs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A linked calendar account as stored in the user's calendar tag: the auth id and the account's
 * email. A tag holding only auth_id (after a disconnect) reads with an empty account.
 */
data class CalendarCredentials(
    @SerializedName("auth_id")
    val authId: String,
    @SerializedName("account_email")
    val accountName: String
) : Parcelable {

    constructor(json: JSONObject) : this(
        json.optString("auth_id", ""),
        json.optString("account_email", "")
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(authId)
        out.writeString(accountName)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarCredentials> = object : Parcelable.Creator<CalendarCredentials> {
            override fun createFromParcel(parcel: Parcel): CalendarCredentials {
                return CalendarCredentials(parcel.readString() ?: "", parcel.readString() ?: "")
            }

            override fun newArray(size: Int): Array<CalendarCredentials?> {
                return arrayOfNulls(size)
            }
        }
    }
}
