/*
 * Plain mutable holder that gathers a pager's opening inputs through setters so they travel as one
 * object; PagerPresenter.attachTag copies the board, folder, item, settings, read-only flag,
 * target and options out of it.
 */
package com.belrazo.binder.ui.pager;

import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.SignDocument;
import app.model.Folder;
import app.model.WorkflowTask;

public class PagerArguments {
    /**
     * PagerPresenter.attachView calls getId on this board without a null check, so it must be set
     * before the arguments are passed on.
     */
    private Board binder;
    private Folder folder;
    private BinderEntity item;
    /**
     * In PagerPresenter.loadPages the first non-null of settings, options and target, in that
     * order, picks the source of pages.
     */
    private BinderTransaction settings;
    /**
     * When true, the presenter's reload keeps only entries that belong to the same file as the
     * opened item.
     */
    private boolean readOnly;
    private WorkflowTask target;
    private SignDocument options;
    private int position;
    /**
     * Starts at -1 instead of the int default 0; getPageIndex returns -1 until setPageIndex is
     * called.
     */
    private int pageIndex = -1;

    public Board getBinder() {
        return binder;
    }

    public Folder getFolder() {
        return folder;
    }

    public BinderEntity getItem() {
        return item;
    }

    public SignDocument getOptions() {
        return options;
    }

    public int getPosition() {
        return position;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public WorkflowTask getTarget() {
        return target;
    }

    public BinderTransaction getSettings() {
        return settings;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setBinder(Board binder) {
        this.binder = binder;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setItem(BinderEntity item) {
        this.item = item;
    }

    public void setOptions(SignDocument options) {
        this.options = options;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setTarget(WorkflowTask target) {
        this.target = target;
    }

    public void setSettings(BinderTransaction settings) {
        this.settings = settings;
    }

}
