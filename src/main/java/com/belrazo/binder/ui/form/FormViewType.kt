/*
 * Decides which page FormFragment loads; only FORM_FILLING opens the fill URL.
 */
package com.belrazo.binder.ui.form

enum class FormViewType {
    TEMPLATE_PREVIEW,
    FORM_PREVIEW,
    FORM_FILLING,
    RESPONSE
}
