package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.kit.ApplicationDelegate;

/**
 * The org's admin turns its identity-verification integration (Ixrerex) on; Ann sends two
 * verification actions from a conversation with Bob, one for Bob and one for herself, with the
 * org's vendor account. Wrong credentials are turned away by the vendor. Ann opens hers and starts
 * the verification: her step is done and the vendor's verification page opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class IntegrationActionFlowTest {

    @Test
    public void twoVerificationsSent() throws Exception {
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Enable_Ixrerex\":\"1\"}").conversation("Pest plan");
        // The vendor's admin gave the org its API client.
        MxBinderSdkCoreWrapper.addIxrerexAccount(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                "US", "acme-1", "s3cret");

        Activity form = newIntegration(a);
        a.d.screenshot("integration_form");
        // No name, no Next.
        assertFalse(a.d.view("btn_menu").isEnabled());
        a.d.type("tie_name", "Verify Bob").type("tie_description", "Before the site visit");
        a.d.click("btn_menu");
        a.slot(form, 0, "Bob Ray");
        a.d.click("btn_menu");
        a.d.screenshot("integration_settings");
        a.d.type("tv_data_center", a.d.app.getString(R.string.us)).type("tv_client_id", "acme-1").type("tv_client_secret", "wrong");
        // The vendor does not know that secret.
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.failed_to_obtain_access_token),
                String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
        a.d.press(DialogInterface.BUTTON_POSITIVE);
        a.d.type("tv_client_secret", "s3cret");
        a.d.click("btn_menu");
        a.d.screenshot("integration_preview");
        assertEquals("Verify Bob", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());
        a.backToChat();
        assertEquals(List.of("Verify Bob"), a.rowsUnder("Pending"));

        form = newIntegration(a);
        a.d.type("tie_name", "Verify Ann");
        a.d.click("btn_menu");
        a.slot(form, 0, "Ann Lee");
        a.d.click("btn_menu");
        a.d.type("tv_data_center", a.d.app.getString(R.string.us)).type("tv_type", a.d.app.getString(R.string.id_and_verify))
                .type("tv_client_id", "acme-1").type("tv_client_secret", "s3cret");
        a.d.click("btn_menu");
        assertEquals("Verify Ann", a.d.text("title_text_view"));
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());
        a.backToChat();
        a.d.screenshot("integration_tab");
        assertEquals(List.of("Verify Ann"), a.rowsUnder("Your turn"));
        assertEquals(List.of("Verify Bob"), a.rowsUnder("Pending"));

        // Her row opens the integration action's own details screen.
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Verify Ann");
        a.d.follow();
        assertEquals(ActionDetailsFragment.class.getName(), a.d.activity.getIntent().getStringExtra("primary_fragment_clazz"));
        assertEquals("Verify Ann", a.d.text("id_title_2"));
        a.d.screenshot("integration_detail");
        // Start Verification: her step is submitted and the vendor's verification page opens.
        assertEquals("0/1", a.d.text("id_transaction_participants_progress"));
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Start Verification");
        for (int i = 0; i < 30; i++) { Thread.sleep(20); a.d.idle(); }
        android.content.Intent page = org.robolectric.Shadows.shadowOf(a.d.activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getData().getPath().startsWith("/integration/apps/ixrerex/verifications/"));
        a.d.screenshot("integration_started");
        assertEquals(a.d.app.getString(R.string.statusDone), a.d.text("id_transaction_participants_progress"));
    }

    /** The Actions tab's add button, its Integration entry (last of the row, scrolled to): the new action's form. */
    private static Activity newIntegration(Actions a) {
        a.d.click("btn_add_actions");
        RecyclerView entries = a.d.view("entryList");
        entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
        a.d.idle();
        Actions.clickRow(entries, R.id.item_title, a.d.app.getString(R.string.labelType37));
        a.d.follow();
        return a.d.activity;
    }
}
