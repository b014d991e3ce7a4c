/*
 * Keeps at most one progress dialog on screen at a time, tracked in two static fields: the dialog
 * and the context that showed it. Every public show variant funnels into showDialog, which first
 * dismisses any current dialog, refuses finishing activities, then builds a new ProgressDialog2
 * through createDialog, createDialogWithOptions and createDialogFull before showing it. Dismissal
 * goes through dismissDialog, either directly or through dismissForContext, which acts only when
 * the caller is the recorded owner. ProgressDialog2 inflates a fixed layout, hides the message
 * line when its text is empty, and applies its spinner flag to the progress bar whenever window
 * focus changes.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.util.Log;

import app.branding.OrgBranding;
import app.res.IdRes;
import app.res.LayoutRes;
import res.StyleRes;

public class ProgressDialogManager {
    private static final String TAG = "g";

    /**
     * Context that asked for the current dialog; compared by reference in dismissForContext and
     * cleared whenever the dialog is dismissed through this class.
     */
    private static Context ownerContext;

    /**
     * Currently shown {@link Dialog} with a progress indicator and a message.
     */
    private static ProgressDialog2 dialog;

    /**
     * Dismisses the dialog if it was shown for the given context.
     */
    public static void dismissForContext(Context context) {
        // Reference equality, so only the exact context object passed to showDialog matches. Both
        // fields are cleared here even if dismissDialog returned false because the dialog was no
        // longer showing, so a stale reference is dropped either way.
        if (ownerContext == context) {
            dismissDialog();
            ownerContext = null;
            dialog = null;
        }
    }

    /**
     * Dismiss currently shown dialog.
     */
    public static boolean dismissDialog() {
        // Returns true only when a showing dialog was dismissed. A dialog that exists but is not
        // showing is left in the fields, and any Throwable is logged and yields false with the
        // fields unchanged.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
                ownerContext = null;
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "dismiss() {}", t);
        }

        return false;
    }

    public static void showDialog(final Context owner, final CharSequence message,
                                  final CharSequence secondaryMessage,
                                  boolean isCancelable,
                                  final DialogInterface.OnCancelListener cancelListener) {
        // A null owner returns before the dismiss below, so an existing dialog stays up.
        if (owner == null) {
            return;
        }
        // Dismissing first keeps the single static slot from being overwritten while an older
        // dialog is still on screen.
        dismissDialog();
        if (owner instanceof Activity) {
            Activity activity = (Activity) owner;
            // A finishing activity gets no dialog; the owner is cleared so a later
            // dismissForContext with this activity does nothing.
            if (activity.isFinishing()) {
                ownerContext = null;
                Log.w(TAG, "{} destroyed", activity);
                return;
            }
        }
        if (owner != ownerContext) {
            ownerContext = owner;
        }

        dialog = ProgressDialog2.createDialog(owner,
                message, false, isCancelable,
                cancelListener);
        dialog.setMessage(message);

        // Empty or null secondary text leaves the secondary TextView as the layout defines it.
        if (!TextUtils.isEmpty(secondaryMessage)) {
            dialog.setSecondaryMessage(secondaryMessage);
        }

        dialog.show();
    }

    /**
     * Displays progress dialog to the user.<br>
     */
    public static void showDefault(Context owner) {
        // A null message makes setMessage hide the message TextView, so only the spinner shows;
        // the dialog is cancelable with no listener.
        showMessage(owner, null);
    }

    public static void showMessage(Context owner, CharSequence message) {
        showMessageWithListener(owner, message,
                true, null);
    }

    public static void showMessageWithListener(Context owner, CharSequence message,
                                               boolean isCancelable,
                                               final DialogInterface.OnCancelListener cancelListener) {
        showDialog(owner,
                message, null, isCancelable,
                cancelListener);
    }

    /**
     * Displays progress dialog to the user.<br>
     */
    public static void showCancelable(Context owner, final boolean cancelable) {
        // Like showDefault, but the caller decides whether back or outside taps cancel the dialog.
        showMessageWithListener(owner, null, cancelable, null);
    }

    public static void showCancelableWithListener(Context owner, final boolean cancelable,
                                                  final DialogInterface.OnCancelListener cancelOnCancelListener) {
        showMessageWithListener(owner, null,
                cancelable, cancelOnCancelListener);
    }

    /**
     * Dialog with a spinner, a message line and a secondary message line taken from a fixed
     * layout; it registers itself as its own dismiss, show and cancel listener.
     */
    protected static class ProgressDialog2
            extends Dialog
            implements
            DialogInterface.OnDismissListener,
            DialogInterface.OnShowListener,
            DialogInterface.OnCancelListener {
        private boolean spinnerVisible;

        public ProgressDialog2(Context context, int theme) {
            super(context, theme);
            initListeners();
        }

        private static ProgressDialog2 createDialogWithOptions(Context context,
                                                               CharSequence message,
                                                               final boolean progressVisible,
                                                               boolean isCancelable,
                                                               final DialogInterface.OnCancelListener cancelListener,
                                                               boolean spinnerVisible,
                                                               float textSizeSp

        ) {
            // Width and height of 0 mean the window keeps the size the theme and layout give it.
            return createDialogFull(context,
                    message,
                    progressVisible,
                    isCancelable,
                    cancelListener,
                    spinnerVisible, textSizeSp,
                    0, 0);
        }

        private static ProgressDialog2 createDialogFull(Context context,
                                                        CharSequence message,
                                                        final boolean progressVisible,
                                                        boolean isCancelable,
                                                        final DialogInterface.OnCancelListener cancelListener,
                                                        boolean spinnerVisible,
                                                        float textSizeSp,
                                                        int widthPx, int heightPx) {
            // The branding theme is wrapped around the caller's context so views in the layout
            // resolve attributes from it, while the dialog itself uses the progress dialog style.
            final ContextThemeWrapper wrapper = new ContextThemeWrapper(
                    context, OrgBranding
                    .getInstance()
                    .getThemeRes(context));

            final ProgressDialog2 result =
                    new ProgressDialog2(wrapper, StyleRes.progressDialogTheme);
            result.setSpinnerVisible(spinnerVisible);
            result.setTitle("");
            result.setContentView(LayoutRes.progressDialog);

            TextView tv = (TextView) result.findViewById(IdRes.progressMessage);
            // Only a positive size overrides the layout; createDialog passes 0, so the layout's
            // text size stays.
            if (textSizeSp > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            }
            result.setMessage(message);

            result.setCancelable(isCancelable);
            // Dialog keeps one cancel listener, so this replaces the dialog itself as listener set
            // in initListeners; a null cancelListener leaves no cancel callback.
            result.setOnCancelListener(cancelListener);

            result.getWindow().getAttributes()
                    .gravity = Gravity.CENTER;

            WindowManager.LayoutParams lp = result.getWindow().getAttributes();
            // Non-positive values keep the current layout params; for example widthPx 600 and
            // heightPx 0 sets only lp.width to 600 pixels.
            if (widthPx > 0) {
                lp.width = widthPx;
            }
            if (heightPx > 0) {
                lp.height = heightPx;
            }
            // Writing the params back applies the centred gravity set above together with any size
            // change.
            result.getWindow().setAttributes(lp);

            return result;
        }

        private void initListeners() {
            // Calls go to super so the dialog registers itself regardless of any later override of
            // these setters.
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            // Default is a visible spinner; createDialogFull may change it before the dialog is
            // shown.
            setSpinnerVisible(true);
        }

        public void setMessage(CharSequence message) {
            TextView tv = (TextView) findViewById(IdRes.progressMessage);
            // Null when no content view has been set yet, in which case the message is ignored.
            if (tv == null) {
                return;
            }

            findViewById(IdRes.progressBar).getVisibility();

            // Empty or null text removes the line entirely with GONE instead of leaving a blank
            // gap.
            if (!TextUtils.isEmpty(message)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(message);
            } else {
                tv.setVisibility(View.GONE);
            }
        }

        public void setSecondaryMessage(CharSequence secondaryMessage) {
            TextView tv = (TextView) findViewById(IdRes.progressSecondaryMessage);
            // Assumes the layout contains this view; the text is shown even when empty.
            tv.setText(secondaryMessage);
            tv.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            final View progress = findViewById(IdRes.progressBar);
            // The flag only reaches the view here, so a change to spinnerVisible takes effect the
            // next time the window gains or loses focus.
            if (!getSpinnerVisible()) {
                progress.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.VISIBLE);
            }
        }

        public boolean getSpinnerVisible() {
            return spinnerVisible;
        }

        public void setSpinnerVisible(boolean spinnerVisible) {
            this.spinnerVisible = spinnerVisible;
        }

        private static ProgressDialog2 createDialog(Context context,
                                                    CharSequence message,
                                                    final boolean progressVisible,
                                                    boolean isCancelable,
                                                    final DialogInterface.OnCancelListener cancelListener) {
            // Always requests a visible spinner and the layout's own text size.
            return createDialogWithOptions(context,
                    message,
                    progressVisible,
                    isCancelable,
                    cancelListener,
                    true,
                    0.f);
        }
    }


}
