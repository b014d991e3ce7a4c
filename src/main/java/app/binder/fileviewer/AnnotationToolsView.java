/*
 * View contract that is given the list of active annotation tools to display.
 */
package app.binder.fileviewer;

import java.util.List;

import app.ui.base.BaseView;

import annotation.ToolItem;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<ToolItem> toolItems);
}
