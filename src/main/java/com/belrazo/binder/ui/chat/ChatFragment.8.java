package com.belrazo.binder.ui.chat;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.ContactCardFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.util.Log;

import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.actionobject.AudioMessagePlayer;
import app.binder.BinderSource;
import app.broadcast.LocalBroadcaster;
import app.chat.item.DecoratedFeed;
import app.chat3.Chat;
import app.chat3.ChatController;
import app.core.UserItem;
import app.input.InputHelper;
import app.input.MentionHelper;
import app.invite.ui.InviteActionView;
import meet.join2.MeetJoiner;
import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import app.chat.live.MEPChat;
import app.mep.MepClientDelegate;
import app.meet.ui.OptionAdapter;
import org.parceler.Parcels;
import app.res.ClientDelegate;
import app.res.MepClient;
import app.res.R;
import app.sync.SessionManager;
import share.ExportManager;
import app.ui.base.PresenterFragment;
import app.utils.BinderUtils;
import app.utils.UserUtils;
import app.util4.VCardExporter;
import app.util4.BinderActionUtil;
import app.model.Binder4;
import app.model.BinderEntity;
import model.BinderFile;
import app.model.BinderTransaction;
import app.model.Document2;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.WorkflowStep;
import app.model.WorkflowTask;
import app.meet3.MyProfileInteractorImpl;

