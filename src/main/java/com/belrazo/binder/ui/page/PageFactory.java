/*
 * Factory contract that builds a PageView for a context and an integer page type.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

public abstract class PageFactory {

    public abstract PageView create(Context context, int type);
}
