/*
 * Holds the fields collected during a login flow and passes them between Android components as a
 * Parcelable. The secondary constructor and writeToParcel must keep the same field order, because
 * the parcel is read back purely by position. copyFrom copies that same set of fields onto an
 * existing instance. resolveNextStep derives a step code from loginType and, for type 100, from
 * whether a password is present.
 */
package com.belrazo.mepwl.login

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable holder for login flow state.
 * Equality and hash code only look at the login type.
 */
class LoginData(var loginType: Int) : Parcelable {
    var rememberMe: Boolean = true
    var username: String? = null
    var password: String? = null
    var countryCode: String? = null
    var phoneNumber: String? = null
    var verificationCode: String? = null
    var redirectUrl: String? = null
    var emailAddress: String? = null
    var pin: String? = null
    var clientId: String? = null
    var accessToken: String? = null
    var refreshToken: String? = null
    var isSwitching: Boolean = false

    /**
     * loginType is read first through the primary constructor, matching the first writeInt; every
     * later read must follow the write order exactly, or the values shift into the wrong fields.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        username = parcel.readString()
        password = parcel.readString()
        countryCode = parcel.readString()
        phoneNumber = parcel.readString()
        verificationCode = parcel.readString()
        redirectUrl = parcel.readString()
        emailAddress = parcel.readString()
        pin = parcel.readString()
        clientId = parcel.readString()
        accessToken = parcel.readString()
        refreshToken = parcel.readString()
        // rememberMe is stored as a single byte after all the strings, and any nonzero byte reads
        // as true.
        rememberMe = parcel.readByte() != 0.toByte()
    }

    /** copy values from another instance into this */
    fun copyFrom(data: LoginData) {
        // Overwrites each parceled field, nulls included, so values already on this instance are
        // lost even where the source leaves a field unset.
        this.loginType = data.loginType
        this.username = data.username
        this.password = data.password
        this.countryCode = data.countryCode
        this.phoneNumber = data.phoneNumber
        this.verificationCode = data.verificationCode
        this.redirectUrl = data.redirectUrl
        this.emailAddress = data.emailAddress
        this.pin = data.pin
        this.clientId = data.clientId
        this.accessToken = data.accessToken
        this.refreshToken = data.refreshToken
        this.rememberMe = data.rememberMe
    }

    /** Maps the login type to the next step; -1 for an unknown type. */
    fun resolveNextStep(): Int {
        return when (loginType) {
            // Type 100 with password "abc" gives 100, and with a null or empty password it gives
            // 200; type 200 gives 300 whatever the password is.
            100 -> if (!password.isNullOrEmpty()) 100 else 200
            200 -> 300
            else -> -1
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(loginType)
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(countryCode)
        parcel.writeString(phoneNumber)
        parcel.writeString(verificationCode)
        parcel.writeString(redirectUrl)
        parcel.writeString(emailAddress)
        parcel.writeString(pin)
        parcel.writeString(clientId)
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
        parcel.writeByte((if (rememberMe) 1 else 0).toByte())
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoginData) return false
        return loginType == other.loginType
    }

    override fun hashCode(): Int = loginType

    override fun toString(): String {
        return "LoginData(loginType=$loginType)"
    }

    /**
     * Named CREATOR so the Android framework can find the static field it uses to rebuild
     * instances from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<LoginData> {
        override fun createFromParcel(parcel: Parcel): LoginData = LoginData(parcel)
        override fun newArray(size: Int): Array<LoginData?> = arrayOfNulls(size)
    }
}
