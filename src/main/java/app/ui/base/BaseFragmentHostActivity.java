/*
 * Base for fragment-hosting activities: it applies the stored language and theme to the context,
 * blocks screen capture unless a feature flag allows it, keeps phones in portrait by default and
 * reports user activity by local broadcast on creation, resume, each touch release and a delayed
 * check after pausing. The paused flag ties the lifecycle to UI changes: while it is set, dialog
 * requests are queued and a back-stack pop is only marked, and onResume replays both. Fragments
 * are stacked into the fragment container with one back-stack entry each, and back-stack changes
 * reach the onBackStackChanged hook.
 */
package app.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.res.FeatureFlags;
import app.res.IdRes;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentHostActivity extends BaseActivity implements BaseView, AlertDialogFragment.OnButtonClickListener {

    static {
        // Runs once when the class is first loaded, so the SDK default setup comes before any
        // subclass instance exists.
        ApplicationDelegate.getInstance().initInternalSdkDefault();
    }

    protected final PermissionRequester<BaseFragmentHostActivity> permissionHelper = PermissionRequester.createForDialogHost(this);
    protected boolean paused;
    protected boolean refreshPending;
    protected View rootView;
    protected ViewStub stub;
    /**
     * Dialog requests made while paused, kept in request order until onResume shows them.
     */
    private List<PendingDialog> pendingDialogs = new ArrayList<>(3);
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, so the
     * delayed check in onPause runs there.
     */
    private Handler handler = new Handler();
    /**
     * Forwards back-stack changes to the overridable hook; registered in onCreate and removed in
     * onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            BaseFragmentHostActivity.this.onBackStackChanged();
        }
    };

    /**
     * Adds rather than replaces, so the fragment sits on top of what is already in the container,
     * and the back-stack entry named by the tag lets Back remove it; a null fragment is ignored.
     */
    private void showFragmentInContainer(Fragment fragment, String tag, int id) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(id, fragment, tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language is applied first and the theme wrapper goes around that localized
        // context.
        super.attachBaseContext(ThemedContextWrapper.wrap(LocaleManager.applyStoredLanguage(newBase), getDelegate()));
    }

    // Report user activity on each tap
    @CallSuper
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP counts, so a tap or drag is reported once at release rather than for each
        // move event.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            sendBroadcastAction();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void sendBroadcastAction() {
        Intent intent = new Intent();
        intent.setAction(IntentActions.ACTION_UPDATE_LAST_ACTIVE_TIME);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Subclasses return true to keep phones from being locked to portrait
    protected boolean shouldLockOrientation() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the delegate isn't initialized and the activity isn't already finishing, it
        // finishes and returns before the window and fragment setup below.
        if (!ApplicationDelegate.isInitialized()) {
            if (!isFinishing()) {
                finish();
                return;
            }
        }
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.ALLOW_SCREEN_CAPTURE)) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // phone layouts stay in portrait unless a subclass opts out
        if (AndroidUtils.isNotTablet(this) && !shouldLockOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (AndroidUtils.isTabletLayout(this)) {
            // Reached when the phone check fails or a subclass opted out; only a tablet layout
            // clears the orientation, otherwise none is requested here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        sendBroadcastAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down mirrors onCreate: the back-stack listener added there is removed, and any
        // progress dialog tied to this activity is dismissed.
        AndroidUtils.releaseViewResources(rootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        ProgressDialogManager.dismissForContext(this);
        Log.i("MXActivity", "startMonitor mHandler.removeCallbacks(mRunnable)");
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so dialog requests made from here on are queued instead of
        // committed.
        paused = true;
        super.onPause();
        // Cleared here and set again in onResume, so the delegate only holds the resumed activity.
        ApplicationDelegate.setCurrentActivity(null);


        // After 5000 ms, if the whole app has gone to the background, one more activity broadcast
        // is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Foreground.getInstance().isBackground()) {
                    Log.i("MXActivity", "isAppInBackground == true");
                    sendBroadcastAction();
                }
            }
        }, 5000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        // Only dialogs whose tag starts with the permission rationale prefix open the app
        // settings; other positive clicks do nothing here.
        if (!TextUtils.isEmpty(tag) && tag.startsWith("permission_rationale_dialog")) {
            permissionHelper.openAppSettings();
        }
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {

    }

    @Override
    public void onNeutralButtonClick(AlertDialogFragment dialog) {

    }

    @Override
    protected void onResume() {
        // Cleared before the queue is replayed, so showDialogFragment calls from now on show
        // directly.
        paused = false;
        super.onResume();
        if (pendingDialogs != null) {
            for (PendingDialog pd : pendingDialogs) {
                showDialogInternal(pd.dialog, pd.tag, pd.addToBackStack);
            }
            pendingDialogs.clear();
        }
        // A pop requested while paused runs now, and the flag is reset so it runs only once.
        if (refreshPending) {
            refreshPending = false;
            getSupportFragmentManager().popBackStack();
        }
        ApplicationDelegate.setCurrentActivity(this);
        sendBroadcastAction();
    }

    /**
     * A pop while paused is only marked and run by onResume, since the fragment manager refuses
     * back-stack changes after the state is saved.
     */
    public void popBackStackOrDefer() {
        if (!paused) {
            refreshPending = false;
            getSupportFragmentManager().popBackStack();
        } else {
            refreshPending = true;
        }
    }

    public void showDialogFragment(androidx.fragment.app.DialogFragment dialog, String tag) {
        Log.i("MXActivity", "showDialog(), tag={}, mIsPaused={}", tag, paused);
        showDialogFragmentWithStack(dialog, tag, false);
    }

    /**
     * Showing a dialog commits a fragment transaction, which would fail after the state is saved,
     * so paused requests are queued with their tag and stack flag.
     */
    public void showDialogFragmentWithStack(androidx.fragment.app.DialogFragment dialog, String tag, boolean addToStack) {
        Log.i("MXActivity", "showDialog(), tag={}, mIsPaused={}, addToBackStack={}", tag, paused, addToStack);
        if (paused) {
            PendingDialog pd = new PendingDialog();
            pd.dialog = dialog;
            pd.addToBackStack = addToStack;
            pd.tag = tag;
            pendingDialogs.add(pd);
        } else {
            showDialogInternal(dialog, tag, addToStack);
        }
    }

    private void showDialogInternal(androidx.fragment.app.DialogFragment dialog, String tag, boolean addToStack) {
        // With addToStack the dialog's transaction gets an unnamed back-stack entry, so Back pops
        // the dialog like a stacked fragment.
        if (addToStack) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            dialog.show(transaction, tag);
        } else {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty by default; subclasses override it to react whenever the back stack changes.
     */
    protected void onBackStackChanged() {

    }

    public void showFragment(Fragment fragment, String tag) {
        showFragmentInContainer(fragment, tag, app.res.IdRes.fragment_container);
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void showProgress() {
        ProgressDialogManager.showDefault(this);
    }

    @Override
    public void hideProgress() {
        ProgressDialogManager.dismissDialog();
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public interface BackInterceptor {
        boolean handleBackPressed();
    }

    public interface ActivityCallback {
        void onCallback();
    }

    /**
     * The arguments of one deferred show call, replayed unchanged by onResume.
     */
    private class PendingDialog {
        androidx.fragment.app.DialogFragment dialog;
        String tag;
        boolean addToBackStack;
    }
}
