/*
 * Answers permission and timing questions about workflows and their steps: whether the current
 * user may edit a flow or step, add, remove or share steps, or edit a step's content, plus due
 * dates, step positions and whether a step is the user's turn. Every edit check goes through
 * allowUserToEditFlow or allowUserToEditStep into hasEditRights, which builds a Board from an id
 * and tests ownership, workflow management rights or a profile config flag. Status checks compare
 * numeric status codes of the flow and the step. Several helpers sort the list returned by
 * getSteps by order number before reading positions from it. No state is kept.
 */
package app.util4;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.meet3.MyProfileInteractorImpl;
import app.model.Board;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.SignDocument;
import app.model.MilestoneStepKt;
import app.model.SignatureRequest;
import app.model.Workflow;
import app.model.WorkflowMilestone;
import app.model.WorkflowStep;
import app.model.WorkflowTask;
import app.process.TransactionViews;

/**
 * @class WorkflowUtil
 * utils for workflow
 *
 */
public class WorkflowUtil {

    /**
     * check if current user is allowed to edit the Workflow
     * @param flow The workflow object
     * @return True if user is allowed to edit the Workflow.
     */
    public static boolean allowUserToEditFlow(Workflow flow) {
        // A null flow is logged and denied rather than thrown on.
        if (flow == null) {
            Log.w("WorkflowUtil", "allowUserToEdit: invalid flow!!");
            return false;
        }

        // Rights are judged on the board that holds the flow, built afresh from the flow's board
        // id.
        Board workspace = new Board(flow.getBoardId());
        return hasEditRights(workspace);
    }

    /**
     * check if current user is allowed to edit the workstep
     * @param step The workstep to check
     * @return True if user is allowed to edit the workstep.
     */
    public static boolean allowUserToEditStep(WorkflowStep step) {
        if (step == null) {
            Log.w("WorkflowUtil", "allowUserToEdit: invalid step!!");
            return false;
        }

        // A step's board comes from the step's own object id, not from its workflow.
        Board workspace = new Board(step.getObjectId());
        return hasEditRights(workspace);
    }

    /**
     * Grants rights to the board owner, to anyone canManageWorkflow allows, or when the board
     * reports isNotSupported and the profile config flag is enabled; since && binds tighter than
     * ||, those last two must both hold.
     */
    private static boolean hasEditRights(Board board) {
        //if current user is owner or admin, allow managing workflow
        boolean isOwner = board.getOwner().isOwner();
        boolean isAdmin = BinderActionUtil.canManageWorkflow();

        return (isOwner || isAdmin || board.isNotSupported() && MyProfileInteractorImpl.getInstance().getConfig().isEnabledFlag());
    }

    /**
     * Needs edit rights on the flow and a flow status of at most 20, e.g. status 10 or 20 passes
     * while 30 does not.
     */
    public static boolean canAddStepAfter(Workflow flow) {
        if (flow == null) {
            Log.w("WorkflowUtil", "canAddStepAfter: invalid flow!");
            return false;
        }

        int flowStatus = flow.getStatus();
        Log.d("WorkflowUtil", "canAddStepAfter: flowStatus={}", flowStatus);

        boolean isUserAllowed = allowUserToEditFlow(flow);
        return isUserAllowed && (flowStatus <= 20);
    }

