package todo;

import app.model.Base;
import app.model.WorkflowTask;

/**
 * Builds the entity for a binder todo. Every todo_type is read through WorkflowTask's
 * properties, the class a newly created todo is answered with.
 */
public final class TodoFactory {
    private TodoFactory() {
    }

    public static Base create(String todoType) {
        return new WorkflowTask();
    }
}
