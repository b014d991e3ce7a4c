package com.belrazo.binder.ui.action;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import api.json.ApiRequest;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import app.sdk.client.BinderSdkClient;

/**
 * The action tests' start and their look at the screens: Bob on a second device of the server
 * (the org's admin, who turns its to-dos on), Ann signed up through the start's screens, and a new
 * conversation of theirs opened on its Actions tab.
 */
final class Actions {
    final AppDriver d = new AppDriver().start();
    private final BinderSdkClient bob = new BinderSdkClient();
    /** The conversation's screen. */
    Activity chat;

    /** group: what else the admin sets on the org (UPDATE_GROUP's keys and values), if anything. */
    Actions(Object... group) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        config.domainUrl = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        bob.init4(d.app, config);
        String bobId = bob("REGISTER", null, null, "email", "bob@example.com", "passcode", "pw", "first_name", "Bob", "last_name", "Ray")
                .getString("user_id");
        MxBinderSdkCoreWrapper.setOrgAdmin(config.domainUrl, "bob@example.com"); // the org's admin, as the vendor made him
        bob("LOGIN", null, null, "email", "bob@example.com", "password", "pw");
        String org = bob("RETRIEVE_PROPERTY", bobId, null, "property", "org_id").getString("org_id");
        bob("UPDATE_GROUP", org, null, "group_tags", "{\"Show_Todo\":\"1\"}");
        if (group.length > 0) {
            bob("UPDATE_GROUP", org, null, group);
        }

