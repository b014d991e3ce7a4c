package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import api.json.JsonData;

/**
 * Ann asks Bob to approve a quote, opens it from the Actions tab and comments on it in its detail:
 * the comment is listed in the detail's activity and reaches Bob's device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FlowCommentFlowTest {

    @Test
    public void commentInApprovalDetail() throws Exception {
        Actions a = new Actions().conversation("Pest plan");
        a.openNewApproval("Quote for March", "Bob Ray");
        RecyclerView list = a.d.view("mainPage");
        assertEquals(1, list.getAdapter().getItemCount());

        // Sent blank, nothing is added.
        a.d.type("inputText", "   ").click("sendButton");
        assertEquals(1, list.getAdapter().getItemCount());

        a.d.type("inputText", "Can we do it for less?").click("sendButton");
        a.d.screenshot("flow_comment");
        // Below the approval's header, the comment with its writer.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Can we do it for less?", content(list.getChildAt(1)));
        assertTrue(text(list.getChildAt(1), "nameAndTimeView").startsWith("Ann Lee"));

        // Bob's device has it, on the approval.
        String board = a.bob("RETRIEVE_LIST", null, null, "property", "user_boards").getObjectList("user_boards").get(0).getString("board_id");
        String approval = a.bob("RETRIEVE_LIST", board, null, "property", "transactions").getObjectList("transactions").get(0).getString("id");
        List<String> onApproval = new ArrayList<>();
        for (JsonData comment : a.bob("RETRIEVE_LIST", board, null, "property", "comments").getObjectList("comments")) {
            if (approval.equals(comment.getString("original_transaction"))) {
                onApproval.add(comment.getString("text"));
            }
        }
        assertEquals(List.of("Can we do it for less?"), onApproval);
    }

    private static String content(View row) {
        return ((TextView) ((ViewGroup) row.findViewById(R.id.contentView)).getChildAt(0)).getText().toString();
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()))).getText().toString();
    }
}