    /**
     * Finds the step linked to the entity and whether the entity is finished, by its concrete
     * type; any other subtype leaves the step null and the finished flag false, so it falls
     * through to the generic action check at the end.
     */
    public static boolean canEditContent(BinderEntity baseObject) {
        boolean isActionExecuted = false;
        WorkflowStep ws = null;
        boolean isFinalizedDocument = false;

        if (baseObject instanceof BinderTransaction) {
            BinderTransaction tx = (BinderTransaction)baseObject;
            ws = tx.getWorkflowStep();
            // Transactions of type 77 are refused before any rights or status check.
            if (tx.getType() == 77) {
                return false;
            }
            // A transaction pending per isIxrerexPending counts as an executed action and blocks
            // editing on both return paths below.
            isActionExecuted = TransactionViews.isIxrerexPending(tx);

            isFinalizedDocument = tx.isPastDraft();
        } else if (baseObject instanceof WorkflowTask) {
            WorkflowTask task = (WorkflowTask)baseObject;
            ws = task.getWorkflowStep();
            isFinalizedDocument = task.isCompleted();
        } else if (baseObject instanceof SignDocument) {
            SignDocument d = (SignDocument)baseObject;
            ws = d.getWorkflowStep();
            isFinalizedDocument = d.isFinalized();
        }

        Log.d("WorkflowUtil", "canEditContent: actionBtnClicked={}", isActionExecuted);

        // baseObject must not be null, since its binder id is read here whatever its type.
        Board workspace = new Board(baseObject.getBinderId());
        boolean isOwner = workspace.getOwner().isOwner();

        if (ws != null) {
            // The flow is rebuilt from the step's object id and workflow id so that its current
            // status is read.
            Workflow flow = new Workflow(ws.getObjectId(), ws.getWorkflowId());

            int flowStatus = flow.getStatus();
            int stepStatus = ws.getStatus();
            Log.d("WorkflowUtil", "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

            // Needs flow status exactly 10 and step status 10 or 0, e.g. flow 10 with step 0
            // passes, while flow 20 fails whatever the step status.
            return allowUserToEditStep(ws) && (flowStatus == 10) && !isActionExecuted && (stepStatus == 10 || stepStatus == 0);
        }

        // Without a linked step, past-draft transactions, completed tasks and finalized sign
        // documents are refused.
        return  BinderActionUtil.canManageAction(isOwner, baseObject) && !isFinalizedDocument && !isActionExecuted;
    }

    /**
     * False for a null step or a user without edit rights; otherwise any flow status below 30
     * allows removal, and the step status is read only for logging.
     */
    public static boolean canRemoveStep(WorkflowStep step) {
        boolean canEdit = false;
        if (step == null) {
            Log.w("WorkflowUtil", "canRemoveStep: invalid step!");
            return canEdit;
        }

        if (allowUserToEditStep(step)) {
            Workflow flow = new Workflow(step.getObjectId(), step.getWorkflowId());
            int flowStatus = flow.getStatus();
            int stepStatus = step.getStatus();

            Log.d("WorkflowUtil", "canRemoveStep: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

            canEdit = (flowStatus < 30);
        }

        return canEdit;
    }

    /**
     * flow must not be null; the steps are sorted ascending by order number and the lowest one is
     * returned, or null when there are none.
     */
    public static WorkflowStep getFirstStep(Workflow flow) {
        List<WorkflowStep> steps = flow.getSteps();

        Collections.sort(steps, (o1, o2) -> compareStepRank(o1, o2));

        if (steps.isEmpty()) {
            return null;
        }

        int index = 0;
        return steps.get(index);
    }

    /**
     * get step order in the workflow of a user type board
     *
     * @param board     the workspace object
     * @param ws        the base object of the step
     * @return Integer  step order counted from 1,
     *                  0 if the steps are processed in parallel,
     *                  -1 if step is not found
     */
    public static int getStepOrdinal(Board board, BinderEntity ws) {
        // A null board, a board that is not of user type, or a board without a last workflow all
        // give -1.
        if (board == null) {
            return -1;
        }
        if (!board.isUserType()) {
            return -1;
        }

        Workflow flow = board.getLastWorkflow();
        if (flow == null)
            return -1;

        // Parallel flows have no sequence, so 0 is returned before any step is examined.
        if (flow.isProcessInParallel()) {
            return 0;
        }

        List<WorkflowStep> steps = flow.getSteps();
        Collections.sort(steps, (o1, o2) -> compareStepPosition(o1, o2));
        for (int i = 0; i < steps.size(); i++) {
            // Steps are matched by equals on their base object and counted from 1, e.g. the third
            // step by order number gives 3.
            if (steps.get(i).getBaseObject().equals(ws)) {
                return (i+1);
            }
        }

        //ordinal counted from 1, thus return -1 means not found
        return -1;
    }

    /**
     * Returns 0 unless both flow and step have status 10; step must not be null once flow is
     * non-null. Action steps give the transaction's expiration date, type 50 the sign document's
     * due date, type 60 the task's due date, and any other type 0.
     */
    public static long getStepDueDate(Workflow flow, WorkflowStep step) {
        if (flow == null) {
            Log.w("WorkflowUtil", "getStepDueDate: invalid workflow!");
            return 0;
        }

        long timeInMS = 0L;
        int flowStatus = flow.getStatus();
        if (flowStatus!= 10 || step.getStatus()!= 10)
            return timeInMS;

        if (BinderActionUtil.isActionStep(step)) {
            if (step.getBaseObject() != null ) {
                // Action steps are cast to BinderTransaction, so a base object of another type
                // throws ClassCastException.
                BinderTransaction tx = (BinderTransaction) step.getBaseObject();
                timeInMS = tx.getExpirationDate();
            }
        } else if (step.getType() == 50) {
            if (step.getBaseObject() != null) {
                SignDocument doc = (SignDocument)step.getBaseObject();
                if (step.getBaseObject() != null)
                    timeInMS = doc.getDueDate();
            }
        } else if (step.getType() == 60) {
            if (step.getBaseObject() != null) {
                WorkflowTask task = (WorkflowTask)step.getBaseObject();
                if (step.getBaseObject() != null)
                    timeInMS = task.getDueDate();
            }
        }

        return timeInMS;
    }

    /*
        get step index
     */
    public static int indexOfStep(Workflow flow, WorkflowStep step) {
        // The steps are copied so that milestones, converted into steps, can join them without
        // changing the flow's own list; the result is the position among both, sorted by order
        // number, or -1 when the step is absent.
        List<WorkflowStep> steps = new ArrayList<>(flow.getSteps());
        List<WorkflowMilestone> milestones = flow.getMilestones();
        for (WorkflowMilestone wm : milestones) {
            WorkflowStep s = MilestoneStepKt.toWorkflowStep(wm);
            steps.add(s);
        }
        Collections.sort(steps, (o1, o2) -> compareStepOrdinal(o1, o2));
        return steps.indexOf(step);
    }

    /*
        get flow due date
     */
    public static long getFlowDueDate(Workflow flow) {
        // Returns 0 unless the flow has status 10; otherwise the earliest non-zero step due date,
        // or 0 if no step has one.
        long flowDueDate = 0L;
        int flowStatus = flow.getStatus();
        if (flowStatus!= 10)
            return flowDueDate;

        for (WorkflowStep step: flow.getSteps()) {
            long dd = getStepDueDate(flow, step);
            // A stored 0 is always replaced, and later zeros never replace a set date, e.g. dates
            // 0, 500, 300 give 0, then 500, then 300.
            if (flowDueDate == 0 || flowDueDate > dd && dd != 0)
                flowDueDate = dd;
        }

        return flowDueDate;
    }

    /*
        Check if the step requires action from current user
     */
    public static boolean isStepYourTurn(Workflow flow, WorkflowStep step) {
        // False unless flow and step both have status 10; step must not be null once flow is
        // non-null.
        if (flow == null) {
            Log.w("WorkflowUtil", "isStepYourTurn: invalid workflow!");
            return false;
        }

        boolean pendingAction = false;
        int flowStatus = flow.getStatus();
        if (flowStatus!= 10 || step.getStatus()!= 10)
            return pendingAction;

        if (BinderActionUtil.isActionStep(step)) {
            if (step.getBaseObject() != null) {
                BinderTransaction tx = (BinderTransaction) step.getBaseObject();
                // For action steps the answer is whatever TransactionViews.isFinalized returns for
                // the transaction.
                pendingAction = TransactionViews.isFinalized(tx);
            }
        } else if (step.getType() == 50) {
            if (step.getBaseObject() != null) {
                SignDocument doc = (SignDocument)step.getBaseObject();
                // A sign document without a pending signee gives false; otherwise the signee's
                // actor decides through isActive.
                SignatureRequest sr = doc.getPendingSignee();
                if (sr != null)
                    pendingAction = sr.getActor().isActive();
            }
        } else if (step.getType() == 60) {
            if (step.getBaseObject() != null) {
                WorkflowTask task = (WorkflowTask)step.getBaseObject();
                if (task.getAssignee() != null)
                    pendingAction = task.getAssignee().isActive();
            }
        }

        return pendingAction;
    }

    /**
     * flow must not be null; returns true at the first step that isStepYourTurn accepts, and any
     * flow status other than 10 gives false at once.
     */
    public static boolean hasStepYourTurn(Workflow flow) {
        int flowStatus = flow.getStatus();
        if (flowStatus!= 10)
            return false;

        for (WorkflowStep step: flow.getSteps()) {
            if (isStepYourTurn(flow, step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders steps ascending by order number through Float.compare.
     */
    private static int compareStepRank(WorkflowStep s1, WorkflowStep s2) {
        return Float.compare(s1.getOrderNumber(), s2.getOrderNumber());
    }

    private static int compareStepOrdinal(WorkflowStep s1, WorkflowStep s2) {
        return Float.compare(s1.getOrderNumber(), s2.getOrderNumber());
    }

    /**
     * Equal order numbers compare as 0, so Collections.sort, being stable, keeps such steps in
     * their prior relative order.
     */
    private static int compareStepPosition(WorkflowStep s1, WorkflowStep s2) {
        if (s1.getOrderNumber() == s2.getOrderNumber())
            return 0;

        return (s1.getOrderNumber() > s2.getOrderNumber()) ? 1:-1;
    }

    private static int compareStepOrder(WorkflowStep s1, WorkflowStep s2) {
        if (s1.getOrderNumber() == s2.getOrderNumber())
            return 0;

        return (s1.getOrderNumber() > s2.getOrderNumber()) ? 1:-1;
    }

    /**
     * Sorts the steps ascending by order number and returns the one after the given step, found by
     * equals; null when the step is absent or last.
     */
    public static WorkflowStep getNextStep(Workflow flow, WorkflowStep step) {
        List<WorkflowStep> steps = flow.getSteps();

        Collections.sort(steps, (o1, o2) -> compareStepOrder(o1, o2));
        int index = steps.indexOf(step);
        if (index != -1) {
            if (index < steps.size()-1) {
                return steps.get(index + 1);
            }
        }

        return null;
    }

    public static boolean isFlowFinished(Workflow flow) {
        // E.g. 199 total steps gives false and 200 gives true.
        return flow.getTotalSteps() >= 200;
    }

    public static boolean canDelete(WorkflowStep step) {
        // Same rules as canRemoveStep, including false for a null step.
        return canRemoveStep(step);
    }

    /**
     * A workflow can be shared from one of its steps by a user who may edit that step's workflow.
     */
    public static boolean canShareWorkflow(WorkflowStep step) {
        // A null step is rejected here before allowUserToEditStep, which would also return false
        // but log a warning.
        return step != null && allowUserToEditStep(step);
    }

    public static boolean isEditable(BinderEntity baseObject) {
        // Same rules and precondition as canEditContent: baseObject must not be null.
        return canEditContent(baseObject);
    }

    /** A workflow is editable by whom may edit it (the project screen's edit item). */
    public static boolean isEditable(Workflow flow) {
        return allowUserToEditFlow(flow);
    }

    public static int getStepPosition(Board board, BinderEntity step) {
        // Same result as getStepOrdinal: counted from 1, 0 for parallel flows, -1 when not found.
        return getStepOrdinal(board, step);
    }
}