public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView, View.OnClickListener,
        View.OnFocusChangeListener,
        ChatItemView.OnItemActionListener,
        View.OnTouchListener,
        AudioMessagePlayer.PlaybackListener,
        MentionHelper.MentionListener,
        InputHelper.InputListener,
        ActionStatusController.ActionListener,
        ChatRoutingStatusPanel.RoutingActionListener {

    private static final String TAG = "ChatFragment";
    private static int sFeedPageSize = 20;
    private TextView titleText;
    private TextView subtitleText;
    ListView listView;
    private View loadingView;
    private View footerView;
    private SwipeRefreshLayout refreshLayout;
    private ChatController chatController;

    private LinearLayout selectionBar;

    private DecoratedFeed pendingItem;
    private AudioMessagePlayer audioPlayer;

    private OptionAdapter optionAdapter;

    ChatFeedAdapter chatAdapter2;
    private Binder4 binder;
    private EmojiconAutoMentionedTextView messageInput;

    private LinearLayout bottomBar;
    private ProgressBar progressBar;
    private InviteActionView actionHandler;

    private int inputMode = 2;
    private long lastClickTime = 0L;

    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private boolean needsScrollToTop = false;

    private ActionStatusController attachmentHelper;

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        // Only the recurring meeting edit dialog gets a custom body; returning null for every
        // other tag keeps the default dialog content.
        if ("edit_recurring_meet_confirm_dlg".equals(dialog.getTag())) {
            View contentView = LayoutInflater.from(requireContext()).inflate(R.layout.mxb_include_recurring_meet_edit_list, null);
            //create select list
            ArrayList<String> optionArray = new ArrayList<>();
            optionArray.add(getString(R.string.This_meet_only));
            optionArray.add(getString(R.string.All_meets));
            RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.recurring_meet_list);
            listView.setLayoutManager(new LinearLayoutManager(requireContext()));
            optionAdapter = new OptionAdapter();
            optionAdapter.setOptions(optionArray);
            // Index 0 (this meeting only) is preselected, so confirming without a choice edits a
            // single occurrence. Picking an option closes the dialog straight away.
            optionAdapter.setSelectedIndex(0);
            optionAdapter.setOnOptionSelectedListener(() -> {
                dialog.closeDialog(true);
            });
            listView.setAdapter(optionAdapter);
            return contentView;
        }
        return null;
    }

    @Override
    public void onPostCreated(Feed feed, String commentId, String body, String highlightId) {
        // The share dialog opens only when the presenter rejects the comment, body and highlight
        // IDs as input. The export manager is released first so no state from an earlier share
        // stays attached.
        if (presenter != null && !presenter.isValidInput(commentId, body, highlightId)) {
            ExportManager.getInstance().release();
            ExportManager.getInstance().setBinder((BinderSource) presenter);
            ExportManager.getInstance().setActivity(getHostActivity());
            ExportManager.getInstance().setTarget(feed.getResource());
            // Meeting feeds pass false as the first flag; every other feed passes true.
            ExportManager.getInstance().showShareDialog(!(feed.isMeetFeed()), false, commentId, 2);
        }
    }

    @Override
    public void onPrimaryClick(View view) {
        // While the presenter is editing, the click is only logged and neither the attachment
        // helper nor the popup is touched.
        if (presenter != null && presenter.isEditing()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (attachmentHelper != null) {
            attachmentHelper.setComplete();
        }
        if (presenter != null) {
            presenter.showPopup(view);
        }
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePages(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteEsignAttachment(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeed(feed, false);
                // stop the audio player if it is playing the deleted message
                if (audioPlayer != null && audioPlayer.isPlaying(feed)) {
                    stopAudioPlayback();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteChatReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePageReply(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoReply(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                Feed feed = new Feed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                // This branch reads a parcelled BinderFeedVO instead of the objectId and itemId
                // pair used by the other branches.
                BinderFeedVO vo = Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                presenter.deletePageReply(vo.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (presenter != null) {
                presenter.deleteSignFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            GroupMembership member = new GroupMembership();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // The call-now broadcast is sent only for users without limited access, with call-now
            // enabled and no call already running. Otherwise the member is called through the
            // presenter, when one is attached.
            if (!MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess()
                    && SessionManager.getInstance().getFeatureConfig().isCallNowEnabled()
                    && !ApplicationDelegate.getInstance().isInCall()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> list = new ArrayList<>();
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(member.getObjectId());
                // The item ID is read back through getId, not the itemId argument set just above.
                vo.setItemId(member.getId());
                list.add(vo);
                bundle.putParcelable("invitees", Parcels.wrap(list));
                bundle.putBoolean("is_show_call_topic", true);
                bundle.putString("arg_default_meet_topic", BinderUtils.getDefaultMeetTopic(binder));
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                intent.putExtras(bundle);
                LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
            } else if (presenter != null) {
                presenter.callMember(member);
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            BinderTransaction transaction = feed.getTransaction();
            // Only an incomplete transaction created by the current user is deleted. Unlike the
            // other branches, presenter is not null-checked here.
            if (transaction != null && !transaction.isCompleted() && UserUtils.isMyself(transaction.getCreator())) {
                presenter.deleteTransaction(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            // External meetings always use edit option 10; recurring meetings use the option
            // picked in the dialog list.
            editMeet(feed, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            Feed feed = new Feed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            editMeet(feed, getSelectedEditOption());
        }
    }

    protected boolean canEditTodo2(WorkflowTask todo) {
        if (todo == null) {
            return false;
        }

        Log.d(TAG, "canEditTodo() binderTodo={}, isCompleted={}", todo, todo.isCompleted());

        // Limited access blocks editing only when the task's editor type is 10. A completed task,
        // or one where binder options cannot be shown, is never editable.
        boolean limitedAccess = MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess()
                && todo.getEditableEditorType() == 10;

        return !todo.isCompleted() &&
                canShowBinderOptions() &&
                !limitedAccess;
    }

    protected boolean canEditTodoRemind2(WorkflowTask todo) {
        if (todo == null) {
            return false;
        }

        Log.d(TAG, "canEditTodoRemind() binderTodo={}, isCompleted={}", todo, todo.isCompleted());

        // Reminders skip the limited-access check that canEditTodo2 applies.
        return !todo.isCompleted() && canShowBinderOptions();
    }

    @Override
    public void showSpinner() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    // true when the list is empty or its last visible row is the footer
    @Override
    public boolean isScrolling() {
        boolean atBottom = true;
        if (listView != null && chatAdapter2 != null) {
            int last = listView.getChildCount();
            if (last <= 0) {
                return true;
            }
            View lastChild = listView.getChildAt(last - 1);
            // Compared by identity against the footer instance added to the list, so only that
            // exact view counts as the bottom.
            if (lastChild != footerView) {
                atBottom = false;
            }
        }
        return atBottom;
    }

    @Override
    public void setMessages(List<Feed> messages, boolean isNext, boolean keepCurrentPos) {
        // An empty or null page still ends the pull-to-refresh spinner, so the gesture never stays
        // stuck on screen.
        if (messages == null || messages.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter2 != null) {
            if (isNext) {
                // Captured before insertFeeds so the difference in count after the insert equals
                // the number of rows added above.
                int visible = listView.getCount();
                chatAdapter2.insertFeeds(messages);
                chatAdapter2.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                if (needsScrollToTop) {
                    int mark = chatAdapter2.indexOfMarker();
                    if (mark != -1) {
                        needsScrollToTop = false;
                        // Posted so the selection runs after the list lays out the inserted rows;
                        // the marker row sits 50 pixels below the top edge. The flag is cleared
                        // only once the marker is found.
                        listView.post(() -> listView.setSelectionFromTop(mark, 50));
                    } else {
                        presenter.updateUnreadBadge(true, null, false);
                    }
                } else {
                    // keep the current scroll position
                    listView.setSelection(listView.getCount() - visible);
                }
            } else {
                // Appending newer messages: unless the caller keeps the position, the list is
                // nudged by one pixel before the rows are added.
                if (!keepCurrentPos) {
                    listView.scrollListBy(-1);
                }
                chatAdapter2.addFeeds(messages);
                chatAdapter2.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemAction(ChatItemView.ActionType type, DecoratedFeed item, View view, Object data) {
        // The keyboard is hidden after every action, except for the branches that return early: a
        // JOIN_MEET handled by the listener, an ended room, or a call or meet-now listener that
        // takes over.
        switch (type) {
            case AVATAR_LONG:
                showItemAction(item, view);
                break;
            case AVATAR:
                openMemberProfile(item);
                break;
            case EMAIL_RESOURCE:
                openResource(item.getFeed(), (Integer) data);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareResourceByEmail(item.getFeed(), (Integer) data);
                break;
            case TODO:
                dispatchItemClick(data);
                break;
            case CONTAINER_LONG:
                checkTwoFactorBeforeMenu(item, view);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (actionHandler != null) {
                    Bundle extras = super.getArguments();
                    UserBinderVO vo = Parcels.unwrap(extras.getParcelable("UserBinderVO"));
                    actionHandler.onSelect(vo.toUserBinder().getBoard());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.hideKeyboard();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) data);
                break;
            case CANCEL_UPLOADING:
                if (item == null) {
                    break;
                }
                showCancelUploadDialog(item.getFeed());
                break;
            case JOIN_MEET: {
                if (item == null) {
                    Log.e(TAG, "JOIN_MEET, feed is null");
                    break;
                }
                Feed binderFeed = item.getFeed();
                if (binderFeed == null) {
                    Log.e(TAG, "JOIN_MEET, originalFeed is null");
                    break;
                }
                Binder4 meet = binderFeed.getMeet();
                // A join listener supplied through the chat controller replaces the built-in
                // joiner completely.
                if (chatController != null && chatController.getJoinMeetListener() != null) {
                    chatController.getJoinMeetListener().onAction(null, new MeetSessionInfo(meet));
                    return;
                }
                new MeetJoiner(getContext(), meet).join();
                break;
            }
            case PLAY_MEET_RECORDING: {
                String recordingUrl = item.getFeed().getSessionRecordingUrl();
                if (recordingUrl != null) {
                    UiUtils.playVideo(ApplicationDelegate.getContext(), recordingUrl);
                } else {
                    Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            }
            case MXBUTTON: {
                if (item == null) {
                    break;
                }
                String title = String.valueOf(view.getTag(R.id.key_title));
                Log.e(TAG, "MxButton:" + title + " -- " + view.getTag(R.id.key_value));
                String mxId = (String) view.getTag(R.id.key_title);
                String mxIdValue = (String) view.getTag(R.id.key_value);
                String tooltip = (String) view.getTag(R.id.key_tooltip);
                String callbackId = (String) view.getTag(R.id.key_callback_id);
                // Button tags carry the button id, value, tooltip and callback id. Only
                // account-link and postback buttons cause an action.
                if ("bot_account_link".equals(mxId)) {
                    if (presenter != null) {
                        presenter.shareItem(item.getFeed());
                    }
                } else if ("bot_postback".equals(mxId)) {
                    if (presenter != null) {
                        presenter.sendReply(item.getFeed(), tooltip, mxIdValue, callbackId, ApplicationDelegate.getInstance().getServerUrl());
                    }
                } else {
                    "callback".equals(mxId);
                }
                break;
            }
            case SIGN:
                showItemMenu(item, false);
                break;
            case FLOW:
                showItemMenu(item, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                showItemMenu(item, true);
                break;
            case ESIGN_ATTACHMENT:
                openFeedPage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case TRANSACTION_ATTACHMENT:
                handleFileMessage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                handleNoteMessage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openPageItem(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case AUDIO:
                showAttachmentMenu(item);
                break;
            case VIDEO:
                Feed feed = item.getFeed();
                openMessageAttachment(feed);
                break;
            case NOTE:
                showRecordingPage(item.getFeed());
                break;
            case PAGE:
                openMessagePage(item.getFeed(), PageMode.NORMAL_PAGE);
                break;
            case EDIT_PAGE:
                openMessagePage(item.getFeed(), PageMode.EDIT_PAGE);
                break;
            case SHOW_CONTACT_DETAILS: {
                BinderFile contactFile = item.getFeed().getFile();
                if (contactFile != null) {
                    Bundle bundle = new Bundle();
                    BinderFileVO binderFileVO = new BinderFileVO();
                    binderFileVO.copyFrom(contactFile);
                    bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                    UiUtils.startFragment(getContext(), MXStackActivity.class, ContactCardFragment.class.getName(), bundle);
                }
                break;
            }
            case SAVE_CONTACT:
                VCardExporter.saveToContacts(getHostActivity(), (VCard) view.getTag(R.id.key_value));
                break;
            case INITIATE_AUDIO_CALL: {
                // Ended rooms return before any call path runs, so no listener or dialog is
                // reached.
                if (item.getFeed().getRoom().isEnded()) {
                    return;
                }

                GroupMembership groupMembership = item.getFeed().getMeet().getItem();
                // Order of handlers: the controller's call listener, then the client call-button
                // listener, then the meet-now listener; the missed-call dialog shows only if none
                // is set and phone calls are enabled.
                if (chatController != null && chatController.getCallListener() != null) {
                    chatController.getCallListener().onAction(view, new UserItem(groupMembership));
                } else {
                    ClientDelegate.CallButtonListener callButtonHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getCallButtonListener();
                    if (callButtonHandler != null) {
                        Log.d(TAG, "notify call button listener from missed call feed");
                        callButtonHandler.onAction(new MEPChat(new Chat(binder)), null);
                        return;
                    }

                    ClientDelegate.MeetNowListener callNowHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getMeetNowListener();
                    if (callNowHandler != null) {
                        Log.d(TAG, "notify tap meet now listener from missed call feed");
                        callNowHandler.onAction(new MEPChat(new Chat(binder)), null);
                        return;
                    }

                    if (SessionManager.getInstance().getFeatureConfig().isPhoneCallEnabled()) {
                        showMissedCallDialog(groupMembership);
                    }
                }
                break;
            }
            case WORKFLOW_STEP: {
                WorkflowStep step = item.getFeed().getWorkflowStep();
                BinderEntity baseObject = step.getBaseObject();

                // Deleted steps open nothing.
                if (step.isDeleted()) {
                    break;
                }

                // Steps with status 0, or whose base object is a mock, open a detail screen by
                // type: 60 opens a task, 50 opens an e-sign document, and action steps open a
                // transaction. Any other type does nothing.
                if (step.getStatus() == 0 || baseObject.isMock()) {
                    Log.d(TAG, "open mock object by feed baseObject = {}", baseObject);
                    if (step.getType() == 60) {
                        openTodoDetails(step, (WorkflowTask) baseObject);
                    } else if (step.getType() == 50) {
                        openEsignDetails(step, (Document2) baseObject);
                    } else if (BinderActionUtil.isActionStep(step)) {
                        openTransactionDetails(step, (BinderTransaction) baseObject);
                    } else {
                        break;
                    }
                } else if (step.getType() == 60) {
                    dispatchItemClick(baseObject);
                } else {
                    showItemMenu(item, false);
                }
                break;
            }
            default:
        }
        UiUtils.hideKeyboard(getHostActivity(), messageInput);
    }

    public void resetPaging() {
        // Mode 2 matches the field's starting value, so this puts the input hint back to its
        // initial state.
        inputMode = 2;
        updateInputHint();
    }

    @Override
    public void setDividerVisible(boolean isVisible) {
        if (bottomBar != null) {
            // The bottom bar and header show only for an inbox binder while the divider is
            // visible. Neither is touched when the bottom bar is not set.
            bottomBar.setVisibility(binder.isInbox() && isVisible ? View.VISIBLE : View.GONE);
            setHeaderVisible(binder.isInbox() && isVisible);
        }

        if (isVisible) {
            // Limited-access users get the mention-notification and no-open-chat texts; other
            // users get a greeting with their name and the type-a-message hint.
            boolean limitedAccess = MyProfileInteractorImpl.getInstance().getConfig().isLimitedAccess();

            if (titleText != null) {
                titleText.setText(limitedAccess ? ApplicationDelegate.getStringResource(R.string.Get_notified_when_someone_mentions_you_HEBREW) : ApplicationDelegate.getFormattedString(R.string.Ready_to_chat_placeholder, SessionManager.getInstance().getUserRepository().getCurrentUser().getName()));
            }

            if (subtitleText != null) {
                subtitleText.setText(ApplicationDelegate.getStringResource(limitedAccess ? R.string.No_chat_is_currently_open : R.string.Type_message_placeholder));
            }
        }
    }

    @Override
    public void onFocusInput(View v) {
        if (messageInput != null) {
            InputHelper.focusInput(messageInput);
        }
    }

    @Override
    public void setHeaderText(String url) {
        // Empty or null URLs are ignored. A malformed URL is logged and openUrl still runs, with
        // null as the URL.
        if (!TextUtils.isEmpty(url)) {
            URL myUrl = null;
            try {
                myUrl = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getHostActivity(), myUrl);
        }
    }
}
