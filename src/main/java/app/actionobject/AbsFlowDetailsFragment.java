/*
 * Provides the shared screen logic for the details page of one flow item. The page has a header
 * built by the subclass, a comment list backed by FeedAdapter, a voice and text input bar, and an
 * edit bar for changing one chat message. onCreate unwraps the flow argument and creates the
 * presenter. onCreateViewLazy then wires the list, the input views and the listeners, and asks the
 * presenter to load the binder; the presenter fills the screen through the FeedView callbacks such
 * as showBinderInfo, updateFeeds and showFeeds. Fields such as binder, binderItem, quotedMessage
 * and editingFeed carry state between the context menu, the edit bar and the presenter calls, and
 * the lifecycle methods release the helpers.
 */
package app.actionobject;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.ScopedPresenterFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.core.KeyValueCache;
import todo2.CustomButtonDialog;
import docusign.DocuSignUtil;
import feature.FeatureToggles;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.ui.listener.ResultCallback;
import app.media.ImageProcessor;
import app.mention2.MentionAdapter;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.Bot;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.NestedEntity;
import app.model.SignatureRequest;
import app.model.StubItem;
import app.model.Task;
import app.model.UserProfile;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.model.WorkflowTask;
import org.parceler.Parcels;
import permission.PermissionRequester;
import calendar.picker.DatePickerDialog;
import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util5.TimeUtils;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.ChatPermissions;
import app.util4.DateFormatter;
import util.MentionUtils;
import app.util4.SnackbarUtils;
import app.util4.StatusMessages;
import app.util4.TextValidator;
import app.util4.ToastUtils;
import app.util4.UserCapUtil;
import app.util4.BinderActionUtil;
import app.util4.WorkflowUtil;

/**
 * Subclasses supply the header holder and the presenter through the two factory methods, and build
 * the header's context menu. The type parameters tie the presenter, the shown entity and the
 * header holder together, and binderItem is cast to K without a check.
 */
public abstract class AbsFlowDetailsFragment<T extends BinderFilePresenter, K extends BinderEntity, V extends FeedItemViewHolder> extends ScopedPresenterFragment<T> implements FeedView, VoiceInputBar.Listener, View.OnClickListener, FlowShareFileHelper.FileImportListener, BaseFragmentHostActivity.BackInterceptor, FeedAdapter.AdapterListener, FeedItemViewHolder.ItemActionListener, CustomButtonDialog.OnCustomButtonListener, AudioMessagePlayer.PlaybackListener, FlowShareFileHelper.FileSelectorListener {

    /**
     * These are bundle keys read in onCreate and in the shouldShow helpers. ARG_FLOW holds a
     * BinderFlowVO wrapped with Parceler.
     */
    public static final String ARG_FLOW = "BinderFlowVO";
    public static final String ARG_FLOW_SHOW_IS_HALF = "arg_flow_show_is_half";
    public static final String ARG_ADD_SHOW_BASE_OBJECT_INFO = "arg_flow_show_base_info";
    public static final String ARG_FLOW_DETAIL_SHOW_KEYBOARD = "arg_flow_detail_show_keyboard";
    public static final String ARG_FLOW_DETAIL_SHOW_BINDER_NAME = "arg_flow_detail_show_binder_name";

    private static final String TAG = "AbsFlowDetailsFragment";
    /**
     * These fragment tags let onPositiveButtonClick and onCustomButtonClick tell the dialogs apart
     * when they report back to this fragment.
     */
    private static final String DELETE_REPLY_DLG = "delete_chat_reply_dlg";
    private static final String DELETE_BINDER_DLG = "delete_base_obj_dlg";
    private static final String DATE_PICKER_DLG = "REMIND_DATE_PICKER";

    public int editMode = 1;
    /**
     * Holds a Task carrying only the flow's object id and item id until showBinderInfo replaces it
     * with the loaded task. While it is null the action row starts hidden, and no attachment
     * helper or chat controller is set up.
     */
    protected Task binderFlow;
    /**
     * The entity the page shows. It is set by showBinder or, if still null, from the task's base
     * object in showBinderInfo, and it is cast to K unchecked.
     */
    public K binderItem;
    /**
     * Built from the task's board id in showBinderInfo. Until then, canManageBinder, isOwner and
     * getCurrentBinder fall back to a Board built from binderItem's object id.
     */
    protected Board binder;

    protected V pageView;
    private View anchorView;
    /**
     * The feed whose message the edit bar is changing. submitEditedMessage sends an update only
     * when this is a feed of type 102.
     */
    public Feed editingFeed = null;

    // recycler view associated
    public ContextMenuRecyclerView recyclerView;
    protected FeedAdapter feedAdapter;

    /**
     * Kept so hideProgress2 can dismiss the retry alert shown by onRetry. Its onDone clears it, so
     * one callback serves while the alert is up.
     */
    private MXAlertDialog.AlertCallback dialogCallback = null;

    protected boolean halfScreen = false;
    /**
     * Set when the user sends text or a voice message. The next showFeeds scrolls to the last row
     * and clears it.
     */
    protected boolean scrollToEnd = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. It runs the delayed keyboard
     * display in showBinderInfo.
     */
    protected Handler handler = new Handler();

    private PingUserAlertsManager userPicker;
    /**
     * Created on the first audio tap and released in onPause and onDestroy, so each resume starts
     * without a player.
     */
    private AudioMessagePlayer messageActions;

    // voice/action bar
    protected VoiceInputBar inputBar;
    protected LinearLayout actionLayout;
    /**
     * True between onRecordStart and onRecordStop. While it is set, handleComplete leaves the
     * orientation locked.
     */
    protected boolean recording;

    // reply layout when editing a message
    protected LinearLayout replyLayout;
    // input message view
    protected EmojiconAutoMentionedTextView messageInput;
    // send button
    protected TextView sendButton;

    // quoted feed message for reply feature
    protected MessageEntity quotedMessage;
    // mention adapter
    private MentionAdapter<UserProfile> mentionAdapter;
    protected MaterialToolbar toolbar;

    /**
     * Taken in onCreate from the ChatController cached under the board id. It stays null when none
     * is cached, and isChatEnabled treats null as enabled.
     */
    protected ChatConfig chatSettings;
    protected ChatController chatController;
    /**
     * Created only when a flow argument is present, so each use checks it for null.
     */
    protected FlowShareFileHelper attachmentController;

    /**
     * True from the first scroll callback until the list settles idle.
     */
    private boolean userScrolling;

    /**
     * Last value from setAddButtonVisible. hasAddFileControl requires it to be true.
     */
    private boolean addButtonVisible = true;

    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * A retained instance keeps fields such as presenter and binderFlow across configuration
     * changes, and onCreate is not run again for the new activity.
     */
    public AbsFlowDetailsFragment() {
        setRetainInstance(true);
    }

    protected abstract V createDetailsView();

    protected abstract T createBinderPresenter();

