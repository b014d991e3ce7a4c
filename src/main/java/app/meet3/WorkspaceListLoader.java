/*
 * Declares loading of a user's workspace list, in one call or in pages, plus a subscription that
 * reports additions, updates and deletions, and release.
 */
package app.meet3;

import java.util.List;

import app.model.UserBoard;

/**
 * Interface for loading workspace lists.
 */
public interface WorkspaceListLoader {

    /**
     * The three callbacks split a change into added, updated and deleted workspace lists.
     */
    interface WorkspaceListCallback {
        void onWorkspacesAdded(List<UserBoard> workspaces);
        void onWorkspacesUpdated(List<UserBoard> workspaces);
        void onWorkspacesDeleted(List<UserBoard> workspaces);
    }

    void loadWorkspaces(ResultCallback<List<UserBoard>> callback);
    void loadWorkspacesPaged(ResultCallback<List<UserBoard>> callback);
    void subscribeWorkspaces(String request, WorkspaceListCallback callback);
    void release();
}
