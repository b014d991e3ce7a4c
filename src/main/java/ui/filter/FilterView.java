/*
 * View that is handed the ContactInfo list through setSharedByUsers.
 */
package ui.filter;

import java.util.List;

import app.chat.item.ContactInfo;
import app.ui.base.BaseView;

public interface FilterView extends BaseView{
    void setSharedByUsers(List<ContactInfo> contactInfos);
}
