/*
 * Callbacks the presenter uses to show pages and report saving.
 */
package app.rearrange;

import java.util.List;

import app.ui.base.BaseView;

import app.model.Page;

public interface RearrangeView extends BaseView {
    void setListItems(List<Page> items);

    void onSaveSuccess();
}
