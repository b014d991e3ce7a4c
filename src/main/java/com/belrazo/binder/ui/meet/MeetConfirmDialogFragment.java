/*
 * Shows a confirmation dialog pinned to the bottom of the screen, takes its text from the argument
 * bundle, and passes clicks and cancellation back to the caller. In onViewCreated the arguments
 * choose one of three text modes: an approval request, a count message or a pair of messages. Each
 * mode also sets which of the approve and count layouts is visible. One shared click listener
 * serves both buttons and the count layout. It may be supplied before or after the view exists,
 * because it is applied at once when the views are already bound and applied again in
 * onViewCreated.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.UiUtils;

import app.kit.ApplicationDelegate;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

public class MeetConfirmDialogFragment extends DialogFragment {

    /**
     * The view fields stay null until onViewCreated, so setOnClickListener and the show methods
     * test for that before touching them.
     */
    private Button primaryButton;
    private Button secondaryButton;
    private TextView messageView;
    /**
     * Receives only cancel events; button clicks go through clickListener instead.
     */
    private ConfirmDialogListener listener;
    /**
     * Kept so that it can be attached in onViewCreated when it is set before the view is inflated.
     */
    private View.OnClickListener clickListener;
    private LinearLayout countLayout;
    private LinearLayout approveLayout;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setConfirmDialogListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // A non-null primaryButton means onViewCreated has already run and bound the other views,
        // so the listener must be applied here directly.
        if (primaryButton != null) {
            primaryButton.setOnClickListener(clickListener);
            secondaryButton.setOnClickListener(clickListener);
            countLayout.setOnClickListener(clickListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which happens after onCreate, so it is
        // called here. It asks for a dialog without a title area.
        super.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists only once the dialog has been created, so its placement is set
        // in onStart: full width, anchored to the bottom, and 144 dp tall converted to pixels for
        // the screen density.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 144f));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = (TextView) view.findViewById(IdRes.tv_message);
        primaryButton = (Button) view.findViewById(IdRes.btn_primary);
        secondaryButton = (Button) view.findViewById(IdRes.btn_secondary);
        countLayout = (LinearLayout) view.findViewById(IdRes.layout_count);
        approveLayout = (LinearLayout) view.findViewById(IdRes.layout_approve);
        Bundle bundle = getArguments();
        // With no arguments, none of the show methods runs and the message view keeps the text
        // from the layout.
        if (bundle != null){
            // showApprove true takes precedence over everything else. Otherwise a missing or empty
            // message2 selects the count form: for example, message2 null with count 3 calls
            // showCountMessage(message, 3), while a non-empty message2 calls showMessagePair.
            // Missing keys read as false and 0 by Bundle defaults.
            if (bundle.getBoolean("showApprove")) {
                showApproveMessage(bundle.getString("message"));
            } else if (TextUtils.isEmpty(bundle.getString("message2"))) {
                showCountMessage(bundle.getString("message"), bundle.getInt("count"));
            } else {
                showMessagePair(bundle.getString("message"), bundle.getString("message2"));
            }
        }
        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);
        countLayout.setOnClickListener(clickListener);
    }

    /**
     * Formats the approval string with the given name, shows the approve layout and hides the
     * count layout. It does nothing before the view is bound.
     */
    public void showApproveMessage(String name) {
        if (messageView != null) {
            messageView.setText(getString(StringRes.ask_for_approval_of_video, name));
            approveLayout.setVisibility(View.VISIBLE);
            countLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the count format string with message and count, and shows the count layout instead of
     * the approve one.
     */
    public void showCountMessage(String message, int count) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.VISIBLE);
            messageView.setText(ApplicationDelegate.getFormattedString(StringRes.allow_d_to_be, message, count));
        }
    }

    /**
     * Leaves the layouts in the same state as showCountMessage, but builds the text from a
     * two-string format.
     */
    public void showMessagePair(String message1, String message2) {
        if (messageView != null) {
            approveLayout.setVisibility(View.GONE);
            countLayout.setVisibility(View.VISIBLE);
            messageView.setText(ApplicationDelegate.getFormattedString(StringRes.Allow_s_to_s, message1, message2));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.meet_confirm_dialog, container, false);
    }

    /**
     * Called only from onCancel, as on back press or a touch outside; calling dismiss does not
     * reach it.
     */
    public interface ConfirmDialogListener {
        void onCancel();
    }

}
