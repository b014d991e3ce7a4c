/*
 * Edits a description in a dialog. newInstance stores the text in the arguments, and
 * onCreateDialog shows it in a six-line EditText with the cursor at its end. OK hands the edited
 * text to the listener's saveDraft and hides the keyboard; Cancel only hides the keyboard. The
 * listener is a plain field set through setListener and is not kept in the arguments, so a
 * recreated dialog has no listener until it is set again.
 */
package com.belrazo.binder.ui.chat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.UiUtils;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class DescriptionDialog extends DialogFragment {
    private ChatPresenter listener;

    public static DescriptionDialog newInstance(String description) {
        DescriptionDialog fragment = new DescriptionDialog();
        Bundle args = new Bundle();
        // Keeping the text in the arguments lets it survive fragment recreation, unlike the
        // listener.
        args.putString("description", description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.Error);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(LayoutRes.edittext, null);
        EditText editText = dialogView.findViewById(IdRes.edittext);
        editText.setMinLines(6);
        // A missing argument yields an empty string, in which case no selection is set.
        String description = super.getArguments().getString("description", "");
        editText.setText(description);
        if (!TextUtils.isEmpty(description)) {
            editText.setSelection(description.length());
        }
        builder.setView(dialogView);

        builder.setPositiveButton(StringRes.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Without a listener, the edited text is dropped.
                if (listener != null) {
                    listener.saveDraft(editText.getText().toString());
                }
                UiUtils.hideKeyboardForView(getActivity(), editText);
            }
        });

        builder.setNegativeButton(StringRes.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                UiUtils.hideKeyboardForView(getActivity(), editText);
            }
        });
        return builder.create();
    }

    public void setListener(ChatPresenter listener) {
        this.listener = listener;
    }
}
