/*
 * Declares what the binder file screen offers its presenter. It has calls that show files, pages,
 * comments, signing state, errors and network status. It has callbacks for user actions such as
 * selecting a file, clicking a link or asking to close. It also has queries the presenter can
 * make, such as the sign bar and tool bar heights, the branding color and the stored initials and
 * signature paths.
 */
package app.binder.fileviewer;

import android.os.Bundle;
import android.view.View;

import imaging.LoadedImage;

import com.belrazo.binder.ui.common.AlertDialogFragment;

import app.annotation.TextTagData;
import app.annotation.ToolType;
import app.model.BinderFile;
import app.model.Comment;
import app.model.Element;
import app.model.PositionComment;
import app.model.SignatureElement;
import form.ChoiceField;

import java.util.List;

import app.ui.base.BaseView;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Bot;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.SignDocument;
import app.model.Task;
import app.model.UserBinder;

public interface BinderFileView extends BaseView {
    /**
     * Adding and removing a comment are reported with the affected BinderEntity; showComments
     * takes the full list instead.
     */
    void showCommentAdded(BinderEntity attachment);

    void showFileMessage(BinderItem file, String message, String info);

    /**
     * Signing calls each take the SignDocument they concern, so pending, done, removed, failed and
     * success states can be shown per document.
     */
    void showSignPending(SignDocument document);

    void showAttachment(String target, Folder attachFolder, BinderItem file, boolean readonly);

    void showWarning(int what, String msg);

    void hideEmpty();

    void restoreState(Bundle outState);

    void finishLoading();

    void showPageComment(Page page, String name, String text, String profile);

    void showInfo(int msgType, String info);

    void showFileOpened(BinderItem file);

    void showPageGrid(UserBinder binder);

    void setEditable(boolean content);

    void highlightPage(Page page);

    void clearSelection();

    void showPageNote(Page page, String name);

    void showRetry();

    void showFileLoading(BinderItem file);

    void setLoadingVisible(boolean id);

    void showError(int statusCode, String message);

    void setPage(int page);

    void hideToolbar();

    void showPageChanges(List<String> change, List<GroupMembership> details);

    void dismiss();

    void showLink(String data, String title, BinderItem file);

    void showFileAttributes(BinderItem file, String description, String permission, String status);

    void refreshView();

    void scrollToTop();

    void showEmpty();

    /**
     * Unlike the other signing calls, this one also carries whether signing of the document is
     * complete.
     */
    void showSignState(SignDocument document, boolean isComplete);

    void showSaved();

    void showPageList(UserBinder binder);

    void showTip(int resId, String message);

    void setRefreshing(boolean arg);

    void showWarningMessage(int msgType, String message);

    void showItems(List<GroupMembership> items);

    void showNoPermission();

    void hideKeyboard();

    void showSignSuccess();

    void showFileClosed(BinderItem file);

    void showSignRemoved(SignDocument document);

    void showDocument(Task task, Bundle outState, boolean enableComment);

    /**
     * The label text arrives in a parameter named character and is shown against the given page.
     */
    void showPageLabel(Page page, String character);

    void showSignError(SignDocument document, String message);

    void showFiles(List<BinderItem> files);

    void showMessage(int msgType, String message);

    void showPageSelected(Page page);

    void showSignature(SignDocument document);

    void showComments(List<BinderEntity> comments);

    void showCommentRemoved(BinderEntity attachment);

    void showSignPrompt();

    void showNotice(int noticeType, String notice);

    void showHiddenComments();

    void showEmptyState();

    void showNoNetwork();

    void hideNoNetwork();

    void showSignDone(SignDocument document);

    void showSigners(List<Bot> signers);

    /** Ends the page editing in progress. */
    void finishEditing();

    /** Shows the sign menu again once a signature file has been submitted. */
    void showSignMenu();

    void showTodoCreated();

    void showTodoError(int errorCode, String message);

    /** Re-reads the user's permissions after they changed. */
    void refreshPermissions();

    boolean isSignaturePage();

    void showTextStyleSelectView2(TextTagData textTagData, float x, float y);

    void onFileSelected(BinderItem file);

    void onLinkClicked(PositionComment pc);

    /**
     * Paired with checkPassword, which the presenter can call to test an entered password against
     * the file shown here.
     */
    void showEnterPassword(BinderItem file);

    void onSignModeChanged(boolean isSignMode);

    void onCloseClick(View v);

    void onPageStateChanged(Element page);

    /**
     * All details of the file to open are passed as separate values rather than as a BinderItem.
     */
    void openFileWithPermission(String binderId, String encodeUrl, String fileId, long fileSize, String mimeType, String fileName);

    void hideTextStyleSelectView2();

    void notifyFileAndFinish(BinderFile file);

    void openChoicePicker(ChoiceField field, String selectedChoice, String label, String choices);

    /**
     * The input is placed at annotation coordinates given as floats, the same type used for the
     * text style view's position.
     */
    void showCommentInputAt(float annX, float annY);

    float getSignBarHeight();

    float getToolBarHeight();

    void onStartEditing();

    /**
     * Returns whether the given password is accepted for the file shown through showEnterPassword.
     */
    boolean checkPassword(String pwd);

    void onPlayAudio(String url);

    void onPostDeleted(Comment comment);

    void showRetryLaterToast();

    void updateSignerName();

    void onCloseRequested();

    void stopRecording();

    void onAlertDismissed(AlertDialogFragment fragment);

    void onItemsUpdated(List<GroupMembership> items);

    void showErrorToast();

    boolean isSharingEnabled();

    void refreshPanel();

    /**
     * This query and the two path getters after it let the presenter read branding and stored
     * signature assets from the view side.
     */
    int getBrandingColor();

    String getInitialsPath();

    String getSignaturePath();

    void onSignElementRemoved(SignatureElement element);

    void hideActionPanel();

    /**
     * Redo and undo availability are set by separate calls, so each control can change on its own.
     */
    void setRedoEnabled(boolean enabled);

    void setShapeDrawTool(ToolType type);

    void setUndoEnabled(boolean enabled);

    /**
     * An image the view asked for has loaded.
     */
    void onImageLoaded(LoadedImage image);
}
