/*
 * Converts one PDF form field into SVG tag strings. createSignatureFields dispatches on the
 * field's type label. Text, multiline and dropdown fields become a single textArea tag, and
 * checkboxes and radio buttons become one image tag per widget value. Any other type gives null.
 * Both builders write numbers with Locale.US, XML-escape names and export values, and mark every
 * tag with fromPDFForm="1".
 */
package app.util4

import app.chat.item.PdfFormData
import app.kit.ApplicationDelegate
import com.talmelor.pestdaily.R
import app.util2.StringUtil
import com.google.gson.Gson
import com.belrazo.util.Log
import xml.XmlEscape
import java.util.ArrayList
import java.util.Locale

class FormFieldSvgUtil {

    companion object Generator {
        /**
         * Emits one self-closing image tag per entry in fieldSpecific.values; a null fieldSpecific
         * or a null values list gives an empty list.
         */
        private fun buildCheckboxSvgs(data: PdfFormData.Field): List<String> {
            val checkboxSvgList: MutableList<String> = ArrayList()
            val elements = data.fieldSpecific
            elements?.also { element ->
                element.values.orEmpty().forEach { signElementProp ->
                    val checkboxSvg: StringBuffer = StringBuffer()
                    // Locale.US keeps a dot as the decimal separator, and %f prints six decimals,
                    // so a left of 12.5 becomes x="12.500000". The rotation is always written as
                    // zero degrees around the origin.
                    checkboxSvg.append(
                        String.format(
                            Locale.US,
                            "<image x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" " +
                                "preserveAspectRatio=\"none\" transform=\"rotate(%d, %d, %d)\" ",
                            signElementProp.left,
                            signElementProp.top,
                            signElementProp.width,
                            signElementProp.height,
                            0,
                            0,
                            0
                        )
                    )
                    // Optional attributes are added only when the value is non-null. Name and
                    // export value pass through XmlEscape so that quotes or ampersands in them
                    // cannot break the attribute.
                    signElementProp.flags?.also { flag ->
                        checkboxSvg.append("fieldFlags=\"${flag}\" ")
                    }
                    checkboxSvg.append("fromPDFForm=\"1\" ")
                    signElementProp.name?.also { name ->
                        checkboxSvg.append("fieldName=\"${XmlEscape.escape(name)}\" ")
                    }
                    signElementProp.exportValue?.also { value ->
                        checkboxSvg.append("fieldExportValue=\"${XmlEscape.escape(value)}\" ")
                    }
                    checkboxSvg.append("xlink:href=\"")
                    checkboxSvg.append("")
                    checkboxSvg.append("\" ")
                    // Writes an initial sign-checkbox-value of 0 for the checkbox and radio type
                    // labels.
                    if (data.type == FormFieldType.FORM_FIELD_TYPE_CHECKBOX.label
                        || data.type == FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.label) {
                        checkboxSvg.append("sign-checkbox-value=\"0\" ")
                    }
                    checkboxSvg.append("/>")
                    Log.d("Form2SignSvgUtil", "checkboxSvg=$checkboxSvg")
                    val checkboxSvgStr = checkboxSvg.toString()
                    checkboxSvgList.add(checkboxSvgStr)
                }
            }

            return checkboxSvgList
        }

        /**
         * Builds a single textArea tag from the first entry of fieldSpecific.values only, ignoring
         * any further entries. A null fieldSpecific returns an empty string, while an empty values
         * list makes the [0] index throw.
         */
        private fun buildTextAreaSvg(data: PdfFormData.Field): String {
            val elements = data.fieldSpecific
            elements?.also { element ->
                val svgString = StringBuffer()
                val currentValue =
                    if (StringUtil.isEmpty(element.values.orEmpty()[0].value)) {
                        ""
                    } else {
                        element.values.orEmpty()[0].value
                    }
                // A field that carries an options list gets the select prompt; a field without
                // options gets the enter-text prompt.
                val placeholder =
                    if (element.options == null) {
                        ApplicationDelegate.getStringResource(R.string.Please_enter_text)
                    } else {
                        ApplicationDelegate.getStringResource(R.string.Please_select)
                    }
                // Same Locale.US %f formatting as the checkbox tags, with the geometry taken from
                // the first value.
                svgString.append(
                    String.format(
                        Locale.US,
                        "<textArea x=\"%f\" y=\"%f\" width=\"%f\" height=\"%f\" " +
                            "placeholder=\"%s\" ",
                        element.values.orEmpty()[0].left,
                        element.values.orEmpty()[0].top,
                        element.values.orEmpty()[0].width,
                        element.values.orEmpty()[0].height,
                        placeholder
                    )
                )
                element.options?.also {
                    // Serializes the option list to JSON with Gson and escapes it, so the JSON's
                    // double quotes survive inside the attribute value.
                    val itemsValue = XmlEscape.escape(Gson().toJson(data.fieldSpecific?.options))
                    svgString.append("options=\"${itemsValue}\" ")
                }
                element.values.orEmpty()[0].flags?.also { flag ->
                    svgString.append("fieldFlags=\"${flag}\" ")
                }
                svgString.append("fromPDFForm=\"1\" ")
                element.values.orEmpty()[0].name?.also { name ->
                    svgString.append("fieldName=\"${XmlEscape.escape(name)}\" ")
                }
                element.values.orEmpty()[0].exportValue?.also { value ->
                    svgString.append("fieldExportValue=\"${XmlEscape.escape(value)}\" ")
                }

                // Fixed styling: black fill, no stroke, sans-serif at size 9, with weight, style
                // and alignment left blank.
                svgString.append("style=\"fill:rgb(0,0,0);stroke:none;stroke-width:0.0px;stroke-opacity:1.000000;" +
                    "font-family:sans-serif;font-weight:;font-style:;font-size:9;vertical-align:;text-align:\"")
                // The element is closed with an empty body rather than self-closed.
                svgString.append(">")
                svgString.append("</textArea>")
                Log.d("Form2SignSvgUtil", "TextSvg=$svgString")
                return svgString.toString()
            }

            return ""
        }

        /**
         * Builds the SVG tags for a form field.
         *
         * @return the tags, or null for an unsupported field type
         */
        fun createSignatureFields(data: PdfFormData.Field): List<SignatureFieldData>? {
            // Result rules: a text type yields one entry with type 90, whose tag is empty when
            // fieldSpecific is null. Checkbox and radio yield one entry with type 100 per widget,
            // possibly none. A null type or any other label, including the Signature label, falls
            // through to null.
            val list: MutableList<SignatureFieldData> = ArrayList()
            val formType: String? = data.type
            when (formType) {
                FormFieldType.FORM_FIELD_TYPE_SINGLE_TEXT.label,
                FormFieldType.FORM_FIELD_TYPE_MULTILINE_TEXT.label,
                FormFieldType.FORM_FIELD_TYPE_CHOICE.label -> {
                    list.add(
                        SignatureFieldData(
                            90,
                            buildTextAreaSvg(data)
                        )
                    )
                    return list
                }
                FormFieldType.FORM_FIELD_TYPE_CHECKBOX.label,
                FormFieldType.FORM_FIELD_TYPE_RADIO_BUTTON.label -> {
                    val checkboxList = buildCheckboxSvgs(data)
                    checkboxList.forEach { item ->
                        list.add(
                            SignatureFieldData(
                                100,
                                item
                            )
                        )
                    }
                    return list
                }
            }
            return null
        }
    }

    /**
     * Maps each field type to the label compared against PdfFormData.Field.type; the match is an
     * exact, case-sensitive string comparison.
     */
    enum class FormFieldType(val label: String) {
        FORM_FIELD_TYPE_RADIO_BUTTON("SingleSelection"),
        FORM_FIELD_TYPE_CHECKBOX("MultiSelection"),
        FORM_FIELD_TYPE_MULTILINE_TEXT("MultiLineText"),
        FORM_FIELD_TYPE_SINGLE_TEXT("SingleLineText"),
        FORM_FIELD_TYPE_CHOICE("DropdownList"),
        FORM_FIELD_TYPE_SIGNATURE("Signature");
    }

    /**
     * Pairs a tag-type code with the SVG markup that createSignatureFields built for it.
     */
    data class SignatureFieldData(val dataType: Int, val svgTag: String)
}
