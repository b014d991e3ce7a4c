/*
 * Gson model of a template list response: DsTemplateList wraps an optional list of TemplateItem
 * summaries, each with an id, a name and a description. TemplateItem is Parcelable. It writes the
 * three strings in order and reads them back in the same order through CREATOR, so items can be
 * passed between Android components.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2
import android.os.Parcel
import android.os.Parcelable

class DsTemplateList(
    @SerializedName("data") val data: List<TemplateItem>? = null): RespCode() {

    class TemplateItem (
        @SerializedName("template_id") val id: String? = null,
        @SerializedName("name") val name: String? = null,
        @SerializedName("description") val description: String? = null): Parcelable {

        override fun toString() = "Item(id=$id, name=$name, description=$description)"
        override fun describeContents() = 0
        /**
         * The write order id, name, description must stay in step with the three readString calls
         * in CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(name)
            dest.writeString(description)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TemplateItem) return false
            if (id != other.id) return false
            if (name != other.name) return false
            if (description != other.description) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + (description?.hashCode() ?: 0)
            return result
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<TemplateItem> = object: Parcelable.Creator<TemplateItem> {
                override fun createFromParcel(parcel: Parcel) = TemplateItem(parcel.readString(), parcel.readString(), parcel.readString())
                override fun newArray(size: Int) = arrayOfNulls<TemplateItem>(size)
            }
        }
    }

    override fun toString() = "DSTemplateList(data=$data)"

    /**
     * Lists compare element by element through TemplateItem.equals, and two null lists are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DsTemplateList) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        // A null list hashes to 0, while an empty list hashes to 1 under the List contract, so the
        // two stay distinct.
        return data?.hashCode() ?: 0
    }
}
