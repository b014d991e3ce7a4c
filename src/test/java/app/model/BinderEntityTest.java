package app.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import action.ActionConfig;
import entity.StepDraft;
import app.meet3.BinderTodoListInteractor;
import app.meet3.FileUploadManager;
import app.meet3.SignedInUser;
import app.meet3.TransactionInteractor;

@RunWith(RobolectricTestRunner.class)
public class BinderEntityTest {
    @Test
    public void readsTheItemsTheInteractorsCreateInABinder() throws Exception {
        SignedInUser user = new SignedInUser("cy@example.com");
        Board board = user.newBoard("Depot");

        TransactionInteractor transactions = new TransactionInteractor();
        transactions.setBinder(board);
        ActionConfig action = new ActionConfig();
        // The spaces are expected to be trimmed: getTitle() returns "Approve quote".
        action.title = " Approve quote ";
        StepDraft first = new StepDraft();
        // An anonymous UserProfile that overrides only getUserId() is enough for the first step's
        // assignee, which is checked by user id below.
        first.setMember(new UserProfile() {
            @Override
            public String getUserId() {
                return user.userId;
            }
        });
        first.setOrder(100);
        StepDraft second = new StepDraft();
        second.setOrder(200);
        action.getSteps().add(first);
        action.getSteps().add(second);
        transactions.createTransaction(action, user.keep());
        FileUploadManager files = new FileUploadManager();
        files.setBinder(board);
        // Reuses FileManagerTest.clip for a temporary file to upload to the board's root.
        files.createClipFile2(null, app.meet3.FileManagerTest.clip("walk"), "Site walk", 640, 480, null, null, 9000, false, null, user.keep());
        BinderTodoListInteractor todos = new BinderTodoListInteractor();
        todos.subscribeTodos(board, null);
        todos.createTodoFull("Fix the gate", null, null, -1, -1, false, user.keep());

        // The board was built from the created id alone, yet its name reads back as given at
        // creation.
        assertEquals("Depot", board.getName());
        BinderTransaction transaction = (BinderTransaction) user.results.get(0);
        assertEquals("Approve quote", transaction.getTitle());
        List<BinderTransaction.Step> steps = transaction.fetchSteps();
        assertEquals(2, steps.size());
        assertEquals(user.userId, steps.get(0).getAssignee().getUserId());
        // The steps keep their drafts' order, so the second step carries 200.
        assertEquals(200, steps.get(1).getOrderNumber());
        assertEquals("Site walk", ((BinderItem) user.results.get(1)).getName());
        assertEquals("Fix the gate", ((WorkflowTask) user.results.get(2)).getName());
    }
}
