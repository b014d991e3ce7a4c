package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ItemDialogFragment;
import com.belrazo.binder.ui.common.MemberProfileView;
import com.belrazo.binder.ui.util.AlertUtil;
import com.belrazo.binder.ui.util.FragmentLauncher;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import audio.AudioItem;
import app.boardlist.ForwardBinderFragment;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import app.kit.ApplicationDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import events.EventDispatcher;
import feature.FeatureToggles;
import helpers.AdapterHelper;
import helpers.FileHelper;
import helpers.LinkHelper;
import helpers.MemberHelper;
import helpers.ViewModelFactories;
import input.InputHelper;
import input.MentionHelper;
import media.MediaCache;
import app.mention2.MentionAdapter;
import app.model.BinderEntity;
import model.BinderFile;
import model.BinderItem;
import model.BinderMember;
import model.BinderObject;
import app.model.Feed;
import model.User;
import app.model.UserBinder;
import app.ui.base.PresenterFragment;
import org.parceler.Parcels;
import app.actionobject.AudioMessagePlayer;
import registry.ControllerRegistry;
import res.Features;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.resource.LoadResult;
import session.Account;
import app.sync.SessionManager;
import theme.ThemeManager;

/**
 * Chat screen of a binder: the feed list, the message input and the panels around them.
 */
