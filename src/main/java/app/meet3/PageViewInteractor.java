/*
 * Contract for working with one board's pages, folder contents, local mode and tasks, with results
 * delivered asynchronously through ResultCallback; attach() supplies the board and event listener,
 * and cleanup() ends the work.
 */
package app.meet3;

import java.util.List;

import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.Page;
import app.model.WorkflowTask;

/**
 * <code>PageViewInteractor</code> defines operations of {@link Board}.
 */
public interface PageViewInteractor {

    void attach(Board pageView, BinderService.BinderEventListener listener);

    void subscribePages(SignDocument signatureFile, ResultCallback<List<Page>> callback);

    void setLocalMode2(boolean isLocalMode, ResultCallback<Void> callback);

    void loadPageContents(Folder folder, ResultCallback<List<BinderEntity>> callback);

    @Deprecated
    void createTodo2(String title, List<String> userIds, ResultCallback<WorkflowTask> callback);

    void cleanup();
}
