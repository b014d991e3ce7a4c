package com.belrazo.binder.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.TimerDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.actionobject.AudioMessagePlayer;
import app.ui.base.PresenterFragment;
import app.chatconfig.ChatConfig;
import app.meet.config.MeetFeatureConfig;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import insets.WindowInsetsUtils;
import app.invite.ui.InviteActionView;
import app.kit.ApplicationDelegate;
import app.meet.ui.OptionAdapter;
import mention.InputHelper;
import mention.MentionHelper;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.ColorRes;
import res.ColorValues;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.richtext.ContentItem;
import app.mention2.MentionAdapter;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import utils.BinderUtils;
import app.util4.DateTimeUtils;

public class ChatFragment extends PresenterFragment<ChatPresenter>
        implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener, View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener,
        InputHelper.InputListener, ActionStatusController.ActionListener,
        ChatRoutingStatusPanel.RoutingActionListener {
    /**
     * Movement threshold in pixels: once a drag passes 20 px on either axis since ACTION_DOWN, the
     * gesture counts as a scroll.
     */
    private static int TOUCH_SLOP = 20;
    private ChatConfig chatStyle;
    private LinearLayout backgroundLayout;
    private LinearLayout emojiPanel;
    private CheckableImageButton emojiToggle;
    private Button sendButton;
    private View emptyView;
    private View routingPanelView;
    private View footerView;
    private ImageView infoIcon;
    private View headerView;
    private View bottomContainer;
    private ActionStatusController attachmentHelper;
    private FlexibleRichTextView descriptionView;
    private ChatFeedViewModel binderViewModel;
    private View loadingView;
    private Button panelToggleButton;
    private MaterialButton sendMaterialButton;
    private ChatRoutingStatusPanel acdBanner;
    private LinearLayout actionsLayout;
    private UserBinder binder;
    private EmojiconAutoMentionedTextView messageInput;
    ListView listView;
    private LinearLayout bottomBar;
    private LinearLayout searchBar;
    private TextView bottomBarTitle;
    private TextView statusText;
    private TextView bottomBarMessage;
    private Handler uiHandler;
    private View anchorView;
    private DecoratedFeed pendingItem;
    private boolean recording;
    private View cancelView;
    private View hintView;
    private TextView hintText;
    private FlexibleRichTextView richTextView;
    private LinearLayout newMessagesLayout;
    private TextView errorText;
    private LinearLayout selectionBar;
    private MentionAdapter mentionAdapter;
    private float startX;
    private LinearLayout contentLayout;
    private TextView titleText;
    private float startY;
    private RelativeLayout bannerLayout;
    private TextView subtitleText;
    private boolean autoScroll;
    ChatFeedAdapter chatAdapter;
    private ImageView avatarView;
    private View emptyStateView;
    private RelativeLayout avatarLayout;
    private boolean isRecordingNow;
    private Button retryButton;
    private ProgressBar progressBar;
    private TextView previewText;
    private SwipeRefreshLayout refreshLayout;
    private OptionAdapter optionAdapter;
    private MXActionBanner actionBanner;
    private InviteActionView actionHandler;
    private MXBinderArchiveBanner archiveBanner;
    private Button holdToTalkButton;
    private TextView bottomTitleText;
    private View dimView;
    private Button actionButton;
    private TimerDialog recordingPopup;
    private Map<GroupMembership, Long> readTimestamps = new HashMap<GroupMembership, Long>();
    private int horizontalPadding = 0;
    private int lastPosition = 0;
    private boolean canSend = false;
    private boolean hasPendingEdit = false;
    private boolean needsScrollToTop = false;
    private boolean canceled = false;
    private int accentColor = 0;

    /**
     * Tracks whether the current gesture on the list has turned into a drag, and sets autoScroll
     * to true once it has. The event is always passed back to the view, so the list's own
     * scrolling and clicks still work.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Each new gesture starts from a clean state and records its origin for the slop check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            autoScroll = false;
            startX = event.getX();
            startY = event.getY();
        }

        // Only checked until the threshold is first crossed; after that the flag stays set until
        // ACTION_UP or the next ACTION_DOWN. For example, starting at (100, 100) and moving to
        // (100, 125) gives corY = 25, which exceeds 20.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !autoScroll) {
            final float corX = Math.abs(event.getX() - startX);
            final float corY = Math.abs(event.getY() - startY);
            if ((corX > TOUCH_SLOP || corY > TOUCH_SLOP)) {
                autoScroll = true;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            autoScroll = false;
        }

        return v.onTouchEvent(event);
    }

    /**
     * Looks up and wires every chat view. Several steps depend on order: the stub layout must be
     * chosen before inflate(), fields such as footerView, loadingView, messageInput,
     * sendMaterialButton and hintView must already be set when they are used, and the presenter
     * attaches last, after the views it drives exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to 0 when the theme defines no accent. Several backgrounds and the refresh
        // spinner below use this value.
        accentColor = ThemeUtils.getColor(getContext(), ColorRes.m, 0);
        backgroundLayout = (LinearLayout) view.findViewById(IdRes.ii);

        // A background color of 0 means "not configured", so the layout keeps its default
        // background.
        if (chatStyle != null && chatStyle.getChatBackgroundColor() != 0) {
            backgroundLayout.setBackgroundColor(chatStyle.getChatBackgroundColor());
        }

        ViewStub emptyViewStub = (ViewStub) view.findViewById(IdRes.j5);
        int layout = LayoutRes.E4;
        // A ViewStub layout can only be changed before inflate(); the classic input style gets its
        // own layout.
        if (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
            layout = LayoutRes.F4;
        }
        emptyViewStub.setLayoutResource(layout);
        View rootView = emptyViewStub.inflate();
        bottomContainer = view.findViewById(IdRes.Lj);
        bottomTitleText = (TextView) view.findViewById(IdRes.nB);
        actionButton = (Button) view.findViewById(IdRes.tg);
        actionButton.setOnClickListener(this);
        bannerLayout = (RelativeLayout) rootView.findViewById(IdRes.Ck);
        contentLayout = (LinearLayout) rootView.findViewById(IdRes.ak);
        emptyStateView = rootView.findViewById(IdRes.hi);
        emptyStateView.setVisibility(View.GONE);
        cancelView = rootView.findViewById(IdRes.Bi);
        cancelView.setVisibility(View.GONE);
        // This is the id of a clicked view that has no field, so onClick must match it by id.
        rootView.findViewById(IdRes.Fz).setOnClickListener(this);
        sendButton = (Button) rootView.findViewById(IdRes.HD);
        sendButton.setOnClickListener(this);
        listView = (ListView) view.findViewById(IdRes.al);
        listView.setOnTouchListener(this);
        // Rows that scroll off screen drop their Glide request, so a reused row cannot later show
        // the previous row's image.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // release the image held by Glide for the recycled row
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
                if (holder != null && holder.editIcon != null) {
                    Glide.with(ApplicationDelegate.getContext())
                            .clear(holder.editIcon);
                }
            }
        });
        listView.addFooterView(footerView);
        loadingView.setVisibility(View.GONE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                boolean visible;
                int firstVisibleItem = listView.getFirstVisiblePosition();
                int lastVisibleItem = listView.getLastVisiblePosition();
                // As soon as the user drags the list, the keyboard, the attachment panel and the
                // emoji panel all close. Calling performClick() reuses the toggles' own close path
                // instead of duplicating it. The floating date preview is shown only while
                // dragging.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    clearInputFocus();

                    if (panelToggleButton != null && panelToggleButton.isSelected()) {
                        panelToggleButton.performClick();
                    }

                    previewText.setVisibility(View.VISIBLE);
                    if (emojiToggle != null && emojiToggle.isChecked()) {
                        emojiToggle.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // hide the "new messages" prompt once the marker is in the visible range
                    int index = chatAdapter.indexOfMarker();
                    visible = listView != null && index >= firstVisibleItem && index <= lastVisibleItem;
                    if (newMessagesLayout != null && visible) {
                        newMessagesLayout.setVisibility(View.GONE);
                        canSend = true;
                    }

                    previewText.setVisibility(View.GONE);
                    // Reaching the last position counts as having read to the bottom: read-only
                    // mode is cleared and the tab is hidden.
                    if (lastVisibleItem == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.setReadOnly(false);
                        }
                        setTabVisible(false, 0);
                    }
                }
                // The preview shows the creation time of the topmost visible item and is refreshed
                // on every state change.
                DecoratedFeed item = (DecoratedFeed) chatAdapter.getItem(firstVisibleItem);
                if (item != null) {
                    previewText.setText(DateTimeUtils.formatDateTime(item.getFeed().getCreatedTime()));
                }
            }
        });
        listView.setDivider(null);

        chatAdapter = new ChatFeedAdapter(getContext(), (ChatItemFormatter) presenter);
        chatAdapter.setActionListener(this);

        listView.setAdapter(chatAdapter);

        actionsLayout = (LinearLayout) view.findViewById(IdRes.gi);
        emojiPanel = (LinearLayout) view.findViewById(IdRes.Gi);
        emojiToggle = (CheckableImageButton) rootView.findViewById(IdRes.zf);
        // A ChatConfig, when present, overrides the global feature toggle for the emoji button.
        boolean isEmojiEnable = FeatureToggles.getInstance().isEnabled(FeatureFlags.B);
        if (chatStyle != null) {
            isEmojiEnable = chatStyle.isEmojiEnabled();
        }
        if (isEmojiEnable) {
            emojiToggle.setVisibility(View.VISIBLE);
        }
        emojiToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateEmojiPanel();
            }
        });
        // Set up the action fragment and control bar before any input state is read, because the
        // send, retry and hint logic below uses their views.
        setupActionFragment(savedInstanceState);
        initActionFragment(savedInstanceState);
        setupControlBar(rootView, savedInstanceState);
        recording = false;
        pendingItem = null;
        if (AndroidUtils.isNotTablet(getHostActivity())) {
            progressBar = (ProgressBar) view.findViewById(IdRes.hp);
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(IdRes.lu);
        checkBox.setVisibility(View.GONE);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    showChatMode();
                } else {
                    showNoneMode();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(IdRes.ls);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh is handed to timerHandler as message 2 instead of being done
                // inline.
                timerHandler.sendEmptyMessage(2);
            }
        });
        refreshLayout.setColorSchemeColors(accentColor);

        retryButton = (Button) rootView.findViewById(IdRes.h4);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(null, false);
            }
        });
        // Without voice notes, the retry button's visibility depends on chat permission, and
        // contentLayout loses its margins. When the manager is absent, chat is assumed allowed.
        if (!canStartVoiceNote()) {
            boolean canSend = true;
            if (SessionManager.getInstance().getMessageManager() != null) {
                canSend = SessionManager.getInstance().getMessageManager()
                        .canChat();
            }
            if (getPageStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    || (getPageStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    && !canSendMessage())) {
                retryButton.setVisibility(canSend ? View.VISIBLE : View.GONE);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        bindTextOrVoiceButton(rootView, true);

        updateInputHint();
        // The draft is loaded only on a fresh creation. After a state restore, the input already
        // holds its saved text.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        newMessagesLayout = (LinearLayout) view.findViewById(IdRes.iG);
        anchorView = view.findViewById(IdRes.Iu);
        GradientDrawable drawable = (GradientDrawable) newMessagesLayout.getBackground();
        // Both pill backgrounds use the theme accent only when FeatureFlags.l is on, otherwise a
        // fixed color. The drawable is mutated in place, so it must be a GradientDrawable.
        drawable.setColor(FeatureToggles.getInstance().isEnabled(FeatureFlags.l) ? accentColor :
                ApplicationDelegate.getColor(ColorValues.z));
        hintText = (TextView) view.findViewById(IdRes.hG);
        newMessagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The jump offset adds up every bottom overlay that is currently shown, plus 16
                // dp, so the marker row lands just above them and is not hidden. For example, a
                // 120 px bar plus 48 px of padding gives an offset of 168.
                final int paddingBottom = UiUtils.dpToPx(getHostActivity(), 16.0F);
                int bottomHeight = 0;
                if (hintView.isShown()) {
                    bottomHeight += hintView.getHeight();
                }
                if (emptyView.isShown()) {
                    bottomHeight += emptyView.getHeight();
                }
                if (actionBanner.isShown()) {
                    bottomHeight += actionBanner.getHeight();
                }
                if (bottomBar.isShown()) {
                    bottomHeight += bottomBar.getHeight();
                }
                if (routingPanelView.isShown()) {
                    bottomHeight += routingPanelView.getHeight();
                }
                if (chatAdapter != null) {
                    final int position = chatAdapter.indexOfMarker();
                    if (position != -1) {
                        final int offsetPx = bottomHeight + paddingBottom;
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                // ListView positions include header views, so the adapter index is
                                // shifted by the header count. Running it in post() lets a pending
                                // layout finish first.
                                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), offsetPx);
                            }
                        });
                    } else {
                        // With no marker, the list either scrolls near the top when lastPosition
                        // is below the current total, or asks the presenter to refresh the unread
                        // badge.
                        needsScrollToTop = true;
                        if (lastPosition - getTotalItemCount() < 0) {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(0, 50);
                                }
                            });
                        } else {
                            if (presenter != null) {
                                presenter.updateUnreadBadge(true, null, false);
                            }
                        }
                    }
                }
                // Tapping always hides the prompt, whether or not a jump took place.
                newMessagesLayout.setVisibility(View.GONE);
                canSend = true;
            }
        });
        selectionBar = (LinearLayout) view.findViewById(IdRes.Gn);
        GradientDrawable bgDrawable = (GradientDrawable) selectionBar.getBackground();
        bgDrawable.setColor(FeatureToggles.getInstance().isEnabled(FeatureFlags.l) ? accentColor :
                ApplicationDelegate.getColor(ColorValues.z));
        errorText = (TextView) view.findViewById(IdRes.Fn);
        selectionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the selection bar leaves search and selection mode entirely: it clears
                // the query and the selected items, then hides the tab.
                canceled = true;
                if (presenter != null) {
                    presenter.setSearchQuery(null, null);
                    presenter.clearSelection();
                }

                setTabVisible(false, 0);
            }
        });
        listView.setPadding(0, 0, 0, 48);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int padding = 0;
                int width = right - left;
                // wide layouts get a 10% horizontal padding on both sides
                if (width > UiUtils.dpToPx(getHostActivity(), 600.0F)) {
                    padding = width * 10 / 100;
                }
                // Returns early when nothing changed. setPadding triggers another layout, so
                // without this check the listener would loop.
                if (horizontalPadding == padding) {
                    return;
                }
                listView.setPadding(padding, listView.getPaddingTop(), padding, listView.getPaddingBottom());
                // Rows are rebound after the padding change so they can measure against the new
                // width. This is posted so it runs outside the current layout pass.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                    }
                });
                horizontalPadding = padding;
            }
        });
        searchBar = (LinearLayout) view.findViewById(IdRes.TF);
        statusText = (TextView) view.findViewById(IdRes.UF);
        // Runs on the main looper. Message 1 shows the members in msg.obj in the status bar; an
        // arg1 of 2 means they are being added. Message 2 hides the bar and forgets every member.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1: update the members shown in the status bar, 2: hide the bar and clear them
                switch (msg.what) {
                    case 1:
                        List<GroupMembership> readUserList = (ArrayList<GroupMembership>) msg.obj;
                        long timestamp = System.currentTimeMillis();
                        Bundle bundle = msg.getData();
                        if (bundle != null && bundle.containsKey("chat_feed_timestamp")) {
                            timestamp = bundle.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }

                        int what = msg.arg1;
                        boolean addFlag = false;
                        if (what == 2) {
                            addFlag = true;
                        }
                        // Null entries and the current user are never listed.
                        for (GroupMembership member : readUserList) {
                            if (member == null || member.isSelf()) {
                                continue;
                            }
                            // The map is also cleared in case 2 under the same lock, so every
                            // change to it is made while holding this fragment's monitor.
                            synchronized (ChatFragment.this) {
                                if (addFlag) {
                                    // A new addition cancels the pending hide; a fresh 7 s timer
                                    // is started after the text is updated.
                                    removeMessages(2);
                                }

                                // At most one entry is removed per incoming member: either that
                                // member's own entry or the first one older than 7000 ms. The
                                // break is required because removing from a HashMap while
                                // iterating its keySet would fail on the next step.
                                for (GroupMembership user : readTimestamps.keySet()) {
                                    if (member.equals(user) || (System.currentTimeMillis() - readTimestamps.get(user)) > 7000) {
                                        readTimestamps.remove(user);
                                        break; // Only delete one in a loop.
                                    }
                                }

                                if (addFlag) {
                                    // Re-adding a member replaces their timestamp, so each member
                                    // appears at most once.
                                    readTimestamps.put(member, timestamp);
                                }
                            }
                        }

                        String text = "";
                        // At most the first two names in HashMap order are shown, not the two most
                        // recent. readerCount only selects the wording: one name, two names, or
                        // two names plus "others".
                        int readerCount = readTimestamps.keySet().size();
                        Object user1[] = readTimestamps.keySet().toArray();
                        String usernames = "";

                        if (readerCount == 1) {
                            String name = ActorNameUtils.getUserFallbackName((GroupMembership) user1[0]);
                            if (!TextUtils.isEmpty(name)) {
                                usernames += name;
                            }
                        } else if (readerCount >= 2) {
                            for (int i = 0; i < 2; i++) {
                                GroupMembership user = (GroupMembership) user1[i];
                                if (i != 0) {
                                    usernames += ", ";
                                }

                                String name = ActorNameUtils.getUserFallbackName(user);
                                if (!TextUtils.isEmpty(name)) {
                                    usernames += name;
                                }
                            }
                        }

                        // If there is nothing to show, including when every name resolved empty,
                        // the bar is hidden right away through message 2.
                        if (readerCount == 0 || TextUtils.isEmpty(usernames)) {
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }

                        switch (readerCount) {
                            case 1:
                                text = ApplicationDelegate.getFormattedString(StringRes.qy, usernames);
                                break;
                            case 2:
                                text = ApplicationDelegate.getFormattedString(StringRes.Vv, usernames);
                                break;
                            default:
                                text = ApplicationDelegate.getFormattedString(StringRes.Rv, usernames);
                                break;
                        }

                        if (statusText != null) {
                            statusText.setText(text);
                        }

                        if (searchBar != null) {
                            searchBar.setVisibility(View.VISIBLE);
                        }

                        // The bar hides itself 7000 ms after the last addition unless another
                        // addition cancels that first.
                        if (addFlag) {
                            sendEmptyMessageDelayed(2, 7000);
                        }

                        break;

                    case 2:
                        if (searchBar != null) {
                            searchBar.setVisibility(View.GONE);
                        }

                        if (readTimestamps != null) {
                            synchronized (ChatFragment.this) {
                                readTimestamps.clear();
                            }

                        }
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };

        bottomBar = (LinearLayout) view.findViewById(IdRes.Xi);
        bottomBarTitle = (TextView) view.findViewById(IdRes.qB);
        bottomBarMessage = (TextView) view.findViewById(IdRes.pB);
        ImageView bottomBarIcon = (ImageView) view.findViewById(IdRes.Of);
        bottomBarIcon.setOnClickListener(this);
        // On API 29 and above in dark mode, the icon is tinted white so it stays visible;
        // otherwise any earlier tint is removed.
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            bottomBarIcon.setColorFilter(Color.WHITE);
        } else {
            bottomBarIcon.setColorFilter(null);
        }
        hintView = view.findViewById(IdRes.vp);
        hintView.setOnClickListener(this);
        actionBanner = (MXActionBanner) view.findViewById(IdRes.O);
        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener(v -> onActionBannerClosed(v));
        archiveBanner = (MXBinderArchiveBanner) view.findViewById(IdRes.J1);
        // The archive banner depends only on the binder's state at view creation. With no binder,
        // it stays hidden.
        archiveBanner.setVisibility(binder != null && BinderUtils.isArchived(binder) ? View.VISIBLE : View.GONE);
        archiveBanner.setAutoArchived(binder != null && binder.isAutoArchived());

        richTextView = (FlexibleRichTextView) view.findViewById(IdRes.VC);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onCardClick(View itemView) {
            }

            @Override
            public void onImageClick(ImageView imageView) {
            }

            @Override
            public void onHeaderClick(View v) {

                openChatDetail();
            }

            @Override
            public boolean onLongClick(View v) {
                return false;
            }

            @Override
            public void onLinkClick(ContentItem linkItem) {

            }
        });

        infoIcon = (ImageView) view.findViewById(IdRes.L2);
        // When the feature is off, INVISIBLE (not GONE) keeps the icon's space, so the layout does
        // not shift.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.m)) {
            infoIcon.setVisibility(View.VISIBLE);
            infoIcon.setOnClickListener(this);
        } else {
            infoIcon.setVisibility(View.INVISIBLE);
        }

        titleText = (TextView) rootView.findViewById(IdRes.zF);
        subtitleText = (TextView) rootView.findViewById(IdRes.oD);
        avatarLayout = (RelativeLayout) rootView.findViewById(IdRes.Bk);
        avatarView = (ImageView) rootView.findViewById(IdRes.Hg);
        previewText = (TextView) view.findViewById(IdRes.hA);
        previewText.setVisibility(View.GONE);
        dimView = rootView.findViewById(IdRes.kd);
        holdToTalkButton = (Button) rootView.findViewById(IdRes.v3);

        recordingPopup = TimerDialog.create(requireContext());

        if (holdToTalkButton != null) {
            holdToTalkButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hold-to-talk: pressing starts recording only when audio permission is
                    // granted and no recording is running. Releasing or cancelling always resets
                    // the button's look.
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN && !recording) {
                        if (checkRecordAudioPermission()) {
                            recordingPopup.show();
                            holdToTalkButton.setText(StringRes.zn);
                            holdToTalkButton.setBackgroundResource(DrawableResources.P);
                            holdToTalkButton.setTextColor(getResources().getColor(ColorValues.e));
                            isRecordingNow = true;
                            preStartRecording();
                        }
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        recordingPopup.dismiss();
                        holdToTalkButton.setText(StringRes.Fb);
                        holdToTalkButton.setBackgroundResource(DrawableResources.O);
                        holdToTalkButton.setTextColor(getResources().getColor(ColorValues.d));

                        if (recording) {
                            isRecordingNow = false;
                            // releasing above the button discards the recording
                            float distance = event.getY();
                            if (distance < 0f) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }

                    // Returning false lets the button keep handling its own pressed state and
                    // clicks.
                    return false;
                }
            });
        }

        // Both permissions default to allowed when there is no message manager. Meet also requires
        // the global meet switch.
        boolean enableSend = true;
        boolean enableMeet = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            enableSend = SessionManager.getInstance().getMessageManager()
                    .canChat();
            enableMeet = SessionManager.getInstance().getMessageManager()
                    .canMeet() && MeetFeatureConfig
                    .isMeetEnabled();
        }
        // Retry is enabled only when chat is allowed and the input already holds text.
        retryButton.setEnabled(enableSend && !TextUtils.isEmpty(messageInput
                .getText().toString()));
        sendMaterialButton.setEnabled(enableMeet);

        emptyView = view.findViewById(IdRes.Aj);
        attachmentHelper = new ActionStatusController();
        routingPanelView = view.findViewById(IdRes.z);
        // Only ACD binders get the routing panel and subscribe to office status updates. The
        // timeout flag is set before bind() so the panel starts in that state.
        if (binder != null && binder.isAcd()) {
            Log.d("ChatFragment", "onViewCreated: initializing ACD banner...");

            acdBanner = new ChatRoutingStatusPanel();
            acdBanner.setTimeoutReached(true);
            acdBanner.bind(getHostActivity(), routingPanelView, this);

            ApplicationDelegate.getInstance().getStatusObservable().a(officeStatusListener);
        }
        // Binding the status controller and attaching the view are the last steps, so every view
        // field they may touch is already assigned.
        if (presenter != null) {
            attachmentHelper.bind(getHostActivity(), binderViewModel, emptyView, presenter.getUnreadCount(), this);
            presenter.attachView(this);
        }

        // Insets are applied manually only when the invite action view reports that it cannot
        // proceed.
        if (actionHandler != null && !actionHandler.canProceed()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");
            WindowInsetsUtils.applyWindowInsets(this, emptyStateView, getView(), null, 0, false, null);
        }
    }
}
