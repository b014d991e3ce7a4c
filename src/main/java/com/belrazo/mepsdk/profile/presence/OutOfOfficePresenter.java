/*
 * Keeps a local copy of the session PresenceManager's templates, refreshed by a listener
 * registered in the constructor and removed in destroy(). getMembers lists two indexed presets
 * followed only by templates whose isError() is true. addMember sets a presence, loadMembers
 * clears the status, and removeMember drops one matching template and writes the rest back. Each
 * operation shows progress on the attached view, if any, and its callbacks check the view again
 * because it may be detached before they run. removeMemberByEmail fetches a user through the
 * conference manager and passes the result, or null, to the view.
 */
package com.belrazo.mepsdk.profile.presence;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.contacts.mvp.ContactPresenter;
import app.contacts.mvp.ContactView;
import app.ui.listener.ResultCallback;
import app.model.BizGroupMember;
import app.model.Member;
import app.sync.ContactManager;
import app.sync.PresenceManager;
import app.sync.SessionManager;

/**
 * Presenter class for Out of office status.
 */
class OutOfOfficePresenter implements ContactPresenter {
    private static final String TAG = "d";
    private final Member session;
    /**
     * Two presets built from indexes 0 and 1; they always come first in getMembers.
     */
    private final PresenceMessage[] defaultStatuses = new PresenceMessage[]{PresenceMessage.createIndexed(0), PresenceMessage.createIndexed(1)};
    private final PresenceManager statusManager;
    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();
    private final ResultCallback<Void> deleteCallback;
    private ContactView view;
    /**
     * Replaces the whole local list on each change and signals the view through showProgress2.
     */
    private final PresenceManager.TemplateListener statusListener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> list) {
            statuses.clear();
            statuses.addAll(list);
            if (view != null) {
                view.showProgress2();
            }
        }
    };
    private ContactManager contactService;

    OutOfOfficePresenter(Member session) {
        this.session = session;
        // Shared by addMember and loadMembers: success hides progress and closes the view, and
        // failure hides progress and passes the error code to showCount.
        deleteCallback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.close();
                }
            }

            @Override
            public void onError2(int code, String s) {
                if (view != null) {
                    view.hideProgress();
                    view.showCount(code);
                }
            }
        };
        statusManager = SessionManager.getInstance().getPresenceManager();
        statusManager.addTemplateListener(statusListener);
        // Seeded with the manager's current templates, so getMembers has data before the first
        // change notification.
        statuses.addAll(statusManager.getTemplates());
        contactService = SessionManager.getInstance().getConferenceManager();
    }

    @Override
    public List<PresenceMessage> getMembers() {
        // concat the default statuses
        List<PresenceMessage> ret = new ArrayList<>(defaultStatuses.length + statuses.size());
        ret.addAll(Arrays.asList(defaultStatuses));
        for (PresenceManager.PresenceTemplate template : statuses) {
            if (template.isError()) {
                ret.add(PresenceMessage.fromPresence(template));
            }
        }
        return ret;
    }

    @Override
    public void addMember(long orgId, long groupId, PresenceMessage status, String assignedTo) {
        if (null != view) {
            view.showProgress();
        }
        // The preset index is sent, not the status code, together with the content and assignee.
        statusManager.setPresence(orgId, groupId, status.index, status.content, assignedTo, deleteCallback);
    }

    @Override
    public void loadMembers() {
        if (null != view) {
            view.showProgress();
        }
        statusManager.clearStatus(deleteCallback);
    }

    @Override
    public void removeMember(PresenceMessage status) {
        // remove it from list first
        for (Iterator<PresenceManager.PresenceTemplate> iterator = statuses.iterator(); iterator.hasNext(); ) {
            if (status.matches(iterator.next())) {
                iterator.remove();
                break;
            }
        }
        if (view != null) {
            view.showProgress();
        }
        statusManager.setTemplates(statuses, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showProgress2();
                }
            }

            @Override
            public void onError2(int code, String s) {
                Log.e(TAG, "delete OOO message(title={}, content={}) failed, code={}, msg={}", status.title, status.content, code, s);
                if (view != null) {
                    view.hideProgress();
                    view.showCount(code);
                }
            }
        });
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void attachView(ContactView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        // Unregisters the listener added in the constructor; without this call the manager keeps a
        // reference to this presenter.
        statusManager.removeTemplateListener(statusListener);
    }

    @Override
    public void removeMemberByEmail(String memberId) {
        // Any error ends in showUserDetail(null), so the view has to accept a null user.
        contactService.fetchUserById(memberId, new ResultCallback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember user) {
                if (view != null) {
                    view.showUserDetail(user);
                }
            }

            @Override
            public void onError2(int code, String errorMessage) {
                if (view != null) {
                    view.showUserDetail(null);
                }
            }
        });
    }
}
