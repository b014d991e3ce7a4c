/*
 * Drives one new account through the app's start under Robolectric, on a fixed 411 by 891 dp
 * xxhdpi screen with native graphics, so screenshots and view rectangles come from a real layout.
 * A single AppDriver carries the state through the steps. Its current activity is checked after
 * each step to confirm the screen reached: onboarding, then the main screen, then onboarding
 * again. The login runs in order: site name, then email and password, first a wrong password to
 * bring up the error, then the right one.
 */
package com.belrazo.mepwl.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The program's start: a new user signs up, reaches the main screen, logs out and logs in again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartFlowTest {

    @Test
    public void signUpLogOutLogIn() throws Exception {
        AppDriver d = new AppDriver().start();
        assertTrue(d.activity instanceof OnBoardingActivity);

        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        // The main screen's tab bar has four tabs, and the last of them is used later to reach the
        // logout control.
        assertEquals(4, tabs.getTabCount());
        d.screenshot("main_signed_up");
        // The main screen's button and the conversations tab's own both show; neither covers the other.
        Rect home = new Rect(), fab = new Rect();
        assertTrue(d.view("fab_home").getGlobalVisibleRect(home) && d.view("fab").getGlobalVisibleRect(fab));
        assertTrue(!Rect.intersects(home, fab));

        // The last tab is selected and idle() runs before logout_view is clicked, because the
        // control is on that tab's page.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        // The positive button of the confirmation dialog completes the logout, which the next
        // assertion confirms by the return to onboarding.
        d.click("logout_view").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof OnBoardingActivity);

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "wrong").click("login_button");
        TextView error = d.view("text_error_msg");
        assertEquals(View.VISIBLE, error.getVisibility());
        // The text is compared against the string resource rather than a literal, so the check
        // holds whatever locale the resources resolve to.
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), error.getText().toString());

        // Only the password is retyped; the email entered by the failed attempt stays in its
        // field.
        d.type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof MainActivity);
    }
}
