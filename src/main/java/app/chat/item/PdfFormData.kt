package app.chat.item

/**
 * The form fields of a PDF page as stored in the page's card JSON (read with Gson): the page's
 * sections and their fields, each field with its type and its field-specific values.
 */
class PdfFormData {
    var formPage: FormPage? = null

    class FormPage {
        var sections: List<Section>? = null
    }

    class Section {
        var fields: List<Field>? = null
    }

    class Field {
        var type: String? = null
        var fieldSpecific: FieldSpecific? = null
    }

    class FieldSpecific {
        /** The checked state of a checkbox or radio field; null when the field has none. */
        var checked: Boolean? = null
        var values: List<Value>? = null
        /** The choices of a dropdown field; null when the field has none. */
        var options: List<String>? = null
    }

    /** One value of a field and where it stands on the page. */
    class Value {
        var value: String? = null
        var left: Float = 0f
        var top: Float = 0f
        var width: Float = 0f
        var height: Float = 0f
        /** The PDF field flags, the field's name and its export value; null when absent. */
        var flags: Int? = null
        var name: String? = null
        var exportValue: String? = null
    }
}
