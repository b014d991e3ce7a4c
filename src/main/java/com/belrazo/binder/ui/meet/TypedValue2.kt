package com.belrazo.binder.ui.meet

class TypedValue2(val type: Int, val value: Any?) {

    companion object
}
