/*
 * Callback interface for an invite screen, extending RequestCallback. It covers showing or hiding
 * the view, loading and progress states, deadlines, results, messages and errors, and the display
 * of model objects such as pages, tasks, members, boards and documents. Implementations decide how
 * each call appears; the interface itself fixes no call order.
 */
package app.invite.ui;

import addfile.RequestCallback;

import com.belrazo.binder.ui.vo.EntityVO;

import java.util.ArrayList;

import app.model.Base;
import app.model.BinderItem;
import app.model.SignDocument;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Task;
import app.model.WorkflowTask;

public interface InviteView extends RequestCallback {

    void setVisible(boolean visible);

    void setDeadline(long timestamp);

    void setChecked(boolean checked);

    void setLoading(boolean loading);

    /**
     * Carries an integer result alongside its message; the interface does not define which result
     * values exist.
     */
    void showResult(int result, String message);

    void setPageCount(int count);

    void showMessage(String message);

    void setInviteEnabled(boolean enabled);

    void hideProgress2();

    void showTimestamp(String name, long time);

    void dismissDialog();

    void reload();

    void setContactSource(Task avatarCallback);

    void showError();

    void setProgress(int progress);

    void clearInput();

    /** The binder has an owner delegate: the view tells the user so. */
    void showOwnerDelegate();

    void onCancel2();

    void onSubmit();

    void showHint(String hint);

    void showEntities(ArrayList<EntityVO> arrayList);

    void showFolder(WorkflowTask workflowTask);

    void showTitle(String title);

    void showTeam(BinderItem binder3);

    void hideKeyboard();

    void showEmptyState();

    void showDone();

    void showLink(Page page);

    void showContact(GroupMembership groupMembership);

    void showInvitee(Base base);

    void showRole(SignDocument document2);

    void refresh();

    void showProgress4();

    void showBinder(Feed feed);
}
