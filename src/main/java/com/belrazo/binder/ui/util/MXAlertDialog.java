/*
 * Shows modal alert dialogs from any context by starting a dedicated host activity that carries a
 * DialogFragment. The static show methods pack the dialog type, title, message and button string
 * ids into intent extras, add the caller's callback to a shared static list, and put that
 * callback's hashCode in the intent. The activity's onCreate or onNewIntent hands the extras to an
 * AlertDialogFragment tagged with that hash. The fragment builds one of four dialog kinds, and
 * each button handler looks the callback up by hash, invokes it, finishes the host and drops the
 * callback and any custom view from the static registries.
 */
package com.belrazo.binder.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import app.util4.FragmentUtil;

import app.res.StringRes;

import app.kit.ApplicationDelegate;

import app.branding.OrgBranding;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MXAlertDialog extends AppCompatActivity {
    /**
     * Pending callbacks, matched by hashCode rather than identity, so when two registered
     * callbacks share a hash, findCallback resolves to whichever was added first. Entries stay
     * referenced here until removeCallback or dismissAlert takes them out.
     */
    private static Vector<AlertCallback> callbacks = new Vector<MXAlertDialog.AlertCallback>();
    private static final String MXALERTDIALOG_TAG = "MXAlertDialog";
    /**
     * Most recently created host activity; dismissAlert finishes it, and onDestroy clears it only
     * while it still points at the instance being destroyed.
     */
    private static MXAlertDialog activeInstance;
    /**
     * Views keyed by an int id that the custom-view and list dialogs read through
     * DIALOG_PARAM_CUSTOMIZE_VIEW_HASHID; dismissSelf removes them by the view's own hashCode.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();

    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Hash of the callback registered for this dialog; stays 0 when the intent carried none.
         * It is written to the saved state so a recreated fragment still finds its callback.
         */
        private int callbackHashId = 0;
        private AlertDialog alertDialog;
        private View customView;
        private View listCustomView;

        /**
         * Two-button confirm dialog: the positive button reaches onConfirm and the negative one
         * reaches onDone. getInt returns the default -1 when showTwoButtonDialog left the negative
         * id out, and -1 then selects StringRes.cancel as the label.
         */
        private Dialog createNegativeDialog(Bundle args) {
            String msg = args.getString(MXAlertDialog.DIALOG_PARAM_TITLE);
            String message = args.getString(MXAlertDialog.DIALOG_PARAM_MESSAGE);
            int positiveId = args.getInt(MXAlertDialog.DIALOG_PARAM_POSITIVE_MESSAGE);
            int negativeId = args.getInt(MXAlertDialog.DIALOG_PARAM_NEGATIVE_MESSAGE, -1);
            // Every builder here wraps the fragment's context in the theme resource returned by
            // OrgBranding, so the Material dialog is styled with that theme.
            int orgAccountStyleId = OrgBranding.getInstance().getThemeRes(requireContext());
            Context wrapContext = new ContextThemeWrapper(requireContext(), orgAccountStyleId);

            AlertDialog confirmDialog =
                    new MaterialAlertDialogBuilder(wrapContext).setMessage(message)
                            .setPositiveButton(ApplicationDelegate.getStringResource(positiveId), (dialog, which) -> onConfirmClick(dialog, which))
                            .setNegativeButton(ApplicationDelegate.getStringResource(negativeId == -1 ? StringRes.cancel : negativeId),
                                    (dialog, which) -> onNegativeClick(dialog, which)).create();

            // The title is applied only when non-empty, so a null or "" title leaves the dialog
            // untitled.
            if (!TextUtils.isEmpty(msg))
                confirmDialog.setTitle(msg);

            return confirmDialog;
        }

        /**
         * Dialog that shows a view looked up in customViews, with a caller-labelled positive
         * button reaching onConfirm and a fixed cancel button reaching onDone. With no view
         * registered under the id, the dialog has only buttons and an optional title.
         */
        private Dialog createCustomViewDialog(Bundle args) {
            String msg = args.getString(MXAlertDialog.DIALOG_PARAM_TITLE);
            int hid = getArguments().getInt(MXAlertDialog.DIALOG_PARAM_CUSTOMIZE_VIEW_HASHID);
            customView = customViews.get(hid);

            int positiveId = args.getInt(MXAlertDialog.DIALOG_PARAM_POSITIVE_MESSAGE);
            int orgAccountStyleId = OrgBranding.getInstance().getThemeRes(requireContext());
            Context wrapContext = new ContextThemeWrapper(requireContext(), orgAccountStyleId);
            alertDialog =
                    new MaterialAlertDialogBuilder(wrapContext)
                            .setPositiveButton(ApplicationDelegate.getStringResource(positiveId), (dialog, which) -> onCustomConfirmClick(dialog, which))
                            .setNegativeButton(StringRes.cancel, (dialog, which) -> onCustomCancelClick(dialog, which)).create();

            if (!TextUtils.isEmpty(msg))
                alertDialog.setTitle(msg);

            if (customView != null) {
                // Android refuses to add a view that already has a parent, so the view is detached
                // first. removeAllViews clears every child of that parent, not only this view.
                ViewParent parentView = customView.getParent();
                if (parentView instanceof ViewGroup)
                    ((ViewGroup) parentView).removeAllViews();
                alertDialog.setView(customView);
            }
            return alertDialog;
        }

        /**
         * List dialog whose items are string resource ids, resolved to text here. A tap reports
         * the chosen resource id, not its index, to ItemCallback.onItemSelected. Example: itemIds
         * [idA, idB] with the second row tapped gives which = 1, so onItemSelected(idB).
         */
        private Dialog createListDialog(Bundle args) {
            final ArrayList<Integer> itemIds = args.getIntegerArrayList(MXAlertDialog.DIALOG_PARAM_ITEMS);
            String msg = args.getString(MXAlertDialog.DIALOG_PARAM_TITLE);
            int hid = getArguments().getInt(MXAlertDialog.DIALOG_PARAM_CUSTOMIZE_VIEW_HASHID);
            listCustomView = customViews.get(hid);

            String items[] = new String[itemIds.size()];
            for (int i = 0; i < itemIds.size(); i++)
                items[i] = getString(itemIds.get(i));

            int orgAccountStyleId = OrgBranding.getInstance().getThemeRes(requireContext());
            Context wrapContext = new ContextThemeWrapper(requireContext(), orgAccountStyleId);
            alertDialog =
                    new MaterialAlertDialogBuilder(wrapContext)
                            .setItems(items, (dialog, which) -> onListItemClick(itemIds, dialog, which))
                            .setNegativeButton(getText(StringRes.cancel), (dialog, which) -> onListCancelClick(dialog, which)).create();

            // A registered view replaces the title bar entirely; otherwise the plain title is set,
            // even when it is null.
            if (listCustomView != null) {
                ViewParent parentView = listCustomView.getParent();
                if (parentView instanceof ViewGroup)
                    ((ViewGroup) parentView).removeAllViews();
                alertDialog.setCustomTitle(listCustomView);
            } else
                alertDialog.setTitle(msg);

            // Only list dialogs lock the orientation. Both list handlers unlock it before they
            // dispatch the callback.
            AndroidUtils.lockOrientation(true, getActivity());
            return alertDialog;
        }

        /**
         * Positive button of a message dialog; reports onDone because a plain message has no
         * confirm outcome.
         */
        private void onPositiveClick(DialogInterface dialog, int whichButton) {
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                MXAlertDialog.findCallback(callbackHashId).onDone();
            dismissSelf();
        }

        /**
         * The callback registered under this hash must be a ConfirmCallback for this cast to
         * succeed.
         */
        private void onConfirmClick(DialogInterface dialog, int whichButton) {
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                ((ConfirmCallback) MXAlertDialog.findCallback(callbackHashId)).onConfirm();
            dismissSelf();
        }

        /**
         * Negative button of the confirm dialog reports onDone, which distinguishes it from the
         * onConfirm path.
         */
        private void onNegativeClick(DialogInterface dialog, int whichButton) {
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                MXAlertDialog.findCallback(callbackHashId).onDone();
            dismissSelf();
        }

        /**
         * Same contract as onConfirmClick, for the custom-view dialog.
         */
        private void onCustomConfirmClick(DialogInterface dialog, int whichButton) {
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                ((ConfirmCallback) MXAlertDialog.findCallback(callbackHashId)).onConfirm();
            dismissSelf();
        }

        private void onCustomCancelClick(DialogInterface dialog, int whichButton) {
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                MXAlertDialog.findCallback(callbackHashId).onDone();
            dismissSelf();
        }

        /**
         * whichButton is the tapped row index; itemIds maps it back to the string resource id that
         * is reported.
         */
        private void onListItemClick(ArrayList<Integer> itemIds, DialogInterface dialog, int whichButton) {
            AndroidUtils.lockOrientation(false, getActivity());
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                ((ItemCallback) MXAlertDialog.findCallback(callbackHashId)).onItemSelected(itemIds.get(whichButton));
            dismissSelf();
        }

        /**
         * Cancel on the list dialog unlocks orientation and reports onDone, not a selection.
         */
        private void onListCancelClick(DialogInterface dialog, int whichButton) {
            AndroidUtils.lockOrientation(false, getActivity());
            if (MXAlertDialog.findCallback(callbackHashId) != null)
                MXAlertDialog.findCallback(callbackHashId).onDone();
            dismissSelf();
        }

        /**
         * Single-button message dialog; its positive button reaches onDone.
         */
        private Dialog createMessageDialog(Bundle args) {
            Log.d(MXALERTDIALOG_TAG, "createAlertDialog args=" + args);
            String msg = args.getString(MXAlertDialog.DIALOG_PARAM_MESSAGE);
            String title = args.getString(MXAlertDialog.DIALOG_PARAM_TITLE);
            int positiveId = args.getInt(MXAlertDialog.DIALOG_PARAM_POSITIVE_MESSAGE);
            int orgAccountStyleId = OrgBranding.getInstance().getThemeRes(requireContext());
            Context wrapContext = new ContextThemeWrapper(requireContext(), orgAccountStyleId);

            MaterialAlertDialogBuilder dlgBuilder = new MaterialAlertDialogBuilder(wrapContext).setMessage(msg);
            // 0 means no label was given: showMessage passes 0, and getInt returns 0 for an absent
            // key. In that case the platform OK string is used.
            if (positiveId == 0)
                positiveId = android.R.string.ok;
            dlgBuilder.setPositiveButton(getString(positiveId), (dlg, which) -> onPositiveClick(dlg, which));

            if (!TextUtils.isEmpty(title))
                dlgBuilder.setTitle(title);
            alertDialog = dlgBuilder.create();
            return alertDialog;
        }

        /**
         * Dispatches on the type stored under DIALOG_TYPE; a type outside the four constants
         * leaves result null and skips the key and cancel setup. Every built dialog is made
         * non-cancelable, with outside touches ignored, so the user can close it only through its
         * buttons and every such close runs a handler that calls dismissSelf.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstance) {
            int type = getArguments().getInt(MXAlertDialog.DIALOG_TYPE);

            Dialog result = null;
            Log.d(MXALERTDIALOG_TAG, "onCreateDialog args=" + getArguments());
            switch (type) {
                case MXAlertDialog.DIALOG_MESSAGE: {
                    result = createMessageDialog(getArguments());
                    break;
                }
                case MXAlertDialog.DIALOG_NEGATIVE: {
                    result = createNegativeDialog(getArguments());
                    break;
                }
                case MXAlertDialog.DIALOG_ITEMS: {
                    result = createListDialog(getArguments());
                    break;
                }
                case MXAlertDialog.DIALOG_CUSTOMIZE_VIEW: {
                    result = createCustomViewDialog(getArguments());
                    break;
                }
            }
            if (result != null) {
                result.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Consumes the release of an uncanceled back key so it cannot close the
                        // dialog; every other key event is passed on by returning false.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            return true;
                        }
                        return false;
                    }
                });
                result.setCanceledOnTouchOutside(false);
                result.setCancelable(false);
            }
            return result;
        }

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
            Log.d(MXALERTDIALOG_TAG, "showNormalDialog savedInstance=" + savedInstance);
            // restore data from saved instance
            if (savedInstance != null) {
                // get callback hash id
                callbackHashId = savedInstance.getInt(MXAlertDialog.EXTRA_CALLBACK_HASHID);
            }

            Bundle args = getArguments();
            if (args == null) {
                // finish ourselves
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // save callback hash id
            outState.putInt(MXAlertDialog.EXTRA_CALLBACK_HASHID, callbackHashId);
        }

        /**
         * Each handler calls this after invoking the callback, so removal happens only once the
         * callback has run. The host's onDestroy may also remove the same hash while finishing;
         * removeCallback checks first, so a second removal does nothing.
         */
        void dismissSelf() {
            // dismiss ourself
            getActivity().finish();
            // Passing 0 and 0 right after finish suppresses the exit animation, so the transparent
            // host disappears together with the dialog.
            getActivity().overridePendingTransition(0, 0);

            MXAlertDialog.removeCallback(callbackHashId);
            if (listCustomView != null)
                MXAlertDialog.removeCustomView(listCustomView.hashCode());
            if (customView != null)
                MXAlertDialog.removeCustomView(customView.hashCode());
        }

        public void setCallbackHashId(int callbackHashId) {
            this.callbackHashId = callbackHashId;
        }
    }

    /**
     * onDone is reported for the message dialog's positive button and for every negative or cancel
     * button.
     */
    public interface AlertCallback {
        void onDone();
    }

    /**
     * onConfirm is reported for the positive button of the confirm and custom-view dialogs.
     */
    public interface ConfirmCallback extends AlertCallback {
        void onConfirm();
    }

    /**
     * Receives the string resource id of the tapped list row.
     */
    public interface ItemCallback extends AlertCallback {
        void onItemSelected(int position);
    }

    /**
     * Values stored under DIALOG_TYPE and switched on in onCreateDialog.
     */
    private static final int DIALOG_MESSAGE = 0;
    private static final int DIALOG_NEGATIVE = 1;
    private static final int DIALOG_ITEMS = 2;
    private static final int DIALOG_CUSTOMIZE_VIEW = 3;

    /**
     * The host passes the whole intent extras bundle as fragment arguments, so the same keys serve
     * both the intent and the fragment.
     */
    public static final String EXTRA_CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";
    public static final String DIALOG_TYPE = "@alert_dialog_type@";
    public static final String DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
    public static final String DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
    public static final String DIALOG_PARAM_POSITIVE_MESSAGE = "@alert_dialog_param_positive_msg@";
    public static final String DIALOG_PARAM_NEGATIVE_MESSAGE = "@alert_dialog_param_negative_msg@";
    public static final String DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";

    public static final String DIALOG_PARAM_CUSTOMIZE_VIEW_HASHID = "@mxalertactivity_customize_view_hashid@";

    /**
     * Linear scan returning the first callback whose hashCode equals hashId, or null when none
     * matches.
     */
    private static AlertCallback findCallback(int hashId) {
        for (AlertCallback callback : callbacks) {
            if (callback.hashCode() == hashId)
                return callback;
        }
        return null;
    }

    /**
     * Vector.remove takes out the first element equal to the found callback.
     */
    private static void removeCallback(int hashId) {
        if (findCallback(hashId) != null)
            callbacks.remove(findCallback(hashId));
    }

    private static void removeCustomView(int hashId) {
        if (customViews != null)
            customViews.remove(hashId);
    }

    /**
     * call this if you want to close AlertDialog
     */
    public static void dismissAlert(final AlertCallback cb) {
        // Finishes whichever host is currently active, whether or not it shows cb's alert, and
        // unregisters cb.
        Log.i(MXALERTDIALOG_TAG, "dismissAlertByListener: gAlertActivity={}", activeInstance);
        if (activeInstance != null) {
            activeInstance.finish();
            activeInstance = null;
        }
        if (callbacks != null)
            callbacks.remove(cb);
    }

    private static void showDialog(Context ctx, int type, String msg, String message, int positiveId,
            AlertCallback callback) {
        // Without a context no activity can be started, so the request is logged and dropped, and
        // the callback is never registered.
        if (ctx == null) {
            Log.w(MXALERTDIALOG_TAG, "showDialog: no context!");
            return;
        }
        Log.d(MXALERTDIALOG_TAG, "showDialog type=" + type + " title=" + msg + " message=" + message);
        Intent i = new Intent(ctx, MXAlertDialog.class);
        // FLAG_ACTIVITY_NEW_TASK lets an application context, not only an activity, start the
        // host.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, type);
        // A null title or message is simply left out; the fragment then reads null for it.
        if (msg != null)
            bundle.putString(DIALOG_PARAM_TITLE, msg);
        if (message != null)
            bundle.putString(DIALOG_PARAM_MESSAGE, message);
        bundle.putInt(DIALOG_PARAM_POSITIVE_MESSAGE, positiveId);
        i.putExtras(bundle);
        // The callback is added before startActivity, so it is already registered when the
        // fragment looks it up. A null callback leaves the hash extra absent, and the host reads
        // 0.
        if (callback != null) {
            callbacks.add(callback);
            i.putExtra(EXTRA_CALLBACK_HASHID, callback.hashCode());
        }
        ctx.startActivity(i);
    }

    /**
     * The fragment tag is the hash as a string; onNewIntent relies on these tags to find or remove
     * dialogs. An alert without a callback is tagged "0".
     */
    private void showNormalDialog(int hashId, Bundle args) {
        Log.d(MXALERTDIALOG_TAG, "showNormalDialog args=" + args);
        FragmentManager fm = getSupportFragmentManager();
        AlertDialogFragment frag = new AlertDialogFragment();
        frag.setCallbackHashId(hashId);
        frag.setArguments(args);
        frag.show(fm, String.valueOf(hashId));
    }

    /**
     * show message dialog with the default positive button
     * 
     * @param ctx, application context or activity context
     * @param message, message
     * @param cb, callback for event
     */
    public static void showMessage(Context ctx, String message, AlertCallback cb) {
        // Passing 0 as the positive id makes the message dialog fall back to the platform OK
        // label.
        showDialog(ctx, DIALOG_MESSAGE, (String) null, message, 0, cb);
    }

    /**
     * show titled alert
     * 
     * @param ctx, application context or activity context
     * @param title, title
     * @param message, message
     * @param positiveId, positive string resource id
     * @param cb, callback for positive event
     */
    public static void showTitledAlert(Context ctx, String title, String message, int positiveId, AlertCallback cb) {
        showDialog(ctx, DIALOG_MESSAGE, title, message, positiveId, cb);
    }

    /**
     * show confirm dialog
     * 
     * @param ctx, application context or activity context
     * @param title, title
     * @param message, message
     * @param positiveId, positive string resource id
     * @param cb, callback for event
     */
    public static void showConfirmDialog(Context ctx, String title, String message, int positiveId, ConfirmCallback cb) {
        // -1 selects the default cancel label for the negative button.
        showTwoButtonDialog(ctx, title, message, positiveId, -1, cb);
    }

    /**
     * show message dialog with the given positive button
     * 
     * @param ctx, application context or activity context
     * @param message, message
     * @param id, positive string resource id
     * @param cb, callback for event
     */
    public static void showAlert(Context ctx, String message, int id, AlertCallback cb) {
        showPositiveAlert(ctx, message, id, cb);
    }

    public static void showPositiveAlert(Context ctx, String message, int id, AlertCallback cb) {
        showDialog(ctx, DIALOG_MESSAGE, (String) null, message, id, cb);
    }

    /**
     * show dialog with positive and negative buttons
     * 
     * @param ctx, application context or activity context
     * @param title, title
     * @param message, message
     * @param positiveId, positive string resource id
     * @param negativeId, negative string resource id, -1 for the default one
     * @param cb, callback for positive event
     */
    public static void showTwoButtonDialog(Context ctx, String title, String message, int positiveId, int negativeId,
            ConfirmCallback cb) {
        // Builds the same kind of intent as showDialog. Title and message are stored even when
        // null, and a -1 negative id is omitted so the fragment's default applies.
        Intent i = new Intent(ctx, MXAlertDialog.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt(DIALOG_TYPE, DIALOG_NEGATIVE);
        bundle.putString(DIALOG_PARAM_TITLE, title);
        bundle.putString(DIALOG_PARAM_MESSAGE, message);
        bundle.putInt(DIALOG_PARAM_POSITIVE_MESSAGE, positiveId);
        if (negativeId != -1)
            bundle.putInt(DIALOG_PARAM_NEGATIVE_MESSAGE, negativeId);
        i.putExtras(bundle);
        if (cb != null) {
            callbacks.add(cb);
            i.putExtra(EXTRA_CALLBACK_HASHID, cb.hashCode());
        }
        ctx.startActivity(i);
    }

    /**
     * Records this activity as the active host. The dialog is created only on first creation:
     * after recreation the FragmentManager restores the fragment, and showing it again would stack
     * a duplicate. An intent without a callback gives hash 0.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.activeInstance = this;
        Log.d(MXALERTDIALOG_TAG, "onCreate");
        Intent intent = super.getIntent();

        // if intent exists, we create normal dialog
        // if saveInstance != null, we don't create any dialog
        if ((intent != null) && (savedInstance == null)) {
            int hid = intent.getIntExtra(EXTRA_CALLBACK_HASHID, 0);
            Bundle args = intent.getExtras();
            showNormalDialog(hid, args);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(MXALERTDIALOG_TAG, "onDestroy");
        super.onDestroy();
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Closing the activity drops its own pending callback; a recreated host (rotation) keeps
        // it, and other alerts still shown keep theirs.
        if (isFinishing()) {
            removeCallback(getIntent().getIntExtra(EXTRA_CALLBACK_HASHID, 0));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(MXALERTDIALOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
        // find existing dialog, if any dialog is visible, we don't create any dialog
        int hid = intent.getIntExtra(EXTRA_CALLBACK_HASHID, 0);

        // remove all other dialog fragments; the dialog counts as found only when
        // a callback with this hash id is registered and its fragment exists
        boolean foundDialog = false;
        for (AlertCallback cb : callbacks) {
            if (cb.hashCode() != hid) {
                FragmentUtil.removeFragmentByTag(getSupportFragmentManager(), String.valueOf(cb.hashCode()));
            } else {
                foundDialog =
                        FragmentUtil.findFragmentByTag(getSupportFragmentManager(), String.valueOf(hid)) != null;
            }
        }

        if (!foundDialog) {
            Bundle args = intent.getExtras();
            showNormalDialog(hid, args);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationDelegate.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationDelegate.setCurrentActivity(this);
    }
}
