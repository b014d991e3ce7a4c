/*
 * Bundles an org configuration with an optional group member and SSO option, plus a mutable
 * account status, and makes it Parcelable so it can pass between Android components. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and the status travels as
 * its enum name. Equality and hashing use only the three constructor values.
 */
package app.data

import android.os.Parcel
import android.os.Parcelable
import app.model.AccountEntity.AccountStatus
import app.model.BizGroupMember
import app.model.OrgConfig
import app.model.SsoOption

class PortalAccount(
    val groupObject: OrgConfig,
    val groupMember: BizGroupMember?,
    val ssoOption: SsoOption?
) : Parcelable {

    var type: AccountStatus? = null

    /**
     * False when there is no group member.
     */
    fun isMemberActive(): Boolean {
        return groupMember?.isActive() ?: false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(groupObject, flags)
        dest.writeParcelable(groupMember, flags)
        dest.writeParcelable(ssoOption, flags)
        // A null status writes a null string, which the reading constructor skips, so type stays
        // null.
        dest.writeString(type?.name)
    }

    /**
     * Throws if the parcel holds null for groupObject, because that value is required.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(OrgConfig::class.java.classLoader)!!,
        parcel.readParcelable(BizGroupMember::class.java.classLoader),
        parcel.readParcelable(SsoOption::class.java.classLoader)
    ) {
        // valueOf throws IllegalArgumentException if the stored name is not an AccountStatus
        // constant.
        parcel.readString()?.let { dataType ->
            type = AccountStatus.valueOf(dataType)
        }
    }

    /**
     * type is not compared, so two accounts that differ only in status are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PortalAccount) return false

        if (groupObject != other.groupObject) return false
        if (groupMember != other.groupMember) return false
        if (ssoOption != other.ssoOption) return false

        return true
    }

    override fun hashCode(): Int {
        var result = groupObject.hashCode()
        result = 31 * result + (groupMember?.hashCode() ?: 0)
        result = 31 * result + (ssoOption?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PortalAccount(groupObject=$groupObject, groupMember=$groupMember, ssoOption=$ssoOption)"
    }

    companion object CREATOR : Parcelable.Creator<PortalAccount> {

        override fun createFromParcel(parcel: Parcel): PortalAccount {
            return PortalAccount(parcel)
        }

        override fun newArray(size: Int): Array<PortalAccount?> {
            return arrayOfNulls(size)
        }
    }
}
