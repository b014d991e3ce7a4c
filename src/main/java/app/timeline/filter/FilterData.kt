/*
 * Holds chat filter options as boolean flags. Two "enabled" flags are fixed at construction and
 * decide which checkbox groups count. The six "checked" flags can be changed and reset.
 * matchesFilter and toString skip groups that are disabled, while equals and hashCode compare all
 * eight flags. For Parcelable, writeToParcel writes the eight flags as ints in
 * constructor-parameter order, and the creator reads them back in that same order. Any new flag
 * must be added in the same position in the constructor, writeToParcel, createFromParcel, equals
 * and hashCode.
 */
package app.timeline.filter

import android.os.Parcel
import android.os.Parcelable

class FilterData(val isMemberTypeEnabled: Boolean = true, val isConversationTypeEnabled: Boolean = true,
        var isUnreadChecked: Boolean = false, var isClientChecked: Boolean = true, var isInternalChecked: Boolean = true,
        var isDirectChecked: Boolean = true, var isGroupChecked: Boolean = true, var isFlowChecked: Boolean = true) : Parcelable {

    /**
     * Only member-type enablement is set here; every other flag takes its default, so the
     * conversation-type group stays enabled.
     */
    constructor(isMemberType: Boolean) : this(isMemberTypeEnabled = isMemberType)

    constructor(isMemberType: Boolean, isConversationType: Boolean) : this(isMemberTypeEnabled = isMemberType, isConversationTypeEnabled = isConversationType)

    // True when no enabled filter option narrows the chats.
    fun matchesFilter(): Boolean {
        if (isUnreadChecked) {
            return false
        }
        // For example, with member type enabled and client unchecked, the result is false. With
        // member type disabled, an unchecked client or internal flag is ignored and does not
        // change the result.
        if (isMemberTypeEnabled && (!isClientChecked || !isInternalChecked)) {
            return false
        }
        if (isConversationTypeEnabled && (!isDirectChecked || !isGroupChecked || !isFlowChecked)) {
            return false
        }
        return true
    }

    /**
     * Restores only the checked flags to their constructor defaults; the two enabled flags are
     * vals and keep the values they were built with.
     */
    fun reset() {
        isUnreadChecked = false
        isClientChecked = true
        isInternalChecked = true
        isDirectChecked = true
        isGroupChecked = true
        isFlowChecked = true
    }

    /**
     * With default values the output is
     * [unread=false,client=true,internal=true,direct=true,group=true,flow=true]; the fields of a
     * disabled group are left out.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("[")
        sb.append("unread=").append(isUnreadChecked)
        if (isMemberTypeEnabled) {
            sb.append(",client=").append(isClientChecked)
            sb.append(",internal=").append(isInternalChecked)
        }
        if (isConversationTypeEnabled) {
            sb.append(",direct=").append(isDirectChecked)
            sb.append(",group=").append(isGroupChecked)
            sb.append(",flow=").append(isFlowChecked)
        }
        sb.append("]")
        return sb.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FilterData) {
            return false
        }

        if (isMemberTypeEnabled != other.isMemberTypeEnabled){
            return false
        }

        if (isConversationTypeEnabled != other.isConversationTypeEnabled) {
            return false
        }

        if (isUnreadChecked != other.isUnreadChecked) {
            return false
        }
        if (isClientChecked != other.isClientChecked) {
            return false
        }
        if (isInternalChecked != other.isInternalChecked) {
            return false
        }
        if (isDirectChecked != other.isDirectChecked) {
            return false
        }
        if (isGroupChecked != other.isGroupChecked) {
            return false
        }
        if (isFlowChecked != other.isFlowChecked) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Folds the same eight flags that equals compares, multiplying by 31 at each step, so two
        // equal objects always get the same hash.
        var result = if (isMemberTypeEnabled) 1 else 0
        result = 31 * result + if (isConversationTypeEnabled) 1 else 0
        result = 31 * result + if (isUnreadChecked) 1 else 0
        result = 31 * result + if (isClientChecked) 1 else 0
        result = 31 * result + if (isInternalChecked) 1 else 0
        result = 31 * result + if (isDirectChecked) 1 else 0
        result = 31 * result + if (isGroupChecked) 1 else 0
        result = 31 * result + if (isFlowChecked) 1 else 0
        return result
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isMemberTypeEnabled) 1 else 0)
        out.writeInt(if (isConversationTypeEnabled) 1 else 0)
        out.writeInt(if (isUnreadChecked) 1 else 0)
        out.writeInt(if (isClientChecked) 1 else 0)
        out.writeInt(if (isInternalChecked) 1 else 0)
        out.writeInt(if (isDirectChecked) 1 else 0)
        out.writeInt(if (isGroupChecked) 1 else 0)
        out.writeInt(if (isFlowChecked) 1 else 0)
    }

    class FilterDataCreator : Parcelable.Creator<FilterData> {
        override fun createFromParcel(parcel: Parcel): FilterData {
            // Kotlin evaluates arguments left to right, so each readInt fills the constructor
            // parameter at the same position it was written from; any nonzero int reads back as
            // true.
            return FilterData(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<FilterData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterData> = FilterDataCreator()
    }

}
