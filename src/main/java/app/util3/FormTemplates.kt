/*
 * Works out the displayed text of a form field. It finds the field's template row (a DdrItem) on
 * the current signature page of an annotation shape, then replaces each ${name} placeholder with
 * the value of the matching variable from AnnotationState. The static entry points all delegate to
 * one shared FormResolver. Each call looks up the shape again through loadElementRows. It also
 * reads AnnotationState's isLocked, mode and items at the moment of substitution, so results
 * depend on that global state when the call runs.
 */
package app.util3

import app.annotation.AnnotationState
import app.meet3.Variables
import app.model.DdrItem
import app.model.Element
import app.model.Page
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object FormTemplates {

    @JvmField
    val resolver = FormResolver()

    @JvmStatic
    fun getVariableMap(
        id: String,
        originalLabel: String,
        elementId: String?,
        content: String?
    ): Map<String, List<Variables>> =
        resolver.buildVariableMap(id, originalLabel, elementId, content)

    @JvmStatic
    fun resolveFieldValue(
        id: String,
        content: String?,
        elementId: String?
    ): String =
        resolver.resolveValue(id, content, elementId)

    @JvmStatic
    fun matchesElement(
        id: String?,
        elementId: String?
    ): Boolean =
        resolver.hasElementId(id, elementId)

    class FormResolver {

        private fun formatVariableValue(variable: Variables): String {
            // Formats a value by variable type. If parsing fails in the date, phone or currency
            // branch, the raw string_value is returned.
            return when (variable.type) {
                "form.Date" -> {
                    val cd = variable.custom_data
                    // A date without custom data is returned unformatted.
                    if (cd.isNullOrEmpty()) return variable.string_value
                    try {
                        val obj = JSONObject(variable.string_value)
                        val timestamp = obj.optLong("timestamp")
                        // A missing or zero timestamp yields an empty string.
                        if (timestamp == 0L) return ""
                        val cdObj = JSONObject(variable.custom_data)
                        val dateFormat = cdObj.optString("dateFormat")
                        // "ll" maps to "MMM dd,yyyy". Other patterns only have "DD" turned into
                        // "dd", so "MM/DD/yyyy" becomes "MM/dd/yyyy". Formatting uses the default
                        // locale and time zone.
                        var jdf = if (dateFormat == "ll") "MMM dd,yyyy" else dateFormat.replace("DD","dd")
                        val sdf = SimpleDateFormat(jdf)
                        sdf.format(Date(timestamp))
                    } catch (ex: Exception) {
                        variable.string_value
                    }
                }
                "form.PhoneNumber" -> {
                    try {
                        val obj = JSONObject(variable.string_value)
                        val number = obj.optString("number")
                        val phoneNumber = obj.optString("phoneNumber")
                        // The first character of number is dropped, so number "+1" with
                        // phoneNumber "5551234" gives "1# 5551234". An empty number makes
                        // substring throw, and the catch then returns the raw value.
                        if (phoneNumber.isNullOrEmpty()||phoneNumber == "null") "" else (number.substring(1) + "# " + phoneNumber)
                    } catch (ex: Exception) {
                        variable.string_value
                    }
                }
                "form.Currency" -> {
                    try {
                        val obj = JSONObject(variable.string_value)
                        obj.optString("amount")
                    } catch (ex: Exception) {
                        variable.string_value
                    }
                }
                "form.Address.countryCode" -> {
                    val countryCode = variable.string_value
                    // Turns a country code into the country's display name, so "DE" shows as
                    // "Germany" on an English device.
                    if (countryCode.isNullOrEmpty()) "" else Locale(
                        Locale.getDefault().language,
                        countryCode
                    ).displayCountry
                }
                else -> variable.string_value
            }
        }

        // Returns null when AnnotationState has no shape for elementId. Otherwise it builds a Page
        // for the element's current signature page and returns that page's rows.
        private fun loadElementRows(elementId: String): List<DdrItem>? {
            val vb = AnnotationState.getInstance().findShape(elementId) ?: return null
            val element = Element()
            element.id = elementId
            element.objectId = vb.objectId
            val title = Page()
            title.id = element.getCurrentSignaturePage()
            title.objectId = element.objectId
            return title.ddrs
        }

        // Returns the names found inside ${...} placeholders of the value
        fun extractPlaceholders(ddrValue: String): List<String> {
            // For "a ${x} b ${y}" the result is ["x", "y"]. An empty "${}" yields "".
            val regex = "\\$\\{([^}]*)\\}".toRegex()
            return regex.findAll(ddrValue).map {
                it.value.removePrefix("\${").removeSuffix("}")
            }.toList()
        }

        // Returns a map with exactly one entry: the resulting text, mapped to the variables whose
        // placeholders were left in place. Each early exit maps originalLabel to an empty list.
        fun buildVariableMap(
            id: String,
            originalLabel: String,
            elementId: String?,
            content: String?
        ): Map<String, List<Variables>> {
            val map = mutableMapOf<String, List<Variables>>()
            if (id.isEmpty()) {
                map[originalLabel] = ArrayList()
                return map
            }
            val list = if (elementId != null) loadElementRows(elementId) else null
            if (list.isNullOrEmpty()) {
                map[originalLabel] = ArrayList()
                return map
            }
            val ddr = list.find { it.id == id } ?: run {
                map[originalLabel] = ArrayList()
                return map
            }
            var ddrValue = ddr.value
            // In mode 3, non-empty content is returned as the key unchanged, without substitution.
            if (!content.isNullOrEmpty() && AnnotationState.getInstance().mode == 3) {
                map[content] = ArrayList()
                return map
            }
            if (ddrValue.isNullOrEmpty()) {
                map[originalLabel] = ArrayList()
                return map
            }
            val variableList = AnnotationState.getInstance().items
            val list2 = mutableListOf<Variables>()
            for (key in extractPlaceholders(ddrValue)) {
                // Names with no matching variable are skipped, and their placeholder stays in the
                // text.
                val variable = variableList?.firstOrNull { it.name == key } ?: continue
                val placeholder = "\${$key}"
                // If locked, the placeholder is removed. In mode 3 a resolved variable is filled
                // in. In mode 2 a resolved variable is filled in and an unresolved one is removed.
                // Any other case keeps the placeholder and collects the variable. For example, "Hi
                // ${name}" in mode 1, unlocked, gives {"Hi ${name}": [name]}.
                if (AnnotationState.getInstance().isLocked) {
                    ddrValue = ddrValue.replace(placeholder, "")
                } else if (AnnotationState.getInstance().mode == 3 && variable.resolved) {
                    ddrValue = ddrValue.replace(placeholder, formatVariableValue(variable))
                } else if (AnnotationState.getInstance().mode == 2) {
                    ddrValue = if (variable.resolved)
                        ddrValue.replace(placeholder, formatVariableValue(variable))
                    else
                        ddrValue.replace(placeholder, "")
                } else {
                    list2.add(variable)
                }
            }
            // replace() substitutes every occurrence at once. A name repeated in the template is
            // collected once per occurrence.
            map[ddrValue] = list2
            return map
        }

        // Non-empty content wins, unless it is the literal string "null". Otherwise the row's
        // template is filled in, and an empty string is returned when the shape, row or value is
        // missing.
        fun resolveValue(id: String, content: String?, elementId: String?): String {
            if (!content.isNullOrEmpty() && content!="null") return content
            if (elementId == null) {
                return ""
            }
            val list = loadElementRows(elementId)
            if (list == null) {
                return ""
            }
            val ddr = list.find { it.id == id } ?: return ""
            val ddrValue = ddr.value ?: return ""
            var result = ddrValue
            val variableList = AnnotationState.getInstance().items
            for (key in extractPlaceholders(ddrValue)) {
                val variable =
                    variableList?.firstOrNull { it.name == key }
                // An unknown name keeps its placeholder. A locked state, an empty value or an
                // unresolved variable removes it. Otherwise the formatted value goes in, so
                // "Total: ${amt}" with a Currency value {"amount":"12.50"} becomes "Total: 12.50".
                result =
                    if (variable == null) {
                        result
                    } else if (AnnotationState.getInstance().isLocked) {
                        result.replace("\${$key}", "")
                    } else if (variable.string_value.isNullOrEmpty() || !variable.resolved)
                        result.replace("\${$key}", "")
                    else result.replace("\${$key}", formatVariableValue(variable))
            }
            return result
        }

        // True only when both ids are non-null, the shape exists, and its current page has a row
        // with this id.
        fun hasElementId(id: String?, elementId: String?): Boolean {
            if (elementId == null) {
                return false
            }
            if (id == null) {
                return false
            }
            val list = loadElementRows(elementId) ?: return false
            return list.find { it.id == id } != null
        }
    }
}
