/*
 * Presenter contract for annotation tools, bound to an Android Context, that can also return the
 * currently active tools on request.
 */
package app.binder.fileviewer;

import android.content.Context;

import java.util.List;

import app.ui.base.Presenter;

import annotation.ToolItem;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {

    List<ToolItem> getActiveTools();
}
