/*
 * Base fragment that supplies a title. resolveTitle returns customTitle whenever hasCustomTitle is
 * set, even if customTitle is null, and otherwise falls back to defaultTitle.
 */
package app.ui.base

import android.os.Bundle

import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    // custom fragment title
    var customTitle: String? = null
    var hasCustomTitle: Boolean = false

    fun resolveTitle(): String? {
        return if (hasCustomTitle) customTitle else defaultTitle()
    }

    open fun defaultTitle(): String? = null

    /**
     * No-op hook that subclasses override to receive results.
     */
    open fun handleResult(requestCode: Int, resultCode: Int, data: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object;
}
