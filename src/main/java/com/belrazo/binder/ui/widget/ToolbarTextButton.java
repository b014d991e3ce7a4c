package com.belrazo.binder.ui.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A borderless text button, used as a toolbar menu item's action view.
 */
public class ToolbarTextButton extends AppCompatButton {

    public ToolbarTextButton(Context context) {
        super(context, null, android.R.attr.borderlessButtonStyle);
    }
}
