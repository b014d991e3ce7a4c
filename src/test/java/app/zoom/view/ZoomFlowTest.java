package app.zoom.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.calendar.MeetEditFlowTest;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.central.auth.OAuthActivity;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * With the org's meetings on Zoom, Ann schedules from the main screen's button: the scheduler first asks
 * her to connect her Zoom account (leaving the sign-in page connects nothing); connected, she schedules
 * two Zoom meetings, which the Calendar tab lists, and renames one from its edit screen (the Calendar row follows); Meet Now makes an instant Zoom meeting and opens its
 * start page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ZoomFlowTest {

    @Test
    public void zoomMeetings() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): the org's meetings run on Zoom, members may edit theirs.
        Org.admin(d, "can_edit_meet", true, "group_tags", new JSONObject().put("Session_Service_Type", "SERVICE_ZOOM").toString());
        Org.signUp(d, "ann@example.com", "Ann Lee");
        MainActivity main = (MainActivity) d.activity;

        d.click("fab").click("layout_schedule_meeting");
        Activity scheduler = d.activity;
        d.screenshot("zoom_connect");
        // Left at once: nothing is connected, the connect page stays.
        d.click("btn_connect");
        assertTrue(d.activity instanceof OAuthActivity);
        d.activity.finish();
        back(d, scheduler);
        assertTrue(d.view("btn_connect").isShown());

        d.click("btn_connect");
        assertTrue(d.activity instanceof OAuthActivity);
        WebView webView = d.view("webView");
        ShadowWebView page = shadowOf(webView);
        Uri url = Uri.parse(page.getLastLoadedUrl());
        assertEquals("/oauth2/authorize/zoom", url.getPath());
        // Zoom's sign-in service: Ann signs in to her Zoom account, the service tells the site, and the page
        // posts its answer to the app.
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        MxBinderSdkCoreWrapper.authorizeIntegration(domain, url.getQueryParameter("access_token"), "zoom", "ann@zoom.example");
        page.getWebViewClient().onPageFinished(webView, url.toString());
        Object app = page.getJavascriptInterface("appInterface");
        app.getClass().getMethod("postMessage", String.class).invoke(app, new JSONObject().put("code", "RESPONSE_OK")
                .put("data", new JSONObject().put("login_account", "ann@zoom.example")).toString());
        back(d, scheduler);
        assertEquals("ann@zoom.example", d.text("tv_credential"));

        d.type("meet_name_input", "Roof survey").click("btn_send");
        assertEquals(d.app.getString(R.string.meet_scheduled), ShadowToast.getTextOfLatestToast());
        d.screenshot("zoom_scheduler");
        d.activity = main;
        d.click("fab").click("layout_schedule_meeting");
        assertEquals("ann@zoom.example", d.text("tv_credential"));
        d.type("meet_name_input", "Gate check").click("btn_send");
        assertEquals(d.app.getString(R.string.meet_scheduled), ShadowToast.getTextOfLatestToast());

        d.activity = main;
        assertEquals(List.of("Roof survey", "Gate check"), MeetEditFlowTest.titles(MeetEditFlowTest.calendar(d)));
        RecyclerView list = d.view("Lk");
        d.screenshot("zoom_calendar");

        // A change: the Zoom meeting's edit screen (its details' Edit) renames it.
        View gate = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Org.row(list, i);
            TextView t = row.findViewById(R.id.tv_title);
            if (t != null && "Gate check".contentEquals(t.getText())) gate = row;
        }
        gate.findViewById(R.id.xl).performClick();
        Activity details = d.follow().activity;
        Activity edit = d.click("primary_button").activity;
        d.screenshot("zoom_edit");
        assertEquals("ann@zoom.example", d.text("tv_credential"));
        assertEquals("Gate check", d.text("Ga"));
        d.type("Ga", "Gate repair").click("G3");
        // Saved and Back on the details: the Calendar's row has the new name.
        details.onBackPressed();
        AppDriver.destroy(edit, details);
        d.activity = main;
        d.idle();
        assertEquals(List.of("Roof survey", "Gate repair"), MeetEditFlowTest.titles(list));

        // Meet Now: an instant Zoom meeting, whose start page opens.
        d.click("fab").click("layout_start_meeting");
        assertEquals("ann@zoom.example", d.text("tv_credential"));
        d.screenshot("zoom_call_now");
        // Its bar holds its own button alone (menu_action_button's other item, which it doesn't wire, hidden).
        assertEquals(1, GlobalSearchFlowTest.shown(d.<Toolbar>view("toolbar").getMenu()).size());
        Activity callNow = d.activity;
        // A browser to open the start page in.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager pm = shadowOf(d.app.getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        assertTrue(d.view("menu_item_btn").performClick());
        d.idle();
        Intent start = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        assertTrue(String.valueOf(start.getData()), start.getData().getPath().startsWith("/integration/zoom/s/"));
        assertTrue(callNow.isFinishing());
    }

    /** The sign-in screen's result goes back to the screen that opened it. */
    private static void back(AppDriver d, Activity opener) {
        Activity signIn = d.activity;
        shadowOf(opener).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        d.activity = opener;
        d.idle();
    }
}
