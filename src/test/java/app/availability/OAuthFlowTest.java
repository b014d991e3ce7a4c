package app.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.central.auth.OAuthActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import app.contacts.Org;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;

/**
 * Linking an Outlook calendar: the availability screen's Add calendar, the Outlook card; the
 * sign-in screen loads the authorize page with the user's access token and returns what the page
 * posts; the calendar shows as linked;
 * its card then disconnects it. Leaving the sign-in screen links nothing; Cancel keeps the link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class OAuthFlowTest {

    @Test
    public void linkOutlook() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): service requests on, which meeting requests (availability) need.
        Org.admin(d, "group_caps", new JSONObject().put("enable_service_request", true));
        Org.signUp(d, "ann@example.com", "Ann Lee");
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("details_view");
        d.click("meet_request_availability");
        d.screenshot("oauth_availability");
        d.click("tv_add_calendar");
        Activity calendars = d.activity;
        ViewGroup cards = d.view("calendar_layout");
        assertEquals(2, cards.getChildCount());
        View outlook = cards.getChildAt(1);
        View linked = outlook.findViewById(com.talmelor.pestdaily.R.id.tv_login_status);
        d.screenshot("oauth_calendars");

        // Left at once: nothing is linked.
        outlook.performClick();
        d.follow();
        assertTrue(d.activity instanceof OAuthActivity);
        d.activity.finish();
        back(d, calendars);
        assertEquals(View.GONE, linked.getVisibility());

        outlook.performClick();
        d.follow();
        assertTrue(d.activity instanceof OAuthActivity);
        WebView web = d.view("webView");
        ShadowWebView page = shadowOf(web);
        Uri url = Uri.parse(page.getLastLoadedUrl());
        assertEquals("/oauth2/authorize/outlook_calendar", url.getPath());
        assertTrue(url.getQueryParameter("access_token").length() > 0);
        d.screenshot("oauth_page");

        // The authorize page, once signed in (the server keeps the client token), posts its answer to the app.
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        String authId = MxBinderSdkCoreWrapper.authorizeIntegration(domain, url.getQueryParameter("access_token"),
                "outlook_calendar", "ann@outlook.example");
        page.getWebViewClient().onPageFinished(web, url.toString());
        Object app = page.getJavascriptInterface("appInterface");
        app.getClass().getMethod("postMessage", String.class).invoke(app, new JSONObject().put("code", "RESPONSE_OK")
                .put("data", new JSONObject().put("auth_id", authId).put("access_token", "t-1").put("refresh_token", "r-1")
                        .put("login_account", "ann@outlook.example")).toString());
        assertTrue(d.activity.isFinishing());
        back(d, calendars);
        assertEquals(View.VISIBLE, linked.getVisibility());
        assertTrue(MyProfileInteractorImpl.getInstance().findEntryByKey("moxo_outlook_calendar").getValue().contains("ann@outlook.example"));
        d.screenshot("oauth_linked");

        // The linked card opens its account: Cancel keeps it linked, Disconnect unlinks it.
        outlook.performClick();
        d.idle();
        assertEquals("ann@outlook.example", d.text("tv_subtitle"));
        d.screenshot("oauth_disconnect");
        d.click("btn_disconnect").press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, linked.getVisibility());
        d.click("btn_disconnect").press(DialogInterface.BUTTON_POSITIVE);
        d.idle();
        assertEquals(View.GONE, linked.getVisibility());
        d.screenshot("oauth_unlinked");
    }

    /** The sign-in screen's result goes back to the calendars screen. */
    private static void back(AppDriver d, Activity calendars) {
        Activity signIn = d.activity;
        shadowOf(calendars).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        d.activity = calendars;
        d.idle();
    }
}