    /**
     * Hook run right after the page layout is set as content and before any view is looked up, so
     * subclasses can adjust the inflated layout.
     */
    protected void onViewInflated() {}

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        // Builds the page once per view creation, and the order matters. The header holder must
        // exist before the adapter takes it as header. The input views must be wired before
        // presenter.loadBinder starts calling back into the FeedView methods that touch them.
        super.onCreateViewLazy(savedInstanceState);

        contentView = viewInflater.inflate(LayoutRes.flow_details_page, null, false);
        setContentView2(contentView);
        onViewInflated();

        // clearList has an empty body here. A subclass that overrides it gets its list emptied
        // before loading starts.
        clearList();

        anchorView = findView(IdRes.showAnchor);

        // init recycler view
        recyclerView = findView(IdRes.mainPage);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // set up the view
        feedAdapter = new FeedAdapter(this);
        pageView = createDetailsView();
        pageView.setActivity(getActivity());
        // Header visibility follows the ARG_FLOW_DETAIL_SHOW_BINDER_NAME argument, which is false
        // when absent.
        pageView.setVisible(shouldShowBinderName());
        feedAdapter.setHeader(pageView);

        recyclerView.setAdapter(feedAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A drag hides the file selector so it does not cover the list while the user
                // scrolls. Reaching idle ends the userScrolling span.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (attachmentController != null) {
                        attachmentController.hideFileSelector();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });

        // scroll to the end when the list gets shorter.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom edge means the list view got shorter, for example when the
                // keyboard opens. After 100 ms the last index is shown. With a count of 5 (header
                // plus four feeds) it scrolls to 4; a count of 1 gives position 0, and nothing
                // scrolls.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int count = recyclerView.getAdapter().getItemCount();
                            int itemPosition = count - 1;
                            if (itemPosition > 0) {
                                recyclerView.scrollToPosition(itemPosition);
                            }
                        }
                    }, 100);
                }
            }
        });

        // register context menu
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // The bar is attached to the page root and reports text, voice and selector events back to
        // this fragment as its Listener.
        inputBar = VoiceInputBar.create().attach(getActivity(), contentView)
                .setShowKeyboard(allowsAttachments())
                .setVoiceEnabled(allowsEmoji())
                .setListener(this);

        actionLayout = (LinearLayout) findView(IdRes.actionLayout);
        // The action row stays hidden until a flow is known. updateInputLayout later recomputes it
        // from the permissions.
        actionLayout.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);

        // After recreation the date picker dialog may still sit in the fragment manager. Its
        // listener is pointed back at this instance so onCustomButtonClick still fires.
        if (getActivity() != null) {
            CustomButtonDialog dlg = (CustomButtonDialog) getParentFragmentManager().findFragmentByTag(DATE_PICKER_DLG);
            if (dlg != null) dlg.setListener(this);
        }

        replyLayout = findView(IdRes.replyLayout);

        // resize the window while the input has focus, pan it otherwise
        messageInput = findView(IdRes.sendInput);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A detached fragment leaves the window's soft input mode alone.
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only when the text holds a non-blank character: "  "
                // keeps it disabled while " a" enables it.
                boolean enable = !(TextUtils.isEmpty(s.toString().trim()));
                if (sendButton != null)
                    sendButton.setEnabled(enable);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Cancel and send in the edit bar both route to onClick, which tells them apart by view
        // id.
        findView(IdRes.replyCancelButton).setOnClickListener(this);
        // The edit bar's send (replyLayout); the comment bar's own send is the input bar's.
        sendButton = replyLayout.findViewById(IdRes.sendButton);
        sendButton.setOnClickListener(this);

        // The import options fragment goes into the child fragment manager, so it follows this
        // fragment's lifecycle.
        if (attachmentController != null) {
            attachmentController.createFileImportOptionsFragment(getChildFragmentManager());
        }

        // load the binder
        if (presenter != null) {
            // Loading starts only after every view above exists, because the presenter answers
            // through showBinderInfo, updateFeeds and related callbacks.
            presenter.loadBinder(this);
        }

        // The listener is added on every setupViews call and removed in onDestroyView; it resets the
        // input bar on any back stack change in the activity.
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");
                if (inputBar != null) {
                    inputBar.reset();
                }
            }
        };
        // Registered on the activity's fragment manager, so a back stack change anywhere in the
        // activity resets the input bar. onDestroyView removes it.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * The toolbar shows by default, including when there are no arguments; only an explicit false
     * for show_toolbar hides it.
     */
    protected boolean shouldShowToolbar() {
        return  getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }

    /**
     * Message input follows the presenter's write permission; subclasses may narrow it.
     */
    protected boolean isMessageInputEnabled() {
        return canPostMessages();
    }

    protected void setKeyboardVisible(boolean show) {
        if (inputBar != null)
            inputBar.focusInput(show);
    }

    /**
     * Returns the input to its idle state. It clears the text, hides the edit bar, recomputes the
     * action row and drops the quoted message, then hides the keyboard through the content view's
     * window token. It calls getActivity() directly, so it is meant to run while the fragment is
     * attached.
     */
    protected void resetInput() {
        if (messageInput != null)
            messageInput.setText("");

        if (replyLayout != null)
            replyLayout.setVisibility(View.GONE);

        updateInputLayout();
        quotedMessage = null;

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Returns the binder id
     */
    protected String getBinderId() {
        // Returns the empty string until showBinderInfo sets binder. hasAddFileControl uses the
        // result as a cache key.
        if (binder != null)
            return binder.getObjectId();
        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (attachmentController != null) {
            attachmentController.checkFileSelector();
        }
    }

    /**
     * The page is read-only once the shown entity reports removal; a null binderItem counts as
     * writable.
     */
    public boolean isReadOnly() {
        return (binderItem != null) && binderItem.isRemoved();
    }

    /**
     * Each of these three flags reads one argument key. Missing keys give false, false and true
     * respectively.
     */
    protected boolean shouldShowKeyboard() {
        if (super.getArguments().containsKey(ARG_FLOW_DETAIL_SHOW_KEYBOARD)) {
            return super.getArguments().getBoolean(ARG_FLOW_DETAIL_SHOW_KEYBOARD);
        }
        return false;
    }
    protected boolean shouldShowBinderName() {
        if (super.getArguments().containsKey(ARG_FLOW_DETAIL_SHOW_BINDER_NAME)) {
            return super.getArguments().getBoolean(ARG_FLOW_DETAIL_SHOW_BINDER_NAME, false);
        }
        return false;
    }

    protected boolean shouldShowBaseInfo() {
        if (super.getArguments().containsKey(ARG_ADD_SHOW_BASE_OBJECT_INFO)) {
            return super.getArguments().getBoolean(ARG_ADD_SHOW_BASE_OBJECT_INFO, true);
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }

        if (backStackListener != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        userPicker = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }

        if (attachmentController != null) {
            attachmentController.release();
            attachmentController = null;
        }

        if (messageActions != null) {
            messageActions.release();
            messageActions = null;
        }

        if (pageView != null) {
            pageView.presenter = null;
            pageView = null;
        }

        quotedMessage = null;
        editingFeed = null;
    }

    @Override
    public void onResume() {
        // Tells the presenter whether the page is on screen; onPause turns it off again.
        super.onResume();

        if (presenter != null) {
            presenter.setVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.setVisible(false);
        }

        // On pause, playback stops and the player is released, so the next audio tap builds a new
        // one through ensureMessageActions.
        if (messageActions != null) {
            resetMessageActions();
            messageActions.release();
            messageActions = null;
        }

        if (inputBar != null) {
            inputBar.reset();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are passed on only to the attachment helper, when one exists.
        if (attachmentController != null)
            attachmentController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == IdRes.replyCancelButton) {
            resetInput();
        } else if (id == IdRes.sendButton) {
            final String input = (messageInput != null ? messageInput.getText().toString() : "");
            // just return if the input is empty.
            if (TextUtils.isEmpty(input.trim()))
                return;

            String message = BinderUtil.getTitle(quotedMessage);
            if (messageInput != null && TextValidator.equalsNullSafe(input, message)) {
                resetInput();
                return;
            }
            submitEditedMessage();
            resetInput();
        }
    }

    /**
     * Checks again for blank input by stripping spaces and newlines, so " \n " sends nothing. Only
     * an editingFeed of type 102 is updated through the presenter, along with the mentions found
     * in the new text. The keyboard is hidden whenever the text passes the blank check.
     */
    protected void submitEditedMessage() {
        if(messageInput == null)
            return;

        String editedMsg = messageInput.getText().toString();
        // just return if the input is empty.
        if (TextUtils.isEmpty(editedMsg) || TextUtils.isEmpty(editedMsg.replaceAll(" ", "").replaceAll("\n", ""))) {
            return;
        }

        if (editingFeed != null && editingFeed.getType() == 102) {
            if(presenter != null)
                presenter.updateComment2(editingFeed, editedMsg, null, getMentionedUsers(editedMsg));
        }

        UiUtils.hideKeyboardForView(messageInput.getContext(), messageInput);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window starts in pan mode. The input's focus listener switches it to resize while
        // the input has focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before any view exists. It builds binderFlow from the ARG_FLOW argument and creates
        // the presenter. When a flow is present, it also creates the attachment helper and reads
        // the cached chat settings.
        super.onCreate(savedInstanceState);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (super.getArguments().containsKey(ARG_FLOW)) {
            // get flow object.
            Workflow flow = Parcels.<BinderFlowVO>unwrap(super.getArguments().getParcelable(ARG_FLOW)).toBinderFlow();
            // The flow is kept as the task with the flow's object and item id.
            binderFlow = new Task();
            binderFlow.setObjectId(flow.getObjectId());
            binderFlow.setId(flow.getId());
        }

        // halfScreen defaults to false when the argument is absent.
        halfScreen = getArguments().getBoolean(ARG_FLOW_SHOW_IS_HALF, false);

        // The mention list starts empty. showFiles and showMembers add and remove entries as the
        // presenter reports members.
        mentionAdapter = new MentionAdapter<>(getActivity(), new ArrayList<UserProfile>());
        presenter = createBinderPresenter();
        presenter.initBinderObjects(binderFlow);
        // The mere presence of the workflow_preview_type key makes the presenter read-only,
        // whatever its value.
        presenter.setReadOnly(getArguments().containsKey("workflow_preview_type"));

        if (binderFlow != null) {
            // create attachment page controller
            attachmentController = new FlowShareFileHelper(this, permissionHelper, this, this, binderFlow.getBoardId());

            // The chat controller is looked up in the process-wide cache under the board id. It
            // may be absent, which leaves chatController and chatSettings null.
            chatController = (ChatController)KeyValueCache.getInstance().get(binderFlow.getBoardId(), "ChatController");
            if (chatController != null) {
                chatSettings = chatController.getHandler();
            }
        }
    }

    @Override
    public void showProgress3() {
        if(feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showFeeds(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }
        // A null or empty list adds nothing, but the pending scroll below still runs.
        if (list != null && !list.isEmpty()) {
            feedAdapter.addAll(list);
        }
        if (scrollToEnd) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Scrolling to getItemCount() - 1 reaches the last index; the 600 ms delay
                    // lets the new rows lay out first, and the flag is cleared so only the first
                    // batch after sending scrolls.
                    recyclerView.scrollToPosition(feedAdapter.getItemCount() - 1);
                }
            }, 600);
            scrollToEnd = false;
        }
    }

    @Override
    public void showSearchResults(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }

        if (list != null && !list.isEmpty()) {
            for (Feed feed : list) {
                if (messageActions != null && messageActions.isPlayingIn(DecoratedFeed.wrap(feed)))
                    resetMessageActions();
                feedAdapter.remove(feed);
            }
        }
    }

    @Override
    public void appendFeeds(List<Feed> list) {
        if (feedAdapter == null) {
            return;
        }
        if (list != null && !list.isEmpty()) {
            for (Feed chat : list) {
                feedAdapter.update(chat);
            }
        }
    }

    @Override
    public void updateFeeds(List<Feed> list) {
        if (list == null) {
            return;
        }
        List<DecoratedFeed> chatList = new ArrayList<>();
        Feed signatureCreated = null;
        Feed firstTodoFeed = null;
        // The first feed of type 1200 or 604 ends the scan, so at most one of the two markers is
        // set. For types [102, 604, 1200], only firstTodoFeed is set.
        for (Feed feed : list) {
            if (feed.getType() == 1200) {
                signatureCreated = feed;
                break;
            }
            if (feed.getType() == 604) {
                firstTodoFeed = feed;
                break;
            }
        }
        for (Feed feed : list) {
            if (!StatusMessages.isNotifiable(feed)) {
                Log.w(TAG, "setListData: not supported feed type: {}", feed.getType());
                continue;
            }
            if (binderItem != null && binderItem instanceof MessageEntity) {
                if (binderItem.equals(feed.getBoardComment())) {
                    Log.w(TAG, "setListData: binder comment create feed is not supported!");
                    continue;
                }
            }
            if (!feed.getRoom().isUserType() && signatureCreated != null) {
                if (StatusMessages.isAcceptedBy(signatureCreated, feed)) {
                    Log.w(TAG, "setListData: signature created feed is not supported!");
                    continue;
                }
            }
            // Only that exact first feed is dropped; later feeds of type 604 stay.
            if (!feed.getRoom().isUserType() && firstTodoFeed != null && firstTodoFeed.equals(feed)) {
                Log.w(TAG, "setListData: first todo assignee feed is not supported!");
                continue;
            }
            if (!feed.getRoom().isUserType() && feed.getType() == 1220) {
                Log.w(TAG, "setListData: In normal binder FEED_TRANSACTION_CREATE feed is not supported!");
                continue;
            }
            chatList.add(DecoratedFeed.wrap(feed));
        }

        // setItems replaces the rows, and notifyDataSetChanged redraws all of them.
        feedAdapter.setItems(chatList);
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void dismissDialog() {
        if (presenter != null) {
            presenter.postRefreshFlowEvent();
        }
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void clearList() {
    }

    @Override
    public void showErrorMessage(int code, String message) {
        AndroidUtils.handleErrorCode(getContext(), code, message);
    }

    @Override
    public void setRefreshing(boolean isRefresh) {
        clearList();
        updateInputLayout();
        if (pageView != null) {
            pageView.setActive(isRefresh);
        }

        if (!isRefresh) {
            resetInput();
        }
    }

    @Override
    public void showEmptyState() {
        if (inputBar != null)
            inputBar.setShowKeyboard(allowsAttachments());
    }

    /**
     * The action row hides when the office is closed, when posting is not allowed or when the
     * entity was removed; any one of the three is enough.
     */
    protected void updateInputLayout() {
        if (actionLayout != null)
            actionLayout.setVisibility(isOfficeClosed(binder) || !canPostMessages() || isReadOnly() ? View.GONE : View.VISIBLE);

        if (inputBar != null)
            inputBar.setShowKeyboard(allowsAttachments());
    }

    /**
     * Called for the header row at position 0, so subclasses can add menu items for the shown
     * entity.
     */
    protected abstract void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    /**
     * Builds the long-press menu for a feed row. Every item uses group 18, which
     * onContextItemSelected uses to route it to handleContextItem. The item ids pair with the
     * switch there and with onOtherContextItem in subclasses.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo == null) {
                return;
            }

            // Position 0 is the header row set through feedAdapter.setHeader, so feeds start at
            // position 1.
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            if (position == 0) {
                // header view
                buildContextMenu(menu, v, menuInfo);
                return;
            }

            DecoratedFeed feed = null;
            if (feedAdapter != null) {
                feed = feedAdapter.getItem(position);
            }
            if (feed == null) {
                return;
            }

            // Opening a menu clears any edit in progress first, so a stale quoted message is not
            // carried into the new action.
            resetInput();

            Feed realFeed = feed.getFeed();

            // The three time windows come from the chat settings; chatSettings stays null when no
            // ChatController was cached for the board, and that null goes to BoardMeetUtil as is.
            boolean withinEditWindow = StatusMessages.isWithin(realFeed, BoardMeetUtil.getEditWindow(chatSettings));
            boolean withinDeleteWindow = StatusMessages.isWithin(realFeed, BoardMeetUtil.getDeleteWindow(chatSettings));
            boolean withinRecallWindow = StatusMessages.isWithin(realFeed, BoardMeetUtil.getRecallWindow(chatSettings));

            final int type = realFeed.getType();
            // A non-pinned feed of type 102 gets forward when sharing is enabled. Edit and delete
            // sit behind two checks: the feed is restricted or the user can manage the binder, and
            // the user can post. Edit also needs a restricted, non-pinned feed inside the edit
            // window. Delete needs the deleteMessage flag and the delete window.
            if (type == 102) {
                if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed))) {
                    if (isChatEnabled()) {
                        menu.add(18, 1003, 0, getString(StringRes.forward));
                    }
                }
                // Only host can edit/delete the chat message.
                if (feed.isRestricted() || canManageBinder()) {
                    if (canPostMessages()) {
                        if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed)) && withinEditWindow) {
                            if (feed.isRestricted())
                                menu.add(18, 1001, 0, getString(StringRes.edit));
                        }
                        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.deleteMessage) && withinDeleteWindow) {
                            menu.add(18, 1002, 0, getString(StringRes.delete));
                        }
                    }
                }
            } else if (type == 606) {
                WorkflowTask srcEntity = realFeed.getTodo();
                // Delete for types 606, 1206 and 1231 needs a non-empty reference. When the
                // presenter is in owner-delegate mode only the flow owner may delete; otherwise
                // posting rights decide.
                boolean canDelete = !realFeed.getTodoReference().isEmpty() && srcEntity != null && !srcEntity.isCompleted();
                if (canDelete && (presenter.isOwnerDelegate() ? presenter.isFlowOwner() : canPostMessages())) {
                    menu.add(18, 1013, 0, getString(StringRes.delete));
                }
            } else if (type == 1206) {
                // Signature and transaction feeds also need the recall window before they can be
                // deleted.
                boolean canDelete = !realFeed.getSignatureReference().isEmpty();
                canDelete = canDelete && withinRecallWindow;
                if (canDelete && (presenter.isOwnerDelegate() ? presenter.isFlowOwner() : canPostMessages())) {
                    menu.add(18, 1033, 0, getString(StringRes.delete));
                }
            } else if (type == 1231) {
                boolean canDelete = !realFeed.getTransactionReference().isEmpty();
                canDelete = canDelete && withinRecallWindow;
                if (canDelete && (presenter.isOwnerDelegate() ? presenter.isFlowOwner() : canPostMessages())) {
                    menu.add(18, 1034, 0, getString(StringRes.delete));
                }
            } else if (type == 260) {
                // Types 260 and 605 follow the type 102 rules with their own ids (1017 to 1019 and
                // 1020 to 1022), and only for feeds that are not removed.
                if (!feed.isRemoved()) {
                    if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed)) && isChatEnabled()) {
                        menu.add(18, 1017, 0, getString(StringRes.forward));
                    }

                    if (feed.isRestricted() || canManageBinder()) {
                        if (canPostMessages()) {
                            if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed)) && withinEditWindow) {
                                if (feed.isRestricted()) {
                                    menu.add(18, 1018, 0, getString(StringRes.edit));
                                }
                            }
                            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.deleteMessage) && withinDeleteWindow) {
                                menu.add(18, 1019, 0, getString(StringRes.delete));
                            }
                        }
                    }
                }
            } else if (type == 605) {
                if (!feed.isRemoved()) {
                    if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed)) && isChatEnabled()) {
                        menu.add(18, 1020, 0, getString(StringRes.forward));
                    }

                    if (feed.isRestricted() || canManageBinder()) {
                        if (canPostMessages()) {
                            if (!BinderUtil.isPinned(StatusMessages.getDetail(realFeed)) && withinEditWindow) {
                                if (feed.isRestricted()) {
                                    menu.add(18, 1021, 0, getString(StringRes.edit));
                                }
                            }
                            if (FeatureToggles.getInstance().isEnabled(FeatureFlags.deleteMessage) && withinDeleteWindow) {
                                menu.add(18, 1022, 0, getString(StringRes.delete));
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Requires the owner membership to be host and able to manage. Before showBinderInfo sets
     * binder, the owner comes from a Board built from binderItem's object id.
     */
    public boolean canManageBinder() {
        GroupMembership owner = (binder == null ? new Board(binderItem.getObjectId()) : binder).getOwner();
        return owner.isHost() && owner.canManage();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 18) {
            handleContextItem(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Looks up the feed at the menu's position and sets quotedMessage from its detail before
     * dispatching, because beginEditing, deleteReply and the forward toast all read it.
     */
    private void handleContextItem(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        DecoratedFeed feed = null;
        if (feedAdapter != null) {
            feed = feedAdapter.getItem(info.position);
        }
        if (feed == null) {
            return;
        }

        quotedMessage = StatusMessages.getDetail(feed.getFeed());

        final int itemId = item.getItemId();
        switch (itemId) {
            case 1001: {
                if (quotedMessage != null) {
                    editingFeed = feed.getFeed();
                    editMode = 1;
                    beginEditing();
                }
                break;
            }
            // With the confirmDelete flag on, deletion waits for the dialog; otherwise it runs at
            // once.
            case 1002: {
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirmDelete)) {
                    showDeleteReplyDialog(feed.getFeed());
                    break;
                }
                deleteReply(feed.getFeed());
                break;
            }
            case 1003: {
                if (quotedMessage != null) {
                    // forward the chat message.
                    String content = BinderUtil.getName(quotedMessage);
                    // The message name is shown only as a toast, and the quote is then cleared.
                    ToastUtils.showToast(getActivity(), content);
                    quotedMessage = null;
                }
                break;
            }
            // Ids this class does not handle go to onOtherContextItem, with quotedMessage cleared.
            default:
                quotedMessage = null;
                onOtherContextItem(item, feed);
                break;
        }
    }

    /**
     * Empty hook for the menu ids that subclasses add.
     */
    protected void onOtherContextItem(MenuItem item, DecoratedFeed feed) {

    }

    /**
     * Empty hook run when the dialog tagged DELETE_BINDER_DLG is confirmed.
     */
    protected void onDeleteBaseObject() {
    }

    /**
     * 显示删除回复的确认框
     */
    protected void showDeleteReplyDialog(Feed feed) {
        if (feed == null) {
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringResource(StringRes.delete_reply_title);
        String message = ApplicationDelegate.getStringResource(StringRes.delete_reply_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);

        // The feed's object id and item id travel in the dialog arguments. onPositiveButtonClick
        // rebuilds a Feed from them once the user confirms.
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);

        super.showDialogFragment(builder.build(), DELETE_REPLY_DLG);
    }


    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if (DELETE_REPLY_DLG.equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setId(itemId);
                deleteReply(feed);
            }
        } else if (DELETE_BINDER_DLG.equals(tag)) {
            onDeleteBaseObject();
        }
    }

    /**
     * Deletes only while quotedMessage is set and a presenter exists, and then clears the quote.
     */
    protected void deleteReply(Feed feed) {
        if (quotedMessage != null) {
            if (presenter != null) {
                presenter.deleteComment2(feed);
                quotedMessage = null;
            }
        }
    }

    /**
     * Swaps the action row for the edit bar and fills the input with the quoted title, cursor at
     * the end. After 200 ms it focuses the input and shows the keyboard; the null check covers an
     * input torn down in the meantime.
     */
    protected void beginEditing() {
        if (quotedMessage == null)
            return;

        String message = BinderUtil.getTitle(quotedMessage);
        if (replyLayout != null)
            replyLayout.setVisibility(View.VISIBLE);

        if (actionLayout != null)
            actionLayout.setVisibility(View.GONE);

        if (messageInput != null) {
            messageInput.setText(message);
            messageInput.setSelection(message.length());
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageInput != null) {
                        messageInput.requestFocus();
                        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
                    }
                }
            }, 200);
        }
    }

    /**
     * Creates the player once, with this fragment as its playback listener.
     */
    private void ensureMessageActions() {
        if (messageActions == null)
            messageActions = new AudioMessagePlayer(this);
    }

    /**
     * Creates the player on demand and passes the tapped feed to toggle.
     */
    protected void showMessageActions(DecoratedFeed feed) {
        if (messageActions == null) {
            ensureMessageActions();
        }
        if (messageActions != null) {
            messageActions.toggle(feed);
        }
    }

    @Override
    public void onComplete2(DecoratedFeed feed) {
        handleComplete(feed);
    }

    @Override
    public void onProgress(DecoratedFeed feed) {
        AudioItemHolder holder = null;
        if (recyclerView != null && feedAdapter != null) {
            int pos = feedAdapter.indexOf(feed);
            RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
            if (layout instanceof LinearLayoutManager) {
                LinearLayoutManager llm = (LinearLayoutManager) layout;
                int first = llm.findFirstVisibleItemPosition();
                int last = llm.findLastVisibleItemPosition();
                if (pos >= first && pos <= last) {
                    RecyclerView.ViewHolder host = recyclerView.findViewHolderForAdapterPosition(pos);
                    if (host != null && host instanceof FeedRowViewHolder) {
                        FeedRowViewHolder vh2 = (FeedRowViewHolder) host;
                        holder = vh2.attachmentView;
                    }
                }
            }
        }
        if (holder != null && holder.iconView != null && holder.iconView.getTag() == feed) {
            holder.bind(feed);
        }
    }

    /**
     * The do-while(false) is a block that break can leave. If the next item exists and has the
     * same actor id, its playback starts and the method returns, so two clips in a row from one
     * user play back to back. Any break falls through to unlocking the orientation, unless a
     * recording is running.
     */
    private void handleComplete(DecoratedFeed feed) {
        DecoratedFeed next = feedAdapter.getNextItem(feed);
        do {
            if (next == null)
                break;

            if (feed == null)
                break;

            Feed nextFeed = next.getFeed();
            Feed currentFeed = feed.getFeed();
            if (!TextUtils.equals(nextFeed.getActorId(), currentFeed.getActorId()))
                break;

            showMessageActions(next);
            return;
        } while (false);
        if (!recording)
            AndroidUtils.lockOrientation(false, getActivity());
    }

    @Override
    public void onInputFocused() {
        if (attachmentController != null) {
            attachmentController.hideFileSelector();
        }
    }

    @Override
    public void onShowDetails(BinderTransaction.Step step) {

    }

    @Override
    public void onAttachmentSelected(SignatureRequest signature) {

    }

    @Override
    public void onTouchRelease() {
        broadcastVoiceRecord(false);
    }

    /**
     * Sends a local broadcast whose boolean extra tells in-process receivers that recording
     * started (true) or ended (false).
     */
    private void broadcastVoiceRecord(boolean record) {
        Intent intent = new Intent(IntentActions.ACTION_VOICE_MESSAGE_RECORD_START_END);
        intent.putExtra("key_voice_message_record", record);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public boolean hasRecordPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        if (PermissionRequester.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            return true;
        }
        permissionHelper.requestForCode(activity, 20190, null);
        return false;
    }

    @Override
    public void onRecordStart() {
        recording = true;
        broadcastVoiceRecord(true);
        resetMessageActions();
    }

    @Override
    public void onRecordCancel() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onRecordStop() {
        recording = false;
        broadcastVoiceRecord(false);
    }

    @Override
    public void onRecordPath(String path) {
        Log.i(TAG, "onCreateAudioFeed: path={}", path);
        if (presenter != null) {
            presenter.selectComment(path);
        }
    }

    @Override
    public void onRecordUploaded(String path, long duration) {
        scrollToEnd = true;
        if (presenter != null) {
            presenter.sendMediaMessage(path, duration, getActivity().getString(StringRes.voice_message));
        }
    }

    @Override
    public void onSelectorShown() {
        Log.i(TAG, "onFileSelectorShown");
        if (inputBar != null)
            inputBar.setKeyboardSelected(true);
    }

    @Override
    public void onSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (inputBar != null)
            inputBar.setKeyboardSelected(false);
    }

    @Override
    public void onVoiceClick(final View anchor) {
        if (presenter.canShowToolbar()) {
            return;
        }
        checkTwoFactor(anchor);
    }

    /**
     * Uses the controller cached under binder's object id, so binder must be set. With no
     * controller or no loading handler, the selector opens at once. Otherwise only a true result
     * opens it, and errors are only logged.
     */
    private void checkTwoFactor(View anchor) {
        ChatController controller = (ChatController)KeyValueCache.getInstance().get(binder.getObjectId(), "ChatController");
        if (controller == null || controller.getLoading() == null) {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if(attachmentController != null)
                attachmentController.showFileSelector(getChildFragmentManager());
            return;
        }

        controller.getLoading().onEvent(anchor, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", value);
                if (value && attachmentController != null)
                    attachmentController.showFileSelector(getChildFragmentManager());
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onItemAction(FeedAdapter.ItemAction action, DecoratedFeed feed, View view, Object tag) {
        switch (action) {
            case AUDIO:
                showMessageActions(feed);
                break;

            case ATTACHMENT:
                onAttachmentClick(feed);
                break;
        }
    }

    /** The object shown was deleted: the screen closes. */
    @Override
    public void onRefreshComplete() {
        closeScreen();
    }

    @Override
    public void hideSearch() {
        closeScreen();
    }

    protected void closeScreen() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onLoadMore() {
        AndroidUtils.showRetryDialog(getActivity(), null);
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onRetry() {
        if (dialogCallback == null) {
            dialogCallback = new MXAlertDialog.AlertCallback() {
                @Override
                public void onDone() {
                    dialogCallback = null;
                }
            };
        }
        MXAlertDialog.showMessage(getActivity(), getString(StringRes.retry_message), dialogCallback);
    }

    @Override
    public void onMoreClicked() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            String defaultName = ApplicationDelegate.getStringResource(StringRes.whiteboard) + "_" + DateFormatter.formatCurrentDateTime(getActivity());
            int[] res = AndroidUtils.getScreenSize(getActivity().getApplication());
            presenter.createWhiteboardFile(res[0], res[1], defaultName);
        }
    }

    @Override
    public void onVideoPicked(ImageProcessor.VideoInfo video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            presenter.createVideoFile3(video);
        }
    }

    @Override
    public void onPhotosPicked(List<ImageProcessor.ImageInfo> photos) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            presenter.createImages(photos);
        }
    }

    @Override
    public void onFilesSelected(Folder folder, List<String> files) {
        if (presenter != null) {
            presenter.uploadFilePaths(folder, files, false);
        }
    }

    @Override
    public void onScannedFiles(Folder folder, List<String> scanned, boolean remainOpen) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            presenter.uploadFilePaths(folder, scanned, remainOpen);
        }
    }

    @Override
    public void onLocalFilesPicked(Folder folder, List<Uri> uris, boolean remainOpen) {
        if (presenter != null) {
            presenter.uploadFileUris(folder, uris, remainOpen);
        }
    }

    @Override
    public void onEntityPicked(StubItem parent, NestedEntity entity) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            presenter.importDesktopFiles(parent, entity);
        }
    }

    @Override
    public void onBinderPagesImported(String fileName, List<BinderItem> binders) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            presenter.deliverSubFiles(fileName, binders);
        }
    }

    @Override
    public void onLocationPicked(ImageProcessor.ImageInfo image, String address) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            presenter.createLocationFile(image, address);
        }
    }

    @Override
    public void onWebClipped(String url, String clippedImageUrl) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null) {
            presenter.createUrlFile2(url, clippedImageUrl);
        }
    }

    @Override
    public void onWebNoteCreated(String fileName, String content) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            // The web note is created with 0, 0 and null for the remaining arguments.
            presenter.createWebFile(fileName, content, 0, 0, null);
        }
    }

    @Override
    public void onShare() {
    }

    @Override
    public void onMore() {
    }

    /**
     * Empty hooks that subclasses fill in.
     */
    public void onFlowUpdated() {
    }

    public void onStepsUpdated() {
    }

    public void onMembersChanged() {
    }

    public void onBaseObjectUpdated(BinderEntity entity) {
    }

    @Override
    public void onShareDone() {
        getActivity().invalidateOptionsMenu();
        showProgress3();
    }

    @Override
    public void setAddButtonVisible(String binderId, boolean show) {
        addButtonVisible = show;
        if (show) {
            updateInputLayout();
        } else {
            if (inputBar != null) {
                inputBar.setShowKeyboard(false);
            }
        }
    }

    protected int getStepCount() {
        int count = 0;
        if (binderItem != null) {
            Board board = new Board();
            board.setObjectId(binderItem.getObjectId());
            Workflow flow = board.getLastWorkflow();
            if (flow != null) {
                count = flow.getStatus();
            }
        }
        return count;
    }

    /**
     * For feed types 606, 1206 and 1231 with a non-empty reference, opens the first reference
     * object in the attachment viewer for that type. binderItem is cast to the matching entity
     * type.
     */
    private void onAttachmentClick(DecoratedFeed feed) {
        Log.i(TAG, "onAttachmentClick: feed={}", feed);
        if (feed == null) {
            return;
        }
        Feed realFeed = feed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", realFeed);
        if (realFeed == null) {
            return;
        }

        if (realFeed.getType() == 606) {
            if (!realFeed.getTodoReference().isEmpty()) {
                List<BinderEntity> baseObjects = realFeed.getReferenceObjects();
                if (baseObjects != null && !baseObjects.isEmpty()) {
                    BinderEntity baseObject = baseObjects.get(0);
                    if (baseObject != null) {
                        Navigator.navigateToAttachmentsPageViewDefault(getContext(), binder, (WorkflowTask) binderItem, baseObject);
                    }
                }
            }
        } else if (realFeed.getType() == 1206) {
            if (!realFeed.getSignatureReference().isEmpty()) {
                List<BinderEntity> baseObjects = realFeed.getReferenceObjects();
                if (baseObjects != null && !baseObjects.isEmpty()) {
                    BinderEntity baseObject = baseObjects.get(0);
                    if (baseObject != null) {
                        // Assumes the page shows a SignDocument.
                        Navigator.navigateToAttachmentsPageView2(getContext(), binder, (SignDocument) binderItem, baseObject);
                    }
                }
            }
        } else if (realFeed.getType() == 1231) {
            if (!realFeed.getTransactionReference().isEmpty()) {
                List<BinderEntity> baseObjects = realFeed.getReferenceObjects();
                if (baseObjects != null && !baseObjects.isEmpty()) {
                    BinderEntity baseObject = baseObjects.get(0);
                    if (baseObject != null) {
                        Navigator.navigateToAttachmentsPageView5(getContext(), binder, (BinderTransaction) binderItem, baseObject);
                    }
                }
            }
        }
    }

    @Override
    public void showFile(BinderItem item) {
        if (binderFlow != null && item != null && item.getFirstPage() != null && item.getFirstPage().getPageType() == 0) {
            Board board = new Board();
            board.setObjectId(binderFlow.getBoardId());
            Navigator.navigateToPageViewDefault(getActivity(), board, item);
        }
    }

    @Override
    public void showAddedFiles(List<String> possible, List<GroupMembership> added) {
        if (userPicker == null) {
            userPicker = new PingUserAlertsManager(getActivity(), anchorView);
        }
        if (binder != null) {
            userPicker.checkIfNeedShowAlert(binder.getUserBoard(), possible, added, new PingUserAlertsManager.OnBackupUserClickListener() {
                @Override
                public void onBackupUserSelected(UserProfile user) {
                    if (!UserCapUtil.checkBoardUsersFullDefault(getContext(), added.size())) {
                        presenter.deleteItem(user.getUserId());
                    }
                }
            }, false);
        }
    }

    @Override
    public void showSelectedFiles(List<GroupMembership> removed) {
        if (userPicker != null) {
            UserProfile backupUser = userPicker.getBackupUser();
            if (backupUser != null && BoardMeetUtil.containsUser(removed, backupUser)) {
                userPicker.dismiss();
            }
        }
    }

    @Override
    public void showFiles(List<GroupMembership> friendList) {
        MentionUtils.addMembers(mentionAdapter, friendList);
        refreshMentionAdapter();
    }

    @Override
    public void showMembers(List<Bot> bolts) {
        MentionUtils.removeMembers(mentionAdapter, bolts);
        refreshMentionAdapter();
    }

    @Override
    public void showBinder(BinderEntity entity) {
        binderItem = (K) entity;
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        presenter = createBinderPresenter();
        presenter.initBinderObjects(null);
        presenter.setBaseObject(binderItem);
        pageView.setItem(binderItem);
        presenter.setBinderId(binderItem.getObjectId());
        presenter.setReadOnly(getArguments().containsKey("workflow_preview_type"));
        presenter.loadBinder(this);
    }

    @Override
    public void showBinderInfo(Task binder) {
        if (binder != null) {
            binderFlow = binder;
            if (binderItem == null)
                binderItem = (K) binder.getBaseObject();
            this.binder = new Board();
            this.binder.setObjectId(binder.getBoardId());
        }
        if (pageView != null) {
            pageView.setParent(binder);
            pageView.setItem(binderItem);
            pageView.setEnabled(canPostMessages());
            pageView.setActivity(getActivity());
        }
        showProgress3();
        clearList();
        // Whether chat is enabled for the board decides both the header's active state and whether
        // the input is reset.
        boolean enabled = BoardMeetUtil.isEnabledChat(this.binder);
        setRefreshing(enabled);

        if (enabled && shouldShowKeyboard()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setKeyboardVisible(true);
                }
            }, 1000);
        }
    }

    /**
     * Stops playback and unlocks the orientation, except on API level 26, where the unlock is
     * skipped.
     */
    public void resetMessageActions() {
        if (messageActions != null) {
            messageActions.stopPlaying();
        }

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
    }

    protected boolean canForwardMessage() {
        // With no binder yet, it logs a warning and allows forwarding.
        if (binder != null) {
            boolean isHost = presenter.isOwnerDelegate();
            return new ChatPermissions(binder, isHost).canPrint();
        } else {
            Log.w(TAG, "canForwardMessage: invalid binder object!");
            return true;
        }
    }

    protected boolean canPostMessages() {
        // Without a presenter nothing may be posted. The result feeds the menu, header and action
        // row checks.
        if (presenter != null) {
            return presenter.canWrite2();
        }
        return false;
    }

    @Override
    public void hideProgress2() {
        if (dialogCallback != null) {
            MXAlertDialog.dismissAlert(dialogCallback);
        }
    }

    public void showRemindDatePicker(long currentTime) {
        // The earliest selectable date is now or currentTime, whichever is later. The Clear button
        // appears only when currentTime is nonzero. On selection, the presenter gets the start of
        // the chosen day when last is true, and 0 otherwise.
        Calendar start = Calendar.getInstance();
        if (currentTime > start.getTimeInMillis()) {
            start.setTimeInMillis(currentTime);
        }
        new DatePickerDialog.Builder(getActivity())
                .setSelectionMode(1)
                .setAccentColor(ThemeUtils.getThemedColor(getContext(), ColorRes.colorAccent, 0))
                .setPositiveButton(getString(StringRes.update), (View.OnClickListener) null)
                .setNegativeButton(getString(StringRes.cancel), (View.OnClickListener) null)
                .setNeutralButton(currentTime != 0L ? getString(StringRes.clear).toUpperCase(Locale.getDefault()) : null, (View.OnClickListener) null)
                .setTitle(getString(StringRes.set_reminder))
                .setMaxDate(Calendar.getInstance())
                .setMinDate(start)
                .setOnDateSelectedListener(new DatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean last) {
                        long newTime = 0L;
                        if (last) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(year, monthOfYear, dayOfMonth);
                            newTime = TimeUtils.startOfDay(cal.getTimeInMillis());
                        }
                        presenter.onFileSizeSet(newTime);
                    }
                })
                .show();
    }

    @Override
    public void onDelete() {
        dismissDialog();
    }

    /**
     * The item's menu collapses the details when the task cannot be opened; the details close as
     * on delete.
     */
    @Override
    public void onCollapse() {
        dismissDialog();
    }

    @Override
    public void onDismiss() {
        if (getActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(StringRes.flow_closed), StringRes.update, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {
                dismissDialog();
            }
        });
    }

    @Override
    public void onExpandChanged(boolean expanded) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            presenter.logTodoCompleted(expanded);
        }
    }

    /**
     * An item of the flow opens in the page viewer of its binder; subclasses with their own
     * viewers override this.
     */
    @Override
    public void onOpenItem(BinderEntity item) {
        if (binder != null) {
            Navigator.navigateToPageViewDefault(getContext(), binder, item);
        }
    }

    @Override
    public void onActionClick(View view) {
        Intent intent = new Intent(IntentActions.ACTION_OPEN_CHAT);
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder.getUserBoard());
        intent.putExtra("UserBinderVO", Parcels.wrap(vo));
        if (getBinderFeed() != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(getBinderFeed());
            intent.putExtra("BinderFeedVO", Parcels.wrap(feedVO));
        }

        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }


    @Override
    public void onCustomButtonClick(String tag, View clicked) {
        if (DATE_PICKER_DLG.equals(tag)) {
            if (presenter != null) {
                presenter.onLastSeenChanged(0L);
            }
        }
    }


    /**
     * Returns null until a flow is known.
     */
    protected Feed getBinderFeed() {
        if (binderFlow != null) {
            return binderFlow.getBaseObjectFeed();
        }
        return null;
    }

    @Override
    public void setEditMode(boolean isEdit) {
        if (contentView != null) {
            SnackbarUtils.showStringResAtBottom(contentView, isEdit ? StringRes.message_pinned : StringRes.message_unpinned, 0);
        } else {
            Log.w(TAG, "showPinMessage: root view is invalid!");
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSendText(String text) {
        // just return if the input is empty.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.replaceAll(" ", "").replaceAll("\n", ""))) {
            return;
        }
        scrollToEnd = true;
        if (presenter != null) {
            presenter.sendTextMessage(text, MentionUtils.extractMentions(text, mentionAdapter.getItems(), binder.getUserBoard()));
        }
    }

    protected boolean isOwner() {
        // Before binder is known, the host check runs on a Board built from binderItem's id.
        return binder == null ? new Board(binderItem.getObjectId()).getOwner().isHost() : binder.getOwner().isHost();
    }

    /**
     * Returns the last workflow of binder, or of a Board built from binderItem's id, or null when
     * neither is set.
     */
    protected Workflow getCurrentBinder() {
        if (binder != null) {
            return binder.getLastWorkflow();
        }
        return binderItem != null ? new Board(binderItem.getObjectId()).getLastWorkflow() : null;
    }

    /**
     * Shows the remove alert only for a deletable step in a workflow whose status is below 30; at
     * status 30 or above it does nothing. When the workflow has a single step and canInviteUsers
     * is false, an info alert shows instead.
     */
    protected void confirmDeleteStep(int position, WorkflowStep step) {
        Workflow workflow = getCurrentBinder();
        if (workflow != null && WorkflowUtil.canDelete(step)) {
            if (workflow.getStatus() >= 30) {
                return;
            }
            if (!canRemoveLastStep(workflow)) {
                BinderActionUtil.showInfoAlert(requireContext());
                return;
            }
            BinderActionUtil.showRemoveAlert(requireContext(), BinderActionUtil.getStepName(step),
                    (dialog, which) -> onDeleteStepConfirmed(step, workflow, dialog, which));
        }
    }

    /**
     * Repeats the same checks when the user confirms. For a transaction entity, it passes the
     * entity to DocuSignUtil.handleTransaction before asking the presenter to delete the step.
     */
    private void onDeleteStepConfirmed(WorkflowStep step, Workflow workflow, DialogInterface dialog, int which) {
        if (!WorkflowUtil.canDelete(step)) {
            return;
        }
        if (workflow.getStatus() >= 30) {
            return;
        }
        if (!canRemoveLastStep(workflow)) {
            BinderActionUtil.showInfoAlert(requireContext());
            return;
        }
        if (binderItem instanceof BinderTransaction) {
            DocuSignUtil.handleTransaction(null, (BinderTransaction) binderItem);
        }
        presenter.deleteStep(step);
    }

    /**
     * All four must hold: a presenter exists, its onFlowStepAdded check passes, the add-file
     * setting is on and addButtonVisible is true. The add-file setting is true when no controller
     * or handler is cached.
     */
    protected boolean hasAddFileControl() {
        boolean addFile = true;
        ChatController controller = (ChatController)KeyValueCache.getInstance().get(getBinderId(), "ChatController");
        if (controller != null) {
            if (controller.getHandler() != null) {
                addFile = controller.getHandler().isAddFileEnabledValue();
            }
        }
        Log.d(TAG, "hasAddFileControl: hasAddFile={}, mShowAddButton={}", addFile, addButtonVisible);
        return presenter != null && presenter.onFlowStepAdded() && addFile && addButtonVisible;
    }

    /**
     * Subclasses override these two defaults; the base class returns true for emoji and false for
     * attachments.
     */
    protected boolean allowsEmoji() {
        return true;
    }

    protected boolean allowsAttachments() {
        return false;
    }

    @Override
    public void showTitle(String link) {
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getActivity(), url);
        }
    }

    /**
     * Needs binder to be set, since the user board comes from it.
     */
    public List<String> getMentionedUsers(String msg) {
        return MentionUtils.extractMentions(msg, mentionAdapter.getItems(), binder.getUserBoard());
    }

    public MentionAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    /**
     * Refresh the mention adapter, it should be called when the member or bolt list was changed.
     */
    private void refreshMentionAdapter() {
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setSource(presenter.getBinderObject());
        }

        // While the presenter is locked, the adapter is not attached to the input views, though
        // its source was still updated above.
        if (presenter == null || !presenter.isLocked()) {
            if (inputBar != null) {
                inputBar.setMentionAdapter(mentionAdapter);
            }
            if (messageInput != null) {
                messageInput.setAdapter(mentionAdapter);
                // The listener filters the mention list on each query and clears it when the popup
                // shows.
                messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.AutoMentionListener() {
                    @Override
                    public void onQuery(CharSequence text) {
                        if (mentionAdapter != null) {
                            mentionAdapter.getFilter().filter(text.toString());
                        }
                    }

                    @Override
                    public void onShow() {
                        if (mentionAdapter != null) {
                            MentionUtils.clearAdapter(mentionAdapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Only boards marked Acd whose status is not ignored are checked. The office counts as closed
     * only when the app-wide status observable holds 60; a board that is not Acd returns false
     * without reading the status.
     */
    protected boolean isOfficeClosed(Board binder) {
        boolean officeClosed = false;
        if (binder != null && binder.isAcd() && !MepClientInternal.ignoreOfficeStatus((int) binder.getAcdSrStatus())) {
            int officeStatus = ApplicationDelegate.getInstance().getStatusObservable().get();
            Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
            if(officeStatus == 60) {
                officeClosed = true;
            }
        }
        return officeClosed;
    }

    /**
     * Skips a null owner, the current user and deleted users. It also needs the userProfile
     * feature flag and an attached activity.
     */
    public void openUserProfile(GroupMembership owner) {
        if (owner == null || owner.isSelf() || owner.isBoardUserDeleted()) {
            return;
        }
        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.userProfile)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        startActivity(ProfileDetailsActivity.newIntentWithChatFlags(activity, owner, true, true));
    }

    @Override
    public boolean handleBackPressed() {
        if (attachmentController != null && attachmentController.isFileSelectorVisible()) {
            attachmentController.hideFileSelector();
        } else {
            dismissDialog();
        }
        return true;
    }

    /**
     * Missing chat settings count as enabled; otherwise the file-sharing setting decides.
     */
    protected boolean isChatEnabled() {
        return chatSettings == null || chatSettings.isFileSharingEnabled();
    }


    /**
     * Returns true when canInviteUsers holds. Otherwise it returns false only for a workflow with
     * exactly one step: 1 step gives false, 3 steps or an empty list give true.
     */
    private boolean canRemoveLastStep(Workflow workflow) {
        if (MepClientInternal.canInviteUsers()) {
            Log.d(TAG, "canRemoveLastStep: can remove any steps for freemium");
            return true;
        }
        return workflow.getSteps().size() != 1;
    }

}
