/*
 * Walks the app from its launcher through login, sign-up, the main tabs, the floating menus and
 * the settings items, pressing each control with a dispatched touch rather than performClick, so a
 * control under another one fails. At each stop check saves a screenshot, then walks the view tree
 * of the top window (the last dialog if it is showing, else the activity). It adds each fault to
 * the shared faults list instead of failing at once, and the test asserts that list empty only at
 * the end. The view that takes a touch is found by reading ViewGroup's private first-touch-target
 * chain.
 */
package com.belrazo.mepwl.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * On a phone of 360 x 740 dp, a user walks from the start by touch (login, sign-up, the main
 * screen's tabs and what they open): on each screen every control and text shows with a size, on the
 * screen (or in a list that scrolls) and not covered where a touch lands on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class SmallScreenFlowTest {
    /**
     * One driver for the whole walk; its activity field must be set back to the screen the walk
     * returns to, which visit and the conversation loop do through returnTo.
     */
    private final AppDriver d = new AppDriver();
    /**
     * Faults from every screen; collecting them lets the walk go past a broken screen, so the last
     * assertEquals lists them all.
     */
    private final List<String> faults = new ArrayList<>();

    @Test
    public void everyScreenFromTheStartFits() throws Exception {
        d.start();
        check("login screen");
        tap("btn_login");
        check("portal");
        visit("tv_portal_url_help", "portal help");
        d.type("login_site_name", "pestdaily");
        tap("login_continue");
        check("login");
        visit("text_forget_password", "forgot password");
        // Two backs, each followed by idle, one for each step taken past the first screen (Log in,
        // then Continue), before the first screen's sign-up link is tapped.
        d.activity.onBackPressed();
        d.idle();
        d.activity.onBackPressed();
        d.idle();
        tap("unlocking_signup");
        check("sign-up email");
        d.type("signup_email_page_email", "ann@example.com");
        tap("signup_email_page_continue");
        check("sign-up code");
        // The code is the one the server sent to the address; follow then opens any activity
        // started once the last digit is typed.
        d.code("signup_verify_page_code", d.codeSentTo("ann@example.com")).follow();
        check("sign-up profile");
        d.type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", "Ann Lee");
        tap("signup_submit_page_submit");
        check("terms");
        d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof MainActivity);
        com.belrazo.mepsdk.timeline.Timeline.send("CREATE_BOARD", "name", "Kitchen rota"); // as the new conversation screen sends it

        TabLayout tabs = d.view("main_tabs");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are tapped through the strip, the TabLayout's first child, whose children are
            // the tab views in order, so the touch lands where a finger would rather than going
            // through select().
            tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(i), "tab " + i);
            check("tab " + i);
        }
        // Back on the first tab, the conversation list, where the board sent above is looked for
        // as a row.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(0), "tab 0");
        check("conversations");
        ViewGroup list = d.view("timeline_list");
        String opened = null;
        // Stops at the first row whose texts include the title; the chat it opens is checked,
        // backed out of, destroyed, and the main activity made current again.
        for (int i = 0; i < list.getChildCount() && opened == null; i++) {
            if (GlobalSearchFlowTest.texts(list.getChildAt(i)).contains("Kitchen rota")) {
                android.app.Activity main = d.activity;
                tap(list.getChildAt(i), "conversation row");
                check("conversation");
                opened = d.activity.getClass().getName();
                d.activity.onBackPressed();
                AppDriver.destroy(d.activity);
                d.returnTo(main);
            }
        }
        // opened stays null if no row held the title, and a row that opens nothing leaves
        // MainActivity current; both fail here.
        assertTrue("the conversation row opens its chat: " + opened, opened != null && !opened.equals(MainActivity.class.getName()));
        // Each floating button opens its menu, and tapping the menu's backdrop closes it before
        // the next button.
        for (String fab : new String[] {"fab_home", "fab"}) {
            tap(fab);
            check(fab + " menu");
            tap("fab_menu_bg");
        }
        // Each item is visited from a freshly opened home menu; the backdrop is tapped only if it
        // is still shown afterwards, since touch asserts that the view has a visible part.
        for (String item : new String[] {"fab_new_conversation", "fab_schedule_meeting", "fab_invite_client"}) {
            tap("fab_home");
            visit(item, item);
            if (d.view("fab_menu_bg").isShown()) {
                tap("fab_menu_bg");
            }
        }
        visit("timeline_search_filter_icon", "conversation filter");
        // Tab 3 is tapped as Settings; each of its items is then visited and backed out of in
        // turn.
        tap(((ViewGroup) tabs.getChildAt(0)).getChildAt(3), "tab 3");
        check("settings");
        for (String item : new String[] {"details_view", "qr_code_view", "contacts_item", "updates_item", "pending_invites_item",
                "archived_item", "files_item", "help_view", "support_view", "invites_view"}) {
            visit(item, item);
        }
        // Comparing with an empty list makes the failure message print every fault gathered.
        assertEquals(new ArrayList<String>(), faults);
    }

    /** Taps the control, checks what it opens (a screen, a page or a dialog), then goes back as a user does. */
    private void visit(String idName, String screen) throws Exception {
        // Kept to tell afterwards whether the tap opened a new activity.
        android.app.Activity from = d.activity;
        tap(idName);
        check(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the back itself; otherwise the current activity gets it.
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            d.activity.onBackPressed();
        }
        d.idle();
        // A new activity is taken down as a device would, and the earlier one made current again;
        // otherwise d.activity would stay on the finished screen and later lookups would search
        // it.
        if (d.activity != from) {
            AppDriver.destroy(d.activity);
            d.returnTo(from);
        }
        d.idle();
    }

    /** Presses the control of that id with a finger: a touch down and up at its middle, as the screen dispatches it. */
    private void tap(String idName) {
        tap(d.view(idName), idName);
    }

    private void tap(View view, String name) {
        // Idles first so the layout is current before the touch point is worked out.
        d.idle();
        // ACTION_UP completes the gesture, so the target runs its click; the tap passes when the
        // target is the view or lies inside it, as a row's inner text taking the touch still
        // counts.
        View target = touch(view, MotionEvent.ACTION_UP);
        assertTrue(name + " is not reached by a touch: " + describe(target) + " takes it", within(target, view));
        d.follow();
    }

    /** Touches the middle of the view's shown part; the view that takes the touch (the deepest touch target). */
    private View touch(View view, int lastAction) {
        Rect shown = new Rect();
        // A view with no visible part fails here rather than being touched at an empty rect's
        // centre.
        assertTrue(describe(view) + " is not on the screen", view.getGlobalVisibleRect(shown));
        View root = view.getRootView();
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // The visible rect is in screen coordinates; subtracting the root's screen origin gives
        // the root-relative point dispatchTouchEvent takes. E.g. a shown rect x 0..100, y 200..300
        // under a root at 0,50 gives x 50, y 200.
        float x = shown.exactCenterX() - origin[0], y = shown.exactCenterY() - origin[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Only the down is dispatched before reading the chain, since a ViewGroup records the
        // child that took the touch on down.
        root.dispatchTouchEvent(down);
        View target = root;
        try {
            java.lang.reflect.Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            first.setAccessible(true);
            // Follows each group's first touch target down to the deepest view that took the down;
            // a group with no target ends the walk at itself.
            for (Object t; target instanceof ViewGroup && (t = first.get(target)) != null; ) {
                java.lang.reflect.Field child = t.getClass().getDeclaredField("child");
                child.setAccessible(true);
                target = (View) child.get(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The second event ends the gesture: UP to press, CANCEL to probe without clicking, so the
        // next touch does not start mid-gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, lastAction, x, y, 0));
        return target;
    }

    /** Lists each fault of the screen shown now, its dialog included, and saves a picture of it. */
    private void check(String screen) throws Exception {
        d.idle();
        d.screenshot("small_" + screen.replace(' ', '_'));
        View decor = d.activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the top window is checked: a showing dialog's views are what a user can reach.
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : decor;
        check(screen, top);
    }

    private void check(String screen, View v) {
        Rect shown = new Rect();
        boolean visible = v.getGlobalVisibleRect(shown);
        // Views that are not VISIBLE, or that lie wholly outside a scrolling or paging parent, are
        // skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE || scrolledAway(v)) {
            return; // hidden, scrolled away or on another page
        }
        // Only views that are clickable, hold text or hold a picture are judged; empty containers
        // are only walked through.
        boolean used = v.isClickable() || v instanceof TextView && ((TextView) v).getText().length() > 0
                || v instanceof ImageView && ((ImageView) v).getDrawable() != null;
        if (used) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                faults.add(screen + ": " + describe(v) + " is 0 px");
            } else if (alpha(v) == 0) {
                faults.add(screen + ": " + describe(v) + " is drawn see-through");
            } else if (!scrolls(v.getParent(), false) && (!visible || shown.width() < v.getWidth() || shown.height() < v.getHeight())) {
                faults.add(screen + ": " + describe(v) + " is off the screen at " + at[0] + "," + at[1]);
            } else if (visible && v.isClickable() && v.isEnabled()) {
                View target = touch(v, MotionEvent.ACTION_CANCEL);
                // The view counts as reached if the target is inside it, or it is inside the
                // target, as when a clickable row takes the touch meant for its clickable child.
                if (!within(target, v) && !within(v, target)) {
                    faults.add(screen + ": " + describe(v) + " is covered by " + describe(target));
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A child wholly under a later sibling with a background is skipped, as a user
                // can't see it.
                if (!underOpaque(group, i)) {
                    check(screen, group.getChildAt(i));
                }
            }
        }
    }

    /** Whether a later child of the group (drawn over it) with a background hides the whole child: a screen beneath another. */
    private static boolean underOpaque(ViewGroup group, int index) {
        View child = group.getChildAt(index);
        // Bounds in the group's coordinates, as the siblings' are, so containment compares like
        // with like; an empty child never counts as covered.
        Rect area = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        for (int j = index + 1; j < group.getChildCount(); j++) {
            View over = group.getChildAt(j);
            if (over.getVisibility() == View.VISIBLE && over.getBackground() != null && !area.isEmpty()
                    && new Rect(over.getLeft(), over.getTop(), over.getRight(), over.getBottom()).contains(area)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a parent scrolls its content (a list, a scroll view, or with pages, pages): what lies outside it is scrolled away. */
    private static boolean scrolls(android.view.ViewParent parent, boolean pages) {
        // Walks every ancestor up to the root, whose parent is not a View.
        for (; parent instanceof View; parent = parent.getParent()) {
            if (scroller((View) parent, pages)) {
                return true;
            }
        }
        return false;
    }

    private static boolean scroller(View p, boolean pages) {
        // Pagers count only when pages is true: check calls scrolls with false, so a pager alone
        // doesn't excuse a view that is off the screen.
        return p instanceof android.widget.ScrollView || p instanceof androidx.core.widget.NestedScrollView
                || p instanceof android.widget.HorizontalScrollView || p instanceof androidx.recyclerview.widget.RecyclerView
                || p instanceof android.widget.AbsListView || pages && (p instanceof androidx.viewpager.widget.ViewPager
                || p instanceof androidx.viewpager2.widget.ViewPager2);
    }

    /** Whether a list, scroll view or pager around the view shows none of it: it is scrolled away or on another page. */
    private static boolean scrolledAway(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // A view of size 0 is given at least 1 px so its place can still be tested for overlap;
        // e.g. a 0x0 view at 10,20 gives the rect 10,20 to 11,21.
        Rect place = new Rect(at[0], at[1], at[0] + Math.max(v.getWidth(), 1), at[1] + Math.max(v.getHeight(), 1));
        for (android.view.ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            Rect shown = new Rect();
            boolean pager = !scroller((View) p, false) && scroller((View) p, true); // pages side by side: another page lies beside this one
            // A pager compares only horizontal spans, so a page beside the shown one is away even
            // where its vertical span matches; other scrollers need some overlap, and a scroller
            // with no visible part hides all in it.
            if (scroller((View) p, true) && (!((View) p).getGlobalVisibleRect(shown)
                    || (pager ? shown.left >= place.right || place.left >= shown.right : !Rect.intersects(shown, place)))) {
                return true;
            }
        }
        return false;
    }

    private static float alpha(View v) {
        float alpha = 1;
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            alpha *= ((View) p).getAlpha();
        }
        return alpha;
    }

    private static boolean within(View view, View ancestor) {
        // True when view is ancestor or lies beneath it; a null view, or a chain that reaches a
        // non-View parent, gives false.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == ancestor) {
                return true;
            }
        }
        return false;
    }

    private String describe(View v) {
        String name = v.getClass().getSimpleName();
        // Ids of 0 and below, NO_ID among them, get no name; an id with no resource entry is shown
        // in hex.
        if (v.getId() > 0) {
            try {
                name += " " + v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                name += " #" + Integer.toHexString(v.getId());
            }
        }
        return v instanceof TextView ? name + " '" + ((TextView) v).getText() + "'" : name;
    }
}
