/*
 * Parses a Gson response listing signers, and lets each signer be turned back into JSON or passed
 * between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must use
 * the same field order: four strings, then a presence flag with an optional routing order, then
 * clientUserId, then disabled as an int. Any change to the fields has to be made in both places,
 * or the values read back will shift.
 */
package app.model.docs

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class DSRecipientList(
        @SerializedName("data")
        val data: Data? = null) : RespCode() {

    data class Data(
            @SerializedName("signers")
            val signers: List<Item>? = null)

    data class Item(
            @SerializedName("recipient_id")
            var recipientId: String? = null,
            @SerializedName("role_name")
            var roleName: String? = null,
            @SerializedName("name")
            var name: String? = null,
            @SerializedName("email")
            var email: String? = null,
            @SerializedName("routing_order")
            var order: Int? = null,
            @SerializedName("client_user_id")
            var clientUserId: String? = null,
            var disabled: Boolean = false) : Parcelable {
        /**
         * Uses the same keys as the Gson mapping but leaves out disabled; a null field removes its
         * key, because JSONObject.put drops null values.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            jsonObject.put("recipient_id", recipientId)
            jsonObject.put("role_name", roleName)
            jsonObject.put("name", name)
            jsonObject.put("email", email)
            jsonObject.put("routing_order", order)
            jsonObject.put("client_user_id", clientUserId)
            return jsonObject
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(recipientId)
            out.writeString(roleName)
            out.writeString(name)
            out.writeString(email)
            // Nullable int is written as a presence flag followed by the value
            val order = order
            if (order == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(order)
            }
            out.writeString(clientUserId)
            // disabled is stored as 1 or 0, and createFromParcel treats any nonzero value as true.
            out.writeInt(when (disabled) {
                true -> 1
                false -> 0
            })
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Item> {
                override fun createFromParcel(parcel: Parcel): Item = Item(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        when (parcel.readInt()) {
                            // A flag of 0 means order was null and no value follows; otherwise the
                            // next int is the routing order, so the ints 1 then 3 give order 3.
                            0 -> null
                            else -> parcel.readInt()
                        },
                        parcel.readString(),
                        when (parcel.readInt()) {
                            0 -> false
                            else -> true
                        })

                override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
            }
        }
    }
}
