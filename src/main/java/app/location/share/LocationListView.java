/*
 * View side of the picker; receives the entries to list.
 */
package app.location.share;

import java.util.List;

import app.ui.base.BaseView;

import app.model.KeyValuePair;

public interface LocationListView extends BaseView {
    void setListItems(List<KeyValuePair> items);
}
