package app.process;

import app.model.Task;
import app.model.Transaction;
import app.ui.base.BaseView;

/**
 * View contract for displaying a chat screen and reacting to details/entry updates.
 */
public interface ChatView extends BaseView {
    /**
     * Notifies the view that detailed task information has been loaded.
     * @param details loaded task details used to update the view
     */
    void onDetailsLoaded(Task details);

    /**
     * Notifies the view that the chat entry has been received and should be applied.
     * @param transaction transaction payload received
     */
    void onEntryReceived(Transaction transaction);
}
