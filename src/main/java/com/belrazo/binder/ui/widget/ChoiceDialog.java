/*
 * Shows a list dialog with two resource strings and a cancel button; the tapped index picks which
 * listener method runs.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talmelor.pestdaily.R;

/**
 * A dialog offering two choices; the caller's listener is told which one was picked.
 */
public class ChoiceDialog {

    public interface ChoiceListener {
        void onFirstChosen();

        void onSecondChosen();
    }

    private final Context context;
    /**
     * May stay null, and a pick is then ignored. It is read at tap time, so it can be set after
     * show.
     */
    private ChoiceListener listener;

    public ChoiceDialog(Context context) {
        this.context = context;
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setListener.
     */
    public void setChoiceListener(ChoiceListener listener) {
        setListener(listener);
    }

    public void show() {
        CharSequence[] choices = {
                context.getString(R.string.choice_dialog_first),
                context.getString(R.string.choice_dialog_second)
        };
        new MaterialAlertDialogBuilder(context)
                .setItems(choices, (dialog, which) -> {
                    if (listener == null) {
                        return;
                    }
                    // Index 0 is the first string; any other index calls onSecondChosen.
                    if (which == 0) {
                        listener.onFirstChosen();
                    } else {
                        listener.onSecondChosen();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
