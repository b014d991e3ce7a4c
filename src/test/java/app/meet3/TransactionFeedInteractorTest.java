/*
 * Checks that submitting a status on a transaction step completes it and stores the given custom
 * data, and that reopening the step clears completion. A one-step transaction is created on a new
 * board first, and its step is taken from the created transaction before the feed interactor
 * attaches to it.
 */
package app.meet3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;

import entity.StepDraft;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import action.ActionConfig;
import app.model.BinderTransaction;

@RunWith(RobolectricTestRunner.class)
public class TransactionFeedInteractorTest {
    @Test
    public void submitsAndReopensAStep() throws Exception {
        SignedInUser user = new SignedInUser("di@example.com");
        TransactionInteractor transactions = new TransactionInteractor();
        transactions.setBinder(user.newBoard("Yard"));
        ActionConfig config1 = new ActionConfig();
        StepDraft draft = new StepDraft();
        // One draft makes a transaction with a single step, read back at index 0 below.
        draft.setOrder(100);
        config1.getSteps().add(draft);
        transactions.createTransaction(config1, user.keep());
        // remove(0) empties the results list, so the two later answers are its only entries in the
        // final check.
        BinderTransaction transaction = (BinderTransaction) user.results.remove(0);
        BinderTransaction.Step step = transaction.fetchSteps().get(0);

        TransactionFeedInteractor interactor = new TransactionFeedInteractor();
        interactor.attach(transaction, null);
        BinderTransaction.StepAction approve = BinderTransaction.StepAction.fromJson(new JSONObject().put("id", "approve"));
        // The custom data is a JSON string that must come back verbatim from getCustomData, as
        // checked below.
        interactor.submitStepStatus(step, approve, -1, "{\"note\":\"ok\"}", user.keep());
        assertTrue(step.isComplete());
        assertEquals("{\"note\":\"ok\"}", step.getCustomData());
        interactor.reopenStep(step, user.keep());
        assertFalse(step.isComplete());
        // Both calls answer null through keep(); a failure would have recorded its int code
        // instead.
        assertEquals("[null, null]", user.results.toString());
    }
}
