package com.belrazo.binder.ui.action

import app.model.Binder3

/**
 * Equality predicate against the given binder, using equals.
 */
internal class ItemEqualsPredicate(private val binder: Binder3) : (Binder3) -> Boolean {
    override fun invoke(it: Binder3): Boolean {
        return it == binder
    }
}
