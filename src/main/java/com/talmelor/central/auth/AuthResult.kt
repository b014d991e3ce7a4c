/*
 * Carries the outcome of one OAuth login across an Intent as a Parcelable: the service name, auth
 * id, the service's access and refresh tokens, the user's own access token and the login account.
 * All six fields are nullable strings.
 */
package com.talmelor.central.auth

import android.os.Parcel
import android.os.Parcelable

data class AuthResult(
    val service: String?,
    val authId: String?,
    val serviceAccessToken: String?,
    val serviceRefreshToken: String?,
    val userAccessToken: String?,
    val loginAccount: String?,
) : Parcelable {

    override fun writeToParcel(
        out: Parcel,
        flags: Int
    ) {
        // The order of these writes must match the readString calls in createFromParcel, because a
        // swap on either side would silently exchange fields.
        out.writeString(service)
        out.writeString(authId)
        out.writeString(serviceAccessToken)
        out.writeString(serviceRefreshToken)
        out.writeString(userAccessToken)
        out.writeString(loginAccount)
    }

    /**
     * Returns 0 because none of the fields is a file descriptor, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AuthResult> {
            override fun createFromParcel(parcel: Parcel): AuthResult {
                return AuthResult(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<AuthResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
