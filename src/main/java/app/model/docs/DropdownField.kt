/*
 * A dropdown form field whose value is a String and whose style block adds Gson-mapped options and
 * a required flag. Equality and hashing of that block use only these two, not the inherited
 * FieldStyle properties.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2

class DropdownField: FormField<String, DropdownField.DropdownSpecific>() {
    class DropdownSpecific: FieldStyle() {
        @SerializedName("options") val options: List<String>? = null
        @SerializedName("required") private var required: Boolean = false

        override fun toString() = "Specific(options=$options, required=$required)"

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DropdownSpecific) return false
            if (options != other.options) return false
            if (required != other.required) return false
            return true
        }

        override fun hashCode(): Int {
            // Null options hash to 0, so null options with required true gives 31 * 0 + 1 = 1.
            return 31 * options.hashCode() + (if (required) 1 else 0)
        }
    }
}
