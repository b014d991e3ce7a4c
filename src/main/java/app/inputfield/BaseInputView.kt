package app.inputfield

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Abstract base class for all input views.
 * Provides a common interface for change tracking and writing values back to the data.
 */
abstract class BaseInputView(
    context: Context
) : ConstraintLayout(context) {

    /**
     * Interface for listening to input changes.
     */
    fun interface OnInputChangedListener {
        /**
         * Carries no value; read hasChanges or hasText on the view for the new state.
         */
        fun onInputChanged()
    }

    /**
     * Optional; while null, changes are still tracked by hasChanges but not reported.
     */
    var onInputChangedListener: OnInputChangedListener? = null

    /**
     * Check if the field has been modified since the last recorded baseline.
     * @return true if the current value is different from the baseline value.
     */
    abstract fun hasChanges(): Boolean

    /**
     * Check if the field has text content.
     * @return true if the field contains text, false otherwise.
     */
    abstract fun hasText(): Boolean

    /**
     * Commit the current value to the source data object.
     */
    abstract fun commit()

    /**
     * Snapshot the current text as the baseline value for change tracking.
     */
    abstract fun snapshotText()
}
