/*
 * Filter predicate keeping only items equal to the captured item by ==.
 */
package com.belrazo.binder.ui.action

import app.model.BinderItem

internal class SameItemFilter(private val binder: BinderItem) : (BinderItem) -> Boolean {
    override fun invoke(it: BinderItem): Boolean {
        return it == binder
    }
}
