/*
 * Maps a Gson response listing documents with name, order and page count, and lets each document
 * be written to JSON or passed as a Parcelable. Writing and reading must agree: id and name go as
 * strings, then order and pageCount each go as a presence flag and an optional value.
 */
package app.model.docs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * Unlike the other response types here, this is a plain class, so it has no generated equals,
 * hashCode or copy.
 */
class DocumentList(
        @SerializedName("data")
        val data: MutableList<Item>? = null) : RespCode() {

    data class Item(
            @SerializedName("document_id")
            var id: String? = null,
            @SerializedName("name")
            var name: String? = null,
            @SerializedName("order")
            var order: Int? = null,
            @SerializedName("page_count")
            var pageCount: Int? = null) : Parcelable {
        /**
         * Uses the same keys as the Gson mapping; null fields are left out because JSONObject.put
         * drops null values.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("document_id", id)
            jsonObject.put("name", name)
            jsonObject.put("order", order)
            jsonObject.put("page_count", pageCount)
            return jsonObject
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(id)
            out.writeString(name)

            // Nullable ints are written as a presence flag followed by the value
            val order = order
            if (order == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(order)
            }

            val pageCount = pageCount
            if (pageCount == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(pageCount)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Item> {
                override fun createFromParcel(parcel: Parcel): Item = Item(
                        parcel.readString(),
                        parcel.readString(),
                        when (parcel.readInt()) {
                            0 -> null
                            else -> parcel.readInt()
                        },
                        when (parcel.readInt()) {
                            // Reads in write order, so the order flag and value come before
                            // pageCount's; the ints 1, 2, 0 give order 2 and a null pageCount.
                            0 -> null
                            else -> parcel.readInt()
                        })

                override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
            }
        }

    }
}
