package com.belrazo.binder.ui.action

import app.model.Binder3

/**
 * Predicate that keeps only items equal to the given binder, using the binder's equals rather than
 * reference identity.
 */
internal class SameItemFilter(private val binder: Binder3) : (Binder3) -> Boolean {
    override fun invoke(it: Binder3): Boolean {
        return it == binder
    }
}
