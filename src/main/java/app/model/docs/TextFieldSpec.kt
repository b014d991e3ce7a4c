/*
 * Input-box rule: a FormField typed String, with Specific holding its settings.
 */
package app.model.docs

import com.google.gson.annotations.SerializedName

/**
 * 输入框规则 组件
 */
open class TextFieldSpec : FormField<String, TextFieldSpec.Specific>() {

    /**
     * Keys missing from the JSON keep the defaults: length 1 to 20, editable.
     */
    data class Specific(
        @SerializedName("minLength") val minLength: Int = 1,
        @SerializedName("maxLength") val maxLength: Int = 20,
        @SerializedName("isProtected") val isProtected: Boolean = false,
        @SerializedName("readonly") val readonly: Boolean = false
    ) : FieldStyle() {

    }
}
