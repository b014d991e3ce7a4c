/*
 * View contract that receives the FeedKey entries a list presenter displays.
 */
package addfile;

import java.util.List;

import app.ui.base.BaseView;

import app.chat.item.FeedKey;

public interface EntryListView extends BaseView {

    void setListItems(List<FeedKey> entries);

}
