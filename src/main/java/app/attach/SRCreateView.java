/*
 * Declares the display operations a view offers on top of BaseView: channel, file, member and
 * folder lists, an attachment count, selected channels, and several error, empty and disabled
 * states. SRAttachmentView names it as the view type of its presenter.
 */
package app.attach;

import java.util.List;

import app.ui.base.BaseView;
import app.model.BinderItem;
import app.model.Feed;

public interface SRCreateView extends BaseView {

    void showChannels(List<Feed> channels);

    void showFiles(List<BinderItem> photos);

    void showMembers(List<Feed> members);

    void showFolders(List<Feed> members);

    void showError(int code, String msg);

    void hideProgress7();

    void showNoChannels();

    void showAttachmentCount(int size);

    void showTooLarge();

    void showNotAllowed();

    void showEmpty();

    void showUnsupported();

    /**
     * The chat does not take posts.
     */
    void showChatDisabled();

    /**
     * The user may not reach the chat.
     */
    void showChatNotAccessible();

    void showSelectedChannels(List<Feed> loadChannels);
}
