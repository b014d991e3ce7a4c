package chat;

import java.util.List;

import com.belrazo.meetsdk.Participant;

import app.model.BinderItem;
import app.ui.base.BaseView;

/**
 * Screen driven by MeetChatPresenter, which calls it only while it is attached.
 */
public interface ChatView extends BaseView {
    void onElementsAdded(List<Participant> addedList);

    void showError(int code, String msg);

    void showShareLink(String url, String fileName, BinderItem shareData);

    void setSharingEnabled(boolean enabled);

    void setListItems(List<Participant> items);


    void onElementsUpdated(List<Participant> updatedList);

    void onElementsRemoved(List<Participant> removedList);
}
