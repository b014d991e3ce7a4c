/*
 * Base style block for a field's fieldSpecific part. The initializers supply full size, left label
 * alignment, a visible label and empty supporting text and placeholder when the JSON omits these
 * keys.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName
import com.google.gson.annotations.SerializedName as c_2

abstract class FieldStyle {
    @SerializedName("supporting") private val supporting: String? = ""
    @SerializedName("size") private val size: String? = "full"
    @SerializedName("labelAlignment") private val labelAlignment: String? = "left"
    @SerializedName("hideLabel") private var hideLabel: Boolean = false
    @SerializedName("placeholder") val placeholder: String? = ""
}
