/*
 * Gson model of a template response: DsTemplate wraps an optional TemplateData, which holds
 * template metadata plus lists of Document and signer entries. Document is Parcelable, so it can
 * be passed between Android components. It writes id, name, order and pageCount in that order, and
 * its CREATOR reads them back in the same order. Equality and hashing are value-based at every
 * level and cascade from data through the documents list to each Document.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2
import android.os.Parcel
import android.os.Parcelable

class DsTemplate(@SerializedName("data") val data: TemplateData? = null): RespCode() {
    /**
     * One document of a template, keyed by the names in the SerializedName annotations; order and pageCount
     * are private, so they only show up through parceling, toString and equality.
     */
    class Document(@SerializedName("document_id") val id: String? = null,
                   @SerializedName("name") val name: String? = null,
                   @SerializedName("order") private val order: Int = 0,
                   @SerializedName("pages") private val pageCount: Int = 0): Parcelable {
        /**
         * This write order is the parcel layout. createFromParcel reads two strings and then two
         * ints, so reordering or adding a field needs the same change in CREATOR.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(id)
            out.writeString(name)
            out.writeInt(order)
            out.writeInt(pageCount)
        }
        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        override fun describeContents() = 0
        override fun toString() = "Document(id=$id, name=$name, order=$order, pageCount=$pageCount)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Document) return false
            if (id != other.id) return false
            if (name != other.name) return false
            if (order != other.order) return false
            return pageCount == other.pageCount
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + order
            result = 31 * result + pageCount
            return result
        }

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<Document> = object: Parcelable.Creator<Document> {
                // Kotlin evaluates arguments left to right, so the four reads line up with id,
                // name, order and pageCount as written in writeToParcel.
                override fun createFromParcel(parcel: Parcel) = Document(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt())
                override fun newArray(size: Int): Array<Document?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Only documents and signers are public. Signers are typed as Any, so their equality and hash
     * depend on whatever objects Gson builds for them.
     */
    class TemplateData(@SerializedName("template_id") private val id: String? = null,
                       @SerializedName("name") private val name: String? = null,
                       @SerializedName("description") private val description: String? = null,
                       @SerializedName("documents") val documents: List<Document>? = null,
                       @SerializedName("signers") val signers: List<Any>? = null) {
        override fun toString() = "Data(id=$id, name=$name, description=$description, documents=$documents, signers=$signers)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TemplateData) return false
            if (id != other.id) return false
            if (name != other.name) return false
            if (description != other.description) return false
            if (documents != other.documents) return false
            if (signers != other.signers) return false
            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (name?.hashCode() ?: 0)
            result = 31 * result + (description?.hashCode() ?: 0)
            result = 31 * result + (documents?.hashCode() ?: 0)
            result = 31 * result + (signers?.hashCode() ?: 0)
            return result
        }
    }

    override fun toString() = "DSTemplate(data=$data)"

    /**
     * Two responses are equal when their data are equal, including when both are null.
     * super.equals is not consulted, so anything held in RespCode plays no part.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DsTemplate) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        return data?.hashCode() ?: 0
    }
}
