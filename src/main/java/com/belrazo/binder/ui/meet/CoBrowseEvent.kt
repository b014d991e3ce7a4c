/*
 * Carries one co-browse event: an int type and an optional value.
 */
package com.belrazo.binder.ui.meet

class CoBrowseEvent(val type: Int, val value: Any?) {

    companion object
}
