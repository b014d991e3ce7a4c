package app.insets

import android.view.View
import androidx.core.view.ViewCompat

object InsetsUtils {
    /** Whether the view is set to fit system windows, that is to pad itself by the insets. */
    @JvmStatic
    fun isFitsSystemWindows(view: View): Boolean = ViewCompat.getFitsSystemWindows(view)
}
