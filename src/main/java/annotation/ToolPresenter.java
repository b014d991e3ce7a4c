/*
 * Presenter contract for the tool list that adds saving of the selected items.
 */
package annotation;

import android.content.Context;

import java.util.List;

import app.ui.base.Presenter;

public interface ToolPresenter extends Presenter<ToolView, Context> {
    void saveSelection(List<ToolItem> items);
}
