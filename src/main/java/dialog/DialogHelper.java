/*
 * Shows the entry screens' dialogs and checks which start screens are open. The not-found dialog
 * is fire-and-forget. The login dialog is kept per activity in a weak map, so isShowing,
 * shouldShow and dismiss can find it again. The open checks scan ActivityStack and ignore
 * activities that are finishing.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import java.util.Iterator;
import java.util.WeakHashMap;

import app.activity.ActivityStack;

/**
 * The dialogs of the link and notification entry screens (meet not found, log in to continue),
 * and whether the start screens are open.
 */
public class DialogHelper {

    /**
     * Weak keys let an activity be collected without this map keeping it alive. show also prunes
     * destroyed ones.
     */
    private static final WeakHashMap<Activity, Dialog> loginDialogs = new WeakHashMap<>();

    public static void showNotFound(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.meet_not_found_title)
                .setMessage(R.string.meet_not_found_message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * True when no open, non-finishing OnBoardingActivity is in the stack.
     */
    public static boolean isOnBoardingAbsent(Activity activity) {
        return !hasOpen(OnBoardingActivity.class, null);
    }

    public static boolean isMainViewAbsent(Activity activity) {
        // Also counts the activity class Navigator resolves for DashboardActivity as the main
        // view.
        return !hasOpen(MainActivity.class, Navigator.resolveActivityClass(DashboardActivity.class));
    }

    private static boolean hasOpen(Class<?> type, Class<?> other) {
        for (Activity a : ActivityStack.getInstance().getActivities()) {
            // An activity that is finishing counts as gone even while it is still in the stack.
            if (!a.isFinishing() && (type.isInstance(a) || (other != null && other.isInstance(a)))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isShowing(Activity activity) {
        Dialog dialog = loginDialogs.get(activity);
        return dialog != null && dialog.isShowing();
    }

    public static void dismiss(Activity activity) {
        // The entry is removed before dismissing, so the dismiss listener finds nothing left to
        // remove.
        Dialog dialog = loginDialogs.remove(activity);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * False for a finishing activity or one already showing its login dialog. show does not check
     * this itself.
     */
    public static boolean shouldShow(Activity activity) {
        return !activity.isFinishing() && !isShowing(activity);
    }

    /** Asks a logged-out user to log in before the shared content can be taken in. */
    public static void show(Activity activity) {
        // Entries of destroyed activities are dropped before a new dialog is added.
        Iterator<Activity> it = loginDialogs.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().isDestroyed()) {
                it.remove();
            }
        }
        Dialog dialog = new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.To_continue_please_log_in_again)
                .setPositiveButton(R.string.OK, null)
                .show();
        // The entry is removed only if it still holds this dialog, so dismissing an older dialog
        // cannot drop a newer one stored for the same activity.
        dialog.setOnDismissListener(d -> {
            if (loginDialogs.get(activity) == d) {
                loginDialogs.remove(activity);
            }
        });
        // Replaces any earlier entry for this activity; the earlier dialog is not dismissed here.
        loginDialogs.put(activity, dialog);
    }
}
