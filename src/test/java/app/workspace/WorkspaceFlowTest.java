package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.model.Board;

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
        Workspaces.allowWorkspaces(d);
        Workspaces.signUp(d);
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
}
