/*
 * Binds a TextFieldSpec to an inflated text field. bindData fills the field and records its
 * starting text as the baseline, hasChanges compares the live text with that baseline, commit
 * writes the text back to the spec, and snapshotText resets the baseline.
 */
package app.inputfield

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import app.model.docs.TextFieldSpec
import com.talmelor.pestdaily.R

/**
 * A custom text input view component that wraps TextInputLayout with a TextInputEditText.
 * Handles hint, placeholder and length counter display, change tracking and data binding to TextFieldSpec.
 */
class TextInputView(
    context: Context
) : BaseInputView(context) {

    /**
     * This runs before the declarations below. The lateinit views keep what initViews sets because
     * they have no initializer, and the two nullable fields are then set to null.
     */
    init {
        initViews(context, null, 0)
    }

    private lateinit var textInputLayout: TextInputLayout
    private lateinit var editText: TextInputEditText
    private var textFieldSpec: TextFieldSpec? = null
    private var originalText: String? = null

    private fun initViews(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.view_input_text, this)
        textInputLayout = findViewById(R.id.text_input_layout)
        editText = findViewById(R.id.text_input_edit_text)
    }

    fun bindData(data: TextFieldSpec, isDebug: Boolean = false) {
        textFieldSpec = data

        textInputLayout.hint = data.label ?: ""

        textInputLayout.placeholderText = data.fieldSpecific?.placeholder ?: ""
        data.fieldSpecific?.let { textInputLayout.counterMaxLength = it.maxLength }
        // A debug binding adds a password-toggle end icon.
        if (isDebug) textInputLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

        // A null value becomes an empty baseline, so an untouched empty field reports no changes.
        originalText = data.value ?: ""
        if (data.value != null) editText.setText(data.value)

        // The watcher is registered after setText, so filling in the initial text does not notify
        // onInputChangedListener, but every later edit does.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                onInputChangedListener?.onInputChanged()
            }
        })
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        textInputLayout.isEnabled = enabled
    }

    /**
     * With baseline "abc", typing "abd" gives true; after snapshotText it gives false until the
     * next edit.
     */
    override fun hasChanges(): Boolean =
        originalText != editText.text.toString()

    override fun hasText(): Boolean =
        editText.text.toString().isNotEmpty()

    /**
     * Does nothing if bindData was never called.
     */
    override fun commit() {
        textFieldSpec?.value = editText.text.toString()
    }

    override fun snapshotText() {
        originalText = editText.text.toString()
    }
}
