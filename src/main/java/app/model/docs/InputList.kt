/*
 * Gson model of an input list response: InputList wraps an optional list of InputItem, each
 * pairing a FormField with an is_secret flag. Equality and hashing cascade from the list to each
 * item and then to FormField, which compares only id and value.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2

class InputList(@SerializedName("data") val data: List<InputItem>? = null): RespCode() {

    class InputItem(@SerializedName("is_secret") val isSecret: Boolean = false,
                    @SerializedName("field") val field: FormField<*, *>? = null) {
        override fun toString() = "Item(isSecret=$isSecret, field=$field)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is InputItem) return false
            if (isSecret != other.isSecret) return false
            if (field != other.field) return false
            return true
        }

        override fun hashCode(): Int {
            var result = if (isSecret) 1 else 0
            // A null field hashes to 0, so an item with isSecret true and no field hashes to 31 *
            // 1 + 0 = 31.
            result = 31 * result + field.hashCode()
            return result
        }
    }

    override fun toString() = "InputList(data=$data)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InputList) return false
        if (data != other.data) return false
        return true
    }

    override fun hashCode(): Int {
        return data?.hashCode() ?: 0
    }
}
