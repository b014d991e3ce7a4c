/*
 * Prompts the user to upgrade the app while ApplicationDelegate reports a forced upgrade. Checks
 * come from checkUpgrade or from a local broadcast with the check-update action;
 * registerUpdateReceiver installs that receiver and hooks this singleton into activity lifecycle
 * events. Each check hands off to an upgrade listener on the client delegate when one is set.
 * Otherwise it builds a dialog owned by the given activity, whose upgrade button opens the store;
 * the dialog is dismissed and dropped when its owner activity is destroyed.
 */
package app.helper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import branding.BrandingConfig;
import app.chat.live.MepClientDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.res.FeatureFlags;
import app.res.MepClient;
import app.res.StringRes;

public class UpgradeDialogHelper implements Application.ActivityLifecycleCallbacks {

    private UpgradeReceiver updateReceiver;
    /**
     * At most one dialog is tracked; it belongs to the activity set as its owner and is cleared
     * when that activity is destroyed.
     */
    private AlertDialog upgradeDialog;

    /**
     * The nested holder class is initialized on the first getInstance call, which creates the
     * single instance once without explicit locking.
     */
    private static class InstanceHolder {
        public static final UpgradeDialogHelper INSTANCE = new UpgradeDialogHelper();
    }

    public static UpgradeDialogHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * An external listener takes precedence, and the built-in dialog is then skipped entirely.
     */
    private void handleUpgrade(Activity activity) {
        if (((MepClientDelegate) MepClient.getClientDelegate()).getUpgradeRequestListener() != null) {
            Log.i("UpgradeDialogHelper", "third part handle upgrade");
            ((MepClientDelegate) MepClient.getClientDelegate()).getUpgradeRequestListener().handleUpgrade();
        } else {
            showUpgradeDialog(activity);
        }
    }

    /**
     * An empty storeUrl falls back to a market details URI for this app's package, and a non-empty
     * packageName restricts the intent to that app; the callers here pass "", so none is set.
     * NEW_TASK is needed because the activity starts from the application context, and any
     * failure, such as no app handling the URI, is printed and ignored.
     */
    private void openStore(String storeUrl, String packageName) {
        try {
            Uri uri;

            if (TextUtils.isEmpty(storeUrl))
                uri = Uri.parse("market://details?id=" + ApplicationDelegate.getContext().getPackageName());
            else
                uri = Uri.parse(storeUrl);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationDelegate.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpgradeDialog(Activity activity) {
        if (activity == null) {
            Log.e("UpgradeDialogHelper", "showUpgradeDialog: invalid context!");
            return;
        }

        Log.d("UpgradeDialogHelper", "showUpgradeDialog: activity={}, dialog={}, showing={}", activity, upgradeDialog, upgradeDialog != null && upgradeDialog.isShowing());

        // Returns while a dialog is still visible, so repeated checks don't stack dialogs; a
        // dialog that exists but is not showing is replaced.
        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            return;
        }

        // Without a configured upgrade URL, no dialog is built at all.
        final String mStoreUrl = BrandingConfig.getInstance().getUpgradeUrl();
        if (TextUtils.isEmpty(mStoreUrl)) {
            return;
        }
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        // The network warning variant applies only off Wi-Fi with the feature flag on, and it can
        // be dismissed; otherwise the required variant is not cancelable and offers only the
        // upgrade button.
        if (!AndroidUtils.isWifiConnected() && FeatureToggles.getInstance().isEnabled(FeatureFlags.upgrade_network_warning)) {
            builder.setTitle(StringRes.upgrade_network_warning_title)
                    .setMessage(StringRes.upgrade_network_warning_message)
                    .setPositiveButton(StringRes.dismiss, (dialog, which) -> dismissDialog(dialog, which))
                    .setNegativeButton(StringRes.upgrade, (dialog, which) -> onForcedUpgrade(dialog, which));
            upgradeDialog = builder.create();
            upgradeDialog.setOwnerActivity(activity);
        } else {
            builder.setTitle(StringRes.upgrade_required_title).setMessage(StringRes.upgrade_required_message)
                    .setPositiveButton(StringRes.upgrade, (dialog, which) -> onOptionalUpgrade(dialog, which))
                    .setCancelable(false);
            upgradeDialog = builder.create();
            upgradeDialog.setOwnerActivity(activity);
        }
    }

    /**
     * Both button handlers open the store with the branding URL and no target package.
     */
    private void onOptionalUpgrade(DialogInterface dialog, int which) {
        openStore(BrandingConfig.getInstance().getUpgradeUrl(), "");
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onForcedUpgrade(DialogInterface dialog, int which) {
        openStore(BrandingConfig.getInstance().getUpgradeUrl(), "");
    }

    public void checkUpgrade(Activity activity) {
        if (ApplicationDelegate.getInstance().isForceUpgrading()) {
            handleUpgrade(activity);
        }
    }

    /**
     * Also registers this object for activity lifecycle callbacks, which onActivityDestroyed needs
     * in order to release the dialog.
     */
    public void registerUpdateReceiver() {
        updateReceiver = new UpgradeReceiver();
        IntentFilter uf = new IntentFilter("com.belrazo.action.ACTION_CHECK_UPDATE");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(updateReceiver, uf);

        ApplicationDelegate.getInstance().getApplicationInstance().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Does nothing if registerUpdateReceiver never ran.
     */
    public void unregisterUpdateReceiver() {
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(updateReceiver);
        }
    }

    /**
     * Only destruction matters here; the other lifecycle callbacks are no-ops.
     */
    @Override
    public void onActivityCreated(android.app.Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(android.app.Activity activity) {

    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {

    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {

    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(android.app.Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity) {
        // Comparing with the owner set at creation means only the activity that owns the dialog
        // triggers this. Dropping the reference keeps the destroyed activity from being held and
        // lets a later check build a fresh dialog.
        if (upgradeDialog != null && upgradeDialog.getOwnerActivity() == activity) {
            Log.d("UpgradeDialogHelper", "onActivityDestroyed: dismiss force upgrading dialog");
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    /**
     * Passes the current activity from ApplicationDelegate; a null activity matters only to the
     * built-in dialog, which then logs and returns.
     */
    class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.belrazo.action.ACTION_CHECK_UPDATE")) {
                if (ApplicationDelegate.getInstance().isForceUpgrading()) {
                    handleUpgrade(ApplicationDelegate.getCurrentActivityStatic());
                }
            }
        }
    }

}
