/*
 * Holds the values gathered across sign-up screens and carries them between fragments as a
 * Parcelable. writeToParcel and the parcel constructor must keep the same field order. signupType
 * goes first and is read through the primary constructor, followed by domain, the two flags and
 * the strings. Any change to one of the two methods needs the same change to the other. Neither
 * the parcel nor copyFrom carries password.
 */
package signup

import android.os.Parcel
import android.os.Parcelable

class SignupData(signupType: Int) : Parcelable {
    constructor() : this(100)

    var signupType: Int
    var domain: String? = null
    var domainEditable: Boolean = true
    var internalUser: Boolean = false
    var email: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var phoneNumber: String? = null
    var region: String? = null
    var countryCode: String? = null
    var accountId: String? = null
    var groupId: String? = null
    var locale: String? = null
    var regionCode: String? = null
    var idToken: String? = null
    var appleIdToken: String? = null
    var userId: String? = null
    /** Typed on the last sign-up screen and sent from there; never written to the parcel. */
    var password: String? = null

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch shifts every later field.
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        domain = parcel.readString()
        // Booleans travel as bytes, and any non-zero byte reads as true, matching the 1 or 0
        // written.
        internalUser = parcel.readByte() != 0.toByte()
        domainEditable = parcel.readByte() != 0.toByte()
        email = parcel.readString()
        firstName = parcel.readString()
        lastName = parcel.readString()
        phoneNumber = parcel.readString()
        region = parcel.readString()
        countryCode = parcel.readString()
        accountId = parcel.readString()
        groupId = parcel.readString()
        locale = parcel.readString()
        regionCode = parcel.readString()
        idToken = parcel.readString()
        appleIdToken = parcel.readString()
        userId = parcel.readString()
    }

    /**
     * Runs inside the primary constructor, before any secondary constructor body, so the parcel
     * constructor's reads start after signupType is set.
     */
    init {
        this.signupType = signupType
    }

    /**
     * Copies every field except password and overwrites the target's values, nulls included.
     */
    fun copyFrom(other: SignupData) {
        signupType = other.signupType
        domain = other.domain
        internalUser = other.internalUser
        domainEditable = other.domainEditable
        email = other.email
        firstName = other.firstName
        lastName = other.lastName
        phoneNumber = other.phoneNumber
        region = other.region
        countryCode = other.countryCode
        accountId = other.accountId
        groupId = other.groupId
        locale = other.locale
        regionCode = other.regionCode
        idToken = other.idToken
        appleIdToken = other.appleIdToken
        userId = other.userId
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(signupType)
        parcel.writeString(domain)
        parcel.writeByte(if (internalUser) 1 else 0)
        parcel.writeByte(if (domainEditable) 1 else 0)
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(phoneNumber)
        parcel.writeString(region)
        parcel.writeString(countryCode)
        parcel.writeString(accountId)
        parcel.writeString(groupId)
        parcel.writeString(locale)
        parcel.writeString(regionCode)
        parcel.writeString(idToken)
        parcel.writeString(appleIdToken)
        parcel.writeString(userId)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only signupType is compared, so two instances of type 300 with different emails are equal;
     * hashCode and toString follow the same single field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignupData) return false
        return signupType == other.signupType
    }

    override fun hashCode(): Int {
        return signupType
    }

    override fun toString(): String {
        return "SignupData(signupType=$signupType)"
    }


    /**
     * Named CREATOR as Parcelable requires; Bundle.getParcelable uses it to rebuild instances from
     * the parcel.
     */
    companion object CREATOR : Parcelable.Creator<SignupData> {
        override fun createFromParcel(parcel: Parcel): SignupData {
            return SignupData(parcel)
        }

        override fun newArray(size: Int): Array<SignupData?> {
            return arrayOfNulls(size)
        }
    }

}
