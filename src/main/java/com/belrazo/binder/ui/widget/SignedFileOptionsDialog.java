/*
 * Shows a two-item list dialog and reports the tapped item to the listener as file or signature.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.res.StringRes;

/**
 * Asks how a signed file is opened: as the file itself or as its signature.
 */
public class SignedFileOptionsDialog {

    public interface OnOptionSelectedListener {
        void onOpenAsFile();

        void onOpenAsSignature();
    }

    private final Context context;
    private OnOptionSelectedListener listener;

    public SignedFileOptionsDialog(Context context) {
        this.context = context;
    }

    public void setListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (context == null) {
            return;
        }
        CharSequence[] items = {context.getString(StringRes.open), context.getString(StringRes.signature)};
        // The listener is read at tap time, so one set after show still gets the choice; a null
        // listener drops it.
        new MaterialAlertDialogBuilder(context).setItems(items, (dialog, which) -> {
            if (listener == null) {
                return;
            }
            // Index 0 is the first item, open; any other index is the signature item.
            if (which == 0) {
                listener.onOpenAsFile();
            } else {
                listener.onOpenAsSignature();
            }
        }).show();
    }
}
