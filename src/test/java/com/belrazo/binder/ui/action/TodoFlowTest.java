package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import app.sdk.client.BinderSdkClient;

/**
 * Ann makes a to-do in a new conversation with Bob, for Bob and then herself; Bob does his part on
 * his device, the to-do becomes Ann's turn, she opens it and marks it done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TodoFlowTest {
    private final BinderSdkClient bob = new BinderSdkClient();

    @Test
    public void newTodoAssignedDone() {
        AppDriver d = new AppDriver().start();
        bobAndOrg(d);
        signUp(d, "ann@example.com", "Ann Lee");

        d.click("fab").click("layout_new_conversation").type("create_chat_name", "Pest plan");
        clickRow(d.view("contact_list"), R.id.txv_title, "Bob Ray");
        d.click("btn_send");
        Activity chat = d.activity;
        TabLayout tabs = d.view("tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        assertEquals("Actions", String.valueOf(tabs.getTabAt(tabs.getTabCount() - 1).getText()));

        d.click("btn_add_actions");
        clickRow(d.view("entryList"), R.id.item_title, "To-Do");
        d.follow().type("tie_name", "Check bait stations").type("tie_description", "All twelve, north side first");
        d.click("btn_menu");
        Activity form = d.activity;

        // Next with nobody assigned offers to assign yourself; cancelled, nothing moves on.
        d.click("btn_menu");
        assertEquals(d.app.getString(R.string.Assign_yourself), dialogTitle());
        d.press(DialogInterface.BUTTON_NEGATIVE);

        pick(d, form, "Bob Ray");
        pick(d, form, "Ann Lee");
        assertEquals(List.of("Bob Ray", "Ann Lee"), texts(d.view("action_assignees_list"), R.id.assignee_name));
        d.click("btn_menu");
        assertEquals("Check bait stations", d.text("title_text_view"));
        d.click("btn_menu");
        assertTrue(form.isFinishing());

        d.activity = chat;
        d.idle();
        assertEquals(List.of("Your turn", "Pending"), headers(d));
        assertEquals(List.of("Check bait stations"), rowsAfter(d, "Pending"));

        bobDoesHisStep();
        d.idle();
        assertEquals(List.of("Check bait stations"), rowsAfter(d, "Your turn"));

        clickRow(d.view("recyclerview_actions"), R.id.tv_action_title, "Check bait stations");
        d.follow();
        assertEquals("Check bait stations", d.text("id_title_2"));
        d.click("id_transaction_button");
        assertEquals(d.app.getString(R.string.statusDone), d.text("id_transaction_participants_progress"));

        d.activity = chat;
        d.idle();
        assertEquals(List.of(), rowsAfter(d, "Your turn"));
        assertEquals(List.of(), rowsAfter(d, "Pending"));
    }

    /** Bob signs up on a second device of the server; as the org's admin he turns its to-dos on. */
    private void bobAndOrg(AppDriver d) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        config.domainUrl = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        bob.init4(d.app, config);
        String bobId = send("REGISTER", null, null, "email", "bob@example.com", "passcode", "pw", "first_name", "Bob", "last_name", "Ray")
                .getString("user_id");
        send("LOGIN", null, null, "email", "bob@example.com", "password", "pw");
        String org = send("RETRIEVE_PROPERTY", bobId, null, "property", "org_id").getString("org_id");
        send("UPDATE_GROUP", org, null, "group_tags", "{\"Show_Todo\":\"1\"}");
    }

    /** Bob's device: the conversation's to-do, and his step of it done. */
    private void bobDoesHisStep() {
        String board = send("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        String todo = send("RETRIEVE_LIST", board, null, "property", "transactions").getObjectList("transactions").get(0).getString("id");
        String step = send("RETRIEVE_LIST", board, todo, "property", "steps").getObjectList("steps").get(0).getString("id");
        send("SUBMIT_TRANSCATION_STEP", board, todo, "step_id", step, "btn_id", "1");
    }

    private JsonData send(String type, String objectId, String itemId, String... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        request.setObjectId(objectId);
        request.setItemId(itemId);
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        return bob.sendRequest(request, null).getData();
    }

    private static void signUp(AppDriver d, String email, String name) {
        d.click("unlocking_signup").type("signup_email_page_email", email).click("signup_email_page_continue");
        ViewGroup code = d.view("signup_verify_page_code");
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", name)
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Adds an assignee: the picker lists the conversation's members, the one tapped comes back to the form. */
    private static void pick(AppDriver d, Activity form, String name) {
        d.click("action_assignees_add");
        Activity picker = d.activity;
        clickRow(d.view("rv_member_list"), R.id.tv_item_username, name);
        d.idle();
        ShadowActivity result = shadowOf(picker);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        d.activity = form;
        d.idle();
    }

    private static void clickRow(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list, textId));
    }

    private static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && label.getVisibility() == View.VISIBLE) {
                texts.add(String.valueOf(label.getText()));
            }
        }
        return texts;
    }

    /** The section headers of the Actions tab. */
    private static List<String> headers(AppDriver d) {
        RecyclerView list = d.view("recyclerview_actions");
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.tv_action_count) != null) {
                headers.add(String.valueOf(((TextView) row.findViewById(R.id.tv_action_title)).getText()));
            }
        }
        return headers;
    }

    /** The action rows listed under the header so titled, up to the next header. */
    private static List<String> rowsAfter(AppDriver d, String header) {
        RecyclerView list = d.view("recyclerview_actions");
        List<String> rows = new ArrayList<>();
        boolean under = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_action_title);
            boolean isHeader = row.findViewById(R.id.tv_action_count) != null;
            if (isHeader) {
                under = header.contentEquals(title.getText());
            } else if (under && row.findViewById(R.id.action_cover) != null) {
                rows.add(String.valueOf(title.getText()));
            }
        }
        return rows;
    }

    private static String dialogTitle() {
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }
}
