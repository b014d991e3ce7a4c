package app.insets

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Hands a view the insets of the given types, both when insets are dispatched and on every frame
 * of an insets animation, to the apply function, which returns what is left of the window insets.
 * A view that fits system windows also gets its own handling of what the function returns.
 */
class InsetsApplier(
    private val fitsSystemWindows: Boolean,
    private val typeMask: Int,
    private val extraTypeMask: Int,
    private val apply: (View, WindowInsetsCompat, Insets) -> WindowInsetsCompat
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE), OnApplyWindowInsetsListener {

    private var view: View? = null

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        view = v
        return applyTo(v, insets)
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: MutableList<WindowInsetsAnimationCompat>
    ): WindowInsetsCompat {
        val v = view ?: return insets
        applyTo(v, insets)
        return insets
    }

    private fun applyTo(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val result = apply(v, windowInsets, windowInsets.getInsets(typeMask or extraTypeMask))
        return if (fitsSystemWindows) ViewCompat.onApplyWindowInsets(v, result) else result
    }
}
