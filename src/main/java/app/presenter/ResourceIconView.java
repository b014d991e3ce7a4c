/*
 * Display methods ResourceIconPresenter calls to render one resource's title, members, name,
 * email, description, timestamp and icon.
 */
package app.presenter;

import app.actions.ListItem;
import app.ui.base.BaseView;

import java.util.List;

public interface ResourceIconView extends BaseView {
    void showTitle(String title);

    void showMembers(List<ListItem.KeyValue> members, String url);

    void showAvatarName(String name);

    void showEmail(String email);

    void showDescription(String desc);

    void showSize(long timeStamp);

    void showIcon(String url);
}
