/*
 * View contract that receives a page of UserBinder items along with page and count values.
 */
package app.attach;

import java.util.List;

import app.model.UserBinder;
import app.ui.base.BaseView;

public interface ItemsLoadView extends BaseView {
    void showItems(List<UserBinder> items, int page, int count);
}
