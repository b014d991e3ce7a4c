package interactor;

import java.util.List;

import app.meet3.ResultListener;
import app.meet3.TransactionFeedInteractor;
import app.model.BinderTransaction;
import app.model.GroupMembership;

/**
 * Actions taken on a chat feed's action item from the chat itself, without opening the item.
 */
public class FeedActionInteractor {

    private static final String ACKNOWLEDGE = "ACTION_TYPE_ACKNOWLEDGE";

    /** The board the feeds belong to; the action item is looked up in it. */
    private String target;

    public void setTarget(String boardId) {
        this.target = boardId;
    }

    /**
     * Submits the current user's pending step with its acknowledge action (the first action when
     * none is marked so), as the acknowledgement screen's button does. Nothing is sent when the
     * user has no pending step.
     */
    public void acknowledge(BinderTransaction transaction, ResultListener<Void> callback) {
        if (transaction == null) {
            return;
        }
        if (target != null && transaction.getBinderId() == null) {
            transaction.setBinderId(target);
        }
        for (BinderTransaction.Step step : transaction.fetchSteps()) {
            GroupMembership assignee = step.getAssignee();
            if (step.isComplete() || assignee == null || !assignee.isMyself()) {
                continue;
            }
            List<BinderTransaction.StepAction> actions = step.getActions();
            if (actions == null || actions.isEmpty()) {
                return;
            }
            BinderTransaction.StepAction action = actions.get(0);
            for (BinderTransaction.StepAction candidate : actions) {
                if (ACKNOWLEDGE.equals(candidate.type)) {
                    action = candidate;
                    break;
                }
            }
            TransactionFeedInteractor interactor = new TransactionFeedInteractor();
            interactor.attach(transaction, null);
            interactor.submitStepStatus(step, action, 20, null, callback);
            return;
        }
    }
}
