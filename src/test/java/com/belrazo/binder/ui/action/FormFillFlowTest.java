package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.talmelor.pestdaily.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.model.BinderTransaction;

/**
 * Bob (the org's admin) keeps a site-survey form in the conversation, as the web's form builder
 * makes one. Ann picks it from the Actions tab's Content Library, previews it, uses it for
 * herself and sends it; it is her turn, and her form page opens on the site's host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FormFillFlowTest {

    @Test
    public void formSentAndOpenedToFill() throws Exception {
        Actions a = new Actions().conversation("Pest plan");
        String board = a.bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        a.bob("CREATE_TRANSACTION", board, null, "type", 50, "title", "Site survey", "sub_title", "", "status", 10, "is_template", true,
                "steps", new JSONArray().put(new JSONObject().put("assignee_user_id", a.bobId()).put("order_number", 100).put("actions",
                        "[{\"id\":\"Button1\",\"style\":\"branding\",\"text\":\"Fill Out Form\",\"type\":\"ACTION_TYPE_FILL_FORM\"}]")));
        a.d.idle();
        String site = "https://" + a.d.app.getString(R.string.moxo_base_domain) + "/web/form/?boardId=";

        // Content Library, the conversation, its form: the form's template preview.
        a.newAction("Content Library");
        Actions.clickRow(a.d.view("content_library_list"), R.id.titleView, a.d.app.getString(R.string.BE, "Pest plan"));
        a.d.follow();
        Actions.clickRow(a.d.view("content_library_list"), R.id.titleView, "Site survey");
        a.d.follow();
        a.d.screenshot("form_template_preview");
        assertEquals(a.d.app.getString(R.string.form_preview), title(a));
        assertTrue(page(a), page(a).startsWith(site + board + "&transactionSeq="));
        assertTrue(page(a), page(a).endsWith("&requestType=VIEW_FORM&previewMode=isTemplatePreview"));

        // Use: the new form, from the template.
        assertEquals(a.d.app.getString(R.string.Use), a.d.text("btn_menu"));
        a.d.click("btn_menu");
        a.d.follow();
        Activity form = a.d.activity;
        a.d.screenshot("form_new");
        assertEquals("Site survey", a.d.text("tie_name"));
        // No name, no Next.
        a.d.type("tie_name", "");
        assertFalse(a.d.view("btn_menu").isEnabled());
        a.d.type("tie_name", "Site survey for Ann");
        a.d.click("btn_menu");
        // The template's assignee (Bob) is replaced by Ann.
        a.slot(form, 0, "Ann Lee");
        a.d.click("btn_menu");
        assertEquals("Site survey for Ann", a.d.text("title_text_view"));
        assertEquals("Ann", a.d.text("mActionName"));
        a.d.screenshot("form_send_preview");

        // The preview's form link shows the form as it will be filled.
        assertEquals(a.d.app.getString(R.string.preview), a.d.text("tv_preview_form"));
        a.d.click("tv_preview_form");
        a.d.follow();
        assertEquals(a.d.app.getString(R.string.form_preview), title(a));
        assertTrue(page(a), page(a).startsWith(site) && page(a).endsWith("&requestType=VIEW_FORM"));
        a.d.activity.finish();
        a.d.activity = form;
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Site survey for Ann"), a.rowsUnder("Your turn"));
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Site survey for Ann");
        a.d.follow();
        assertEquals("Site survey for Ann", a.d.text("id_title_2"));
        a.d.screenshot("form_detail");
        assertEquals(List.of("Fill Out Form"), Actions.texts(a.d.view("id_buttons_container"), R.id.id_transaction_button));

        // Fill Out Form opens the form to fill.
        BinderTransaction sent = a.shownAction();
        Activity detail = a.d.activity;
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Fill Out Form");
        a.d.follow();
        a.d.screenshot("form_fill");
        assertEquals(a.d.app.getString(R.string.finish_form), title(a));
        assertEquals(site + board + "&transactionSeq=" + sent.getSequence() + "&requestType=FILL_FORM", page(a));
        // The page's own close message ends it.
        Object bridge = shadowOf((WebView) a.d.view("webView")).getJavascriptInterface("moxo");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, "closeWindow");
        assertTrue(a.d.activity.isFinishing());
        // Opened again: its bar's back control closes it.
        a.d.activity = detail;
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Fill Out Form");
        a.d.follow();
        assertEquals(a.d.app.getString(R.string.finish_form), a.d.back("toolbar"));
        assertTrue(a.d.activity.isFinishing());
    }

    private static String title(Actions a) {
        return String.valueOf(((MaterialToolbar) a.d.view("toolbar")).getTitle());
    }

    private static String page(Actions a) {
        return shadowOf((WebView) a.d.view("webView")).getLastLoadedUrl();
    }
}
