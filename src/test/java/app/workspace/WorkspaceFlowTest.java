package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import api.json.ApiRequest;
import app.model.Board;
import session.ServiceLocator;

/**
 * Two blank workspaces made from the main screen's button (flow library, its blank row, the new
 * workspace screen), each opened on its chat screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WorkspaceFlowTest {

    @Test
    public void twoBlankWorkspaces() throws Exception {
        AppDriver d = new AppDriver().start();
        allowWorkspaces();
        signUp(d);
        Activity main = d.activity;

        String first = null;
        for (String title : new String[] {"Garden plan", "Kitchen job"}) {
            d.activity = main;
            d.click("fab");
            assertEquals(View.VISIBLE, d.view("layout_new_flow_conversation").getVisibility());
            d.click("layout_new_flow_conversation");
            assertTrue(d.activity instanceof FlowLibraryActivity);
            RecyclerView rows = d.view("rv_templates");
            assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.new_workspace),
                    ((TextView) rows.getChildAt(0).findViewById(com.talmelor.pestdaily.R.id.title)).getText().toString());
            rows.getChildAt(0).performClick();
            d.follow();

            View create = d.view("btn_menu");
            assertFalse(create.isEnabled());
            d.type("et_title", "  ");
            assertFalse(create.isEnabled());
            d.type("et_title", title).type("et_description", "for " + title);
            assertTrue(create.isEnabled());
            create.performClick();
            d.idle();

            // The new workspace opens on its chat screen.
            Intent chat = shadowOf(d.app).getNextStartedActivity();
            assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
            UserBinderVO vo = Parcels.unwrap(chat.getBundleExtra("primary_fragment_args").getParcelable("UserBinderVO"));
            String boardId = vo.toUserBinder().getBoardId();
            Board board = new Board(boardId);
            assertEquals(title, board.getName());
            assertEquals("for " + title, board.getDescription());
            assertNotEquals(first, boardId);
            first = boardId;
        }
    }

    /** As the org's admin would: the flow template library on, members may start conversations. */
    private static void allowWorkspaces() throws Exception {
        ApiRequest admin = new ApiRequest("UPDATE_GROUP");
        admin.setRequestId("admin");
        admin.setObjectId(app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().getOrgId());
        admin.putData("group_settings", new JSONObject().put("enable_flow_template_library", true));
        admin.putData("group_caps", new JSONObject().put("is_freemium", true));
        admin.putData("user_role", new JSONObject().put("chat",
                new JSONObject().put("can_start_chat", true).put("can_invite_from_contact", true)));
        assertTrue(ServiceLocator.getBinderSdkApi().sendRequest(admin, null).isSuccess());
    }

    private static void signUp(AppDriver d) {
        d.click("unlocking_signup").type("signup_email_page_email", "ann@example.com").click("signup_email_page_continue");
        ViewGroup code = d.view("signup_verify_page_code");
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", "Ann Lee")
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof MainActivity);
    }
}
