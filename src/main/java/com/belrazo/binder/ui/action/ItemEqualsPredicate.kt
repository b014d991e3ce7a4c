/*
 * Predicate that matches items equal to the captured one using ==.
 */
package com.belrazo.binder.ui.action

import app.model.BinderItem

internal class ItemEqualsPredicate(private val binder: BinderItem) : (BinderItem) -> Boolean {
    override fun invoke(it: BinderItem): Boolean {
        return it == binder
    }
}
