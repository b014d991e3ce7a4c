package app.inputfield

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import app.model.docs.DropdownField
import com.talmelor.pestdaily.R

/**
 * A dropdown input field that displays a predefined list of options.
 * Features:
 * - AutoCompleteTextView with dropdown suggestions
 * - Change tracking for modification detection
 * - Data binding to DropdownField source object
 */
class DropdownInputView(
    context: Context
) : BaseInputView(context) {

    /**
     * Runs before the property initializers below; initViews only sets the lateinit views, which
     * those initializers leave alone.
     */
    init {
        initViews(context, null, 0)
    }

    private lateinit var textInputLayout: TextInputLayout
    private lateinit var editText: AutoCompleteTextView
    private var dropdownField: DropdownField? = null
    private var originalText: String? = null

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.view_input_dropdown, this)
        textInputLayout = findViewById(R.id.text_input_layout)
        editText = findViewById(R.id.text_input_edit_text)
    }

    /**
     * Bind dropdown field data to the view. Sets up options adapter and tracks original value.
     * @param data the DropdownField model containing options and current value
     * @param isDebug unused
     */
    fun bindData(data: DropdownField, isDebug: Boolean = false) {
        dropdownField = data

        textInputLayout.hint = data.label ?: ""
        // TYPE_NULL keeps the soft keyboard away, so the value is picked from the list rather than
        // typed.
        editText.inputType = InputType.TYPE_NULL

        // Set up dropdown options
        data.fieldSpecific?.options?.let { options ->
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, options)
            editText.setAdapter(adapter)
        }

        // Initialize text
        originalText = data.value ?: ""
        // A null value is baselined as an empty string, matching the empty field, so hasChanges
        // starts false.
        if (data.value != null) {
            // Passing false skips filtering, so setting the value does not pop up the suggestion
            // list.
            editText.setText(data.value, false)
        }

        // Track text changes
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Registered after the initial setText, so binding the value is not reported as a
            // change.
            override fun afterTextChanged(s: Editable?) {
                onInputChangedListener?.onInputChanged()
            }
        })
    }

    /**
     * Enable or disable the dropdown field. Propagates state to the input layout.
     * @param enabled true to enable, false to disable
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // The child layout keeps its own enabled state, so it is updated alongside this view.
        textInputLayout.isEnabled = enabled
    }

    /**
     * Check if the field value differs from the original text.
     * @return true if the current text is different from the initial value
     */
    override fun hasChanges(): Boolean =
        originalText != editText.text.toString()

    /**
     * Check if the dropdown field has any text content.
     * @return true if the dropdown contains text, false otherwise
     */
    override fun hasText(): Boolean =
        editText.text.isNotEmpty()

    /**
     * Commit the current text to the source DropdownField object.
     */
    override fun commit() {
        // Writes even an unchanged or empty value; a null original comes back as an empty string.
        dropdownField?.value = editText.text.toString()
    }

    /**
     * Record the current text as the baseline for change tracking.
     */
    override fun snapshotText() {
        // After this, hasChanges stays false until the text differs from what is here now.
        originalText = editText.text.toString()
    }
}
