package com.belrazo.binder.ui.common;

/** View helper the chat screen holds; it uses no member of it. */
public class ViewHelper {
}
