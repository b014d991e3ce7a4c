/*
 * View contract through which a presenter hands the tool list to the screen.
 */
package annotation;

import java.util.List;

import app.ui.base.BaseView;

public interface ToolView extends BaseView {
    void setListItems(List<ToolItem> items);
}
