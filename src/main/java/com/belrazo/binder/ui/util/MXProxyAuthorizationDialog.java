/*
 * Shows one alert dialog at a time inside a dedicated activity. The static show methods store the
 * caller's callback and custom view in static collections keyed by hashCode, put those keys plus
 * the dialog type, title, message and button string ids into the intent, and start this activity.
 * onCreate keeps only the requested callback and view, removes other dialog fragments, and shows
 * an AlertDialogFragment tagged with the callback key. The fragment builds one of four dialog
 * kinds; each button finds the callback by key, invokes it, then finishes the activity and drops
 * the callback and view from the static collections.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.res.StringRes;
import res.StyleRes;
import app.ui.base.BaseFragmentHostActivity;
import app.util4.FragmentUtil;

import com.belrazo.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MXProxyAuthorizationDialog extends BaseFragmentHostActivity {
    private static final String TAG = MXProxyAuthorizationDialog.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy, so it refers to the activity only while it exists.
     */
    private static MXProxyAuthorizationDialog instance = null;
    private static int dialogTheme = StyleRes.Theme2_Dialog_Alert;

    /**
     * Static because callbacks cannot travel in an intent; they outlive the caller and survive
     * recreation of this activity. Entries are matched by hashCode and stay referenced until
     * dismissAndNotify removes them or the next onCreate prunes them.
     */
    private static Vector<AlertCallback> callbacks = new Vector<AlertCallback>();
    /**
     * Custom views keyed by their own hashCode, the same key showCustomViewDialog puts into the
     * intent.
     */
    private static HashMap<Integer, View> customViews = new HashMap<Integer, View>();

    @Override
    protected boolean shouldLockOrientation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Log.d(TAG, "onCreate");

        Intent intent = super.getIntent();
        // Runs on first creation, or after onNewIntent has set the new-dialog flag. On a plain
        // recreation such as a rotation the block is skipped, so the fragment manager keeps its
        // restored dialog instead of adding a second one.
        if (intent != null && (intent.getBooleanExtra(EXTRA_ALERT_DIALOG_NEW_DIALOG, false)
                || savedInstanceState == null)) {
            // Removing the flag stops a later recreation with this same intent from being treated
            // as a new request.
            intent.removeExtra(EXTRA_ALERT_DIALOG_NEW_DIALOG);
            // The key is 0 when the caller gave no callback.
            int callbackId = intent.getIntExtra(EXTRA_ALERT_DIALOG_CALLBACK_HASHID, 0);
            AlertCallback foundCallback = null;
            Iterator<AlertCallback> itr = callbacks.iterator();
            while (itr.hasNext()) {
                AlertCallback callback = itr.next();
                // Fragments are tagged with their callback key in showNormalDialog, so each dialog
                // that belongs to another callback is removed here.
                if (callback.hashCode() != callbackId) {
                    FragmentUtil.removeFragmentByTag(getSupportFragmentManager(),
                            String.valueOf(callback.hashCode()));
                } else {
                    foundCallback = callback;
                }
            }
            // Reset callbacks and custom views to store only those of the requested dialog.
            callbacks.clear();
            if (foundCallback != null) {
                callbacks.add(foundCallback);
            }
            // Looked up by the key from the intent, defaulting to 0. The view is stored again
            // under its own hashCode, which is the key showCustomViewDialog used.
            View keptView = customViews.get(intent.getIntExtra(EXTRA_ALERT_CUSTOMIZE_VIEW_HASH_ID, 0));
            customViews.clear();
            if (keptView != null) {
                customViews.put(keptView.hashCode(), keptView);
            }
            // All intent extras, not only the dialog fields, become the fragment's arguments.
            showNormalDialog(callbackId, intent.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If we're coming from onNewIntent(), then we've already been
        // created, and we need to mark this intent as a new showDialog request
        if (intent != null) {
            // After recreate savedInstanceState is non-null, so this flag is what lets onCreate
            // handle the new request.
            intent.putExtra(EXTRA_ALERT_DIALOG_NEW_DIALOG, true);
            super.setIntent(intent);
            super.recreate();
        }
    }

    private void showNormalDialog(int callbackId, Bundle args) {
        Log.d(TAG, "showNormalDialog args=" + args);
        FragmentManager fm = getSupportFragmentManager();

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setCallbackId(callbackId);
        dialog.setArguments(args);
        // The tag is the callback key, which onCreate later uses to find and remove stale dialogs.
        dialog.show(fm, String.valueOf(callbackId));
    }

    public static class AlertDialogFragment extends DialogFragment {
        /**
         * Set by showNormalDialog on a new fragment. After recreation the framework rebuilds the
         * fragment without that call, so the value is restored from saved state instead.
         */
        private int callbackId = 0;
        /**
         * Kept so dismissAndNotify can remove this view's entry from customViews.
         */
        private View customView;
        private View customViewItems;
        /**
         * Set by the custom-view, items and message builders; onDestroy detaches views from it.
         */
        private AlertDialog alertDialog;

        private Dialog createCustomViewDialog(Bundle args) {
            final String dialogTitle = args.getString(EXTRA_ALERT_DIALOG_PARAM_TITLE);
            // The view key comes from the fragment arguments, which are the same bundle as args.
            int customizedViewHashId = getArguments().getInt(EXTRA_ALERT_CUSTOMIZE_VIEW_HASH_ID);
            customView = customViews.get(customizedViewHashId);

            int positiveMsg = args.getInt(EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG);

            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(getActivity(), dialogTheme);
            // The positive button casts the callback to AlertPositiveCallback, so a callback
            // registered for this dialog must implement it; CustomViewCallback does.
            builder.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (findCallback(callbackId) != null) {
                        ((AlertPositiveCallback) findCallback(callbackId)).onPositive();
                    }
                    dismissAndNotify();
                }
            }).setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel reports through onConfirm, then dismisses the same way the positive
                    // button does.
                    if (findCallback(callbackId) != null) {
                        findCallback(callbackId).onConfirm();
                    }
                    dismissAndNotify();
                }
            });

            AlertDialog dialog = builder.create();
            if (!TextUtils.isEmpty(dialogTitle))
                dialog.setTitle(dialogTitle);

            if (customView != null) {
                // A View can have only one parent, and adding a view that still has one throws.
                // Emptying the old parent, for example a dialog from before recreation, lets
                // setView reuse the view; removeAllViews also drops any sibling views.
                ViewParent parent = customView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    parentGroup.removeAllViews();
                }
                dialog.setView(customView);
            }

            alertDialog = dialog;

            return alertDialog;
        }

        private Dialog createItemsDialog(Bundle args) {
            // Items are string resource ids. Their text is loaded for display, and the id itself,
            // not the position, is passed to onItemSelected.
            final ArrayList<Integer> items = args.getIntegerArrayList(EXTRA_ALERT_DIALOG_PARAM_ITEMS);
            String dialogTitle = args.getString(EXTRA_ALERT_DIALOG_PARAM_TITLE);
            int customizedViewHashId = getArguments().getInt(EXTRA_ALERT_CUSTOMIZE_VIEW_HASH_ID);
            customViewItems = customViews.get(customizedViewHashId);

            String[] itemTitles = new String[items.size()];
            for (int i = 0; i < items.size(); i++)
                itemTitles[i] = getString(items.get(i));

            MaterialAlertDialogBuilder builder =
                    new MaterialAlertDialogBuilder(getActivity(), dialogTheme);
            AlertDialog dialog = alertDialog = builder
                    .setItems(itemTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Each handler passes false to lockOrientation before acting, undoing
                            // the true passed when the dialog was built.
                            AndroidUtils.lockOrientation(false, getActivity());
                            if (findCallback(callbackId) != null) {
                                ((ItemSelectCallback) findCallback(callbackId))
                                        .onItemSelected(items.get(i));
                            }
                            dismissAndNotify();
                        }
                    }).setNegativeButton(getText(StringRes.CANCEL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            AndroidUtils.lockOrientation(false, getActivity());
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onConfirm();
                            }
                            dismissAndNotify();
                        }
                    }).create();

            // A registered view replaces the text title with a custom title view; without one,
            // dialogTitle is used.
            if (customViewItems != null) {
                ViewParent parent = customViewItems.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    parentGroup.removeAllViews();
                }
                dialog.setCustomTitle(customViewItems);
            }
            else {
                dialog.setTitle(dialogTitle);
            }

            AndroidUtils.lockOrientation(true, getActivity());

            return alertDialog;
        }

        private Dialog createConfirmDialog(Bundle args) {
            final String dialogTitle = args.getString(EXTRA_ALERT_DIALOG_PARAM_TITLE);
            String message = args.getString(EXTRA_ALERT_DIALOG_PARAM_MESSAGE);
            int positiveMsg = args.getInt(EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG);
            // -1 marks a missing negative label, so the button falls back to the cancel string.
            int negativeMsg = args.getInt(EXTRA_ALERT_DIALOG_PARAM_NEGATIVE_MSG, -1);

            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(),
                    dialogTheme);
            builder.setMessage(message)
                    .setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The positive button again needs an AlertPositiveCallback, while the
                            // negative button reports through onConfirm.
                            if (findCallback(callbackId) != null) {
                                ((AlertPositiveCallback) findCallback(callbackId)).onPositive();
                            }
                            dismissAndNotify();
                        }
                    })
                    .setNegativeButton(negativeMsg == -1 ? StringRes.CANCEL : negativeMsg,
                       new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onConfirm();
                            }
                            dismissAndNotify();
                        }
                    });
            AlertDialog dialog = builder.create();
            if (!TextUtils.isEmpty(dialogTitle))
                dialog.setTitle(dialogTitle);

            return dialog;
        }

        private Dialog createMessageDialog(Bundle args) {
            Log.d(TAG, "createAlertDialog args=" + args);

            String message = args.getString(EXTRA_ALERT_DIALOG_PARAM_MESSAGE);
            // getInt returns 0 when the key is missing, which is the case the check below tests.
            int positiveMsg = args.getInt(EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG);
            // If no positive message is set, show OK
            if (positiveMsg == 0) {
                positiveMsg = android.R.string.ok;
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(),
                    dialogTheme);
            builder.setMessage(message)
                    .setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The single button reports through onConfirm.
                            if (findCallback(callbackId) != null) {
                                findCallback(callbackId).onConfirm();
                            }
                            dismissAndNotify();
                        }
                    });
            AlertDialog dialog = builder.create();

            alertDialog = dialog;

            return dialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = null;
            // Type 0 builds a message dialog, 1 a confirm dialog, 2 an items dialog and 3 a
            // custom-view dialog. Any other value leaves dialog null, and no listeners are set.
            int type = getArguments().getInt(EXTRA_ALERT_DIALOG_TYPE);
            Log.d(TAG, "onCreateDialog args=" + getArguments());
            switch (type) {
                case ALERT_DIALOG_TYPE_MESSAGE:
                    dialog = createMessageDialog(getArguments());
                    break;
                case ALERT_DIALOG_TYPE_CONFIRM:
                    dialog = createConfirmDialog(getArguments());
                    break;
                case ALERT_DIALOG_TYPE_ITEMS:
                    dialog = createItemsDialog(getArguments());
                    break;
                case ALERT_DIALOG_TYPE_CUSTOMIZED_VIEW:
                    dialog = createCustomViewDialog(getArguments());
                    break;
            }

            if (dialog != null) {
                // Consumes the back key on release unless the event was cancelled, so the key is
                // not passed on.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled()) {
                            return true;
                        }
                        return false;
                    }
                });
                // Together with setCancelable(false), neither outside taps nor back close the
                // dialog. Only its buttons do, and each button ends in dismissAndNotify.
                dialog.setCanceledOnTouchOutside(false);
                // Keep the dialog from being cancelled by the back key.
                dialog.setCancelable(false);
            }

            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "showNormalDialog savedInstance=" + savedInstanceState);
            // Restores callbackId, which is otherwise lost when the framework rebuilds the
            // fragment after recreation.
            if (savedInstanceState != null) {
                this.callbackId = savedInstanceState
                        .getInt(EXTRA_ALERT_DIALOG_CALLBACK_HASHID);
            }

            // Without arguments onCreateDialog has nothing to build from, so the host activity is
            // closed.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Clears the dialog's hold on the custom view and custom title. The same View objects
            // stay in the static customViews map and may be attached to another dialog.
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saved under the same key the intent uses, and read back in onCreate.
            outState.putInt(EXTRA_ALERT_DIALOG_CALLBACK_HASHID, this.callbackId);
        }

        public void setCallbackId(int callbackId) {
            this.callbackId = callbackId;
        }

        public void dismissAndNotify() {
            // Finishes the host activity with no exit animation, then drops this dialog's callback
            // and custom view from the static collections. Click handlers call this after invoking
            // the callback, so the lookup happens before the removal.
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);

            removeCallbackById(callbackId);
            if (customViewItems != null) {
                MXProxyAuthorizationDialog.removeCustomView(customViewItems.hashCode());
            }
            if (customView != null) {
                MXProxyAuthorizationDialog.removeCustomView(customView.hashCode());
            }
        }
    }

    private static AlertCallback findCallback(int callbackId) {
        // Linear scan by hashCode. If two callbacks share a hash the first one added wins, and
        // null is returned when none matches.
        Iterator<AlertCallback> itr = callbacks.iterator();
        while (itr.hasNext()) {
            AlertCallback callback = itr.next();
            if (callback.hashCode() == callbackId)
                return callback;
        }

        return null;
    }

    private static void removeCallback(int callbackId) {
        // Removes the first callback whose hashCode equals the key; nothing happens when none
        // matches.
        if (findCallback(callbackId) != null)
            callbacks.remove(findCallback(callbackId));
    }

    /**
     * Package-visible entry point for removal, used by the fragment.
     */
    static void removeCallbackById(int callbackId) {
        removeCallback(callbackId);
    }

    /**
     * Removes the view stored under the given hash, if any.
     */
    private static void removeCustomView(int View) {
        if (customViews != null)
            customViews.remove(View);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * onConfirm is called by the negative button of the confirm, items and custom-view dialogs,
     * and by the only button of the message dialog.
     */
    public interface AlertCallback {
        void onConfirm();
    }

    /**
     * onPositive is called by the positive button of the confirm and custom-view dialogs.
     */
    public interface AlertPositiveCallback extends AlertCallback {
        void onPositive();
    }

    public interface ItemSelectCallback extends AlertCallback {
        /**
         * Receives the string resource id of the chosen item.
         */
        void onItemSelected(int value);
    }

    /**
     * Adds no methods; showCustomViewDialog requires this type so that the positive-button cast
     * holds.
     */
    public interface CustomViewCallback extends AlertPositiveCallback {
    }

    public static void showMessageDialog(Context context, String message,
                                         int positiveMsg, AlertCallback callback) {
        // Message dialogs carry no title, and a positiveMsg of 0 falls back to the system OK
        // label.
        showTypedDialog(context, ALERT_DIALOG_TYPE_MESSAGE, null, message,
                positiveMsg, callback);
    }

    public static void showCustomViewDialog(Context context, String title,
                                            View customView, int positiveMsg, CustomViewCallback callback) {
        Intent intent = new Intent(context,
                MXProxyAuthorizationDialog.class);
        // Allows the activity to be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putInt(EXTRA_ALERT_DIALOG_TYPE, ALERT_DIALOG_TYPE_CUSTOMIZED_VIEW);
        if (title != null)
            args.putString(EXTRA_ALERT_DIALOG_PARAM_TITLE, title);
        args.putInt(EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG, positiveMsg);

        // customView must be non-null, because its hashCode serves as both the map key and the
        // intent extra.
        customViews.put(customView.hashCode(), customView);
        args.putInt(EXTRA_ALERT_CUSTOMIZE_VIEW_HASH_ID, customView.hashCode());

        intent.putExtras(args);

        // Without a callback no key is written, and the fragment looks up key 0 instead.
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra(EXTRA_ALERT_DIALOG_CALLBACK_HASHID,
                    callback.hashCode());
        }

        context.startActivity(intent);
    }

    private static void showTypedDialog(Context context, int type,
                                        String title, String message, int positiveMsg, AlertCallback callback) {
        Log.d(TAG, "showDialog type=" + type + " title=" + title + " message="
                + message);

        Intent intent = new Intent(context,
                MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putInt(EXTRA_ALERT_DIALOG_TYPE, type);
        if (title != null)
            args.putString(EXTRA_ALERT_DIALOG_PARAM_TITLE, title);
        if (message != null)
            args.putString(EXTRA_ALERT_DIALOG_PARAM_MESSAGE, message);
        args.putInt(EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG, positiveMsg);
        intent.putExtras(args);

        if (callback != null) {
            // Same registration as in showCustomViewDialog; the callback stays in the static list
            // until its dialog is dismissed or a later request prunes it.
            callbacks.add(callback);
            intent.putExtra(EXTRA_ALERT_DIALOG_CALLBACK_HASHID,
                    callback.hashCode());
        }

        context.startActivity(intent);
    }

    /**
     * Extra keys shared by the intent, the fragment arguments and the saved state.
     */
    public static final String EXTRA_ALERT_DIALOG_TYPE = "@alert_dialog_type@";
    static final String EXTRA_ALERT_DIALOG_CALLBACK_HASHID = "@mxalertactivity_callback_hashid@";
    public static final String EXTRA_ALERT_DIALOG_PARAM_TITLE = "@alert_dialog_param_title@";
    static final String EXTRA_ALERT_DIALOG_PARAM_MESSAGE = "@alert_dialog_param_message@";
    static final String EXTRA_ALERT_DIALOG_PARAM_POSITIVE_MSG = "@alert_dialog_param_positive_msg@";
    static final String EXTRA_ALERT_DIALOG_PARAM_NEGATIVE_MSG = "@alert_dialog_param_negative_msg@";
    public static final String EXTRA_ALERT_DIALOG_PARAM_ITEMS = "@alert_dialog_param_items@";
    private static final String EXTRA_ALERT_DIALOG_NEW_DIALOG = "@extra_new_dialog@";
    private static final String EXTRA_ALERT_CUSTOMIZE_VIEW_HASH_ID = "@mxalertactivity_customize_view_hashid@";

    /**
     * Dialog kinds, chosen between in onCreateDialog.
     */
    static final int ALERT_DIALOG_TYPE_CONFIRM = 1;
    public static final int ALERT_DIALOG_TYPE_ITEMS = 2;
    public static final int ALERT_DIALOG_TYPE_CUSTOMIZED_VIEW = 3;
    static final int ALERT_DIALOG_TYPE_MESSAGE = 0;

}
