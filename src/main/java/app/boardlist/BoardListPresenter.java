/*
 * Loads binders from a BoardApi model and hands them to a view. For the view it drops
 * auto-archived binders, and, when the org config enables flows, it appends connected flows whose
 * board ID matches a workspace's binder ID. bindModel must run before attachView, because
 * attachView registers this presenter on the model and starts the first load. The model's add and
 * remove events trigger a full reload with action 0, while updates are ignored. Static helpers
 * filter binder collections in place, and destroy clears the model cache and releases the
 * workspace loader.
 */
package app.boardlist;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model.UserBoard;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.sync.SessionManager;
import app.ui.base.BasePresenter;
import app.util4.BoardMeetUtil;
import app.util4.TextValidator;

import app.meetings.model.BusEvent;

import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.RoutingChannelRepo;
import app.meet3.WorkspaceListLoader;

import org.greenrobot.eventbus.EventBus;

public class BoardListPresenter extends BasePresenter<BoardListView, Void> implements SelectBinderPresenter,
        BoardApi.ItemListener {
    private static final String TAG = "e";

    private BoardApi model;

    private WorkspaceListLoader flowLoader;

    /**
     * Removes only the first binder whose board ID equals binderId, then stops. A null collection
     * or empty ID only logs a warning. Example: boards [a, b, a] with ID a leave [b, a].
     */
    public static void removeCurrentBinder(Collection<UserBinder> binders, String binderId) {
        if (binders == null || TextUtils.isEmpty(binderId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (!TextUtils.isEmpty(binderId) && TextUtils.equals(binder.getBoardId(), binderId)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Removes in place every binder for which isBoardType100 is true. A null collection only logs
     * a warning.
     */
    public static void removeFlowConversationBinders(Collection<UserBinder> binders) {
        if (binders == null) {
            Log.w(TAG, "removeFlowConversationBinders: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (binder.isBoardType100()) {
                it.remove();
            }
        }
    }

    /**
     * Removes in place every binder that fails isVisibleBinder or has an admin member of a meet.
     * For action 124 or 125 it also removes meet-channel binders; other actions keep them.
     */
    public static void removeReadOnlyBinders(Collection<UserBinder> binders, int action) {
        if (binders == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }
        Iterator<UserBinder> it = binders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            if (!isVisibleBinder(binder) || BoardMeetUtil.hasAdminMemberOfMeet(binder)) {
                it.remove();
                continue;
            }
            if (action == 124 ||
                    action == 125) {
                if (BoardMeetUtil.isMeetChannelType(binder)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Shows progress before loading, so each load path ends by hiding it. The model is
     * dereferenced here, which requires bindModel to have created it.
     */
    @Override
    public void attachView(BoardListView view) {
        super.attachView(view);

        view.showProgress();
        model.addListener(this);

        loadBindersByAction(0);
    }

    /**
     * Forwards binder by emit a forward binder event.
     *
     * @param binder The binder to forward.
     * @param args   The arguments for sharing binder.
     */

    @Override
    public void forwardBinder(UserBinder binder, final Bundle args) {
        if (binder == null) {
            Log.w(TAG, "onBoardSelected: invalid binder!");
            return;
        }
        // args must be non-null: its int under action_id becomes the event's action, and the whole
        // bundle is also attached to the event.
        BusEvent event = new BusEvent(binder, args.getInt("action_id"));
        event.setArguments(args);
        EventBus.getDefault().post(event);
    }

    /**
     * Loads the binder with the given board ID and shows it.
     *
     * @param boardId The board ID.
     */

    @Override
    public void createBinder(String boardId) {
        // Progress is hidden in both callbacks, so the indicator clears whether the lookup
        // succeeds or fails.
        showProgress();
        model.getItemById(boardId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                Log.i(TAG, "onCompleted called with: response = {}", result);
                hideProgress();
                view.showBinder(result);
            }

            @Override
            public void onError2(int errorCode, String description) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, description);
                hideProgress();
                view.showError(errorCode, description);
            }
        });
    }

    /**
     * Clears and drops the model and releases the loader. The null checks let destroy run when
     * bindModel never ran, or a second time.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (model != null) {
            model.clearCache();
            model = null;
        }
        if (flowLoader != null) {
            flowLoader.release();
            flowLoader = null;
        }
    }

    /**
     * Reads the org config once at bind time. The workspace loader exists only if flows were
     * enabled then, and it subscribes using the current profile title.
     */
    @Override
    public void bindModel(Void args) {
        model = createModel();

        OrgConfig cfg = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (cfg.isFlowEnabled()) {
            flowLoader = new RoutingChannelRepo();
            flowLoader.subscribeWorkspaces(MyProfileInteractorImpl.getInstance().getTitle(), null);
        }
    }

    /**
     * Returns true only for a non-null binder whose meet is enabled and which is not socially
     * suspended.
     */
    public static boolean isVisibleBinder(final UserBinder binder) {
        if (binder == null) {
            return false;
        }
        boolean enabled = BoardMeetUtil.isEnabledMeet(binder);
        return enabled && !binder.isSocialSuspended();
    }

    /**
     * Package-private factory for the model, so a subclass in this package can supply another
     * BoardApi implementation.
     */
    BoardApi createModel() {
        return new BinderInteractorImpl();
    }

    /**
     * Any added item reloads the whole list with action 0 rather than merging the given items.
     */
    @Override
    public void onItemsAdded(List<UserBinder> items) {
        loadBindersByAction(0);
    }

    /**
     * Updates leave the shown list as it is; only additions and removals reload it.
     */
    @Override
    public void onItemsUpdated(List<UserBinder> items) {}

    @Override
    public void fetchBinders(final ResultListener<List<UserBinder>> callback) {
        // With flow disabled the callback gets a copy of the binder list. With flow enabled,
        // connected flows whose board ID matches a workspace binder ID are appended; a workspace
        // load error falls back to the plain list. If the binder list itself fails, the callback
        // receives the error.
        model.listItems(true, new ResultListener<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> result) {
                OrgConfig cfg = SessionManager.getInstance().getMessageCache().getOrgConfig();
                if (!cfg.isFlowEnabled()) {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<>(result));
                    }
                } else {
                    if (flowLoader != null) {
                        flowLoader.loadWorkspacesPaged(new ResultListener<List<UserBoard>>() {
                            @Override
                            public void onSuccess(List<UserBoard> workspaces) {
                                List<UserBinder> connectedFlows = SessionManager.getInstance().getContactCache().retrieve();
                                // Each flow is appended once per workspace whose binder ID equals
                                // its board ID, after all original binders. Example: binders [x,
                                // y], workspaces with binder IDs a and c, and flows with board IDs
                                // a and b give [x, y, flow a]. Unlike loadBindersByAction, this
                                // path keeps auto-archived binders and leave-message flows.
                                List<UserBinder> copy = new ArrayList<>(result);
                                if (workspaces != null && connectedFlows != null) {
                                    for (UserBoard workspace : workspaces) {
                                        for (UserBinder flow : connectedFlows) {
                                            if (TextValidator.equalsNullSafe(workspace.getBinderId(), flow.getBoardId())) {
                                                copy.add(flow);
                                            }
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess(copy);
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String description) {
                                if (callback != null) {
                                    callback.onSuccess(new ArrayList<>(result));
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String description) {
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, description);
                if (callback != null) {
                    callback.onError2(errorCode, description);
                }
            }
        });
    }

    @Override
    public void onItemsRemoved(List<UserBinder> items) {
        loadBindersByAction(0);
    }

    /**
     * Loads binders for the given action and pushes them to the view. Each success path hides
     * progress before showing the list.
     */
    @Override
    public void loadBindersByAction(final int action) {
        model.listItems(true, new ResultListener<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> result) {
                // Drops auto-archived binders by removing them from the collection the model
                // returned, before any path uses it. Example: [A auto-archived, B] becomes [B].
                Iterator<UserBinder> it = result.iterator();
                while (it.hasNext()) {
                    if (it.next().isAutoArchive()) {
                        it.remove();
                    }
                }
                OrgConfig cfg = SessionManager.getInstance().getMessageCache().getOrgConfig();
                // Actions 115 and 180 skip the workspace merge even with flows enabled and show
                // just the filtered binders.
                if (!cfg.isFlowEnabled() ||
                        action == 115 ||
                        action == 180) {
                    view.hideProgress();
                    view.showBinders(result);
                    return;
                }

                if (flowLoader != null) {
                    flowLoader.loadWorkspacesPaged(new ResultListener<List<UserBoard>>() {
                        @Override
                        public void onSuccess(List<UserBoard> workspaces) {
                            List<UserBinder> connectedFlows = SessionManager.getInstance().getContactCache().retrieve();
                            // The copy keeps the filtered binders first, and matching flows follow
                            // in workspace order. A flow matched by two workspaces is added once
                            // for each.
                            List<UserBinder> copy = new ArrayList<>(result);
                            if (workspaces != null && connectedFlows != null) {
                                Iterator<UserBoard> workspaceIterator = workspaces.listIterator();
                                while (workspaceIterator.hasNext()) {
                                    UserBoard workspace = workspaceIterator.next();
                                    for (UserBinder flow : connectedFlows) {
                                        if (TextValidator.equalsNullSafe(workspace.getBinderId(), flow.getBoardId())) {
                                            // Skip the leave message channel.
                                            if (flow.isAcdLeaveMessage()) {
                                                continue;
                                            }
                                            copy.add(flow);
                                        }
                                    }
                                }
                            }
                            view.hideProgress();
                            view.showBinders(copy);
                        }

                        @Override
                        public void onError2(int errorCode, String description) {
                            // If workspaces fail to load, the filtered binders are still shown,
                            // without flows.
                            view.hideProgress();
                            view.showBinders(result);
                        }
                    });
                }
            }

            @Override
            public void onError2(int errorCode, String description) {
                // On a binder list error only progress is hidden. The view keeps whatever it last
                // showed and gets no error message.
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, description);
                view.hideProgress();
            }
        });
    }
}
