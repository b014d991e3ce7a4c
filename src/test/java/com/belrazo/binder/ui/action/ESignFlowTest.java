package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.workspace.FilesFlowTest;

/**
 * Ann signs a lease of their conversation at once (the page viewer's More, Share) and, on her
 * signature screen, cancels: its signature file is deleted. She asks Bob and herself to sign the
 * lease: from the page viewer's menu, Sign
 * document makes the signature file, the two are added as its signers (no Next before there is
 * one; while the admin's role for Bob can't sign files, picking him shows the permission alert),
 * and the file opens for their fields; Next before they have fields says the request can't be
 * made yet. On the signees' strip Bob gets a signature field dragged onto the page, then Ann (his is
 * kept and drawn); the bar's arrow goes back to the signers, and their Next to the fields, both
 * kept; Next goes on to the request's details (Back and its arrow return to the fields, what was typed
 * kept), whose Next previews it (0/2 signed). Send posts it:
 * signed in any order, it is Ann's turn on her Actions tab. With a to-do for Bob made there, the Chat
 * tab's rows tell who started the request and name its file and the to-do, dated today (not 1970),
 * with no empty button. It stays her turn once Bob's device has signed his field; its card shows the
 * file, 1/2 signed and both signers. Ann opens it from the Files tab's e-sign folder: the bar's
 * arrow offers Decline (its screen opens) or Close (the viewer closes). Opened again, Bob's
 * signature on its page; Sign asks for
 * her signature (no Done before one), her typed one is kept on her signee and the file opens for
 * her to sign (the viewer she left taken down, as a device does): she taps her field, a second tap
 * fills it, and Sign, confirmed, submits it: the file is signed, shown in the signing viewer's
 * place and left by Back; opened again, it offers neither Decline nor Sign.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ESignFlowTest {

    @Test
    public void signatureRequest() throws Exception {
        // The admin lets members ask for signatures; the page viewer leaves pages read-only unless
        // the org's Show_Share tag is "0" (PagerPresenter.isReadOnly).
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Show_Share\":\"0\"}",
                "user_role", new org.json.JSONObject().put("file", new org.json.JSONObject().put("can_create_sign", true))).conversation("Lease");
        TabLayout tabs = a.d.view("tabs");
        openLease(a);
        a.d.screenshot("esign_file");
        // Signing it at once (More, Share) opens her signature screen in the viewer's place, whose
        // Back asks to cancel the signing: Discard deletes the signature file made for it and the
        // screen closes. The Files tab lists no signature file.
        Activity lease = a.d.activity;
        menuItem(a, "Menu More");
        FilesFlowTest.menu(a.d, a.d.app.getString(R.string.share));
        Activity signNow = a.d.follow().activity;
        assertTrue(lease.isFinishing());
        AppDriver.destroy(lease);
        signNow.onBackPressed();
        assertEquals(a.d.app.getString(R.string.cancel_eSign_process), Actions.dialogTitle());
        a.d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(signNow.isFinishing());
        AppDriver.destroy(signNow);
        a.d.returnTo(a.chat);
        assertEquals("[Files][lease]", FilesFlowTest.titles(a.d.view("files_list")));
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        a.d.follow();
        menuItem(a, "Menu More");
        FilesFlowTest.menu(a.d, a.d.app.getString(R.string.signDocument));
        a.d.follow();
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof ESignActivity);
        Activity signers = a.d.activity;
        // No Next before there is a signer.
        assertFalse(a.d.view("btn_menu").isEnabled());
        // While the admin's role for Bob can't sign files, picking him shows the permission alert, its message filled in.
        String orgId = a.bob("RETRIEVE_PROPERTY", a.bobId(), null, "property", "org_id").getString("org_id");
        String member = a.bob("SEARCH_ORG_MEMBER", orgId, null, "email", "bob@example.com").getObjectList("group_users").get(0).getString("id");
        a.bob("UPDATE_GROUP_MEMBER", orgId, member, "acl", new JSONObject().put("file", new JSONObject().put("can_sign_files", false)).toString());
        a.pick(signers, "add_signer_button", "Bob Ray");
        assertEquals(a.d.app.getString(R.string.PermissionTitle), Actions.dialogTitle());
        String message = String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        assertFalse(message, message.contains("%1$s"));
        a.d.press(DialogInterface.BUTTON_NEGATIVE);
        a.bob("UPDATE_GROUP_MEMBER", orgId, member, "acl", new JSONObject().put("file", new JSONObject().put("can_sign_files", true)).toString());
        a.pick(signers, "add_signer_button", "Bob Ray");
        a.pick(signers, "add_signer_button", "Ann Lee");
        RecyclerView signerList = a.d.view("signer_list");
        assertEquals(java.util.List.of("Bob", "Ann"), Actions.texts(signerList, R.id.signer_title));
        a.d.screenshot("esign_signers");
        menuItem(a, a.d.app.getString(R.string.next));
        a.d.follow();
        assertEquals(1, a.d.activity.getIntent().getIntExtra("arg_type", 0));
        a.d.screenshot("esign_next");
        // The sign step opens on the page, with no alert (it showed an unsupported-file one).
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse(shown != null && shown.isShowing());
        // The signature file's page, to place the signers' fields on, with its Next.
        assertEquals(1, this.<androidx.viewpager.widget.ViewPager>view(a, "pager").getAdapter().getCount());
        assertTrue(a.d.view("btn_menu").isShown());
        // Next before the signers have fields: the request can't be made yet.
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.create_signature_unavailable_title), Actions.dialogTitle());
        a.d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        // The signees' strip, Bob picked first: his signature field dragged from the field
        // buttons onto the page, then Ann's (Bob's is kept).
        RecyclerView strip = a.d.view("recycler_page_menu");
        assertEquals(java.util.List.of("Bob Ray", "Ann Lee"), Actions.texts(strip, R.id.titleView));
        placeField(a, strip, 0, 0, "signature");
        placeField(a, strip, 1, 0, "signature");
        a.d.screenshot("esign_fields");
        // Bob's field, kept when the strip switched to Ann, is still drawn, in his colour (#E53935).
        int bob = colourAt(a.d.view("pager"), 0);
        assertTrue(Integer.toHexString(bob), android.graphics.Color.red(bob) > 0xC0 && android.graphics.Color.green(bob) < 0x80);
        // The bar's arrow goes back to the signers, whose Next opens the fields' page again, Ann's
        // field just placed kept.
        a.d.back("toolbar");
        assertTrue(a.d.activity.isFinishing());
        AppDriver.destroy(a.d.activity);
        a.d.returnTo(signers);
        menuItem(a, a.d.app.getString(R.string.next));
        a.d.follow();
        // Each has a field: Next goes on to the request's details.
        Activity fields = a.d.activity;
        a.d.click("btn_menu");
        a.d.follow();
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof com.belrazo.binder.ui.pageview.sign.CreateSignActivity);
        // Back, then the bar's arrow, leave the details for the fields' page, what was typed kept.
        a.d.type("tie_description", "By Friday").activity.onBackPressed();
        a.d.idle();
        assertTrue(a.d.activity.isFinishing());
        a.d.returnTo(fields).click("btn_menu").back("toolbar");
        assertTrue(a.d.activity.isFinishing());
        a.d.returnTo(fields).click("btn_menu");
        assertEquals("By Friday", a.d.text("tie_description"));
        a.d.screenshot("esign_create");
        // Next saves them and previews the request: none of the two has signed yet.
        menuItem(a, a.d.app.getString(R.string.next));
        a.d.screenshot("esign_preview");
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.d.activity.getWindow().getDecorView().findViewsWithText(found, "0/2", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Send: the request goes out; its screens close, back on the conversation.
        menuItem(a, a.d.app.getString(R.string.Send));
        a.d.follow();
        assertTrue(a.d.activity.isFinishing());
        a.backToChat();
        // Signed in any order, it is Ann's turn on her Actions tab, also once Bob's device has signed his field.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        assertEquals(java.util.List.of("lease"), a.rowsUnder("Your turn"));
        // A to-do for Bob too: the Chat tab's rows of the request and the to-do say what they are.
        a.newTodo("Check bait stations", "Bob Ray");
        tabs.getTabAt(0).select();
        a.d.idle();
        a.d.screenshot("esign_chat");
        android.widget.ListView chat = a.d.view("al");
        java.util.List<String> rows = ChatTodoFlowTest.texts(chat);
        assertTrue(rows.toString(), rows.containsAll(java.util.List.of("lease", "Check bait stations", a.d.app.getString(
                R.string.X_START_SECURE_TRANSACTION, a.d.app.getString(R.string.Nt)))) && !rows.toString().contains("1970"));
        for (int i = 0; i < chat.getChildCount(); i++) {
            android.view.View button = chat.getChildAt(i).findViewById(R.id.btn_clear);
            assertFalse(button != null && button.isShown());
        }
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        bobSigns(a);
        assertEquals(java.util.List.of("lease"), a.rowsUnder("Your turn"));
        a.d.screenshot("esign_yourturn");
        // Its card: the file, one of two signed, both signers.
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "lease");
        a.d.follow();
        a.d.screenshot("esign_card");
        assertEquals("1/2", a.d.text("flow_progress"));
        assertEquals(java.util.List.of("Bob Ray", "Ann Lee"), Actions.texts(a.d.view("flow_signees"), R.id.signee_name));
        android.view.ViewGroup file = a.d.view("flow_attachments");
        assertEquals("lease", String.valueOf(((android.widget.TextView) file.getChildAt(0).findViewById(R.id.file_name)).getText()));
        // Ann signs: the Files tab's e-sign folder lists the request; it opens on its page, where
        // Sign asks for her signature (MXSignActivity).
        a.backToChat();
        tabs.getTabAt(1).select();
        a.d.idle();
        FilesFlowTest.row(a.d.view("files_list"), "App folder name").performClick();
        a.d.follow();
        Activity folder = a.d.activity;
        // At her turn the viewer's arrow offers Decline or Close: Decline opens the decline screen,
        // Close leaves the viewer, the popup gone each time.
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        Activity viewer = a.d.follow().activity;
        a.d.back("toolbar");
        signPopup(R.id.signNowButton).performClick();
        assertTrue(a.d.follow().activity.getClass().getName(), a.d.activity instanceof com.belrazo.binder.ui.common.MXStackActivity);
        assertNull(signPopup(R.id.signNowButton));
        a.d.activity.onBackPressed();
        AppDriver.destroy(a.d.activity);
        a.d.returnTo(viewer).back("toolbar");
        signPopup(R.id.signCloseButton).performClick();
        assertTrue(viewer.isFinishing());
        AppDriver.destroy(viewer);
        assertNull(signPopup(R.id.signCloseButton));
        a.d.returnTo(folder);
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        a.d.follow();
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof PagerActivity);
        a.d.screenshot("esign_signview");
        // Bob's signature shows on his field: the page finds its image's file (GET_RESOURCE_PATH).
        assertTrue(shows(a.d.view("pager"), android.graphics.Color.RED));
        found.clear();
        a.d.activity.getWindow().getDecorView().findViewsWithText(found, "lease", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());
        viewer = a.d.activity;
        a.d.click("rightActionButton");
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof com.belrazo.binder.ui.pageview.sign.MXSignActivity);
        // The viewer, finished as the signature screen opens, is taken down as a device does.
        assertTrue(viewer.isFinishing());
        AppDriver.destroy(viewer);
        a.d.type("et_name", "Ann Lee").type("et_initials", "AL");
        a.d.screenshot("esign_mysignature");
        // No Done before there is a signature.
        assertFalse(a.d.view("btn_done").isEnabled());
        // Her typed signature, picked on the signature pad's screen, comes back to it: Done saves
        // it as her signee's signature and the file opens again for her to sign.
        Activity initials = typedSignature(a);
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof PagerActivity);
        a.d.screenshot("esign_signing");
        assertTrue(a.d.view("bottom_bar_layout").isShown());
        String board = a.bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        String signature = a.bob("RETRIEVE_LIST", board, null, "property", "signatures").getObjectList("signatures").get(0).getString("id");
        assertEquals("AL", a.bob("RETRIEVE_LIST", board, signature, "property", "signee").getObjectList("signee").get(1).getString("initials_text"));
        // A tap picks her field on the page, a second one fills it with her signature.
        fillField(a);
        a.d.screenshot("esign_filled");
        // Sign, confirmed: her field is submitted, the file is signed by both (status 30); the signed
        // file's viewer takes the signing one's place, and leaving it returns to the e-sign folder.
        Activity signing = a.d.activity;
        menuItem(a, "Menu Sign");
        assertEquals(a.d.app.getString(R.string.sign_confirm_message), String.valueOf(((android.widget.TextView)
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        a.d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        a.d.follow();
        a.d.screenshot("esign_signed");
        assertTrue(a.d.activity != signing && signing.isFinishing() && initials.isFinishing());
        AppDriver.destroy(signing, initials);
        a.d.activity.onBackPressed();
        assertTrue(a.d.activity.isFinishing());
        AppDriver.destroy(a.d.activity);
        a.d.returnTo(folder);
        assertTrue(a.bob("RETRIEVE_LIST", board, signature, "property", "signee").getObjectList("signee").get(1).getBoolean("is_submitted"));
        assertEquals(30, a.bob("RETRIEVE_LIST", board, null, "property", "signatures").getObjectList("signatures").get(0).getInt("status"));
        // Back on the conversation, the Actions tab no longer has it as her turn.
        a.backToChat();
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        a.d.screenshot("esign_actions_signed");
        assertEquals(java.util.List.of(), a.rowsUnder("Your turn"));
        // Opened again from the e-sign folder, the signed file offers neither Decline nor Sign.
        tabs.getTabAt(1).select();
        a.d.idle();
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        a.d.follow();
        a.d.screenshot("esign_signed_reopened");
        assertFalse(a.d.<android.view.View>view("leftActionButton").isShown() || a.d.<android.view.View>view("rightActionButton").isShown());
    }

    /**
     * On her signature screen, Ann's typed signature, picked on the signature pad's screen, comes
     * back to it, and Done saves it; answers the signature screen.
     */
    static Activity typedSignature(Actions a) throws java.io.IOException {
        Activity initials = a.d.activity;
        a.d.click("tv_signature_bg");
        Activity pad = a.d.activity;
        a.d.click("fontTextOne");
        a.d.screenshot("esign_signaturepad");
        a.d.click("doneButton");
        shadowOf(initials).receiveResult(shadowOf(initials).getNextStartedActivityForResult().intent,
                shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        a.d.activity = initials;
        a.d.idle();
        a.d.click("btn_done");
        return initials;
    }

    /** On the conversation's Files tab, Ann adds lease.pdf (a one-page PDF) and opens it in the page viewer. */
    static void openLease(Actions a) throws java.io.IOException {
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(1).select();
        a.d.idle();
        File pdf = new File(a.d.app.getCacheDir(), "lease.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R] /Count 1 >> endobj\n"
                + "2 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 612 792] >> endobj\n%%EOF\n").getBytes());
        a.d.click("btn_add_file");
        FilesFlowTest.entry(a.d, "Files");
        FilesFlowTest.pick(a.d, pdf);
        a.d.idle();
        while (shadowOf(a.d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }
        FilesFlowTest.row(a.d.view("files_list"), "lease").performClick();
        a.d.follow();
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof PagerActivity);
    }

    /** Taps the page where Ann's field was dropped (a quarter down its middle) twice: picks it, then fills it. */
    static void fillField(Actions a) {
        android.view.View pager = a.d.view("pager");
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() / 2f, y = at[1] + pager.getHeight() / 4f;
        for (int tap = 0; tap < 2; tap++) {
            app.workspace.PageViewFlowTest.tap(a.d, pager.getRootView(), x, y);
        }
    }

    /** The button of the sign popup shown over the viewer, null when none shows. */
    static android.view.View signPopup(int button) throws Exception {
        for (Object root : FilesFlowTest.windows()) {
            android.view.View found = ((android.view.View) root).findViewById(button);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The activity of that type that the program started last (one that another covers). */
    static Activity started(Class<? extends Activity> type) {
        Activity found = null;
        for (androidx.test.runner.lifecycle.Stage stage : androidx.test.runner.lifecycle.Stage.values()) {
            for (Activity started : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                found = type.isInstance(started) && stage != androidx.test.runner.lifecycle.Stage.DESTROYED ? started : found;
            }
        }
        return found;
    }

    /**
     * Bob's device: his fields of the conversation's signature filled with his signature (a red
     * square, bob.png, uploaded to the page as the resource his fields show) and submitted.
     */
    static void bobSigns(Actions a) throws java.io.IOException {
        String board = a.bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        String signature = a.bob("RETRIEVE_LIST", board, null, "property", "signatures").getObjectList("signatures").get(0).getString("id");
        File png = new File(a.d.app.getCacheDir(), "bob-signature.png");
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(144, 144, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(android.graphics.Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        String page = a.bob("RETRIEVE_LIST", board, signature, "property", "pages").getObjectList("pages").get(0).getString("id");
        a.bob("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", board, page, "resource_name", "bob.png", "resource_path", png.getPath());
        // His signee is the first, picked first.
        api.json.JsonData signee = a.bob("RETRIEVE_LIST", board, signature, "property", "signee").getObjectList("signee").get(0);
        for (String element : signee.getStringList("elements")) {
            a.bob("LOCAL_UPDATE_SIGNATURE_ELEMENT", board, element, "svg_tag", "<image x=\"234\" y=\"192\" width=\"144\" height=\"144\" xlink:href=\"bob.png\"/>", "is_signed", true);
        }
        a.bob("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", board, signature);
        a.d.idle();
    }

    /** Picks the strip's signee, long-presses the field's button and drops it on the page. */
    static void placeField(Actions a, RecyclerView strip, int signee, int button, String kind) {
        strip.findViewHolderForAdapterPosition(signee).itemView.performClick();
        a.d.idle();
        android.view.View field = ((android.view.ViewGroup) a.d.view("rPageMenuList")).getChildAt(button);
        assertTrue(field.isShown() && field.performLongClick());
        android.view.View pager = a.d.view("pager");
        ClipData clip = ClipData.newPlainText(kind, kind);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        for (int action : new int[]{android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP}) {
            pager.getRootView().dispatchDragEvent(android.view.DragEvent.obtain(action, at[0] + pager.getWidth() / 2f,
                    at[1] + pager.getHeight() / (3f + signee), 0, 0, 0, null, clip.getDescription(), clip, null, null, false));
        }
        a.d.idle();
        assertTrue(field.isEnabled());
        // The field placed on the page, its button on again.
        assertTrue(drawn(pager));
    }

    /** Whether the view, drawn, shows that colour. */
    static boolean shows(android.view.View v, int color) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(drawn));
        for (int x = 0; x < drawn.getWidth(); x += 4) {
            for (int y = 0; y < drawn.getHeight(); y += 4) {
                if (drawn.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour drawn on the page just below the middle of where placeField dropped the signee's field. */
    static int colourAt(android.view.View pager, int signee) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        pager.draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(pager.getWidth() / 2, (int) (pager.getHeight() / (3f + signee)) + 60);
    }

    /** Whether the page shows a field being placed (its draw layer holds it). */
    static boolean drawn(android.view.View v) {
        if (v instanceof com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer) {
            return ((com.belrazo.binder.ui.annotation.pageview.layer.DrawLayer) v).getCurrentSvgElement() != null;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (drawn(((android.view.ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T view(Actions a, String id) {
        return (T) a.d.view(id);
    }

    /** Taps the toolbar's menu item (or its action view) that shows the title. */
    static void menuItem(Actions a, String title) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        a.d.activity.getWindow().getDecorView().findViewsWithText(found, title, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : found) {
            // The item's own view, or the button of its action view, on the toolbar's menu.
            for (android.view.ViewParent p = v.getParent(); v.isShown() && v.isClickable() && p != null; p = p.getParent()) {
                if (p instanceof androidx.appcompat.widget.ActionMenuView) {
                    v.performClick();
                    a.d.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
