/*
 * Generic form field filled by Gson, with V as the value type and S as the style block, for
 * example String and DropdownSpecific. Callers read through the type, id, label and value
 * accessors, and only value is writable. Equality uses only id and value, so fields differing in
 * label or style compare equal.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2

abstract class FormField<V,S>: Cloneable {
    @SerializedName("type") val fieldType: String? = null
    @SerializedName("id") val fieldId: String? = null
    @SerializedName("label") val fieldLabel: String? = null
    @SerializedName("value") var fieldValue: V? = null
    @SerializedName("fieldSpecific") val fieldSpecific: S? = null

    /** The names callers read the fields under. */
    val type: String? get() = fieldType
    val id: String? get() = fieldId
    val label: String? get() = fieldLabel
    var value: V?
        get() = fieldValue
        set(value) {
            fieldValue = value
        }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FormField<*, *>) return false
        if (fieldId != other.fieldId) return false
        if (fieldValue != other.fieldValue) return false
        return true
    }

    override fun hashCode(): Int {
        // A null id and a null value each hash to 0.
        return 31 * fieldId.hashCode() + fieldValue.hashCode()
    }
}
