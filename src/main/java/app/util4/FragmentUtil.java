/*
 * Wraps FragmentManager transactions for adding, hiding, replacing, finding and removing
 * fragments. Every add overload ends in addFragmentWithAnimation with no animation:
 * addFragmentWithTag targets IdRes.fragment_container, and addFragmentWithBundle and
 * addFragmentToContainer pass no tag. Add, hide and replace commit allowing state loss and then
 * run executePendingTransactions, so the change is applied before they return. The two remove
 * methods only commit, which leaves the removal queued.
 */
package app.util4;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.util.Log;

import app.res.IdRes;

public class FragmentUtil {
    private static final String TAG = "o0";

    public static void addFragmentWithAnimation(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, String str, int containerId, int enterAnim) {
        // A null manager is logged and ignored. findFragmentById, by contrast, calls the manager
        // directly, so it and removeFragmentById need a non-null manager.
        if (fragmentManager == null) {
            Log.e(TAG, "addFragmentById(), fm = null");
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Only a positive resource id sets an enter animation; the exit slot is 0, meaning none.
        if (enterAnim > 0) {
            transaction.setCustomAnimations(enterAnim, 0);
        }
        // Arguments are attached before the fragment is added, because FragmentManager requires
        // them to be set before the fragment's state is saved.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        if (str == null) {
            transaction.add(containerId, fragment);
        } else {
            transaction.add(containerId, fragment, str);
        }
        transaction.commitAllowingStateLoss();
        // Runs the queued commit now, so a fragment added here can be found by tag or by id right
        // after the call.
        fragmentManager.executePendingTransactions();
    }

    public static Fragment findFragmentByTag(FragmentManager fragmentManager, String str) {
        // A null manager or an empty tag returns null without a lookup.
        if (fragmentManager != null && !TextUtils.isEmpty(str)) {
            return fragmentManager.findFragmentByTag(str);
        }
        return null;
    }

    public static void hideFragment(FragmentManager fragmentManager, Fragment fragment, int exitAnim) {
        if (fragmentManager == null) {
            Log.e(TAG, "hideFragmentWithAnimation(), fm = null");
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Mirrors the add path: only the exit animation slot is used when hiding.
        if (exitAnim > 0) {
            transaction.setCustomAnimations(0, exitAnim);
        }
        transaction.hide(fragment);
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public static void removeFragmentById(FragmentManager fragmentManager, int containerId) {
        Fragment fragment = findFragmentById(fragmentManager, containerId);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // Removal by id tolerates state loss but, unlike add, does not execute pending
            // transactions.
            transaction.commitAllowingStateLoss();
        }
    }

    public static void removeFragmentByTag(FragmentManager fragmentManager, String str) {
        Fragment fragment = findFragmentByTag(fragmentManager, str);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // Plain commit, so calling this after the host has saved its state throws
            // IllegalStateException instead of dropping the removal.
            transaction.commit();
        }
    }

    public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, String str, int containerId) {
        if (fragmentManager == null) {
            Log.e(TAG, "replaceFragmentById(), fm = null");
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Arguments are set only when both the fragment and the bundle are present.
        if (!(fragment == null || bundle == null)) {
            fragment.setArguments(bundle);
        }
        // The tag may be null, in which case the replacing fragment has no tag.
        transaction.replace(containerId, fragment, str);
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public static void addFragmentWithTag(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, String str) {
        addFragmentToId(fragmentManager, fragment, bundle, str, IdRes.fragment_container);
    }

    public static void addFragmentToContainer(FragmentManager fragmentManager, Fragment fragment, int containerId) {
        addFragmentWithBundle(fragmentManager, fragment, (Bundle) null, containerId);
    }

    public static void addFragmentWithBundle(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, int containerId) {
        addFragmentToId(fragmentManager, fragment, bundle, (String) null, containerId);
    }

    public static void addFragmentToId(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, String str, int containerId) {
        addFragmentWithAnimation(fragmentManager, fragment, bundle, str, containerId, 0);
    }

    public static Fragment findFragmentById(FragmentManager fragmentManager, int containerId) {
        return fragmentManager.findFragmentById(containerId);
    }
}
