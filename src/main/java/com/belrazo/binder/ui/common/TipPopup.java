package com.belrazo.binder.ui.common;

/** A tip shown over the chat screen; the chat holds one but uses no member of it. */
public class TipPopup {
}
