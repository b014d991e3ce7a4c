/*
 * Hosts the presence screens in one container. The root is either a list of presence messages or a
 * settings screen, and edit screens are pushed over it. launch chooses the root through the
 * "fragment_index" extra: 0 gives the list and 1 gives settings. Each listener field either adds
 * the next fragment under a known tag and puts it on the back stack, or closes through
 * onBackPressed. After each back stack change, the fragments carrying one of the four known tags
 * are scanned again, so the newest is shown and the one under it hidden, and the activity finishes
 * when none are left.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.AnimRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.ui.base.BaseFragmentHostActivity;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditPresenceActivity extends BaseFragmentHostActivity {

    private final static String TAG = "EditPresenceActivity";
    /**
     * Tags are the fragments' simple class names. isOtherFragment and the back stack listener
     * depend on these being the same tags used when the fragments are added.
     */
    private final static String listTag = PresenceListFragment.class.getSimpleName();
    private final static String settingsTag = OooSettingsFragment.class.getSimpleName();
    private final static String editTag = OooEditFragment.class.getSimpleName();
    private final static String statusTag = EditPresenceFragment.class.getSimpleName();

    public static void launch(Context context, int fragmentIndex) {
        Intent intent = new Intent(context, EditPresenceActivity.class);
        intent.putExtra("fragment_index", fragmentIndex);
        context.startActivity(intent);
    }

    /**
     * Returns true for any tag other than the four known ones, including null, and the back stack
     * listener drops such fragments from its scan.
     */
    private static boolean isOtherFragment(String tag) {
        if (listTag.equals(tag)) {
            return false;
        } else if (statusTag.equals(tag)) {
            return false;
        } else if (settingsTag.equals(tag)) {
            return false;
        } else if (editTag.equals(tag)) {
            return false;
        }
        return true;
    }

    private final OooEditFragment.OooEditListener oooEditListener = new OooEditFragment.OooEditListener() {
        @Override
        public void onClose() {
            EditPresenceActivity.this.onBackPressed();
        }
    };

    private final EditPresenceFragment.CloseListener closeListener = new EditPresenceFragment.CloseListener() {
        @Override
        public void onClose() {
            EditPresenceActivity.this.onBackPressed();
        }
    };

    private final OooSettingsFragment.OooListener oooListener = new OooSettingsFragment.OooListener() {

        @Override
        public void onEdit(PresenceMessage msg) {
            // msg is null when coming from onAdd, which opens the editor for a new message.
            OooEditFragment fragment = OooEditFragment.newInstance(msg);
            fragment.setListener(oooEditListener);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // The same animations run on push and pop. The fragment is added rather than replaced,
            // so the screen below stays alive, and the back stack listener hides it.
            transaction.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit, AnimRes.fragmentEnter, AnimRes.fragmentExit)
                    .add(IdRes.fragmentContainer, fragment, editTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onClose() {
            EditPresenceActivity.this.onBackPressed();
        }

        @Override
        public void onAdd() {
            onEdit(null);
        }
    };

    private final PresenceListFragment.Listener listListener = new PresenceListFragment.Listener() {
        @Override
        public void onEditClick(PresenceMessage presence) {
            // presence is null when coming from onAddClick, which means a new presence message.
            EditPresenceFragment fragment = EditPresenceFragment.newInstance(presence);
            fragment.setCloseListener(closeListener);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit, AnimRes.fragmentEnter, AnimRes.fragmentExit)
                    .add(IdRes.fragmentContainer, fragment, statusTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onClose() {
            EditPresenceActivity.this.onBackPressed();
        }

        @Override
        public void onAddClick() {
            onEditClick(null);
        }
    };

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager fm = getSupportFragmentManager();
            // Works on a copy, so dropping fragments with unknown tags leaves the manager's own
            // list unchanged.
            List<Fragment> fragments = new ArrayList<>(fm.getFragments());
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                if (isOtherFragment(iterator.next().getTag())) {
                    iterator.remove();
                }
            }
            // With the list and an edit screen open, size is 2, so the fragment at index 1 is
            // shown and the one at index 0 hidden. Only the last two are touched.
            int size = fragments.size();
            if (size == 0) {
                // No known fragment is left, for example after the root is popped, so the activity
                // closes rather than show an empty container.
                EditPresenceActivity.this.finish();
            } else {
                Fragment fragment = fragments.get(size - 1);
                if (size > 1) {
                    FragmentTransaction transaction = fm.beginTransaction().show(fragment);
                    transaction.hide(fragments.get(size - 2)).commit();
                } else {
                    fm.beginTransaction().show(fragment).commit();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Log.d(TAG, "getBackStackEntryCount: {}", fm.getBackStackEntryCount());
        // The root fragment is also a back stack entry, so at one entry back closes the activity
        // rather than pop to an empty container.
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw behind the system bars, so the content views handle their own
        // insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(LayoutRes.editPresenceActivity);

        int fragmentIndex = 0;
        Intent intent = getIntent();
        if (intent != null) {
            fragmentIndex = intent.getIntExtra("fragment_index", 0);
        }

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        // Non-null when the FragmentManager has restored the fragments, and in that case a second
        // root is not added.
        Fragment fragment = fm.findFragmentById(IdRes.fragmentContainer);
        String tag = null;
        if (fragment == null) {
            // Index 0 creates the list root and index 1 the settings root, each with its listener
            // already attached.
            if (fragmentIndex == 0) {
                tag = listTag;
                PresenceListFragment fg = new PresenceListFragment();
                fg.setListener9(listListener);
                fragment = fg;
            } else if (fragmentIndex == 1) {
                tag = settingsTag;
                OooSettingsFragment fg = new OooSettingsFragment();
                fg.setListener(oooListener);
                fragment = fg;
            }
            getSupportFragmentManager().beginTransaction()
                    .add(IdRes.fragmentContainer, fragment, tag)
                    .addToBackStack(null)
                    .commit();
        }

        // Restored fragments are new instances that never received the setter calls, so each one
        // gets this activity's listener here.
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment f : fragments) {
                if (f instanceof PresenceListFragment) {
                    PresenceListFragment fg = (PresenceListFragment) f;
                    fg.setListener9(listListener);
                } else if (f instanceof OooSettingsFragment) {
                    OooSettingsFragment fg = (OooSettingsFragment) f;
                    fg.setListener(oooListener);
                } else if (f instanceof OooEditFragment) {
                    OooEditFragment fg = (OooEditFragment) f;
                    fg.setListener(oooEditListener);
                } else if (f instanceof EditPresenceFragment) {
                    EditPresenceFragment fg = (EditPresenceFragment) f;
                    fg.setCloseListener(closeListener);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener on destroy stops back stack changes from reaching an activity that
        // has been destroyed.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

}
