package interactor;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.ResultListener;
import app.model.WorkflowStep;
import session.ServiceLocator;

/**
 * Sets the due date of one workflow step. The request targets the workflow that owns the step,
 * as the step updates of the to-do and transaction interactors do.
 */
public class DueDateInteractor {

    private WorkflowStep step;
    private ResultListener<Void> listener;

    /** The listener, when given, is told of every change made here, besides each call's callback. */
    public void init(WorkflowStep step, ResultListener<Void> listener) {
        this.step = step;
        this.listener = listener;
    }

    public void setDueDate(long dueDate, final ResultListener<Void> callback) {
        if (step == null) {
            return;
        }
        ApiRequest request = new ApiRequest("UPDATE_WORKFLOW_STEP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(step.getBinderId());
        request.setItemId(step.getWorkflowId());
        request.putData("step_id", step.getId());
        request.putData("due_date", dueDate);
        ServiceLocator.getSdkApi().sendRequest(request, (response, requestId) -> {
            report(callback, response);
            report(listener, response);
        });
    }

    private static void report(ResultListener<Void> l, JsonResponse response) {
        if (l == null) {
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            l.onSuccess(null);
        } else {
            l.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }
}
