/*
 * Declares adding and removing a listener keyed by an MxItem object.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.mxcb.MxItem

interface ControllerListener {
    fun addListener(objectID: MxItem)

    fun removeListener(objectID: MxItem)
}
