package app.meet3;

import java.util.List;

import app.model.Base;
import app.model.Board;
import app.model.WorkflowTask;

public interface TodoInteractor {

    void loadTodos(ResultCallback<List<Base>> resultCallback);

    void loadArchivedTodos(ResultCallback<List<Base>> resultCallback);

    void createTodoFull(String todoName,
                        String workflowName,
                        List<String> mentionedUsers,
                        int taskStatus,
                        int isPrivate,
                        boolean shouldNotifyMentionedUsers,
                        ResultCallback<WorkflowTask> resultCallback);

    /**
     * Takes the same inputs as createTodoFull except the flag for notifying mentioned users.
     */
    void createTodo3(String todoName,
                               String workflowName,
                               List<String> mentionedUsers,
                               int taskStatus,
                               int isPrivate,
                               ResultCallback<WorkflowTask> resultCallback);

    void subscribeTodos(Board page, TodoListener listener);

    void cleanup();

    /**
     * Receives loaded, added and changed task lists; it declares no callback for removals.
     */
    interface TodoListener {

        void onTodosLoaded(List<Base> binder);

        void onTodosAdded(List<Base> binder);

        void onTodosChanged(List<Base> binder);

    }
}
