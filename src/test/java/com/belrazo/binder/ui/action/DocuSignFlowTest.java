package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.central.auth.OAuthActivity;
import com.talmelor.pestdaily.R;
import com.talmelor.service.docusign.DSActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.kit.ApplicationDelegate;

/**
 * With DocuSign on for the org, Ann picks DocuSign among a conversation's new actions: not yet
 * connected, she is asked to connect (Cancel connects nothing), signs in to her DocuSign account,
 * and the DocuSign screen opens for the conversation: its folders, and All templates lists the two
 * templates of her DocuSign account; one opens on its preview, whose bar's arrow goes back. Its Next makes a draft envelope of it:
 * its two signers (Next with no one picked says to assign them; she picks Bob and herself),
 * the envelope's details and preview, Send: back on the conversation, the envelope among its actions. The
 * account tab shows her DocuSign account; disconnected, DocuSign asks her to connect again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DocuSignFlowTest {

    @Test
    public void envelopeSent() throws Exception {
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Enable_DocuSign\":\"1\"}").conversation("Pest plan");
        // Not connected: asked to connect; Cancel leaves it so.
        docuSignEntry(a);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(a.d.app.getString(R.string.docusign_login_required_title),
                String.valueOf(((TextView) ask.findViewById(R.id.alertTitle)).getText()));
        a.d.screenshot("docusign_connect");
        a.d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.chat, a.d.activity);

        docuSignEntry(a);
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        a.d.follow();
        assertTrue(a.d.activity instanceof OAuthActivity);
        WebView webView = a.d.view("webView");
        ShadowWebView page = shadowOf(webView);
        Uri url = Uri.parse(page.getLastLoadedUrl());
        assertEquals("/oauth2/authorize/docusign", url.getPath());
        // DocuSign's sign-in service: Ann signs in, the service tells the site, the page posts its answer.
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        String token = url.getQueryParameter("access_token");
        String authId = MxBinderSdkCoreWrapper.authorizeIntegration(domain, token, "docusign", "ann@docusign.example");
        MxBinderSdkCoreWrapper.addDocuSignTemplate(domain, token, "Service agreement", "agreement.pdf");
        MxBinderSdkCoreWrapper.addDocuSignTemplate(domain, token, "Site access form", "access.pdf");
        page.getWebViewClient().onPageFinished(webView, url.toString());
        Object app = page.getJavascriptInterface("appInterface");
        app.getClass().getMethod("postMessage", String.class).invoke(app, new JSONObject().put("code", "RESPONSE_OK")
                .put("data", new JSONObject().put("auth_id", authId).put("login_account", "ann@docusign.example")).toString());
        Activity signIn = a.d.activity;
        shadowOf(a.chat).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        a.d.activity = a.chat;
        a.d.idle();
        // Connected: the DocuSign screen opens for the conversation.
        android.content.Intent ds = shadowOf(a.chat).getNextStartedActivity();
        assertEquals(DSActivity.class.getName(), ds.getComponent().getClassName());
        assertTrue(ds.getStringExtra("dest_binder_id").length() > 0);
        Activity dsScreen = a.d.open(ds).activity;
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.screenshot("docusign_folders");
        RecyclerView folders = a.d.view("docusign_templates_recyclerview");
        assertEquals(4, Actions.texts(folders, R.id.docu_sign_title).size());
        Actions.clickRow(folders, R.id.docu_sign_title, Actions.texts(folders, R.id.docu_sign_title).get(3));
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.follow();
        a.d.screenshot("docusign_templates");
        // All templates: the two of her DocuSign account.
        assertEquals(java.util.List.of("Service agreement", "Site access form"),
                Actions.texts(a.d.view("rv_templates"), R.id.txtTitle));
        // Its bar's back control closes it; All templates again.
        Activity templates = a.d.activity;
        assertEquals(a.d.app.getString(R.string.allTitle), a.d.back("toolbar"));
        assertTrue(templates.isFinishing());
        a.d.activity = dsScreen;
        Actions.clickRow(folders, R.id.docu_sign_title, Actions.texts(folders, R.id.docu_sign_title).get(3));
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.follow();
        Activity list = a.d.activity;
        Actions.clickRow(a.d.view("rv_templates"), R.id.txtTitle, "Service agreement");
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.follow();
        // Its preview's bar arrow goes back to the templates; the template opens it again.
        Activity preview = a.d.activity;
        a.d.back("toolbar");
        assertTrue(preview.isFinishing());
        AppDriver.destroy(preview);
        a.d.activity = list;
        Actions.clickRow(a.d.view("rv_templates"), R.id.txtTitle, "Service agreement");
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.follow();
        preview = a.d.activity;
        // Its preview: the template's name and its document.
        a.d.screenshot("docusign_preview");
        android.view.View root = a.d.activity.getWindow().getDecorView();
        assertTrue(shows(root, "Service agreement"));
        assertTrue(shows(root, "agreement.pdf"));

        // Next: a draft envelope from the template; its two signers are picked.
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Next));
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.follow();
        a.d.screenshot("docusign_signers");
        Activity envelope = a.d.activity;
        RecyclerView signers = a.d.view("select_signers_recyclerview");
        assertEquals(java.util.List.of("Client", "Inspector"), Actions.texts(signers, R.id.select_signer_title));
        // Next with no one picked: signers must be assigned (her org, not a freemium one, can't assign them all to her).
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Next));
        assertEquals(a.d.app.getString(R.string.assign_signers_error_title), Actions.dialogTitle());
        a.d.press(DialogInterface.BUTTON_NEGATIVE);
        String select = a.d.app.getString(R.string.select_recipient);
        Actions.clickText(signers, R.id.select_signer_subtitle, select);
        a.d.follow();
        a.picked(envelope, "Bob Ray");
        Actions.clickText(signers, R.id.select_signer_subtitle, select);
        a.d.follow();
        a.picked(envelope, "Ann Lee");
        a.d.screenshot("docusign_signers");
        assertEquals(java.util.List.of("Bob Ray", "Ann Lee"), Actions.texts(signers, R.id.select_signer_subtitle));
        // The envelope's details, named after the template; its preview, then Send.
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Next));
        a.d.screenshot("docusign_envelope");
        assertEquals("Service agreement", a.d.text("tie_name"));
        a.d.type("tie_description", "Yearly service");
        a.d.click("btn_menu");
        for (int i = 0; i < 20; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.screenshot("docusign_envelope_preview");
        assertTrue(shows(a.d.activity.getWindow().getDecorView(), "agreement.pdf"));
        a.d.click("btn_menu");
        for (int i = 0; i < 20; i++) { Thread.sleep(20); a.d.idle(); }
        assertTrue(envelope.isFinishing());
        // Sent: the DocuSign screens are closed, back on the conversation where DocuSign was opened.
        assertTrue(preview.isFinishing() && list.isFinishing() && dsScreen.isFinishing());
        AppDriver.destroy(envelope, preview, list, dsScreen);
        // The envelope in the conversation: Bob signs first, so Ann's turn is still to come.
        a.backToChat();
        assertEquals(java.util.List.of("Service agreement"), a.rowsUnder("Pending"));

        // DocuSign again; the account tab: her DocuSign account; disconnected, the DocuSign entry asks to connect again.
        docuSignEntry(a);
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        dsScreen = a.d.follow().activity;
        assertTrue(dsScreen instanceof DSActivity);
        for (int i = 0; i < 50; i++) { Thread.sleep(20); a.d.idle(); }
        com.google.android.material.tabs.TabLayout tabs = null;
        for (android.view.View v : dsScreen.getWindow().getDecorView().getTouchables()) {
            if (v.getParent() != null && v.getParent().getParent() instanceof com.google.android.material.tabs.TabLayout) {
                tabs = (com.google.android.material.tabs.TabLayout) v.getParent().getParent();
            }
        }
        tabs.getTabAt(1).select();
        for (int i = 0; i < 20; i++) { Thread.sleep(20); a.d.idle(); }
        a.d.screenshot("docusign_account");
        assertEquals("ann@docusign.example", a.d.text("tv_account"));
        a.d.click("btn_disconnect");
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 20; i++) { Thread.sleep(20); a.d.idle(); }
        assertTrue(a.d.view("ds_connect_button").isShown());
        assertTrue(!a.d.view("btn_disconnect").isShown());
        a.d.screenshot("docusign_disconnected");
        docuSignEntry(a);
        assertEquals(a.d.app.getString(R.string.docusign_login_required_title),
                String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText()));
    }

    /** Whether a text view under the view shows the text. */
    private static boolean shows(android.view.View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The Actions tab's add button, then DocuSign, the last entry of its row. */
    private static void docuSignEntry(Actions a) {
        a.d.activity = a.chat;
        a.d.click("btn_add_actions");
        RecyclerView entries = a.d.view("entryList");
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        a.d.idle();
        Actions.clickRow(entries, R.id.item_title, "DocuSign");
        a.d.idle();
    }
}
