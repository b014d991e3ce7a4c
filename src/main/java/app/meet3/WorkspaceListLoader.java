package app.meet3;

import java.util.List;

import app.model.Binder2;

/**
 * Interface for loading workspace lists.
 */
public interface WorkspaceListLoader {

    /**
     * Receives incremental changes to a subscribed workspace list.
     */
    interface WorkspaceListCallback {
        void onWorkspacesAdded(List<Binder2> workspaces);
        void onWorkspacesUpdated(List<Binder2> workspaces);
        void onWorkspacesDeleted(List<Binder2> workspaces);
    }

    void loadWorkspaces(ResultCallback<List<Binder2>> callback);
    void loadWorkspacesPaged(ResultCallback<List<Binder2>> callback);
    /**
     * Changes to the list are reported to callback as added, updated or deleted batches.
     */
    void subscribeWorkspaces(String request, WorkspaceListCallback callback);
    void release();
}
