/*
 * Presenter for the status list. It keeps a local copy of the PresenceManager templates, updated
 * by a listener registered in the constructor, and getMembers lists them after the presets from
 * PresenceMessage.getPresets(), keeping only templates whose isError() is false. addMember pushes
 * the chosen status through updatePresenceInfo, and removeMember drops one matching template and
 * saves the rest with setTemplates. A PresenceController built from the config is attached and
 * detached together with the view and destroyed in destroy().
 */
package com.belrazo.mepsdk.profile.presence;

import app.contacts.mvp.PresenceListPresenter;
import app.contacts.mvp.PresenceListView;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.ui.listener.ResultCallback;
import app.model.Member;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.binder.views.PresenceController;

/**
 * Presenter for the presence status list.
 */
class PresenceStatusPresenter implements PresenceListPresenter {
    private static final String TAG = "f";

    private final PresenceController presenceHelper;
    private final PresenceManager statusManager;
    private List<PresenceManager.PresenceTemplate> statuses = new ArrayList<>();
    private PresenceListView view;
    /**
     * Each change replaces the local list and calls onLoadStarted, which makes the view re-read
     * getMembers.
     */
    private final PresenceManager.TemplateListener statusListener = new PresenceManager.TemplateListener() {
        @Override
        public void onTemplatesChanged(List<PresenceManager.PresenceTemplate> list) {
            statuses.clear();
            statuses.addAll(list);
            if (view != null) {
                view.onLoadStarted();
            }
        }
    };
    private PresenceMessage[] defaultStatuses;

    PresenceStatusPresenter(Member config) {
        presenceHelper = new PresenceController(config);
        statusManager = SessionManager.getInstance().getPresenceManager();
        statusManager.addTemplateListener(statusListener);
        statuses.addAll(statusManager.getTemplates());
        defaultStatuses = PresenceMessage.getPresets();
    }

    @Override
    public void attachView(PresenceListView view) {
        this.view = view;
        // The view is refreshed as soon as it is attached, so it shows current data without
        // waiting for a change event.
        this.view.onLoadStarted();
        presenceHelper.attachView(view);
    }

    @Override
    public void addMember(PresenceMessage member) {
        // empty decides whether the title is sent: non-custom statuses always send it, and custom
        // ones only when their type is "away". Custom statuses send empty content. For example, a
        // custom "away" status sends its title and "", while a preset sends both title and
        // content.
        boolean empty;
        if (member.isCustom()) {
            empty = "away".equals(member.type);
        } else {
            empty = true;
        }
        if (null != view) {
            view.showProgress();
        }
        statusManager.updatePresenceInfo(member.status,
                empty ? member.title : "",
                member.isCustom() ? "" : member.content,
                member.type, new ResultCallback<Void>()

                {
                    @Override
                    public void onSuccess(Void result) {
                        // Success only logs; progress is not hidden in this callback.
                        Log.d(TAG, "setStatus() onCompleted");
                    }

                    @Override
                    public void onError2(int code, String s) {
                        Log.e(TAG, "set status(status={}) failed, code={}, msg={}", member, code, s);
                        if (view != null) {
                            view.hideProgress();
                            view.showCount(code);
                        }
                    }
                }

        );
    }

    @Override
    public List<PresenceMessage> getMembers() {
        // concat the default statuses
        List<PresenceMessage> ret = new ArrayList<>(defaultStatuses.length + statuses.size());
        ret.addAll(Arrays.asList(defaultStatuses));
        for (PresenceManager.PresenceTemplate template : statuses) {
            // The opposite filter to OutOfOfficePresenter, which keeps only templates whose
            // isError() is true.
            if (!template.isError()) {
                ret.add(PresenceMessage.fromPresence(template));
            }
        }
        return ret;
    }

    @Override
    public void detachView() {
        view = null;
        this.presenceHelper.detachView();
    }

    @Override
    public void removeMember(PresenceMessage status) {
        // remove it from list first
        for (Iterator<PresenceManager.PresenceTemplate> iterator = statuses.iterator(); iterator.hasNext(); ) {
            // Only the first matching template is removed, and the local list changes before the
            // remaining list is sent to setTemplates.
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
                }
            }

            @Override
            public void onError2(int code, String s) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}", status.status, status.title, status.content, code, s);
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
    public void destroy() {
        // The template listener added in the constructor is removed here.
        statusManager.removeTemplateListener(statusListener);
        presenceHelper.destroy();
    }
}
