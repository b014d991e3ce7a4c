/*
 * Maps tab positions to fragment classes and derives each tab's label, icon and new fragment from
 * the class stored at that position. The map starts empty: until initTabs runs, the count is 0 and
 * lookups return "", 0 or null. Lite mode yields only the timeline tab. Otherwise the tabs are the
 * timeline, then clients or overview, then optionally calendar or contacts, then settings, for
 * three or four tabs in total.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import app.contacts.ContactsFragment;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.overview.adapter.OverviewFilesFragment;
import app.res.DrawableResources;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.workspace.HiddenViewFragmentA;

import com.belrazo.mepsdk.calendar.CalendarFragment;
import com.belrazo.mepsdk.internal.landing.HomeFabHelper;
import com.belrazo.mepsdk.profile.ProfileFragment2;
import com.belrazo.mepsdk.timeline.TimelineFragment;
import com.belrazo.util.Log;

public class TabsProvider {

    /**
     * Keys run contiguously from 0; the initial capacity of 4 is only a hint and the array grows
     * as needed.
     */
    private SparseArray<Class<? extends Fragment>> fragmentClasses;

    /**
     * Copied into the arguments of each new TimelineFragment under "is_lite".
     */
    private boolean isLite;

    public TabsProvider() {
        fragmentClasses = new SparseArray<>(4);
    }

    /**
     * Returns fixed English labels that are not localised, and "" for an empty or unknown
     * position.
     */
    public String getTabName(int pos) {
        Class<?> clazzFromPos = fragmentClasses.get(pos);
        if (clazzFromPos == TimelineFragment.class) {
            return "Conversations";
        } else if (clazzFromPos == ContactsFragment.class) {
            return "Contacts";
        } else if (clazzFromPos == CalendarFragment.class) {
            return "Calendar";
        } else if (clazzFromPos == ProfileFragment2.class) {
            return "Settings";
        } else if (clazzFromPos == OverviewFilesFragment.class) {
            return "Overview";
        } else if (clazzFromPos == HiddenViewFragmentA.class) {
            return "Clients";
        }
        return "";
    }

    /**
     * Returns null for a position with no class. Only TimelineFragment receives arguments.
     * Fragment.instantiate builds the fragment reflectively, so each class needs a public
     * no-argument constructor.
     */
    public Fragment createFragment(int position) {
        Class<? extends Fragment> clazz = fragmentClasses.get(position);
        if (clazz != null) {
            Bundle bundle = null;
            if (clazz == TimelineFragment.class) {
                bundle = new Bundle();
                bundle.putBoolean("is_lite", isLite);
            }
            return Fragment.instantiate(ApplicationDelegate.getContext(), clazz.getName(), bundle);
        }
        return null;
    }

    public int getTabIcon(int pos) {
        Class<?> clazzFromPos = fragmentClasses.get(pos);
        if (clazzFromPos == TimelineFragment.class) {
            return DrawableResources.R5;
        } else if (clazzFromPos == ContactsFragment.class || clazzFromPos == HiddenViewFragmentA.class) {
            return DrawableResources.O5;
        } else if (clazzFromPos == CalendarFragment.class) {
            return DrawableResources.N5;
        } else if (clazzFromPos == ProfileFragment2.class) {
            return DrawableResources.P5;
        } else if (clazzFromPos == OverviewFilesFragment.class) {
            return DrawableResources.Q5;
        }
        return 0;
    }

    /**
     * Differs from getTabDisplayName only in the string used for the timeline tab; the pager
     * titles use getTabDisplayName.
     */
    public String getTabTitle(Context context, int pos) {
        Class<?> clazzFromPos = fragmentClasses.get(pos);
        if (clazzFromPos == TimelineFragment.class) {
            return context.getString(StringRes.Gb);
        } else if (clazzFromPos == ContactsFragment.class) {
            return context.getString(StringRes.L4);
        } else if (clazzFromPos == CalendarFragment.class) {
            return context.getString(StringRes.p3);
        } else if (clazzFromPos == ProfileFragment2.class) {
            return context.getString(StringRes.g);
        } else if (clazzFromPos == OverviewFilesFragment.class) {
            return context.getString(StringRes.Ni);
        } else if (clazzFromPos == HiddenViewFragmentA.class){
            return context.getString(StringRes.l4);
        }
        return "";
    }

    public CharSequence getTabDisplayName(Context context, int pos) {
        Class<?> clazzFromPos = fragmentClasses.get(pos);
        if (clazzFromPos == TimelineFragment.class) {
            return context.getString(StringRes.V4);
        } else if (clazzFromPos == ContactsFragment.class) {
            return context.getString(StringRes.L4);
        } else if (clazzFromPos == CalendarFragment.class) {
            return context.getString(StringRes.p3);
        } else if (clazzFromPos == ProfileFragment2.class) {
            return context.getString(StringRes.g);
        } else if (clazzFromPos == OverviewFilesFragment.class) {
            return context.getString(StringRes.Ni);
        } else if (clazzFromPos == HiddenViewFragmentA.class){
            return context.getString(StringRes.l4);
        }
        return "";
    }


    /**
     * Features are re-initialised before calendarEnabled is read, and the map is cleared so that
     * repeated calls rebuild it. Example: not lite, canManageOrgUsers true, calendar disabled and
     * canInviteUsers false gives 0 timeline, 1 clients, 2 settings. Contacts is skipped because
     * freemiumInternal is true, so the count is 3.
     */
    public void initTabs(boolean isLite, HomeFabHelper homeFabHelper) {
        this.isLite = isLite;
        homeFabHelper.reInitFeatures();
        fragmentClasses.clear();
        int index = 0;
        //conversation tab
        fragmentClasses.put(index++, TimelineFragment.class);
        if (!isLite) {
            //overview or clients tab
            boolean freemiumInternal = MyProfileInteractorImpl.canManageOrgUsers();
            Log.d("TabsProvider", "initialize: freemiumInternal={}", freemiumInternal);
            if (freemiumInternal) {
                fragmentClasses.put(index++, HiddenViewFragmentA.class);
            } else {
                fragmentClasses.put(index++, OverviewFilesFragment.class);
            }
            //calendar tab
            if (homeFabHelper.calendarEnabled
                    || MepClientInternal.canInviteUsers()) {
                fragmentClasses.put(index++, CalendarFragment.class);
            } else if (!freemiumInternal
                    && MyProfileInteractorImpl.getInstance().getConfig().isContactsEnabled()) {
                //contact tab
                fragmentClasses.put(index++, ContactsFragment.class);
            }
            //settings tab
            fragmentClasses.put(index++, ProfileFragment2.class);
        }
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        // Returns null for a position outside the current layout.
        return fragmentClasses.get(position);
    }

    public int getCount() {
        return fragmentClasses.size();
    }

    /**
     * MainPagerAdapter calls this for every instantiated page; the body is empty, so the call has
     * no effect.
     */
    public void onFragmentInstantiated(Fragment fragment) {

    }
}
