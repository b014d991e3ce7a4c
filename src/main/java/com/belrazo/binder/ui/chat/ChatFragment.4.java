package com.belrazo.binder.ui.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

import app.actionobject.AudioMessagePlayer;
import app.core.KeyValueCache;
import app.chat.callback.ChatCallback;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import app.chat3.ChatController;
import app.sync.SessionManager;
import input.InputHelper;
import input.MentionHelper;
import app.invite.ui.InviteActionView;
import app.kit.ApplicationDelegate;
import app.model.Base;
import app.model.BinderEntity;
import model.BinderObject;
import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.model.Resource;
import model.RoutingChannel;
import app.model.UserBinder;
import app.ui.base.Presenter;
import app.ui.base.PresenterFragment;
import org.parceler.Parcels;
import app.res.DrawableResources;
import app.res.StringRes;
import app.util4.AppViewModelFactory;
import app.util4.FileUriUtils;
import app.util4.ItemLookup;
import app.util4.LinkPreviewUtil;

public class ChatFragment extends PresenterFragment<ChatPresenter>
        implements ChatContract, View.OnClickListener, View.OnFocusChangeListener, FeedAdapter.FeedActionListener,
        View.OnTouchListener, AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener, InputHelper.InputListener,
        InputHelperView.InputHelperListener, AppSession.DialogListener {

    private TextView hintText;
    private boolean recording;
    private MaterialButton micButton;
    private View dimView;
    private Button holdToTalkButton;
    private boolean isRecordingNow;
    private LinearLayout contentLayout;
    private TextView voiceHintText;
    private int inputMode = 2;
    private ChatController chatController;
    private InviteActionView actionHandler;
    private LinearLayout emojiPanel;
    private CheckableImageButton emojiToggle;
    private ChatConfig chatStyle;
    private EmojiconAutoMentionedTextView messageInput;
    private UserBinder binder;
    private AudioMessagePlayer audioPlayer;
    private ProgressBar progressBar;

    private boolean hasMore = false;
    private boolean hasRecording = false;
    private boolean showRecordingHint = false;
    private DecoratedFeed pendingItem;
    private boolean hasPendingEdit;
    private RelativeLayout bannerLayout;

    private BinderViewModel chatViewModel;

    private AlphaAnimation fadeAnimation;

    private ChatFeedViewModel binderViewModel;
    private LinkPreviewUtil.Preview cachedLink;


    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    ListView listView;
    ChatFeedAdapter chatAdapter;

    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        // Passing true discards the captured audio; stopRecording passes false and uploads it.
        VoiceRecorder.getInstance().stopRecording(true);
        // Orientation stays locked while a message is still playing. It is released by the
        // playback path instead.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        // Discarding also drops the pending item and edit flags, so no later upload can pick them
        // up.
        pendingItem = null;
        hasPendingEdit = false;
        hasRecording = false;
        showRecordingHint = false;
        setRecordingMode(false);
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    private void openMessagePage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        if (feed.getPageComment() != null) {
            Page page = feed.getPageComment().getPage();
            if (page != null) {
                openPageAction(feed, pageMode, page);
                return;
            }
        }
        // A position comment carries its own page, so it is tried before falling back to the
        // feed's pages.
        if (feed.getFlow() != null && feed.getFlow().getContent() != null && feed.getFlow().getContent() instanceof PositionComment) {
            Page page = ((PositionComment) feed.getFlow().getContent()).getPage();
            if (page != null) {
                openPageAction(feed, pageMode, page);
                return;
            }
        }
        // With no first page the feed is treated as a single file, and the file itself is opened.
        if (feed.getFirstPage() == null) {
            openPageAction(feed, pageMode, feed.getFile());
        } else {
            // Use the first page that is not deleted
            List<Page> pages = feed.fetchPages();
            Page page = null;
            if (pages != null) {
                for (int i = 0; i < pages.size(); i++) {
                    page = pages.get(i);
                    if (page != null && !page.isDeleted()) break;
                }
            }
            openPageAction(feed, pageMode, page);
        }
    }

    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stopRecording(false);
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        recording = false;
        uploadRecording();
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        // The selection is posted so that it runs after the list has laid out any newly added row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    // Select the last row
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    private void showMessageOnView(Feed f, Resource resource) {
        Presenter presenter = this.presenter;
        if (presenter != null) ((ChatPresenter) presenter).attachFile(f, resource);
    }

    private void setUserBinder(UserBinder binder) {
        // The old presenter is detached and destroyed before the new one is built. Two subscribed
        // presenters would both push updates into this view.
        Presenter pre = presenter;
        if (pre != null) {
            ((ChatPresenter) pre).detachView();
            presenter.destroy();
            presenter = null;
        }

        // The arguments are rewritten so that getBinderId and getUserBinder return the new binder
        // after a switch.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }

        this.binder = binder;
        presenter = new ChatPresenterImpl();
        ((ChatPresenter) presenter).bindModel(binder);
        presenter.setSubscribed(true);

        String boardId = binder.getBoardId();
        chatController = (ChatController) KeyValueCache.getInstance().get(boardId, "ChatController");
        if (chatController != null) {
            chatStyle = chatController.getHandler();
        }
        // This view model is scoped to the activity and retained, so the feed state outlives this
        // fragment.
        ChatViewModelFactory factory = new ChatViewModelFactory(ChatFeedViewModel.getInstance(binder.getBoard()));
        binderViewModel = new ViewModelProvider(requireActivity(), factory).get(ChatFeedViewModel.class);
        binderViewModel.retain();

        // The per-fragment view model is created once and reused. Later switches only call
        // switchBinder on it.
        if (chatViewModel == null) {
            chatViewModel = new ViewModelProvider(this,
                    AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())
            ).get(BinderViewModel.class);
        }
        chatViewModel.switchBinder(binder.getBoardId());

        ((ChatPresenter) presenter).attachView(this);

        // The routing status is shown only for a non-local ACD binder whose channel exists but is
        // not ready.
        if (binder.isAcd() && !binder.isLocal()) {
            String channelId = binder.getRoutingChannel();
            RoutingChannel channel = ItemLookup.findItemById(channelId);

            if ((channel != null && !channel.isReady())) {
                setRoutingStatus(10L);
            }
        }
    }

    private String buildUrlPayload(String originalString, MessageEntity entity) {
        // Only external users get a link preview payload. For everyone else, and for text without
        // a URL, the result is the empty string.
        if (SessionManager.getInstance().getMessageCache().getCurrentUser().isExternal()) {
            String url = LinkPreviewUtil.findFirstUrl(originalString);
            if (!TextUtils.isEmpty(url)) {
                // An existing preview on the message is reused only when its URL equals the https
                // form of the first URL in the text. Otherwise an edit that changed the link would
                // keep the old preview.
                if (entity != null && !TextUtils.isEmpty(entity.getUrlPreview())) {
                    try {
                        Gson gson = new Gson();
                        LinkPreviewUtil.Preview preview = gson.fromJson(entity.getUrlPreview(), LinkPreviewUtil.Preview.class);
                        if (TextUtils.equals(preview.getUrl(), LinkPreviewUtil.toHttps(url))) {
                            return entity.getUrlPreview();
                        }
                    } catch (Exception e) {
                        Log.e("ChatFragment", "to json error");
                    }
                }

                // The cached preview is reused only for the same https URL, so a changed link
                // never carries stale preview data.
                if (cachedLink != null && TextUtils.equals(LinkPreviewUtil.toHttps(url), cachedLink.getUrl())) {
                    Gson gson = new Gson();
                    return gson.toJson(cachedLink);
                }

                // The fallback payload holds only the URL and the current time in milliseconds,
                // for example { "url": "…", "timestamp": 1700000000000 }.
                StringBuilder builder = new StringBuilder();

                builder.append("{");
                builder.append(" \"url\": ");
                builder.append("\"");
                builder.append(url);
                builder.append("\", ");

                builder.append("\"timestamp\": ");
                builder.append(System.currentTimeMillis());
                builder.append("}");
                return builder.toString();
            }
        } else {
            return "";
        }

        return "";
    }


    // Switches the composer between text input and voice input
    private void setRecordingMode(boolean isClicked) {
        Log.d("ChatFragment", "onTextOrVoiceButtonClicked isClicked = " + isClicked);

        if (micButton != null) {
            if (!isClicked) {
                isRecordingNow = false;
                if (isDefaultStyle()) {
                    contentLayout.setVisibility(View.VISIBLE);
                    // Message 3 is the delayed hint timer. It is removed here so the hint cannot
                    // fire after leaving voice mode.
                    timerHandler.removeMessages(3);
                    updateSendIcon(101);
                } else {
                    dimView.setVisibility(View.VISIBLE);
                    holdToTalkButton.setVisibility(View.INVISIBLE);
                    micButton.setIconResource(DrawableResources.icon_mic);
                }

            } else {
                // Recording is refused while a meeting holds the audio, and the hint flag is
                // cleared so it does not reappear on the next attempt.
                if (MeetManager.isMeetInProgress() && MeetManager.getInstance().isAudioActive()) {
                    MXAlertDialog.showMessage(ApplicationDelegate.getAppContext(), ApplicationDelegate.getString(StringRes.Audio_in_use_coloaded_text), null);
                    showRecordingHint = false;
                    return;
                }

                isRecordingNow = true;
                if (isDefaultStyle()) {
                    contentLayout.setVisibility(View.INVISIBLE);
                    updateSendIcon(102);
                    if (showRecordingHint) {
                        // The hint timer is scheduled only when the hint is requested, 3000 ms
                        // after entering voice mode.
                        timerHandler.sendEmptyMessageDelayed(3, 3000L);
                    }
                } else {
                    dimView.setVisibility(View.INVISIBLE);
                    holdToTalkButton.setVisibility(View.VISIBLE);
                    micButton.setIconResource(DrawableResources.hold_to_send);
                }
                if (voiceHintText != null) {
                    voiceHintText.setVisibility(!showRecordingHint ? View.GONE : View.VISIBLE);
                }

                // The emoji panel is closed through a click on the toggle, so the checked state
                // and the panel stay in step.
                if (emojiPanel != null && emojiToggle != null) {
                    if (emojiToggle.isChecked()) {
                        emojiToggle.performClick();
                    }
                }
            }
        }
    }

    private String getBinderId() {
        if (getArguments() == null) return null;

        UserBinderVO userBinderVo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVo == null ? null : userBinderVo.toUserBinder().getBoardId();
    }

    private void handleNoteMessage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        BinderObject reference = feed.getTodoReference();
        openAttachmentCards(feed, reference, pageMode);
    }

    private void setMessageFlag(Feed feed) {
        Presenter presenter = this.presenter;
        // Toggles the star, so calling it twice restores the original state.
        if (null != presenter) ((ChatPresenter) presenter).setItemStarred(feed, !feed.isFavorite());
    }

    /**
     * Includes header views, so the value matches ListView positions rather than adapter indexes.
     */
    private int getTotalItemCount() {
        if (chatAdapter == null || listView == null) {
            return 0;
        }
        return chatAdapter.getCount() + listView.getHeaderViewsCount();
    }

    private void dispatchItemClick(Object item) {
        ChatCallback callback = actionHandler;
        if (callback != null) {
            callback.onChatStateChanged((Base) item, true);
        }
    }

    /**
     * Plays the next item when it comes from the same actor, giving continuous playback. Otherwise
     * it unlocks orientation, unless recording still needs the lock.
     */
    private void updateItemIfSame(DecoratedFeed temp) {
        DecoratedFeed item = chatAdapter.getNextItem(temp);
        if (item == null || temp == null) {
            if (!recording) AndroidUtils.lockOrientation(false, getActivity());
            return;
        }
        Feed feed1 = item.getFeed();
        Feed feed2 = temp.getFeed();
        if (TextUtils.equals(feed1.getActorId(), feed2.getActorId())) {
            playAudioItem(item);
        } else {
            if (!recording) AndroidUtils.lockOrientation(false, getActivity());
        }
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) return null;
        UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        return userBinderVO == null ? null : userBinderVO.toUserBinder();
    }

    private void handleFileMessage(Feed feed, PageMode pageMode) {
        if (feed == null) return;
        BinderObject reference = feed.getTransactionReference();
        openAttachmentCards(feed, reference, pageMode);
    }

    private void stopPlaybackAndHide() {
        if (audioPlayer != null) audioPlayer.stopPlaying();
        AndroidUtils.lockOrientation(false, getActivity());
    }

    /**
     * Falls back to the default style when no chat configuration was found for this board.
     */
    private ChatConfig.InputLayoutStyle getPageStyle() {
        ChatConfig.InputLayoutStyle style = ChatConfig.InputLayoutStyle.STYLE_DEFAULT;
        if (chatStyle != null) {
            style = chatStyle.getInputLayout();
        }
        return style;
    }

    private void openMessageAttachment(Feed feed) {
        // Only type 200 feeds with a pending upload are opened here.
        if (feed == null || !hasPendingUpload(feed) || feed.getType() != 200) return;
        Page page = findFirstAttachment(feed);
        if (page == null) return;
        // A local vector path is preferred. The remote URL is used only when no path is set.
        String uriString = page.getVectorPath();

        Uri uri = null;
        if (TextUtils.isEmpty(uriString)) {
            uriString = page.getVectorUrl();
            uri = Uri.parse(uriString);
        } else {
            File file = new File(uriString);
            if (file.exists())
                uri = FileUriUtils.getFileUri(ApplicationDelegate.getAppContext(), file);
        }
        if (TextUtils.isEmpty(uriString)) return;
        // Playback is stopped before handing the URI to another screen.
        stopPlaybackAndHide();
        // Types 30 and 70 open as video and type 40 opens in the player. Any other type does
        // nothing.
        switch (page.getPageType()) {
            case 30:
            case 70:
                UiUtils.openVideo(ApplicationDelegate.getAppContext(), uri);
                break;
            case 40:
                UiUtils.openPlayerUri(ApplicationDelegate.getAppContext(), uri);
                break;
        }
    }

    private void addItemAction(DecoratedFeed item, MediaState state) {
        // The state is set even when there is no adapter. The refresh simply happens later.
        if (item == null || item.getMediaInfo() == null) return;
        item.getMediaInfo().setState(state);
        if (chatAdapter == null) return;
        chatAdapter.notifyDataSetChanged();
    }

    private Page findFirstAttachment(Feed feed) {
        if (feed == null) return null;
        if (feed.getType() != 200) return null;

        List<Page> pages = feed.fetchPages();
        if (pages != null) {
            for (Page p : pages) {
                if (p != null && p.isSpecialType()) return p;
            }
        }
        return null;
    }

    /**
     * Only types 606, 1206 and 1231 navigate, and each opens the first of the feed's reference
     * objects. Deleted references and empty lists stop silently.
     */
    private void openAttachmentCards(Feed feed, BinderObject reference, PageMode pageMode) {
        if (feed == null) return;
        if (reference == null || reference.isDeleted()) return;
        List<BinderEntity> pages = reference.fetchReferenceFiles();
        if (pages == null || pages.isEmpty()) return;
        Board currentBoard = new Board();
        currentBoard.setBoardId(this.binder.getBoardId());
        if (feed.getType() == 606) {
            BinderObject todoReference = feed.getTodoReference();
            if (todoReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToTodoAttachment(getContext(), currentBoard, feed.getTodo(), page);
        } else if (feed.getType() == 1206) {
            BinderObject signReference = feed.getSignatureReference();
            if (signReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToSignatureAttachment(getContext(), currentBoard, feed.getOriginalSignatureFile(), page);
        } else if (feed.getType() == 1231) {
            BinderObject transReference = feed.getTransactionReference();
            if (transReference.isDeleted()) return;
            List<BinderEntity> feedPages = feed.getReferenceObjects();
            if (feedPages == null || feedPages.isEmpty()) return;
            BinderEntity page = feedPages.get(0);
            if (page == null) return;
            Navigator.navigateToTransactionAttachment(getContext(), currentBoard, feed.getTransaction(), page);
        }
    }


    private void updateInputHint() {
        // Mode 0 is plain text, 1 is a page comment and 2 is an annotation. The field starts at 2.
        switch (inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Text_message);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(DrawableResources.icon_chat_menu), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Add_a_comment_to_page);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable(DrawableResources.upload_icon_comment), null, null, null);
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.Add_annotation);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }

    private Resource getPageAt(Feed feed, int position) {
        // A negative or out-of-range position gives null rather than throwing.
        if (feed == null || position < 0) return null;
        List<Resource> pages = feed.fetchEmailAttachmentFiles();
        if (position >= pages.size()) return null;
        return pages.get(position);
    }


}
