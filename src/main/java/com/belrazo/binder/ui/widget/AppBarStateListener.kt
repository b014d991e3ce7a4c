package com.belrazo.binder.ui.widget

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * Turns an app bar's offset changes into states: EXPANDED at offset 0, COLLAPSED at the full
 * scroll range, SCROLLING in between. onStateChanged is called on every offset change, with the
 * state the offset gives.
 */
abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {

    enum class AppBarState {
        EXPANDED, COLLAPSED, SCROLLING
    }

    final override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val state = when {
            verticalOffset == 0 -> AppBarState.EXPANDED
            abs(verticalOffset) >= appBarLayout.totalScrollRange -> AppBarState.COLLAPSED
            else -> AppBarState.SCROLLING
        }
        onStateChanged(appBarLayout, state)
    }

    abstract fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarState?)
}