        d.signUp("ann@example.com", "Ann Lee");
    }

    /** The main screen's button makes a conversation with Bob; it opens, on its Actions tab. */
    Actions conversation(String name) {
        // The fab's rows are decided on its press from Ann's role (HomeFabHelper: isMeetActive), which her session
        // takes once she is online (MeetFeatures built with GET_USER_ROLE's answer): until then the row is left out.
        for (int i = 0; i < 20 && !app.res.MepClientInternal.isMeetActive(); i++) {
            d.idle();
        }
        d.click("fab").click("layout_new_conversation").type("create_chat_name", name);
        clickRow(d.view("contact_list"), R.id.txv_title, "Bob Ray");
        d.click("btn_send");
        chat = d.activity;
        TabLayout tabs = d.view("tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        return this;
    }

    /** The Actions tab's add button, then the entry so named: the new action's form. */
    Activity newAction(String entry) {
        d.click("btn_add_actions");
        clickRow(d.view("entryList"), R.id.item_title, entry);
        d.follow();
        return d.activity;
    }

    /** A new approval of that name assigned to one member, sent, then its detail opened from the Actions tab. */
    void openNewApproval(String name, String assignee) {
        Activity form = newAction("Approval");
        d.type("tie_name", name).click("btn_menu");
        pick(form, assignee);
        d.click("btn_menu").click("btn_menu");
        backToChat();
        clickRow(d.view("recyclerview_actions"), R.id.tv_action_title, name);
        d.follow();
    }

    /** Back on the conversation's screen. */
    void backToChat() {
        d.activity = chat;
        d.idle();
    }

    /** Adds an assignee: the picker lists the conversation's members, the one tapped comes back to the form. */
    void pick(Activity form, String name) {
        pick(form, "action_assignees_add", name);
    }

    /** Taps the form's control (opener) of the member picker; the member tapped there comes back to the form. */
    void pick(Activity form, String opener, String name) {
        d.click(opener);
        picked(form, name);
    }

    /** Fills the role slot (index) of the assignees screen: the picker lists the conversation's members, the one tapped comes back. */
    void slot(Activity form, int index, String name) {
        RecyclerView slots = d.view("action_assignees_role_list");
        slots.getChildAt(index).findViewById(R.id.layout_select).performClick();
        d.follow();
        picked(form, name);
    }

    /** In the member picker on screen: the member tapped, and the picker's result handed back to the form. */
    void picked(Activity form, String name) {
        Activity picker = d.activity;
        clickRow(d.view("rv_member_list"), R.id.tv_item_username, name);
        d.idle();
        ShadowActivity result = shadowOf(picker);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        d.activity = form;
        d.idle();
    }

    /** The action whose detail screen is on screen: the one its chat feed (the screen's argument) points at. */
    app.model.BinderTransaction shownAction() {
        com.belrazo.binder.ui.vo.BinderFlowVO feed = org.parceler.Parcels.unwrap(d.activity.getIntent()
                .getBundleExtra("primary_fragment_args").getParcelable("BinderFlowVO"));
        app.model.Task task = new app.model.Task();
        task.setObjectId(feed.getObjectId());
        task.setId(feed.getItemId());
        return (app.model.BinderTransaction) task.getBaseObject();
    }

    /** Bob's device: the conversation's action, and his step of it submitted with the button given. */
    void bobActs(String buttonId) {
        bobActs(bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id"), buttonId);
    }

    /** Bob's device: his step of the binder's first action that has one, submitted with the button given. */
    void bobActs(String board, String buttonId) {
        for (JsonData action : bob("RETRIEVE_LIST", board, null, "property", "transactions").getObjectList("transactions")) {
            for (JsonData step : bob("RETRIEVE_LIST", board, action.getString("id"), "property", "steps").getObjectList("steps")) {
                if (bob.getUserId().equals(step.getString("assignee_user_id"))) {
                    bob("SUBMIT_TRANSCATION_STEP", board, action.getString("id"), "step_id", step.getString("id"), "btn_id", buttonId);
                    d.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no step of Bob's in " + board);
    }

    /** A to-do named so, for the assignees given, made through the Actions tab's form and sent. */
    void newTodo(String name, String... assignees) {
        Activity form = newAction("To-Do");
        d.type("tie_name", name).click("btn_menu");
        for (String assignee : assignees) {
            pick(form, assignee);
        }
        d.click("btn_menu").click("btn_menu");
        backToChat();
    }

    /** The Actions tab's last row, "View completed" (action rows use the same id for their body): the completed list. */
    Activity viewCompleted() {
        RecyclerView list = d.view("recyclerview_actions");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.action_bottom);
            if (row instanceof TextView && d.app.getString(R.string.action_view_completed).contentEquals(((TextView) row).getText())) {
                row.performClick();
                return d.follow().activity;
            }
        }
        throw new AssertionError("no View completed");
    }

    /** Bob's device: each step of his in the conversation's actions submitted with the button given. */
    void bobActsOnEach(String buttonId) {
        String board = bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        for (JsonData action : bob("RETRIEVE_LIST", board, null, "property", "transactions").getObjectList("transactions")) {
            for (JsonData step : bob("RETRIEVE_LIST", board, action.getString("id"), "property", "steps").getObjectList("steps")) {
                if (bob.getUserId().equals(step.getString("assignee_user_id"))) {
                    bob("SUBMIT_TRANSCATION_STEP", board, action.getString("id"), "step_id", step.getString("id"), "btn_id", buttonId);
                }
            }
        }
        d.idle();
    }

    /** Bob's user id. */
    String bobId() {
        return bob.getUserId();
    }

    /** A request of Bob's device: its answer's data. */
    JsonData bob(String type, String objectId, String itemId, Object... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        request.setObjectId(objectId);
        request.setItemId(itemId);
        for (int i = 0; i < data.length; i += 2) {
            request.putData((String) data[i], data[i + 1]);
        }
        return bob.sendRequest(request, null).getData();
    }

    /** Taps the row of the list whose text view (textId) shows the text. */
    static void clickRow(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && label.isShown() && text.contentEquals(label.getText())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list, textId));
    }

    /** Taps the view (textId) of the list's rows that shows the text: a button among the rows. */
    static void clickText(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && label.isShown() && text.contentEquals(label.getText())) {
                label.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + texts(list, textId));
    }

    static List<String> texts(ViewGroup list, int textId) {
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
    List<String> headers() {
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

    /** The action rows of the Actions tab listed under the header so titled, up to the next header. */
    List<String> rowsUnder(String header) {
        RecyclerView list = d.view("recyclerview_actions");
        List<String> rows = new ArrayList<>();
        boolean under = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.tv_action_title);
            if (row.findViewById(R.id.tv_action_count) != null) {
                under = header.contentEquals(title.getText());
            } else if (under && row.findViewById(R.id.action_cover) != null) {
                rows.add(String.valueOf(title.getText()));
            }
        }
        return rows;
    }

    static String dialogTitle() {
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }
}
