/*
 * Checks that building flow items from a board's variables keeps only the conversation-name
 * variable and fills it with the name passed in.
 */
package app.flow;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.meet3.SignedInUser;
import app.meet3.Variables;
import app.model.Workflow;

@RunWith(RobolectricTestRunner.class)
public class FlowWorkflowUtilsTest {
    @Test
    public void theConversationNameVariableTakesTheTopicAndOtherTypesAreLeftOut() {
        SignedInUser user = new SignedInUser("vi@example.com");
        String boardId = user.send("CREATE_BOARD", "name", "Onboarding", "variables",
                "[{\"name\":\"v1\",\"label\":\"Conversation\",\"type\":\"FlowConversationName\"},"
                + "{\"name\":\"v2\",\"label\":\"Budget\",\"type\":\"Number\",\"string_value\":\"5\"}]").getString("id");

        // The Number variable v2 is expected to be left out even though it holds the value 5.
        List<Variables> items = FlowWorkflowUtilsKt.buildFlowItems(new Workflow(boardId, ""), "Kickoff");

        assertEquals(1, items.size());
        assertEquals("v1", items.get(0).getName());
        // The value comes from the Kickoff argument, not from the board.
        assertEquals("Kickoff", items.get(0).getString_value());
    }
}
