package com.belrazo.binder.ui.common

import app.model.Folder

/**
 * Callbacks for folder list changes, additions, clicks and selections, covering single folders and
 * lists.
 */
interface ItemListener {
    fun onItemsChanged(items: List<Folder>)

    fun onItemClicked(item: Folder)

    fun onItemsAdded(items: List<Folder>)

    fun onItemAdded(item: Folder)

    fun onItemsSelected(items: List<Folder>)
}
