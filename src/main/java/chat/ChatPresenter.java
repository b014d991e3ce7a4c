/*
 * Contract between the chat screen and its presenter: sending text, checking whether sending is
 * allowed, attaching files, and taking file results back.
 */
package chat;

import java.util.List;

import app.ui.base.Presenter;

import app.model.BinderItem;
import app.model.Page;
import app.model.Resource;

import app.files.FileInfo;

public interface ChatPresenter extends Presenter<ChatView, String> {
    void sendText(String text);

    boolean canSend();

    void attachFile(FileInfo fi);

    void onFileSent(String path, Resource obj, BinderItem item);

    void onItemsLoaded(String name, List<Page> list, boolean saveToBinder);
}
