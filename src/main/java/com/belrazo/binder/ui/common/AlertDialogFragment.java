/*
 * Builds a Material alert inside a DialogFragment. Builder packs the texts, button labels and an
 * optional positive-button colour into the arguments bundle, and onCreateDialog rebuilds the alert
 * from that bundle each time the dialog is created. The fragment is the click listener for every
 * button and forwards each click to the builder's listener or to a host found by host(). Dismissal
 * and the custom view are served only by hosts, looked up in the same order.
 */
package com.belrazo.binder.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * An alert that survives configuration changes. Its texts travel in the arguments; button clicks go to
 * the listener given to the builder, else to the first of the target fragment, the parent fragment and
 * the activity that is an {@link OnButtonClickListener}, which tell dialogs apart by their tags. A host
 * that is a {@link CustomViewProvider} may put its own view into the alert.
 */
public class AlertDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    /**
     * Each method receives the dialog itself, so a host serving several alerts can tell them apart
     * by their fragment tags.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(AlertDialogFragment dialog);

        void onNegativeButtonClick(AlertDialogFragment dialog);

        void onNeutralButtonClick(AlertDialogFragment dialog);
    }

    public interface CustomViewProvider {
        View onCreateCustomView(AlertDialogFragment dialog);
    }

    /**
     * Found only among the hosts; the builder has no way to set one.
     */
    public interface OnDismissListener {
        void onDialogDismissed(AlertDialogFragment dialog);
    }

    /**
     * Argument keys. Extras given to setArguments go into the same bundle, so an extra with one of
     * these names overwrites the alert's own value.
     */
    private static final String TITLE = "alert_title";
    private static final String MESSAGE = "alert_message";
    private static final String POSITIVE = "alert_positive";
    private static final String NEGATIVE = "alert_negative";
    private static final String NEUTRAL = "alert_neutral";
    private static final String POSITIVE_COLOR = "alert_positive_color";

    /**
     * Set only by Builder.create and not kept in the arguments. An alert the system recreates
     * after a configuration change therefore has null here and falls back to the hosts.
     */
    private OnButtonClickListener listener;
    private View contentView;

    /**
     * Returns the first object of the given type in the order target fragment, parent fragment,
     * activity, or null if none matches.
     */
    private Object host(Class<?> type) {
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return target;
        }
        if (type.isInstance(getParentFragment())) {
            return getParentFragment();
        }
        return type.isInstance(getActivity()) ? getActivity() : null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(args.getCharSequence(TITLE))
                .setMessage(args.getCharSequence(MESSAGE));
        // Only labels present in the arguments get a button, and every button uses this fragment
        // as its click listener.
        if (args.containsKey(POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(POSITIVE), this);
        }
        if (args.containsKey(NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(NEGATIVE), this);
        }
        if (args.containsKey(NEUTRAL)) {
            builder.setNeutralButton(args.getCharSequence(NEUTRAL), this);
        }
        // The host is asked again each time the dialog is created, so a recreated alert gets a
        // fresh custom view and contentView is replaced.
        CustomViewProvider provider = (CustomViewProvider) host(CustomViewProvider.class);
        contentView = provider != null ? provider.onCreateCustomView(this) : null;
        if (contentView != null) {
            builder.setView(contentView);
        }
        AlertDialog dialog = builder.create();
        if (args.containsKey(POSITIVE_COLOR)) {
            // AlertDialog buttons exist only once the dialog is shown, so the stored colour is
            // applied in the show listener.
            dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(args.getInt(POSITIVE_COLOR)));
        }
        return dialog;
    }

    /** The host's custom view, or null. */
    public View getContentView() {
        return contentView;
    }

    /** Enables the positive button of the shown dialog. */
    public void setConfirmEnabled(boolean enabled) {
        // Does nothing while no dialog exists, for example before onCreateDialog has run.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The builder's listener wins over any host. With neither, the click is ignored, while the
        // alert still closes as alert buttons do by default.
        OnButtonClickListener l = listener != null ? listener : (OnButtonClickListener) host(OnButtonClickListener.class);
        if (l == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            l.onPositiveButtonClick(this);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            l.onNegativeButtonClick(this);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            l.onNeutralButtonClick(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the superclass has handled the dismiss, and looks only among the hosts.
        OnDismissListener l = (OnDismissListener) host(OnDismissListener.class);
        if (l != null) {
            l.onDialogDismissed(this);
        }
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private OnButtonClickListener listener;
        private Fragment target;
        /**
         * Alerts are cancelable unless setCancelable(false) is called.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Stores the label. A non-null listener replaces the one held and a null one keeps it:
         * positive with L1, then negative with null, leaves L1 serving both buttons.
         */
        private Builder button(String key, CharSequence text, OnButtonClickListener l) {
            args.putCharSequence(key, text);
            if (l != null) {
                listener = l;
            }
            return this;
        }

        public Builder setTitle(int textId) {
            return setTitle(context.getString(textId));
        }

        public Builder setTitle(CharSequence text) {
            args.putCharSequence(TITLE, text);
            return this;
        }

        public Builder setMessage(int textId) {
            return setMessage(context.getString(textId));
        }

        public Builder setMessage(CharSequence text) {
            args.putCharSequence(MESSAGE, text);
            return this;
        }

        public Builder setMessageText(CharSequence text) {
            return setMessage(text);
        }

        public Builder setPositiveButton(int textId, OnButtonClickListener l) {
            return setPositiveButton(context.getString(textId), l);
        }

        /**
         * The colour is stored first and applies only to the positive button's text.
         */
        public Builder setPositiveButton(int textId, OnButtonClickListener l, int color) {
            args.putInt(POSITIVE_COLOR, color);
            return setPositiveButton(textId, l);
        }

        public Builder setPositiveButton(CharSequence text, OnButtonClickListener l) {
            return button(POSITIVE, text, l);
        }

        public Builder setNegativeButton(int textId) {
            return setNegativeButton(textId, null);
        }

        public Builder setNegativeButton(int textId, OnButtonClickListener l) {
            return setNegativeButton(context.getString(textId), l);
        }

        public Builder setNegativeButton(CharSequence text, OnButtonClickListener l) {
            return button(NEGATIVE, text, l);
        }

        public Builder setNeutralButton(int textId, OnButtonClickListener l) {
            return setNeutralButton(context.getString(textId), l);
        }

        public Builder setNeutralButton(CharSequence text, OnButtonClickListener l) {
            return button(NEUTRAL, text, l);
        }

        public Builder setListener(OnButtonClickListener l) {
            listener = l;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Values for the host to read back from the dialog's arguments. */
        public Builder setArguments(Bundle extras) {
            // putAll copies the extras into the same bundle that holds the alert texts.
            args.putAll(extras);
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return setArguments(extras);
        }

        public Builder setTargetFragment(Fragment fragment) {
            target = fragment;
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArguments(args);
            dialog.setCancelable(cancelable);
            dialog.listener = listener;
            if (target != null) {
                // Request code 0 is used; the target is the first host that host() looks up.
                dialog.setTargetFragment(target, 0);
            }
            return dialog;
        }

        public AlertDialogFragment build() {
            return create();
        }
    }
}
