package app.model.docs

import com.google.gson.annotations.SerializedName as c_2

/**
 * Defaults that apply when the input leaves a key out, for example size "full" and labelAlignment
 * "left".
 */
abstract class FieldStyle {
    @c_2("supporting") private val supporting: String? = ""
    @c_2("size") private val size: String? = "full"
    @c_2("labelAlignment") private val labelAlignment: String? = "left"
    @c_2("hideLabel") private var hideLabel: Boolean = false
    @c_2("placeholder") val placeholder: String? = ""
}
