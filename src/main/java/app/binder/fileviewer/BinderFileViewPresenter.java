/*
 * Declares the presenter that drives a BinderFileView and is bound to a Board model. Its calls
 * cover opening, loading, renaming, sharing, exporting and deleting files. They also cover
 * selecting, labelling, moving and removing pages, adding, restoring and deleting comments, and
 * preparing and signing a SignDocument. Queries such as isReadOnly, isOffline, hasUnsavedChanges,
 * isPasswordRequired and getPageCount let the view decide what to enable.
 */
package app.binder.fileviewer;

import android.os.Bundle;

import java.util.List;

import app.ui.base.Presenter;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import app.model.PageElement;
import app.model.PositionComment;
import app.model.Resource;
import app.model.SignDocument;
import app.model.SignatureElement;

import app.meet3.ResultListener;

import options.ViewerSettings;

public interface BinderFileViewPresenter extends Presenter<BinderFileView, Board> {
    /**
     * The boolean return tells the caller whether the request code was consumed here.
     */
    boolean handleResult(int requestCode, String data);

    void downloadAttachment(String url, Folder attachFolder, BinderItem file);

    void showFileDetails(BinderItem file, String name);

    String getUserName();

    boolean isOffline();

    void openFile(BinderItem file);

    boolean canDeletePage(Page page);

    void sendMessage(String data, Resource resource, BinderEntity comment);

    boolean isPasswordRequired();

    void updatePermissions(String[] titles, String[] infos);

    void deleteComment(BinderEntity comment);

    String getTitle();

    boolean isEmpty();

    /**
     * Messages and infos are passed as separate string arrays alongside the document they concern.
     */
    void requestPermissions(SignDocument document, String[] messages, String[] infos);

    void setPageState(BinderEntity entity, boolean isSelected, boolean isDeleted);

    void setLoading(boolean loading);

    void dismissDialogs();

    boolean isSyncing();

    void showSignMenu();

    Page createPage(SignatureElement element);

    int getPageCount();

    boolean hasUnsavedChanges();

    void removePage(Page page);

    void updateSignStatus(SignDocument document, String signer);

    void saveSignDocument(SignDocument document);

    boolean isReadOnly();

    void shareFile(String text, List<String> ids, BinderItem file);

    /**
     * The outcome is delivered to the given listener, not through a return value.
     */
    void signDocument(SignDocument document, ResultListener<Void> signListener);

    SignatureElement findPage(String id);

    void notifyUsers(String message, List<Page> pages, boolean notify);

    boolean matchesFilter(String text, String token, String action);

    void onPageRemoved(Page page);

    void showShareDialog(String text, List<String> page, Page index);

    void removeExistPage(Page page);

    void deleteFile(BinderFile file);
    
    /**
     * Position values are mixed: left and top are ints while right and bottom are strings,
     * followed by a timestamp and a list of ids.
     */
    void addAnnotation(Page page, int left, int top, String right, String bottom, long timestamp, List<String> ids);

    ViewerSettings getViewerSettings();

    void setPageLabel(Page page, String index);

    void selectNextPage(Page item);

    void closeFile(BinderItem file);

    boolean isCommentEditable(BinderEntity comment);

    void addComment(BinderEntity attachment);

    SignDocument getSignDocument();

    void exportFile(BinderItem file, String name);

    void openDocument(BinderItem file, String title);

    void renamePage(Page page, String text);

    void setNote(String title, String text, boolean readonly);

    void restoreComment(BinderEntity comment, Bundle bundle, boolean readonly);

    void hideProgress();

    void showFileInfo(BinderItem file, String name);

    boolean isValidName(String name);

    boolean allSigneesHaveElements();

    void setPageName(Page page, String option, boolean readonly);

    void movePage(Page page, PositionComment comment, float left, float top);

    boolean isCommentVisible(BinderEntity comment);

    void selectPage(Page page);

    void sharePages(String link, List<Page> pages, boolean keepFormat);

    void resetSignedElements();

    boolean isPageEditable(BinderEntity entity);

    void deleteFile3(BinderItem file);

    void showSavedState();

    /**
     * Fill and stroke colors arrive as two separate string arrays.
     */
    void setSignatureColors(String[] fillColors, String[] strokeColors);

    void renameFile(BinderItem file, String name);

    boolean canCopyMoveToAnotherBinder();

    /**
     * Returns whether the binder has loaded.
     */
    boolean isLoaded();

    /**
     * Makes the given document the one being signed, as restored after a configuration change.
     */
    void setSignatureFile(SignDocument file);
    /**
     * Collects again the signature elements of the current signee and the pages they are on.
     */
    void refreshSignElements();

    void loadFile(BinderFile file);

    void loadPage(Page page);

    void setCurrentPage(Page page);

    /**
     * The entity set here is the fallback that getEntityOf returns.
     */
    void setCurrentEntity(BinderEntity entity);

    void setActionTarget(BinderEntity entity);

    /**
     * Returns the entity the element is on: its page in the signature file being worked on, else
     * the current entity.
     */
    BinderEntity getEntityOf(PageElement element);
}
