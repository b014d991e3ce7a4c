package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;

import java.io.File;

import app.workspace.FilesFlowTest;
import com.belrazo.binder.ui.meet.LiveMeetShareFlowTest;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Ann asks herself for the site photos, Bob to review them: she uploads a file into the request
 * from its detail and submits it; it waits on Bob's review.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FileRequestFlowTest {

    @Test
    public void uploadedAndReviewed() throws Exception {
        Actions a = new Actions().conversation("Pest plan");
        Activity form = a.newAction("File Request");
        a.d.screenshot("filerequest_form");
        a.d.type("tie_name", "Site photos").type("tie_description", "Kitchen and cellar");
        a.d.click("btn_menu");
        a.slot(form, 0, "Ann Lee");
        a.slot(form, 1, "Bob Ray");
        a.d.screenshot("filerequest_roles");
        a.d.click("btn_menu");
        assertEquals("Site photos", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Site photos"), a.rowsUnder("Your turn"));
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Site photos");
        a.d.follow();
        assertEquals("Site photos", a.d.text("id_title_2"));
        a.d.screenshot("filerequest_detail");

        // Upload Files opens the upload screen.
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Upload Files");
        a.d.follow();
        Activity upload = a.d.activity;
        // Submit waits for a file.
        assertFalse(a.d.view("btn_menu").isEnabled());
        pickFile(a, "kitchen.jpg");
        a.d.idle();
        a.d.screenshot("filerequest_upload");
        assertEquals(List.of("kitchen.jpg"), Actions.texts(a.d.view("rv_attachments"), R.id.tv_title));
        assertTrue(a.d.view("btn_menu").isEnabled());

        // A second file still uploading when Submit is pressed: the files are not all there yet.
        pickFile(a, "cellar.jpg");
        a.d.view("btn_menu").performClick();
        assertEquals(a.d.app.getString(R.string.action_no_files_alert), Actions.dialogTitle());
        // It tells of the files alone, not of a missing conversation.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(android.R.id.message).isShown());
        a.d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("kitchen.jpg", "cellar.jpg"), Actions.texts(a.d.view("rv_attachments"), R.id.tv_title));
        a.d.click("btn_menu");
        assertTrue(upload.isFinishing());

        // Ann's part is done; the request waits on Bob's review, the two files on it.
        a.backToChat();
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        assertEquals(List.of("Site photos"), a.rowsUnder("Pending"));
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Site photos");
        a.d.follow();
        a.d.screenshot("filerequest_review");
        assertEquals(List.of("kitchen.jpg", "cellar.jpg"), Actions.texts(a.d.view("id_items_container"), R.id.id_name));
        // A file (the second) opens from the details in the page viewer: its page shows, titled by its name.
        Actions.clickRow(a.d.view("id_items_container"), R.id.id_name, "cellar.jpg");
        a.d.follow();
        assertTrue(a.d.activity instanceof com.belrazo.binder.ui.pageview.PagerActivity);
        a.d.screenshot("filerequest_file");
        assertTrue(ESignFlowTest.shows(a.d.view("pager"), Color.BLUE));
        assertEquals("cellar.jpg", ((androidx.appcompat.app.AppCompatActivity) a.d.activity).getSupportActionBar().getTitle().toString());
        // Opened view-only, it is no file under signature: neither Decline nor Sign.
        assertFalse(a.d.<android.view.View>view("leftActionButton").isShown() || a.d.<android.view.View>view("rightActionButton").isShown());
        a.d.activity.onBackPressed();
        a.backToChat();
        a.bobActs("Button2");
        assertEquals(List.of(), a.rowsUnder("Pending"));
    }

    /** The add-file button, its Files entry, a file of that name picked from the device's storage. */
    private static void pickFile(Actions a, String name) throws Exception {
        File file = new File(LiveMeetShareFlowTest.picture(a.d, name, Color.BLUE));
        a.d.click("tv_add_file");
        Actions.clickRow(a.d.view("entryList"), R.id.item_title, "Files");
        a.d.idle();
        FilesFlowTest.pick(a.d, file);
    }
}
