/*
 * Presenter contract for the web note screen, bound to a WebNoteView and a UserBinder model. It
 * covers creating a note, saving its HTML, auto-save and editor type, and watching page changes.
 */
package com.belrazo.binder.ui.webnote;

import app.ui.base.Presenter;

import app.model.BinderPage;
import app.model.Folder;
import app.model.UserBinder;

public interface WebNotePresenterContract extends Presenter<WebNoteView, UserBinder> {
    void insertWebNote(Folder parentBinder, String htmlFilePath, String name, int version, int height, String revision, int editorType, boolean autoSave);
    void updateWebNote3(BinderPage pageModel, String htmlFilePath, boolean isCommit);
    void updateAutoSaveSettings2(BinderPage pageModel, boolean autoSave);
    void updateEditorType(BinderPage pageModel, int type);
    void observePageUpdates(BinderPage pageModel);
}
