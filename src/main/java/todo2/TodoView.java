package todo2;

import java.util.List;

import app.actionobject.FeedView;

import app.model.ReferenceEntry;
import app.model.WorkflowTask;

public interface TodoView extends FeedView {

    void setCompleted(boolean isCompleted);

    void showRemindMe(long dueDate);

    /**
     * Called both on reset and after a finished move.
     */
    void onTodoDeleted();

    void onAssigneeChanged();

    void setMoveMode(boolean isMove);

    void onTodoCopied();

    void onMoveFinished();

    void showTodo(WorkflowTask todoObject);

    void showAttachments(List<ReferenceEntry> todoRefs);

    void refreshAttachments();

    void onFlowStepAdded();

    void refreshFlowStep();

    void refreshRegularObject();
}