public class ChatFragment extends PresenterFragment<ChatPresenter> implements
        ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ApiHelper.FeedActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener,
        InputHelper.InputListener, InputHelperView.InputHelperListener,
        ChatRoutingStatusPanel.RoutingActionListener {

    private ChatController chatController;
    private ChatConfig chatStyle;
    private AudioMessagePlayer attachmentMenu;
    private LinearLayout emojiPanel;
    private LinearLayout moreLayout;
    private CheckableImageButton emojiToggle;
    private View descriptionIndicator;
    private View footerView;
    private View descriptionHeaderView;
    private View descriptionContainer;
    private View statusPanel;
    private MaterialCardView descriptionCard;
    private InputHelperView attachmentHelper;
    private FlexibleRichTextView richTextView;
    private ChatViewModel viewModel;
    private View footerProgress;
    private View headerView;
    private Button toolbarButton;
    private ChatRoutingStatusPanel routingPanel;
    private LinearLayout toolbarLayout;
    private UserBinder binder;
    private EmojiconAutoMentionedTextView messageInput;
    ListView listView;
    private MemberProfileView memberProfileView;
    private LinearLayout bannerLayout;
    private BinderMembersViewModel membersViewModel;
    private Handler uiHandler;
    private String initMessage;
    private ContextThemeWrapper themeContext;
    private AudioItem playingItem;
    private boolean recording;
    private TextView titleText;
    private ItemDialogFragment dialogFragment;
    private LinearLayout titleLayout;
    private TextView subtitleText;
    ChatAdapter chatAdapter;
    private ImageView avatarView;
    private View inputPanel;
    private RelativeLayout avatarLayout;
    private Button retryButton;
    private ProgressBar loadingProgress;
    private boolean dataLoaded;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MentionAdapter mentionAdapter;
    private TextView statusText;
    private Button statusButton;
    private int inputMode = 2;
    private Map<BinderMember, Long> readTimestamps = new HashMap<BinderMember, Long>();
    private Feed editingItem = null;
    private String draftText = null;
    private int lastPosition = 0;
    private boolean isLoadingMore = false;
    private Feed feedItem = null;

    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The share text is removed from the arguments once applied, so a later call does not put
        // it into the input again.
        String shareText = getArguments().getString("extra_open_in_share_text", "");
        if (!TextUtils.isEmpty(shareText)) {
            messageInput.setText(shareText);
            getArguments().remove("extra_open_in_share_text");
        } else {
            UserBinder userBinder = null;
            // The binder argument is removed as soon as it is read, so the storage permission
            // request runs only once per open-in request.
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"));
            if (vo != null) {
                userBinder = vo.toUserBinder();
                getArguments().remove("extra_open_in_binder");
            }
            if (userBinder != null) {
                Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                final UserBinder targetBinder = userBinder;
                // The target binder is captured in a final local so the permission callback acts
                // on the binder that was passed in, even after the argument is gone.
                PermissionHelper.requestStoragePermission(activity, 20150,
                        result -> onOpenInPermissionResult(targetBinder, result));
            }
        }
    }

    public void forwardItem(BinderItem item) {
        if (item != null) {
            ChatPresenter presenter = mPresenter;
            if (presenter != null) {
                presenter.setForwardItem(item);
                Bundle bundle = new Bundle();
                bundle.putInt("page_choice_mode", 1);
                bundle.putBoolean("show_create_binder", FeatureToggles.getInstance().isEnabled(Features.create_binder));
                bundle.putBoolean("show_flow_conversation", false);
                bundle.putBoolean("show_current_binder", false);
                bundle.putInt("action_id", 115);
                FragmentLauncher.showFragment(getActivity(), Navigator.getActivityClass(8),
                        ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
            }
        }
    }

    @Override
    public void onPlayCompleted(AudioItem item) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        playNextAudio(item);
    }

    public void showDescriptionEditor(String description) {
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment != null) {
            // Any existing editor is removed in the same transaction, so only one description
            // editor is ever shown.
            transaction.remove(fragment);
        }
        // The editor is put on the back stack, so Back dismisses it and returns to the chat.
        transaction.addToBackStack(null);
        DescriptionEditorFragment editor = DescriptionEditorFragment.newInstance(description);
        editor.setPresenter(mPresenter);
        editor.show(transaction, "descriptionEditor");
    }

    public void toggleToolbar() {
        Button button = toolbarButton;
        if (button != null) {
            showToolbar(!button.isSelected());
        }
    }

    @Override
    public void onActionSelected(View view) {
        InputHelperView helperView = attachmentHelper;
        if (helperView != null) {
            helperView.hide();
        }
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            presenter.handleAction(view);
        }
    }

    @Override
    public void onMoreActionsClick(View view) {
        ChatController controller = chatController;
        if (controller != null && controller.getActionListener() != null) {
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The view carries this fragment as its tag so the action listener can reach the chat
            // screen.
            view.setTag(this);
            // The binder is rebuilt from the arguments on each click rather than taken from the
            // binder field.
            chatController.getActionListener().onAction(view, vo.toUserBinder());
        }
    }

    @Override
    public Context getContext() {
        ContextThemeWrapper themeContext = this.themeContext;
        if (themeContext != null) {
            return themeContext;
        }
        return super.getContext();
    }

    public void updateAudioProgress(Feed feed) {
        ProgressBar progressBar;
        if (listView != null) {
            ChatAdapter adapter = this.chatAdapter;
            if (adapter != null) {
                int position = adapter.getPositionById(feed.getId());
                // Only rows between the first and last visible positions have child views.
                // Anything outside that range has no progress bar to update.
                if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
                    ListView view = listView;
                    // The child index is relative to the first visible row. For example, position
                    // 12 with first visible 9 is child 3.
                    ApiHelper.AudioHolder holder = (ApiHelper.AudioHolder) view
                            .getChildAt(position - view.getFirstVisiblePosition()).getTag(Ids.tag_audio_holder);
                    if (holder != null) {
                        progressBar = holder.progressBar;
                    } else {
                        progressBar = null;
                    }
                } else {
                    progressBar = null;
                }
            } else {
                progressBar = null;
            }
        } else {
            progressBar = null;
        }
        // Only touch the bar while it still belongs to this feed
        if (progressBar != null && ((AudioItem) progressBar.getTag()).getFeed() == feed) {
            // Progress is cast to int for the bar. A fractional part is dropped.
            progressBar.setProgress((int) feed.getProgress());
        }
    }

    @Override
    public void onJumpToSequence(long sequence) {
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            presenter.jumpToSequence(sequence);
        }
    }

    @Override
    public void sendInitMessage() {
        Log.d("ChatFragment", "sendInitMessage: ");
        if (!TextUtils.isEmpty(initMessage) && SessionManager.getInstance().getCurrentAccount().canSendMessages()) {
            Log.d("ChatFragment", "refreshSendChatUI: send init message");
            sendMessage(initMessage, false);
            // The init message is cleared after sending so it goes out only once. It waits while
            // the account cannot send messages.
            initMessage = null;
        }
    }

    @Override
    public void hideLoadingFooter() {
        View view = footerProgress;
        if (view != null) {
            // 8 is View.GONE, so the footer takes no space while hidden.
            view.setVisibility(8);
        }
    }

    @Override
    public void onRefreshCompleted() {
        swipeRefreshLayout.setRefreshing(false);
        // onRefreshSettled runs one second after the spinner stops. The scroll to the target feed
        // below happens right away.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ChatFragment.this.onRefreshSettled();
            }
        }, 1000L);
        // feedItem may be null when the chat was not opened at a specific feed.
        scrollToFeed(feedItem, false);
    }

    @Override
    public void openUrl(String url, String name, BinderFile file) {
        LinkHelper.openUrl(getActivity(), Uri.parse(url.toString()), name);
        FileHelper.markViewed(file);
    }

    @Override
    public void refreshSendChatUI(boolean canWrite, boolean inactive, boolean isPending, boolean hideAction) {
        Log.d("ChatFragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", Boolean.valueOf(canWrite),
                Boolean.valueOf(inactive), Boolean.valueOf(isPending));
        boolean isWorkflow = binder.isWorkflow();
        int hiddenVisibility = 8;
        // Status 40 and 30 lock the conversation with a centered notice
        if (isWorkflow && binder.isCompleted() && (binder.getStatus() == 40L || binder.getStatus() == 30L)) {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(0);
            }
            TextView text = statusText;
            if (text != null) {
                // Gravity 17 centres the notice. The pending-approval branch below uses 16, which
                // centres it vertically only.
                text.setGravity(17);
                long status = binder.getStatus();
                // Only statuses 40 and 30 reach this branch, so any status other than 40 shows the
                // closed notice.
                statusText.setText(status == 40L ? ApplicationDelegate.getString(Strings.conversation_ended)
                        : ApplicationDelegate.getString(Strings.conversation_closed));
            }
            Button button = this.statusButton;
            if (button != null) {
                button.setVisibility(8);
            }
            View panel = this.inputPanel;
            if (panel != null) {
                panel.setVisibility(8);
            }
        } else if (!inactive && !isPending) {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(8);
            }
            if (this.inputPanel != null) {
                Account account = SessionManager.getInstance().getCurrentAccount();
                // The input stays visible only when the user can write and the account can either
                // upload or send messages.
                boolean showInput = canWrite && (account.canUpload() || account.canSendMessages());
                this.inputPanel.setVisibility(showInput ? 0 : 8);
            }
        } else {
            View view = statusPanel;
            if (view != null) {
                view.setVisibility(0);
            }
            if (inactive) {
                TextView text = statusText;
                if (text != null) {
                    text.setGravity(17);
                    statusText.setText(ApplicationDelegate.getString(Strings.conversation_inactive));
                }
                Button button = this.statusButton;
                if (button != null) {
                    button.setVisibility(8);
                }
            } else {
                TextView text = statusText;
                if (text != null) {
                    text.setGravity(16);
                    statusText.setText(ApplicationDelegate.getString(
                            binder.isOwner() ? Strings.pending_approval_owner : Strings.pending_approval));
                }
                Button button = this.statusButton;
                if (button != null) {
                    // The pending-approval action button is shown unless the caller asks to hide
                    // it.
                    button.setVisibility(hideAction ? 8 : 0);
                }
            }
            View panel = this.inputPanel;
            if (panel != null) {
                panel.setVisibility(8);
            }
        }
        LinearLayout layout = toolbarLayout;
        boolean toolbarShown;
        if (layout != null) {
            // The toolbar's shown state is kept across refreshes. It is hidden when writing is no
            // longer allowed, but never opened here if it was closed.
            toolbarShown = layout.getVisibility() == 0;
            if (toolbarShown) {
                toolbarLayout.setVisibility(canWrite ? 0 : hiddenVisibility);
            }
        } else {
            toolbarShown = false;
        }
        Button button = toolbarButton;
        if (button != null) {
            // The button is re-enabled every time, and showToolbar is called with the preserved
            // state, so the button and the layout stay in step.
            button.setEnabled(true);
            showToolbar(toolbarShown);
        }
        // Losing write access drops any message edit in progress.
        if (!canWrite) {
            exitEditMode();
        }
        // The input state is recomputed last, after the panels above have set their visibility.
        updateInputState(false);
    }

    @Override
    public void confirmRemove(BinderEntity entity) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(Strings.confirm_title).setMessage(Strings.confirm_message);
        builder.setNegativeButton(Strings.cancel, null).setPositiveButton(Strings.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        ChatFragment.this.mPresenter.remove(entity);
                    }
                }).show();
    }

    @Override
    public void showDescriptionHeader(BinderObject binderObject) {
        // The description card is inflated and added as a list header only when descriptions are
        // enabled for this presenter.
        if (mPresenter.isDescriptionEnabled()) {
            View view = descriptionHeaderView = LayoutInflater.from(requireContext())
                    .inflate(Layouts.chat_description_header, null);
            listView.addHeaderView(view);
            descriptionContainer = descriptionHeaderView.findViewById(Ids.description_container);
            descriptionCard = (MaterialCardView) descriptionHeaderView.findViewById(Ids.description_card);
            richTextView = (FlexibleRichTextView) descriptionHeaderView.findViewById(Ids.description_text);
            // A colour of 0 in the chat config means unset, so the theme's primary colour is used
            // instead. The text colour is left as it is in the same case.
            descriptionCard.setCardBackgroundColor(chatStyle.getDescriptionBackgroundColor() == 0
                    ? ThemeManager.getInstance().getPrimaryColor() : chatStyle.getDescriptionBackgroundColor());
            if (chatStyle.getDescriptionTextColor() != 0) {
                richTextView.setTextColor(chatStyle.getDescriptionTextColor());
            }
            richTextView.setText(binderObject.getDescription());
        }
    }

    @Override
    public void onBinderObjectUpdated(BinderObject binderObject, boolean changed) {
        if (binderObject != null) {
            View view = descriptionIndicator;
            if (view != null) {
                view.setVisibility(binderObject.hasDescription() ? 0 : 8);
            }
            // Without a description, the routing panel and the presenter refresh below are skipped
            // too.
            if (!binderObject.hasDescription()) {
                return;
            }
            if (!mPresenter.isDescriptionEnabled()) {
                ListView list = listView;
                // When descriptions are disabled, a plain header is added only if the list has
                // none yet. The inflated header is reused on later calls.
                if (list != null && list.getHeaderViewsCount() < 1) {
                    if (headerView == null) {
                        headerView = LayoutInflater.from(requireContext()).inflate(Layouts.chat_list_header, null);
                    }
                    listView.addHeaderView(headerView);
                }
            } else {
                View container = descriptionContainer;
                // An existing description container that was hidden becomes visible again once the
                // object has a description.
                if (container != null && container.getVisibility() != 0) {
                    descriptionContainer.setVisibility(0);
                }
            }
        }
        ChatRoutingStatusPanel panel = routingPanel;
        if (panel != null) {
            panel.update(binderObject, changed);
        }
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            presenter.refreshBinderObject();
        }
    }

    @Override
    public void notifyItemsUpdated(List<Feed> items) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", items);
        if (this.chatAdapter == null) {
            return;
        }
        boolean needsRefresh = false;
        for (Feed feed : items) {
            // The open item dialog is checked against every updated feed. It is matched by both
            // object id and item id.
            if (dialogFragment != null && dialogFragment.isAdded()) {
                Bundle arguments = dialogFragment.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                // Close the dialog of an item that was just deleted
                if (feed.isDeleted() && feed.getObjectId().equals(objectId) && feed.getId().equals(itemId)) {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
            }
            // Audio feeds only move their progress bar, without redrawing the list
            if (!feed.isDeleted() && feed.getType() == 10) {
                updateAudioProgress(feed);
                continue;
            }
            needsRefresh = true;
        }
        // The adapter is updated once, after the loop, with the whole list, including any audio
        // feeds. This happens only if at least one feed needed a redraw.
        if (needsRefresh) {
            this.chatAdapter.updateItems(items);
            ChatAdapter adapter = this.chatAdapter;
            // Sorting runs only when the adapter flagged that its order is stale, before the
            // data-set change is announced.
            if (adapter.sortPending) {
                adapter.sort();
            }
            this.chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        Fragment fragment = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (fragment instanceof DescriptionEditorFragment) {
            ((DescriptionEditorFragment) fragment).setPresenter(mPresenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK. The helper gets 200 when the result reports success and 0
        // otherwise, then redraws.
        if (requestCode == 141 && resultCode == -1) {
            InputHelperView helperView = attachmentHelper;
            if (helperView != null) {
                helperView.setResult(intent.getBooleanExtra("isSuccess", false) ? 200 : 0);
                attachmentHelper.refresh();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == Ids.btn_cancel_edit) {
            exitEditMode();
        } else if (id == Ids.btn_send) {
            AutoCompleteTextView input = messageInput;
            String text;
            if (input != null) {
                text = input.getText().toString();
            } else {
                text = "";
            }
            // Input that is empty or only whitespace sends nothing and leaves edit mode untouched.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // An edit that leaves the text unchanged is just cancelled
            if (messageInput != null && TextUtils.equals(text, draftText)) {
                exitEditMode();
                return;
            }
            // The message is sent before the editing item and draft are cleared, because sending
            // may still need them.
            sendMessage(null, true);
            updateEditing(false);
            updateInputState(false);
            editingItem = null;
            draftText = null;
            ((InputMethodManager) getActivity().getSystemService("input_method"))
                    .hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == Ids.btn_attach) {
            onAttachClicked();
        } else if (id == Ids.btn_voice) {
            onVoiceClicked();
        } else if (id == Ids.btn_more) {
            onMoreClicked();
        } else if (id == Ids.input_message) {
            if (emojiPanel != null) {
                CheckableImageButton button = emojiToggle;
                if (button != null && button.isChecked()) {
                    emojiToggle.setChecked(false);
                    emojiPanel.setVisibility(8);
                }
            }
            // The toolbar layout is hidden while the button stays selected. showToolbar(false)
            // then resets the button state.
            if (toolbarButton.isSelected()) {
                toolbarLayout.setVisibility(8);
            }
            showToolbar(false);
        } else if (id == Ids.btn_jump) {
            onJumpClicked();
        } else if (id == Ids.btn_close_banner) {
            LinearLayout layout = bannerLayout;
            if (layout != null) {
                layout.setVisibility(8);
            }
            // The banner choice goes to the presenter as well as the view, so closing it lasts
            // beyond this layout.
            mPresenter.setBannerEnabled(false);
            setBannerShown(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d("ChatFragment", "onCreate()");
        super.onCreate(bundle);
        // The member profile key is reset each time the screen is created.
        MemberProfileView.currentKey = "";
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        mPresenter = new ChatPresenterImpl();
        UserBinder userBinder = binder = vo.toUserBinder();
        mPresenter.setUserBinder(userBinder);
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(binder.getBinderId());
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatViewModel.initialState(binderObject));
        // The chat view model is scoped to the activity, so it outlives this fragment and is
        // shared with other fragments of the same activity.
        viewModel = new ViewModelProvider(requireActivity(), factory).get(ChatViewModel.class);
        viewModel.load();
        // The unread count starts at zero for every new chat screen.
        viewModel.getUnreadCount().setValue(0);
        dataLoaded = false;
        // After recreation, the saved input mode is restored and the init message is not read
        // again, so it is never resent. 2 is the default mode.
        if (bundle != null) {
            inputMode = bundle.getInt("chat_option", 2);
        } else {
            inputMode = 2;
            initMessage = super.getArguments().getString("message");
            Log.d("ChatFragment", "onCreate: mInitMessage={}", initMessage);
        }
        mentionAdapter = new MentionAdapter<>(getActivity(), new ArrayList<>());
        mentionAdapter.setUserBinder(binder);
        ChatController controller = (ChatController) ControllerRegistry.getInstance()
                .getController(getControllerKey(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatStyle = controller.getChatConfig();
        }
        // The start point has a set precedence: a given feed comes first, then a sequence type
        // together with a sequence, and only otherwise the binder's last stored position.
        if (super.getArguments().containsKey("BinderFeedVO")) {
            Feed feed = feedItem = ((BinderFeedVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFeedVO")))
                    .toBinderFeed();
            mPresenter.loadFromSequence(null, feed.getSequence());
        } else if (super.getArguments().containsKey("sequence_type")
                && super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long sequence = super.getArguments().getLong("entity_sequence");
            mPresenter.loadFromSequence(sequenceType, sequence);
        } else {
            // lastPosition is used only when no explicit start sequence was given.
            lastPosition = getCurrentUserBinder().getLastPosition();
        }
        // Registration is paired with the unregister in onDestroy.
        EventDispatcher.getDefault().register(this);
        membersViewModel = new ViewModelProvider(this,
                ViewModelFactories.create(ApplicationDelegate.getInstance().getUserBinderManager()))
                .get(BinderMembersViewModel.class);
        // The members view model is scoped to this fragment, unlike the chat view model.
        membersViewModel.setBinderId(binder.getBinderId());
        Log.d("ChatFragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // The controller is looked up again here in case it was not yet registered during
        // onCreate.
        if (chatController == null) {
            ChatController controller = (ChatController) ControllerRegistry.getInstance()
                    .getController(getControllerKey(), "ChatController");
            chatController = controller;
            if (controller != null) {
                chatStyle = controller.getChatConfig();
            }
        }
        // Once this themed context exists, getContext returns it, so views and dialogs created
        // afterwards use the chat theme.
        themeContext = new ContextThemeWrapper(super.getContext(),
                ThemeManager.getInstance().getThemeResId(super.getContext()));
        LayoutInflater themedInflater = inflater.cloneInContext(themeContext);
        rootView = themedInflater.inflate(Layouts.fragment_chat, group, false);
        // The footer is inflated with no parent so it can later be attached to the list as a
        // footer view.
        footerView = themedInflater.inflate(Layouts.chat_list_footer, null);
        footerProgress = footerView.findViewById(Ids.footer_progress);
        return rootView;
    }

    @Override
    public void onDestroy() {
        ChatAdapter adapter = this.chatAdapter;
        if (adapter != null) {
            // The adapter is unregistered and its playback stopped before it is released and
            // dropped.
            AdapterHelper.unregister(adapter);
            this.chatAdapter.stopPlayback();
            this.chatAdapter.release();
            this.chatAdapter = null;
        }
        feedItem = null;
        MediaCache.getInstance().clear();
        AudioMessagePlayer audioPlayer = attachmentMenu;
        if (audioPlayer != null) {
            audioPlayer.release();
            attachmentMenu = null;
        }
        // The handler callbacks and the read-timestamp map are cleared under this fragment's lock.
        synchronized (this) {
            Handler handler = uiHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            Map<BinderMember, Long> map = readTimestamps;
            if (map != null) {
                map.clear();
            }
        }
        dialogFragment = null;
        EventDispatcher.getDefault().unregister(this);
        ChatRoutingStatusPanel panel = routingPanel;
        if (panel != null) {
            panel.destroy();
        }
        // super.onDestroy runs last, after all listeners and players are released.
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            UserBinder userBinder = binder;
            if (userBinder != null) {
                // The presenter is told whether unread messages remain when the view goes away.
                presenter.onViewDestroyed(userBinder.getUnreadCount() > 0L);
            }
        }
        ApplicationDelegate.getInstance().getPreferences().removeListener(settingsCallback);
        ChatRoutingStatusPanel panel = routingPanel;
        if (panel != null) {
            panel.detach();
        }
        super.onDestroyView();
        // Only timer message 2 is removed here. Message 0 belongs to recording and is cleared in
        // onPause.
        Handler handler = timerHandler;
        if (handler != null) {
            handler.removeMessages(2);
        }
        cleanupInput();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view.getId() == Ids.input_message && hasFocus) {
            // Posting delays the jump until the list has laid out, then selects the last item.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (ChatFragment.this.chatAdapter != null) {
                        ChatFragment.this.listView.setSelection(ChatFragment.this.chatAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            presenter.setActive(false);
        }
        AudioMessagePlayer audioPlayer = attachmentMenu;
        // Playback stops when the screen pauses, so audio does not keep playing in the background.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            stopAudio();
        }
        // An active recording is stopped on pause, and its pending timer message 0 is dropped.
        if (recording) {
            stopRecording();
            Handler handler = timerHandler;
            if (handler != null) {
                handler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
        ChatPresenter presenter = mPresenter;
        if (presenter != null) {
            presenter.setActive(true);
        }
        Log.d("ChatFragment", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Button button = toolbarButton;
        if (button != null) {
            // The toolbar state is saved under "ToolbarState".
            bundle.putBoolean("ToolbarState", button.isSelected());
        }
        // The input mode saved here is what onCreate restores from "chat_option".
        bundle.putInt("chat_option", inputMode);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observers are tied to this fragment's lifecycle. A failed request hides the progress
        // and shows a generic error.
        membersViewModel.getRequestState().observe(this, new Observer<LoadResult<Boolean>>() {
            @Override
            public void onChanged(LoadResult<Boolean> result) {
                LoadResult.Status status = result.getStatus();
                if (status == LoadResult.Status.REQUESTING) {
                    ChatFragment.this.showProgress();
                } else if (status == LoadResult.Status.COMPLETED) {
                    ChatFragment.this.hideProgress();
                } else if (status == LoadResult.Status.FAILED) {
                    ChatFragment.this.hideProgress();
                    AlertUtil.showError(ChatFragment.this.getActivity(), null);
                }
            }
        });
        membersViewModel.getMembers().observe(this, new Observer<List<BinderMember>>() {
            @Override
            public void onChanged(List<BinderMember> members) {
                if (ChatFragment.this.memberProfileView != null) {
                    User user = ChatFragment.this.memberProfileView.getUser();
                    // Close the profile of a user who is among the changed members
                    if (user != null && MemberHelper.contains(members, user)) {
                        ChatFragment.this.memberProfileView.dismiss();
                    }
                }
            }
        });
    }
}
