package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.workspace.FilesFlowTest;

/**
 * Ann signs the lease herself at once (More, Share): with her name, initials and typed
 * signature, Done opens the finish screen on her own signee and its field buttons; her
 * signature field placed (a tap on the page sets it down), Finish signs the file and closes the
 * finish and signature screens. In the e-sign folder its row reads Signed; opened, it shows her
 * signature and offers neither Decline nor Sign.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SignNowFlowTest {

    @Test
    public void signNow() throws Exception {
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Show_Share\":\"0\"}").conversation("Lease");
        ESignFlowTest.openLease(a);
        Activity lease = a.d.activity;
        ESignFlowTest.menuItem(a, "Menu More");
        FilesFlowTest.menu(a.d, a.d.app.getString(R.string.share));
        a.d.follow();
        AppDriver.destroy(lease);
        a.d.type("et_name", "Ann Lee").type("et_initials", "AL");
        Activity initials = ESignFlowTest.typedSignature(a);
        // The finish screen: her own signee on the strip, whose field buttons place her field.
        assertTrue(a.d.activity.getClass().getName(), a.d.activity instanceof ESignActivity);
        a.d.screenshot("esign_signnow_finish");
        RecyclerView strip = a.d.view("recycler_page_menu");
        assertEquals(java.util.List.of("Ann Lee"), Actions.texts(strip, R.id.titleView));
        ESignFlowTest.placeField(a, strip, 0, 0, "signature");
        android.view.View pager = a.d.view("pager");
        app.workspace.PageViewFlowTest.tap(a.d, pager, pager.getWidth() / 2f, pager.getHeight() * 0.75f);
        // Finish submits it: the finish and signature screens close.
        Activity finish = a.d.activity;
        ESignFlowTest.menuItem(a, a.d.app.getString(R.string.Finish));
        assertTrue(finish.isFinishing() && initials.isFinishing());
        AppDriver.destroy(finish, initials);
        // The e-sign folder's row reads Signed; opened, the file shows her signature, no Decline or Sign.
        a.backToChat();
        FilesFlowTest.row(a.d.view("files_list"), "App folder name").performClick();
        a.d.follow();
        android.view.View row = FilesFlowTest.row(a.d.view("files_list"), "lease");
        assertEquals(a.d.app.getString(R.string.signed), String.valueOf(((android.widget.TextView) row.findViewById(R.id.statusText)).getText()));
        row.performClick();
        a.d.follow();
        a.d.screenshot("esign_signnow_signed");
        assertTrue(ESignFlowTest.shows(a.d.view("pager"), android.graphics.Color.BLACK));
        assertFalse(a.d.<android.view.View>view("leftActionButton").isShown() || a.d.<android.view.View>view("rightActionButton").isShown());
    }
}
