/*
 * Holds an org's domain and id plus a verified flag, and passes them between Android components as
 * a Parcelable: writeToParcel writes domain, orgId, then verified as one byte, and the Parcel
 * constructor reads them back in that same order.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class OrgInfo(val domain: String, val orgId: String) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    ) {
        verified = parcel.readByte() != 0.toByte()
    }

    @get:JvmName("isVerified") var verified = false

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(domain)
        parcel.writeString(orgId)
        parcel.writeByte(if (verified) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Equality and the hash use domain and orgId only, so two instances differing just in verified
     * compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrgInfo) return false

        if (domain != other.domain) return false
        return orgId == other.orgId
    }

    override fun hashCode(): Int {
        var result = domain.hashCode()
        result = 31 * result + orgId.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrgConfig(domain=$domain, orgId=$orgId)"
    }

    companion object CREATOR : Parcelable.Creator<OrgInfo> {
        override fun createFromParcel(parcel: Parcel): OrgInfo {
            return OrgInfo(parcel)
        }

        override fun newArray(size: Int): Array<OrgInfo?> {
            return arrayOfNulls(size)
        }
    }
}
