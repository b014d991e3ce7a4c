package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import addfile.AddFileFragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.kit.ApplicationDelegate;
import app.kit.IntentActions;

import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.BaseViewFragment;

import app.util4.BinderOpener;
import app.util4.BoardMeetUtil;
import app.util4.FragmentUtil;

import app.chatconfig.ChatConfig;
import app.chatconfig.ValueHolder;

import app.model.Base;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;

import app.res.AnimRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.meet3.ResultListener;

import app.meets.MeetsFragment;

import app.overview.adapter.ConversationBinderLoader;

import app.chat3.ChatController;
import app.chat3.Todo;

import app.invite.ui.BinderPresenter;
import app.invite.ui.InviteActionView;
import app.invite.ui.InviteView;
import app.invite.ui.PageEventBridge;

import app.sync.SessionManager;

import app.meet.config.MeetConfig;
import app.meet.config.MeetFeatureConfig;

import app.util5.MeetUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import notify.NotificationCleaner;

import app.push.BelrazoNotificationHelper;

import app.core.KeyValueCache;
import app.core.UserItem;

import app.meetings.model.MeetingEvent;
import app.meetings.model.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import icepick.Icepick;

import app.branding.OrgBranding;

import analytics.EventTrackManager;

import query.BinderQuery;

import todo2.TodoDetailsFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BinderFragment extends AddFileFragment<BinderPresenter>
        implements InviteView, View.OnClickListener, TabLayout.OnTabSelectedListener, BaseFragmentHostActivity.BackInterceptor, InviteActionView {

    private static final String TAG = "BinderFragment";
    protected TabLayout mTabLayout;
    /**
     * Holds a tab id (0 chat, 1 files, 2 actions, 3 meets), not a tab position. It is
     * package-private so the Icepick helper can read and write it.
     */
    int mSelectedTab = 0;
    String mCurrentFragmentTag;
    private ChatFragment mChatFragment;
    private FilesFragment mFilesFragment;
    /**
     * Child currently in the content container; showTab hides it before showing the next one.
     */
    private Fragment mCurrentFragment;
    private WorkflowTask pendingTodo = null;
    private Boolean openTodoDetail = true;
    /**
     * These five pending ids hold requests made before mIsContentReady. dismissDialog replays
     * them, and each open method clears its own field once it runs.
     */
    private String pendingFeedId = null;
    private String pendingPageId = null;
    private String pendingFileId = null;
    private String pendingTodoId = null;
    private String pendingSignatureId = null;
    private  View mContentView2;
    private ContextThemeWrapper themeWrapper;

    private MeetsFragment mMediaFragment;

    private ActionsFragment mActionsFragment;

    /**
     * Set only by dismissDialog; until then the open*ById and scrollToFeed methods just queue
     * their id.
     */
    private boolean mIsContentReady = false;

    /**
     * Set by showProgress4. setDeadline uses it to choose between a delayed retry and the
     * binder-deleted dialog.
     */
    private boolean mBinderUpToDate = false;

    private Folder whiteboardItem;

    /**
     * Defaults to true when there are no arguments or the key is absent; canProceed reports this
     * value.
     */
    private boolean shouldDecorFitSystemWindows() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("decorFitsSystemWindows", true);
    }

    /**
     * Defaults to true; onBinderDeleted finishes the host activity only when this allows it.
     */
    private boolean shouldFinishOnDeleted() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("finish_on_deleted", true);
    }

    private ChatController chatController;
    private ChatConfig chatConfig;
    /**
     * Loader started by fetchFeed. cancelFeedTask cleans it up and nulls it on success, on error
     * and in onDestroy.
     */
    private ConversationBinderLoader feedTask = null;

    /* lifecycle methods */

    @Override
    public Context getContext() {
        // After onCreateView has built the org-themed wrapper, every getContext caller in this
        // class (toasts, dialogs, broadcasts) gets the branded theme; before that, the plain
        // context is returned.
        if (themeWrapper != null) {
            return themeWrapper;
        }
        return super.getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");
        Bundle bundle = getArguments();
        // The binder comes from the UserBinderVO parcel in the arguments, the same entry that
        // switchToBinder rewrites.
        mUserBinder = getUserBinderVO().toUserBinder();
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setPendingCallback(mUserBinder);
        }

        FragmentManager childFragmentManager = super.getChildFragmentManager();

        // After recreation the FragmentManager has already restored the tab children. Picking them
        // up by the tags that showTab used lets createTabFragment reuse them instead of building
        // duplicates.
        if (savedInstanceState != null) {
            Fragment chatFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(0));
            if (chatFragment instanceof ChatFragment) {
                mChatFragment = (ChatFragment) chatFragment;
            }

            Fragment filesFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(1));
            if (filesFragment instanceof FilesFragment) {
                mFilesFragment = (FilesFragment) filesFragment;
            }

            Fragment actionsFragment = childFragmentManager.findFragmentByTag(getTabFragmentTag(2));
            if (actionsFragment instanceof ActionsFragment) {
                mActionsFragment = (ActionsFragment) actionsFragment;
            }
        }

        // Null on first creation; after recreation it is whichever child is restored into the
        // content container.
        mCurrentFragment = childFragmentManager.findFragmentById(IdRes.content);
        // Restores mSelectedTab and mCurrentFragmentTag; the helper returns early on a null
        // bundle.
        Icepick.restoreInstanceState(this, savedInstanceState);
        Log.i(TAG, "Open binder: {}", mUserBinder.getBoardId());

        // The presenter exists from here, but its view is attached only in onActivityCreated.
        presenter = new BinderPresenter();
        presenter.initialize(mUserBinder);
        // A tab is chosen only on a fresh start, and an explicit arg_jump_to_tab wins over the
        // target-view argument. For example, no jump key and a target view of 1 opens the files
        // tab. On recreation the restored value is kept.
        if (savedInstanceState == null) {
            if (bundle.containsKey("arg_jump_to_tab")) {
                mSelectedTab = bundle.getInt("arg_jump_to_tab");
            } else {
                mSelectedTab = getTargetTabFromArgs();
            }
        }
        Log.i(TAG, "onCreate: mSelectedTab={}", mSelectedTab);

        if (bundle.containsKey(BinderTodoVO.class.getSimpleName())) {
            BinderTodoVO binderTodo = (BinderTodoVO) Parcels.unwrap(bundle.getParcelable(BinderTodoVO.class.getSimpleName()));
            if (binderTodo != null) {
                pendingTodo = binderTodo.toBinderTodo();
            }
            openTodoDetail = bundle.getBoolean("arg_open_todo_detail", true);
        }
        // Clears notifications tagged with this binder's board id.
        BelrazoNotificationHelper.cancelNotificationByTag(mUserBinder.getBoardId());
        // Unregistered in onDestroy; processEvents receives MeetingEvent posts.
        EventBus.getDefault().register(this);
        // Also set in onResume and switchToBinder, so the bridge follows the latest presenter.
        PageEventBridge.setListener(presenter);
    }

    private void cancelPendingTasks() {
        if (chatController != null && chatController.getMembers() != null && !chatController.getMembers().isEmpty()) {
            for (ValueHolder holder : chatController.getMembers()) {
                if (holder.getValue() != 0) {
                    holder.getValue();
                }
            }
        }
    }

    /**
     * Returning true makes onCreateView wrap the theme on every device. The tablet check there
     * only matters for a subclass that returns false.
     */
    protected boolean shouldUseThemeWrapper() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AndroidUtils.isTabletLayout(getHostActivity()) || shouldUseThemeWrapper()) {
            // super.getContext() is used because this class's getContext would return an earlier
            // wrapper and wrap it again.
            themeWrapper = new ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()));
            LayoutInflater localInflater = inflater.cloneInContext(themeWrapper);
            contentView = localInflater.inflate(LayoutRes.fragment_binder, container, false);
        } else {
            contentView = inflater.inflate(LayoutRes.fragment_binder, container, false);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        // Marks the binder as open for notification cleanup. onStop clears the pending callback,
        // but the opened id is cleared only in onDestroy.
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setPendingCallback(mUserBinder);
            NotificationCleaner.getInstance().setOpenedBinderId(mUserBinder.getBoardId());
        }
    }

    @Override
    public void onResume() {
        // The listener is re-set before the superclass resume runs.
        PageEventBridge.setListener(presenter);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        ApplicationDelegate.getInstance().setPendingCallback(null);
        // Cancels the delayed scroll retry that setDeadline may have scheduled.
        ThreadUtils.cancel(scrollToFeedTask);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the superclass so Icepick adds the tab fields to the same bundle.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroy() {
        // Teardown clears the opened-binder id, stops EventBus delivery, dismisses any progress
        // dialog for the host and releases a running feed loader.
        NotificationCleaner.getInstance().setOpenedBinderId(null);
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        ProgressDialogManager.dismissForContext(getHostActivity());
        cancelFeedTask();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controller is looked up in KeyValueCache by board id and may be absent; chatConfig
        // then stays null, and the config checks fall back to their defaults.
        chatController = (ChatController)KeyValueCache.getInstance().get(mUserBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getHandler();
        }
        if (chatConfig != null) {
            // The tabs were already built in onViewCreated, so disabled add-file is applied here
            // by hiding the whole tab strip.
            if (!chatConfig.isAddFileEnabled()) {
                mTabLayout.setVisibility(View.GONE);
            }
        }

        updateTabs();

        cancelPendingTasks();

        // Re-links a chat fragment recovered in onCreate, because the fresh-creation path in
        // createTabFragment is skipped for it.
        if (mChatFragment != null) {
            mChatFragment.setDelegate(this);
        }

        if (presenter != null) {
            presenter.attachBinderView(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTabLayout = (TabLayout) view.findViewById(IdRes.tabs);
        // The listener is added before any tab, so adding a tab with the selected flag goes
        // through onTabSelected and shows that tab's fragment.
        mTabLayout.addOnTabSelectedListener(this);
        Log.d(TAG, "onViewCreated: mSelectedTab={}", mSelectedTab);

        TabLayout.Tab chatTab = mTabLayout.newTab();
        chatTab.setText(StringRes.Chat);
        // Tabs are matched by these ids, not by position. With files hidden, the actions tab sits
        // at position 1 but keeps id 2.
        chatTab.setId(0);
        chatTab.setContentDescription(StringRes.Chat);
        mTabLayout.addTab(chatTab, mSelectedTab == 0);

        if (shouldShowFilesTab()) {
            TabLayout.Tab filesTab = mTabLayout.newTab();
            filesTab.setText(StringRes.binder_detail_tab_files);
            filesTab.setId(1);
            filesTab.setContentDescription(StringRes.binder_detail_tab_files);
            mTabLayout.addTab(filesTab, mSelectedTab == 1);
        }
        boolean isMeetType = (mUserBinder != null && mUserBinder.isBoardType100());
        // Meets (id 3) and actions (id 2) are exclusive: a type-100 binder with invite rights gets
        // meets, and any other binder may get actions.
        if (MepClientInternal.canInviteUsers() && isMeetType) {
            TabLayout.Tab meetsTab = mTabLayout.newTab();
            meetsTab.setText(StringRes.meets_detail_tab_meets);
            meetsTab.setId(3);
            meetsTab.setContentDescription(StringRes.meets_detail_tab_meets);
            mTabLayout.addTab(meetsTab, mSelectedTab == 3);
        } else if (shouldShowActionsTab()) {
            TabLayout.Tab actionsTab = mTabLayout.newTab();
            actionsTab.setText(StringRes.binder_detail_tab_actions);
            actionsTab.setId(2);
            actionsTab.setContentDescription(StringRes.binder_detail_tab_actions);
            mTabLayout.addTab(actionsTab, mSelectedTab == 2);
        }

        // With only the chat tab, the strip is hidden.
        mTabLayout.setVisibility(mTabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);

        mContentView2 = view.findViewById(IdRes.content_layout);
        mContentView2.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onContentLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
    }

    private void onContentLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Reports only vertical moves of the content area, passing the local top and the on-screen
        // y; for example, top going from 0 to 56 sends 56 and the screen y.
        if (top != oldTop) {
            if (MeetConfig.getProgressListener() != null) {
                int[] loc = new int[2];
                mContentView2.getLocationOnScreen(loc);
                MeetConfig.getProgressListener().onLayoutChanged(top, loc[1]);
            }
        }
    }

    @Override
    public void setPageCount(int count) {
    }

    @Override
    public void showResult(int errorCode, String message) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void setChecked(boolean correct) {
        updateTabs();
    }

    @Override
    public void showEntities(ArrayList<EntityVO> entityVOList) {

    }

    @Override
    public void showContact(GroupMembership groupMembership) {
        // Without a membership there is no peer to call, so the request is logged and dropped.
        if (groupMembership == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        // The peer travels to the audio-call screen as a UserItem under call_peer_user.
        args.putParcelable("call_peer_user", new UserItem(groupMembership));
        Navigator.navigateToAudioCall(getHostActivity(), null, args);
    }

    @Override
    public void setContactSource(Task requestTodo) {
        openFlowDetail(requestTodo);
    }

    /* TabLayout.OnTabSelectedListener methods */
    @Override public void onTabUnselected(TabLayout.Tab tab) {}

    @Override public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // getId() is the tab id set with setId(), so 3 (meets) is not treated as a list tab here. The app
        // bar lifts only for the files and actions lists; -1 clears the target.
        int position = tab.getId();
        showTab(position);

        if (getHostActivity() != null) {
            AppBarLayout appBarLayout = (AppBarLayout) getHostActivity().findViewById(IdRes.appbar);
            if (appBarLayout != null) {
                if (position == 1) {
                    appBarLayout.setLiftOnScrollTargetViewId(IdRes.recycler_files);
                } else if (position == 2) {
                    appBarLayout.setLiftOnScrollTargetViewId(IdRes.actions_rv);
                } else {
                    appBarLayout.setLiftOnScrollTargetViewId(-1);
                }
            }
        }

        // Only the files and actions tabs are tracked.
        if (position == 1) {
            EventTrackManager.getInstance().trackClick("binder_view", "files_tab");
        } else if (position == 2) {
            EventTrackManager.getInstance().trackClick("binder_view", "actions_tab");
        }
    }

    @Override
    public boolean canProceed() {
        return shouldDecorFitSystemWindows();
    }

    @Override
    public void showTeam(BinderItem team) {
        // The navigator gets a Board carrying only this binder's id, which shadows the field of
        // the same name.
        Board mUserBinder = new Board();
        mUserBinder.setBoardId(this.mUserBinder.getBoardId());

        Folder parent = team.getParent();

        // A parent folder of type 20 opens the page view with three true flags; anything else uses
        // the default page view.
        if (parent != null && parent.getFolderType() == 20) {
            Navigator.navigateToPageView3(getHostActivity(), mUserBinder, team, true, true, true);
        } else {
            Navigator.navigateToPageViewDefault(getHostActivity(), mUserBinder, team);
        }
    }

    @Override
    public void showLink(Page page) {
        Board mUserBinder = new Board();
        mUserBinder.setBoardId(this.mUserBinder.getBoardId());
        Navigator.navigateToPageViewDefault(getHostActivity(), mUserBinder, page);
    }

    @Override
    public void showRole(SignDocument pkg) {
        // requireActivity throws IllegalStateException if the fragment is no longer attached.
        Navigator.navigateToFileDetails(requireActivity(), mUserBinder.getBoardId(), pkg);
    }

    @Override
    public void showInvitee(Base invitee) {
        // Routes the item through onChatStateChanged with the keyboard requested.
        onChatStateChanged(invitee, true);
    }

    @Override
    public void showFolder(WorkflowTask todo) {
        if (todo == null || mUserBinder == null || !todo.getBinderId().equals(mUserBinder.getBoardId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }
        openBinderItemDefault(todo);
    }

    @Override
    public void showBinder(Feed feed) {
        if (feed != null) {
            // Sticky, so an EventBus subscriber that registers later still receives this feed;
            // scrollToFeed posts the same event code non-sticky.
            BusEvent busEvent = new BusEvent(feed, 128);
            EventBus.getDefault().postSticky(busEvent);
        }
    }

    @Override
    public void showHint(String boardId) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    @Override public void onSubmit() {
        ProgressDialogManager.showMessage(getHostActivity(), ApplicationDelegate.getStringResource(StringRes.preparing_data));
    }

    @Override
    public void dismissDialog() {
        // The flag is set before the replays so each open method runs at once instead of
        // re-queuing. For example, scrollToFeed("42") made earlier is replayed here as
        // showTimestamp("feed", 42).
        mIsContentReady = true;
        if (pendingFeedId != null) {
            scrollToFeed(pendingFeedId);
        }
        if (pendingPageId != null) {
            openPageById(pendingPageId);
        }
        if (pendingFileId != null) {
            openFileById(pendingFileId);
        }
        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }
        if (pendingSignatureId != null) {
            openSignatureById(pendingSignatureId);
        }
    }

    /**
     * Replaces the presenter for a new binder: the old one is detached and destroyed, and the
     * argument parcel, pending callback, notification id and page bridge all move to the new
     * binder.
     */
    private void switchToBinder(UserBinder binder) {
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
            presenter = null;
        }

        mUserBinder = binder;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Rewrites the argument entry so later reads through getUserBinderVO see the new
            // binder.
            bundle.putParcelable(UserBinderVO.class.getSimpleName(),
                    Parcels.wrap(UserBinderVO.fromUserBinder(mUserBinder)));
        }
        ApplicationDelegate.getInstance().setPendingCallback(mUserBinder);
        NotificationCleaner.getInstance().setOpenedBinderId(mUserBinder.getBoardId());
        presenter = new BinderPresenter();
        presenter.initialize(mUserBinder);
        presenter.attachBinderView(this);
        PageEventBridge.setListener(presenter);
    }

    /**
     * Runs on the posting thread because no thread mode is given. Every MeetingEvent switches
     * binders first, and only CREATE_WHITEBOARD also stores the folder and asks the presenter to
     * sync it at the device's screen width and height.
     */
    @Subscribe public void processEvents(MeetingEvent event) {
        /* change to target binder */
        switchToBinder(event.getTask());
        /* handle target action */
        if (event.getType() == MeetingEvent.MeetingEventType.CREATE_WHITEBOARD && presenter != null) {
            this.whiteboardItem = event.getListener();
            int[] screenSize = AndroidUtils.getScreenSize(ApplicationDelegate.getContext());
            presenter.syncLocalBoard(event.getListener(), screenSize[0], screenSize[1], event.getSubtitle());
        }
    }

    private void fetchFeed(String objectType, long objectSequence) {
        // An empty object type starts no loader.
        if (!TextUtils.isEmpty(objectType)) {
            feedTask = new ConversationBinderLoader(mUserBinder.getBoardId(), objectType, objectSequence, new ResultListener<BinderEntity>() {
                @Override
                public void onSuccess(BinderEntity entity) {
                    // The loader is released before the result is handled. A null entity shows a
                    // non-cancelable not-found dialog, and an error only releases the loader.
                    cancelFeedTask();
                    if (entity == null) {
                        new MaterialAlertDialogBuilder(requireContext())
                                .setTitle(getString(StringRes.feed_not_found))
                                .setMessage(StringRes.feed_no_longer_exists_msg)
                                .setCancelable(false)
                                .setPositiveButton(StringRes.ok, null)
                                .show();
                    }
                }

                @Override
                public void onError2(int code, String msg) {
                    cancelFeedTask();
                }
            });
            feedTask.load();
        }
    }

    /**
     * Safe to call repeatedly; after the first call feedTask is null.
     */
    private void cancelFeedTask() {
        if (feedTask != null) {
            feedTask.cleanup();
            feedTask = null;
        }
    }

    public UserBinderVO getUserBinderVO() {
        // Returns null without arguments. The key is UserBinderVO's simple class name, the same
        // key used by switchToBinder and onResult.
        if (getArguments() == null) return null;
        return (UserBinderVO) Parcels.unwrap(getArguments().getParcelable(UserBinderVO.class.getSimpleName()));
    }

    private void showBinderDeletedDialog(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.binder_no_longer_exists)
                .setMessage(StringRes.binder_deleted)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Tab id taken from the target-view argument, 0 (chat) when absent; protected so subclasses
     * can choose another.
     */
    protected int getTargetTabFromArgs() {
        if (getArguments() == null) return 0;
        return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    // Switch to target tab
    private void restoreSelectedTab() {
        Log.i(TAG, "The initial selected tab is: {}", mSelectedTab);
        // If the tab at the current position already has the wanted id, selecting it again would
        // only reach the empty onTabReselected, so showTab is called directly. Otherwise the tab
        // is selected by id, which reaches showTab through onTabSelected. If no tab has the id,
        // nothing changes.
        int selectedTabPosition = mTabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = mTabLayout.getTabAt(selectedTabPosition);
        if (tab != null && tab.getId() == mSelectedTab) {
            showTab(mSelectedTab);
        } else {
            TabLayout.Tab targetTab = findTabById(mSelectedTab);
            if (targetTab != null) {
                mTabLayout.selectTab(targetTab);
            }
        }
    }

    /**
     * Linear scan by tab id; returns null when there is no layout or no match.
     */
    private TabLayout.Tab findTabById(int tabId) {
        TabLayout tabLayout = mTabLayout;
        if (tabLayout != null) {
            for (int n = 0; n < tabLayout.getTabCount(); n++) {
                TabLayout.Tab tab = tabLayout.getTabAt(n);
                if (tab != null && tab.getId() == tabId) {
                    return tab;
                }
            }
        }
        return null;
    }

    @Override
    public void onCancel2() {
        ProgressDialogManager.showMessage(getHostActivity(), ApplicationDelegate.getStringResource(StringRes.Operation_got_canceled));
    }

    @Override public void onBinderReady() {
        // Acts only if the files tab fragment has been created.
        if(mFilesFragment != null){
            mFilesFragment.showCreateFolderDialog();
        }
    }

    @Override
    public void showDone() {
        onBinderUpdated();
    }

    public void onBinderUpdated() {
        // Local broadcast, so only receivers in this process get it.
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void hideKeyboard() {
        onBinderDeleted();
    }

    public void onBinderDeleted() {
        // A delete handler from the ChatController takes over completely, and the activity is then
        // not finished. Otherwise a phone host is finished unless it is already finishing or the
        // arguments opt out; tablets stay open.
        if (chatController != null && chatController.getOnDelete() != null) {
            chatController.getOnDelete().onAction(null);
            return;
        }
        if (AndroidUtils.isNotTablet(getHostActivity()) && !getHostActivity().isFinishing() && shouldFinishOnDeleted()) {
            getHostActivity().finish();
        }
    }

    /* lifecycle methods */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 133: {
                Bundle extras = data.getExtras();
                // For request 133, the flag picks between starting the binder's scheduled meet and
                // starting a binder meet. When BinderOpener opens the binder itself, the presenter
                // is not asked to start anything.
                boolean isStartMeet = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                    if (userBinderVO == null) {
                        return;
                    }
                    UserBinder binder = userBinderVO.toUserBinder();
                    if (isStartMeet) {
                        MeetUtil.showBinderPicker(binder);
                        if (BinderOpener.openUserBinder(binder, getHostActivity())) {
                            return;
                        } else {
                            presenter.startScheduledMeet4(binder);
                        }
                    } else {
                        presenter.startBinderMeet(binder);
                    }
                }
                break;
            }
            case 124:
                if (data != null) {
                    // For request 124, the returned BinderQuery is handed to the presenter as the
                    // members to invite.
                    BinderQuery binderQuery = data.getParcelableExtra(BinderQuery.EXTRA_BINDER_QUERY);
                    if (presenter != null) {
                        presenter.inviteMembers(binderQuery);
                    }
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void clearInput() {

    }

    @Override
    public void showOwnerDelegate() {
        UiUtils.showLongToastRes(getContext(), StringRes.ownerDelegateNotice);
    }

    @Override
    public void setInviteEnabled(boolean enabled) {

    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        // Handles only the jump dialog built in onResult; the still-wrapped binder parcel is
        // forwarded as-is in an open-binder local broadcast.
        if ("jump_to_target_binder".equals(dialog.getTag())) {
            Parcelable binderVo = dialog.getArguments().getParcelable(UserBinderVO.class.getSimpleName());
            Intent intent = new Intent(IntentActions.ACTION_OPEN_BINDER);
            intent.putExtra(UserBinderVO.class.getSimpleName(), binderVo);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onSelect(Board board) {

    }

    @Override public void showTitle(String title) {

    }

    @Override
    public void hideProgress2() {
        restoreSelectedTab();
        if (pendingTodo != null && openTodoDetail) {
            openBinderItemDefault(pendingTodo);
        }
        if (mUserBinder != null) {
            ApplicationDelegate.getInstance().setPendingCallback(mUserBinder);
        }
    }

    @Override
    public void onChatStateChanged(Base object, boolean showKeyboard) {
        // Set object detail
        if (chatController != null && chatController.getTodo() != null) {
            chatController.getTodo().onEvent(null, new Todo(object));
        } else {
            openBinderItem(object, showKeyboard);
        }
    }

    @Override
    public void reload() {
        UiUtils.showAlertDialog(getContext());
    }

    @Override
    public void showEmptyState() {
        // Only phone layouts close the host; on tablets the empty fragment stays.
        if (AndroidUtils.isNotTablet(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    @Override
    public void refresh() {
        // Selects the tab with id 2; when the binder shows meets or no actions tab, nothing
        // changes.
        showActionsTab();
    }

    public void showActionsTab() {
        selectTab(2);
    }

    /**
     * Takes a tab id, not a position; for example, selectTab(2) picks position 1 when the files
     * tab is hidden.
     */
    public void selectTab(int tab) {
        if (mTabLayout != null) {
            TabLayout.Tab tab1 = findTabById(tab);
            if (tab1 != null) {
                mTabLayout.selectTab(tab1);
            }
        }
    }

    private boolean isNumeric(String str) {
        // Accepts only ASCII digit strings, so "-1" or "12a" give false, as do null and empty. A
        // digit string beyond the long range still matches, and the callers' Long.parseLong then
        // throws NumberFormatException.
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(str).matches();
    }

    @Override
    public void setLoading(boolean loading) {
        if (!loading) {
            if (chatConfig != null) {
                chatConfig.isAddFileEnabled();
            }
        }
    }

    public void openTodoById(String todoId) {
        if (!mIsContentReady) {
            pendingTodoId = todoId;
            return;
        }
        pendingTodoId = null;

        if (isNumeric(todoId)) {
            long sequence = Long.parseLong(todoId);
            showTimestamp("todo", sequence);
        } else {
            WorkflowTask todo = new WorkflowTask();
            todo.setItemId(todoId);
            todo.setBinderId(mUserBinder.getBoardId());
            showInvitee(todo);
        }
    }

    @Override
    public void setAddFileButtonVisible(String module, boolean show) {
        Log.d(TAG, "showAddButton: module={}, show={}", module, show);
        if (mFilesFragment != null) {
            // A null or empty module applies to both fragments, and other module names are
            // ignored. Only fragments already created are affected.
            if (TextUtils.isEmpty(module) || TextUtils.equals(module, "FILES")) {
                mFilesFragment.setEmptyViewEnabled(show);
            }
        }
        if (mChatFragment != null) {
            if (TextUtils.isEmpty(module) || TextUtils.equals(module, "CHAT")) {
                mChatFragment.setSendButtonVisible(show);
            }
        }
    }

    @Override
    public void showMessage(String msg) {

    }

    @Override
    public void showError() {
        showErrorToast();
    }

    public void showErrorToast() {
        UiUtils.showLongToastRes(getContext(), StringRes.msg_failed_to_send);
    }

    @Override
    public boolean handleBackPressed() {
        boolean result = false;

        // The child of the current tab id is asked first; meets (3) has no back handler here.
        if (mSelectedTab == 0) {
            if (mChatFragment != null) result = mChatFragment.handleBackPressed();
        } else if (mSelectedTab == 1) {
            if (mFilesFragment != null) result = mFilesFragment.onBackPressed();
        } else if (mSelectedTab == 2) {
            if (mActionsFragment != null) result = mActionsFragment.handleBackPressed();
        }

        Fragment todoDetailFragment = FragmentUtil.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentUtil.hideFragment(getChildFragmentManager(), todoDetailFragment, AnimRes.slide_out);
            return true;
        }

        return result;
    }

    public void scrollToFeed(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (!mIsContentReady) {
            pendingFeedId = feedId;
            return;
        }

        pendingFeedId = null;

        // Digits go through the sequence fetch. Any other id is posted to EventBus as a non-sticky
        // feed event for this binder.
        if (isNumeric(feedId)) {
            long sequence = Long.parseLong(feedId);
            showTimestamp("feed", sequence);
        } else {
            Feed feed = new Feed();
            feed.setItemId(feedId);
            feed.setBinderId(mUserBinder.getBoardId());
            BusEvent busEvent = new BusEvent(feed, 128);
            EventBus.getDefault().post(busEvent);
        }
    }

    public void openPageById(String pageId) {
        if (!mIsContentReady) {
            pendingPageId = pageId;
            return;
        }
        pendingPageId = null;

        // A numeric id fetches by sequence as a page; any other id opens through showLink.
        if (isNumeric(pageId)) {
            long sequence = Long.parseLong(pageId);
            showTimestamp("page", sequence);
        } else {
            Page page = new Page();
            page.setItemId(pageId);
            page.setBinderId(mUserBinder.getBoardId());
            showLink(page);
        }

    }

    public void openFileById(String fileId) {
        if (!mIsContentReady) {
            // Kept in pendingFileId, so when content becomes ready it is replayed as a file.
            pendingFileId = fileId;
            return;
        }
        pendingFileId = null;

        if (isNumeric(fileId)) {
            long sequence = Long.parseLong(fileId);
            showTimestamp("file", sequence);
        } else {
            // A non-numeric file id opens the same way as a page, through showLink.
            Page page = new Page();
            page.setItemId(fileId);
            page.setBinderId(mUserBinder.getBoardId());
            showLink(page);
        }

    }

    public void openSignatureById(String signatureId) {
        if (!mIsContentReady) {
            pendingSignatureId = signatureId;
            return;
        }
        pendingSignatureId = null;

        // A numeric id fetches by sequence as a signature; any other id opens file details for a
        // SignDocument of this binder.
        if (isNumeric(signatureId)) {
            long sequence = Long.parseLong(signatureId);
            showTimestamp("signature", sequence);
        } else {
            SignDocument document = new SignDocument();
            document.setItemId(signatureId);
            document.setBoardId(mUserBinder.getBoardId());
            showRole(document);
        }
    }

    @Override
    public void onResult(UserBinder userBinder) {
        if (userBinder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }

        // The dialog's buttons report back to this fragment. The binder parcel rides in its
        // arguments, and the tag matches the check in onPositiveButtonClick.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.jump_to_target_workspace));
        builder.setPositiveButton(StringRes.jump, this);
        builder.setNegativeButton(StringRes.cancel, this);

        Bundle args = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(userBinder);
        args.putParcelable(UserBinderVO.class.getSimpleName(), Parcels.wrap(binderVO));
        builder.setArguments(args);
        super.showDialogFragment(builder.build(), "jump_to_target_binder");
    }

    @Override public void setProgress(int progress) {
        // The progress value is used as a tab id.
        Log.d(TAG, "switchToTab: tabIndex={}", progress);
        selectTab(progress);
    }

    private void showTab(int tabIndex) {
        // Tab.getId() returns View.NO_ID (-1) for a tab without an id, so such a tab changes
        // nothing.
        if (tabIndex == -1) {
            return;
        }

        UiUtils.hideKeyboard(getHostActivity());

        mSelectedTab = tabIndex;
        Log.i(TAG, "Switch to tab: {}", mSelectedTab);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        final String tag = getTabFragmentTag(tabIndex);

        Fragment fragment;

        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }

        // Reuse the old Fragment if we can.
        fragment = fragmentManager.findFragmentByTag(tag);
        // A child already in the FragmentManager is shown again; otherwise createTabFragment
        // supplies one, reusing a cached field when it exists.
        if (fragment != null && fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            fragment = createTabFragment(tabIndex);
            // The class simple name equals getTabFragmentTag's value, and onCreate relies on that
            // match to recover children.
            transaction.add(IdRes.content, fragment, fragment.getClass().getSimpleName());
        }
        mCurrentFragment = fragment;
        // Allows switching after onSaveInstanceState without an IllegalStateException, but the
        // switch can be lost if state is then restored.
        transaction.commitAllowingStateLoss();
    }

    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    private boolean shouldShowFilesTab() {
        // ACD binders never get a files tab. Otherwise add-file must be enabled (assumed when
        // there is no config) and the first feature flag must be on.
        boolean isAcd = (mUserBinder != null && mUserBinder.isAcd());
        if (isAcd) {
            return false;
        }
        return (chatConfig != null ? chatConfig.isAddFileEnabledValue() : true)
                && MeetFeatureConfig.hasFirstFeatureFlag();
    }

    private boolean shouldShowActionsTab() {
        // Meet-channel binders get no actions tab.
        if (mUserBinder != null && BoardMeetUtil.isMeetChannelType(mUserBinder)) {
            return false;
        }
        // An org public board (read-only) has no actions tab.
        return !mUserBinder.isOrgPublicBoard()
                && MeetFeatureConfig.hasSecondFeatureFlag();
    }

    protected Fragment createTabFragment(int tabIndex) {
        BaseViewFragment fragment = null;
        // Each tab's fragment is created once, cached in its field and given this fragment's
        // arguments. Unknown ids return null.
        switch (tabIndex) {
            case 0:
                if (mChatFragment == null) {
                    mChatFragment = new ChatFragment();
                    Bundle bundle = getArguments();
                    // A non-numeric pending feed id is written into this fragment's argument
                    // bundle as a BinderFeedVO for the chat to open. It is then cleared so
                    // dismissDialog does not replay it.
                    if (pendingFeedId != null && !isNumeric(pendingFeedId)) {
                        BinderFeedVO binderFeedVO = new BinderFeedVO();
                        binderFeedVO.setItemId(pendingFeedId);
                        binderFeedVO.setObjectId(mUserBinder.getBoardId());
                        bundle.putParcelable(BinderFeedVO.class.getSimpleName(), Parcels.wrap(binderFeedVO));
                        pendingFeedId = null;
                    }
                    mChatFragment.setArguments(bundle);
                    Log.i(TAG, "First time to init chat fragment");
                }
                mChatFragment.setUserVisibleHint(true);
                mChatFragment.setDelegate(this);
                fragment = mChatFragment;
                break;
            case 1:
                if (mFilesFragment == null) {
                    mFilesFragment = FilesFragment.newInstance();
                    mFilesFragment.setArguments(getArguments());
                }
                mFilesFragment.setUserVisibleHint(true);
                fragment = mFilesFragment;
                break;
            case 2:
                if (mActionsFragment == null) {
                    mActionsFragment = new ActionsFragment();
                    mActionsFragment.setArguments(getArguments());
                }
                mActionsFragment.setUserVisibleHint(true);
                fragment = mActionsFragment;
                break;
            case 3:
                if (mMediaFragment == null) {
                    mMediaFragment = new MeetsFragment();
                    mMediaFragment.setArguments(getArguments());
                }
                mMediaFragment.setUserVisibleHint(true);
                fragment = mMediaFragment;
                break;
            default:
                break;
        }

        return fragment;
    }

    protected String getTabFragmentTag(int tabIndex) {
        // Maps tab ids to their fragments' simple class names; other ids give null.
        String tag = null;
        switch (tabIndex) {
            case 0:
                tag = ChatFragment.class.getSimpleName();
                break;
            case 1:
                tag = FilesFragment.class.getSimpleName();
                break;
            case 2:
                tag = ActionsFragment.class.getSimpleName();
                break;
            case 3:
                tag = MeetsFragment.class.getSimpleName();
                break;
        }
        return tag;
    }

    public void openFlowDetail(Task todo) {
        Log.i(TAG, "openFlowDetail: flow={}", todo);
        Navigator.navigateToFlowSimple(getContext(), todo, false);
    }

    public boolean openBinderItem(Base item, boolean enableEdittext) {
        // Every call first posts event 108 with the item and a start tag of 2, whatever the item's
        // type.
        BusEvent busEvent = new BusEvent(108);
        busEvent.setPayload(item);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        busEvent.setExtras(extras);
        EventBus.getDefault().post(busEvent);

        Bundle args = new Bundle();

        if (item instanceof WorkflowTask) {
            BinderTodoVO binderTodo = new BinderTodoVO();
            binderTodo.copyFrom((WorkflowTask)item);
            args.putParcelable(BinderTodoVO.class.getSimpleName(), Parcels.wrap(binderTodo));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        } else if (item instanceof Task) {
            BinderFlowVO binderFlow = new BinderFlowVO();
            binderFlow.copyFrom((Task) item);
            args.putParcelable(BinderFlowVO.class.getSimpleName(), Parcels.wrap(binderFlow));
           Navigator.navigateToFlow(getHostActivity(), (Task) item, false, enableEdittext);
        }
        return false;
    }

    public boolean openBinderItemDefault(Base item) {
        return openBinderItem(item, false);
    }

    @Override public void showProgress4() {
        // Once the binder is current, a waiting scroll retry is cancelled and replayed at once,
        // but only when the no-feed warning argument is set.
        mBinderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");
        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        if (showFeedNotFoundWarning) {
            ThreadUtils.cancel(scrollToFeedTask);
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }
    }

    /**
     * Does no background work; it exists to call scrollToFeed for pendingFeedId after the delay
     * set in setDeadline. onStop and showProgress4 cancel it, and once it has finished setDeadline
     * no longer schedules it.
     */
    private final ThreadUtils.Task<Object> scrollToFeedTask = new ThreadUtils.Task<Object>(){
        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }
        @Override
        public void onSuccess(Object result) {
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }
        @Override
        public void onFail(Throwable error) {

        }

        @Override
        public void onCancel() {

        }
    };

    @Override
    public void showTimestamp(String type, long sequence) {
        if (sequence == -1) {
            //scroll to feed using feed_sequence
            sequence = getArguments().getLong("feed_sequence", -1);
            type = getArguments().getString("type", "");
        }
        // A missing sequence, an empty type or an unrecognised type fetches nothing.
        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.fetchEntityBySequence2("flow", sequence);
            } else if (type.equals("todo")) {
                presenter.fetchEntityBySequence2("todo", sequence);
            } else if (type.equals("feed")) {
                presenter.fetchEntityBySequence2("feed", sequence);
            } else if (type.equals("page")) {
                presenter.fetchEntityBySequence2("page", sequence);
            } else if (type.equals("file")) {
                presenter.fetchEntityBySequence2("file", sequence);
            } else if (type.equals("signature")) {
                presenter.fetchEntityBySequence2("signature", sequence);
            }
        }
    }

    @Override
    public void setDeadline(long entitySequence) {
        String objectType = getArguments().getString("objectType", "");
        long objectSequence = getArguments().getLong("objectSequence", 0);
        // A type-100 binder with both object arguments loads that object through fetchFeed instead
        // of reporting not found.
        if (mUserBinder != null && mUserBinder.isBoardType100() && !TextUtils.isEmpty(objectType) && objectSequence != 0) {
            fetchFeed(objectType, objectSequence);
        } else {
            // Listeners get the missing sequence in a local broadcast before any retry or dialog.
            Intent intent = new Intent("action_feed_not_found");
            intent.putExtra("entity_sequence", entitySequence);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
            Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}", showFeedNotFoundWarning, mBinderUpToDate, scrollToFeedTask.isDone());
            if (showFeedNotFoundWarning) {
                if (!mBinderUpToDate) {
                    // retry the scroll once the binder had time to sync
                    if (!scrollToFeedTask.isDone()) {
                        // Stored as a digit string, so the replay takes the sequence path; for
                        // example, 42 later runs showTimestamp("feed", 42).
                        pendingFeedId = String.valueOf(entitySequence);
                        ThreadUtils.executeByCpuWithDelay(scrollToFeedTask, 20L, TimeUnit.SECONDS);
                    }
                } else {
                    // When the binder is already current and the entity is still missing, the
                    // binder is reported as deleted.
                    showBinderDeletedDialog(getContext());
                }
            }
        }
    }
}
