package com.belrazo.binder.ui.chat;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import app.actionobject.AudioItemHolder;
import app.branding.OrgBranding;
import app.chat.item.DecoratedFeed;
import app.res.IdRes;
import app.ui.base.BaseListAdapter;
import app.util4.BinderUtil2;
import app.util4.DateFormatter;
import app.util4.PageDrawUtils;
import org.parceler.Parcels;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.model.BinderEntity;
import model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.WorkflowTask;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed>
        implements View.OnClickListener,
        View.OnLongClickListener {

    enum IconType {QUOTE, FILE, MEET, TODO, TRANSACTION}

    private BinderEntity currentSelection;

    public enum ChatMode {
        NONE, CHAT
    }

    public enum ActionType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER, PLAY_MEET_RECORDING, JOIN_MEET, CANCEL_UPLOADING, MXBUTTON, SIGN, FLOW, FLOW_SHOW_KEYBOARD,
        ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT, TODO_ATTACHMENT, FLOW_BASE_OBJECT_PAGE, SAVE_CONTACT, SHOW_CONTACT_DETAILS, INITIATE_AUDIO_CALL, WORKFLOW_STEP
    }

    public static class ViewHolder {
        public TextView ownerText;
        public ConstraintLayout mainLayout;
        public View contentView;
        public ConstraintLayout signLayout;
        public MaterialButton actionButton;
        public ConstraintLayout todoLayout;
        public ImageView volumeIcon;
        private AppCompatTextView timeLabel;
        public ImageView lockIcon;
        private AppCompatTextView dateLabel;
        public ViewGroup contentContainer;
        private AppCompatTextView statusLabel;
        public TextView titleText;
        private ImageView deleteIcon;
        public TextView subtitleText;
        private ImageView editIcon;
        public TextView countText;
        private ImageView moreIcon;
        public FlexibleRichTextView quoteRichText;
        private ProgressBar syncProgress;
        public ImageView previewImage;
        public TextView extraText;
        public TextView emailText;
        public View divider;
        public ImageView checkIcon;
        public LinearLayout infoLayout;
        public ViewGroup footerContainer;
        public ViewGroup replyContainer;
        public AudioItemHolder detailsPanel;
        public TextView footerText;
        public TextView timeText;
        public ViewGroup quoteContainer;
        public ViewGroup attachmentContainer;
        public ViewGroup bubbleContainer;
        public PositionCommentPreview commentPreview;
        public TextView todoText;
        public ProgressBar downloadProgress;
        public ImageView playIcon;
        public ProgressBar uploadProgress;
        public Space spacer;
        public FlexibleRichTextView bodyText;
        public NameAndTimeTextView nameTimeText;
        public TextView pageText;
        public MXAvatarImageView avatarImage;
        public TextView linkText;
        public TextView footnoteText;
        public TextView sentText;
        public TextView signerText;
        public ImageView thumbnailImage;
        public CircularProgressIndicator loadingIndicator;
        public TextView errorText;
        public ImageView badgeIcon;
        public FlexibleRichTextView descriptionText;
        public View[] actionViews;
        public TextView noteText;
        public View selectionOverlay;
        public TextView statusText;
        public TextView dueText;
        public TextView sizeText;
        public TextView durationText;
        public ViewGroup rootContainer;
        public View separatorView;
        public TextView messageTypeText;
        public View highlightView;
        public ImageView statusIcon;
        public TransactionProgressView transactionProgress;
        public ImageView pageImage;
        public TextView nameText;
        public ImageView fileIcon;
        public TextView typeText;
        public ViewGroup toolbarContainer;
        public TextView headerText;
        public MXAvatarImageView ownerAvatarImage;
        public LinearLayout footerLayout;
        public TextView quoteText;
        public ImageView flagIcon;
        public ImageView pinIcon;
        public TransactionStatusView2 transactionStatus;
        public ImageView shareIcon;
        public ImageView favoriteIcon;
        public ViewGroup commentContainer;
        public TextView locationText;
        public TextView replyText;
        public TextView dateText;
        public TextView amountText;
        public TextView labelText;
        public TextView captionText;
        public ImageView warningIcon;
    }

    public interface OnItemActionListener {
        void onItemAction(ActionType action, DecoratedFeed item, View view, Object context);
    }

    private OnItemActionListener actionListener;
    protected ChatItemFormatter chatListener;

    private int bubbleTextColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int mediaHeight = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int avatarSize = 0;
    private int bubbleStyle = 0;
    private int footerHeight = 0;
    private int bubbleBackgroundColor = 0;
    private int failedCount = 0;
    private int highlightColor = 0;
    private Bitmap checkedBitmap;
    private Bitmap placeholderBitmap;
    private Bitmap bitmap;
    private Bitmap attachBitmap;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();

    private BitmapDrawable defaultAvatarDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable iconDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileDrawable2;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable transactionIcon;
    private BitmapDrawable ownTransactionIcon;
    private BitmapDrawable outgoingStatusIcon;

    private List<Boolean> selectionStates;
    private Handler handler = new Handler();

    private GroupMembership binder;

    public void setFeedInfo(BinderEntity feed) {
        currentSelection = feed;
    }

    /**
     * Pending handler callbacks and messages are dropped before the data is refreshed, so queued
     * work posted for the old data does not run against the new rows.
     */
    @Override
    public void notifyDataSetChanged() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.notifyDataSetChanged();

        // A zero field means "not set" and keeps the colour read from OrgBranding at construction.
        // A non-zero value replaces it after each refresh.
        if (0 != bubbleStyle) {
            bubbleTextColor = bubbleStyle;
        }
        if (0 != failedCount) {
            mediaHeight = failedCount;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The base class may create up to this many distinct row layouts. Each view type value it
     * returns has to stay below 72, which is why this count cannot shrink below the highest type
     * in use.
     */
    @Override
    public int getViewTypeCount() {
        return 72;
    }

    /**
     * Central click dispatcher. Every clickable child view carries its DecoratedFeed as its tag,
     * and the view id picks the action. Branches that call the listener themselves return early,
     * or leave action null, so the listener is never called twice for one click.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (!(v.getTag() instanceof DecoratedFeed)) {
            return;
        }

        ActionType action = null;
        DecoratedFeed viewItem = (DecoratedFeed) v.getTag();

        // Cancelling an upload is handled before the enabled check, so it stays possible while the
        // item is disabled.
        if (id == IdRes.cancel_upload) {
            // Cancel uploading.
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.CANCEL_UPLOADING, viewItem, v, v.getTag());
            }
            return;
        }

        // Disabled view items do not handle clicks.
        boolean enabled = viewItem == null || viewItem.isEnabled();
        if (enabled == false) return;

        Feed feed = viewItem.getFeed();

        if (id == IdRes.audio_layout) {
            action = ActionType.AUDIO;
        } else if (id == IdRes.file_preview || id == IdRes.image_preview || id == IdRes.page_preview) {
            // Feed type 250 is ignored on preview and container clicks.
            if (feed.getType() == 250) {
                return;
            }

            // The same item types (22 and 35) map to SIGN here and in the container branch below.
            // Keep the two lists together when changing one.
            if (viewItem.getType() == 22 || viewItem.getType() == 35) {
                action = ActionType.SIGN;
            } else {
                action = ActionType.PAGE;
            }
        } else if (id == IdRes.item_container || id == IdRes.bubble_container) {
            // The item has been removed
            if (viewItem.isRemoved()) {
                return;
            }

            if (feed.getType() == 250) {
                return;
            }

            if (feed.hasTodo()) {
                action = null;
                WorkflowTask todo = feed.getTodo();
                if (actionListener != null && todo != null) {
                    actionListener.onItemAction(ActionType.TODO, viewItem, v, todo);
                }
            } else if (viewItem.getType() == 33) {
                if (viewItem.getFeedType() == 1200) {
                    action = ActionType.SIGN;
                } else if (viewItem.getFeedType() == 1220) {
                    action = ActionType.FLOW;
                } else if (viewItem.getFeedType() == 600) {
                    action = null;
                    WorkflowTask todo = feed.getTodo();
                    if (actionListener != null && todo != null) {
                        actionListener.onItemAction(ActionType.TODO, viewItem, v, todo);
                    }
                    return;
                } else if (viewItem.getFeedType() == 1331
                        && (TextUtils.equals(feed.getWorkflowUpdateAction(), "ADD_STEP")
                        || TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP"))
                        && feed.getWorkflowStep() != null) {
                    action = ActionType.WORKFLOW_STEP;
                } else {
                    action = null;
                }
            } else if (viewItem.getType() == 7) {
                action = ActionType.PAGE;
            } else if (viewItem.getType() == 28) {
                action = ActionType.SHOW_CONTACT_DETAILS;
            } else if (viewItem.getType() == 29 || viewItem.getType() == 15 || viewItem.getType() == 2 || viewItem.getType() == 31 || viewItem.getType() == 24 || viewItem.getType() == 32) {
                action = ActionType.FLOW;
            } else if (viewItem.getType() == 22 || viewItem.getType() == 35) {
                action = ActionType.SIGN;
            } else if (viewItem.getType() == 9) {
                // Deleted meets are not handled.
                if (feed.isMeetDeleted()) {
                    return;
                }
                action = ActionType.FLOW;
            } else if (viewItem.getType() == 0 || viewItem.getType() == 1) {
                // Plain items in channel-type rooms raise no action. In other rooms they open the
                // keyboard.
                if (!BinderUtil2.isChannelType(feed.getRoom())) {
                    action = ActionType.FLOW_SHOW_KEYBOARD;
                } else {
                    action = null;
                }
            } else {
                // Any item type not listed above falls back to PAGE.
                action = ActionType.PAGE;
            }
        } else if (id == IdRes.avatar) {
            action = ActionType.AVATAR;
        } else if (id == IdRes.add_members) {
            // This action carries no item, so listeners must accept a null DecoratedFeed for it.
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.BEGINNING_ADD_MEMBERS, null, v, null);
            }

            return;
        } else if (id == IdRes.join_meet) {
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.JOIN_MEET, viewItem, v, v.getTag());
            }

            return;
        } else if (id == IdRes.flow_card) {
            if (viewItem.getType() == 31) {
                action = ActionType.FLOW;
            } else {
                action = ActionType.FLOW_BASE_OBJECT_PAGE;
            }
        } else if (id == IdRes.play_recording) {
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.PLAY_MEET_RECORDING, viewItem, v, v.getTag());
            }

            return;
        } else if (id == IdRes.video_play) {
            // The page and image view come from extra tags set at bind time. While a thumbnail is
            // still needed, the tap only starts loading it and hides the play button. VIDEO is
            // raised only once no thumbnail is needed.
            Page page = (Page) v.getTag(IdRes.tag_page);
            ImageView imageView = (ImageView) v.getTag(IdRes.tag_image_view);
            if (page != null && page.needsThumbnail()) {
                // Load thumbnail
                PageDrawUtils.loadThumbnail(page, imageView);
                v.setVisibility(View.GONE);
                return;
            }
            action = ActionType.VIDEO;
        } else if (id == IdRes.todo_layout || id == IdRes.flow_layout || id == IdRes.sign_layout || id == IdRes.transaction_layout) {
            if (!feed.hasTodo()) {
                action = ActionType.FLOW;
            } else {
                action = null;
                WorkflowTask todo = feed.getTodo();
                if (actionListener != null && todo != null) {
                    actionListener.onItemAction(ActionType.TODO, viewItem, v, todo);
                }
            }
        } else if (id == IdRes.file_icon) {
            if (feed.getType() == 606) {
                if (feed.getTodoReference().isDeleted()) {
                    action = null;
                } else {
                    action = ActionType.TODO_ATTACHMENT;
                }

            } else if (feed.getType() == 1206) {
                if (feed.getSignatureReference().isDeleted()) {
                    action = null;
                } else {
                    action = ActionType.ESIGN_ATTACHMENT;
                }
            } else if (feed.getType() == 1231) {
                if (feed.getTransactionReference().isDeleted()) {
                    action = null;
                } else {
                    action = ActionType.TRANSACTION_ATTACHMENT;
                }
            } else {
                action = null;
            }
        } else if (id == IdRes.feed_details) {
            // Opens feed details directly, with a copy of the feed wrapped as a parcelable under
            // the key "BinderFeedVO", instead of going through the listener.
            DecoratedFeed tagItem = (DecoratedFeed) v.getTag();
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(tagItem.getFeed());
            Bundle bundle = new Bundle();
            bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
            UiUtils.launchFragment(getAdapterContext(), Navigator.getActivityClass(8),
                    FeedDetailsFragment.class.getName(), bundle);
            action = null;
        } else if (id == IdRes.save_contact) {
            action = ActionType.SAVE_CONTACT;
        } else if (id == IdRes.audio_call) {
            action = ActionType.INITIATE_AUDIO_CALL;
        } else if (id == IdRes.flow_button) {
            action = ActionType.FLOW;
        }
        // Branches that already notified the listener leave action null, so this shared call is
        // skipped for them.
        if (actionListener != null && action != null) {
            actionListener.onItemAction(action, viewItem, v, null);
        }
    }

    /**
     * Always returns true, so the long press is consumed even for ids that raise no action.
     */
    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();
        DecoratedFeed viewItem = (DecoratedFeed) v.getTag();
        if (id == IdRes.avatar) {
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.AVATAR_LONG, viewItem, v, null);
            }
        } else if (id == IdRes.item_container || id == IdRes.text_container || id == IdRes.todo_layout || id == IdRes.flow_card ||
                id == IdRes.sign_layout || id == IdRes.file_preview || id == IdRes.file_icon || id == IdRes.transaction_layout ||
                id == IdRes.bubble_container || id == IdRes.quote_container) {
            if (actionListener != null) {
                actionListener.onItemAction(ActionType.CONTAINER_LONG, viewItem, v, null);
            }
        }
        return true;
    }

    /**
     * Frees the cached bitmaps and drawables and cancels pending tasks with interruption.
     * pendingTasks is set to null only when it was non-empty. After this call the adapter should
     * not bind again.
     */
    public void release() {
        if (null != placeholderBitmap) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }

        if (null != checkedBitmap) {
            checkedBitmap.recycle();
            checkedBitmap = null;
        }

        if (null != attachBitmap) {
            attachBitmap.recycle();
            attachBitmap = null;
        }

        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }

        if (null != pendingTasks && !pendingTasks.isEmpty()) {
            for (Map.Entry<String, AsyncTask> entry : pendingTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            pendingTasks = null;
        }
        avatarDrawable = null;
        iconDrawable = null;
        defaultAvatarDrawable = null;
        badgeDrawable = null;
        fileDrawable = fileDrawable2 = null;
        outgoingStatusIcon = null;
        audioDrawable = null;
        ownTransactionIcon = null;
        transactionIcon = null;
    }

    /**
     * After this call clicks still resolve their action but notify no one.
     */
    public void clearActionListener() {
        this.actionListener = null;
    }

    public void setActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * CHAT selects the "chat" item holder. NONE and any other value select the empty holder.
     */
    public void setMode(ChatMode mode) {
        switch (mode) {
            case CHAT:
                super.setItemHolder("chat");
                break;
            case NONE:
            default:
                super.setItemHolder("");
        }
    }

    /**
     * Rebuilds the per-item flags that mark where a new day starts. Items are walked from the
     * second-to-last back to the first, and each flag is inserted at index 0, so the finished list
     * lines up with adapter positions. Null items are skipped and add no entry, so a null item
     * shifts the flags of every item before it by one. With four items on two days (0 and 1 on day
     * A, 2 and 3 on day B), the result is [true, false, true].
     */
    public void updateTimeFlags() {
        selectionStates.clear();
        if (getCount() > 0) {
            // Long.MAX_VALUE stays as the reference time only when the last item has no feed. In
            // that case the first dated item met on the walk is compared against it.
            long lastTime = Long.MAX_VALUE;
            DecoratedFeed viewItem = getItem(getCount() - 1);
            Feed lastFeed = viewItem.getFeed();
            if (null != lastFeed) {
                lastTime = lastFeed.getTimestamp();
            }

            for (int i = getCount() - 2; i >= 0; i--) {
                DecoratedFeed vi = getItem(i);
                if (vi == null) {
                    continue;
                }
                Feed feed = vi.getFeed();
                if (feed == null) {
                    selectionStates.add(0, false);
                    continue;
                }
                // Item types 16 and 14 always get a flag of true. They never move the reference
                // time, so the day comparison for the items before them is unaffected.
                if (vi.getType() == 16) {
                    selectionStates.add(0, true);
                    continue;
                }

                else if (vi.getType() == 14) {
                    selectionStates.add(0, true);
                    continue;
                }

                long curTime = feed.getTimestamp();

                // The reference time only moves forward when a new day is found. Every item is
                // therefore compared with the newest item of its own day run, not with its direct
                // neighbour.
                if (DateFormatter.isSameDay(lastTime, curTime)) {
                    selectionStates.add(0, false);
                } else {
                    selectionStates.add(0, true);
                    lastTime = curTime;
                }
            }
            // Position 0 always shows its marker. No flag is ever computed for the last item, so
            // the list holds one entry fewer than getCount() when no item is null.
            selectionStates.add(0, true); // The first is always need.
        }
    }

    /**
     * Picks, from the members of the board whose id comes from chatListener.getSummary(), one
     * member that is not host, not a member and not disabled. Among those, the one with the
     * smallest last accessed time wins. An empty member list leaves the previous choice unchanged.
     */
    public void updateNextItem() {
        Board board = new Board();
        board.setBoardId(chatListener.getSummary());
        List<GroupMembership> members = board.getMembers();
        if (members.isEmpty()) {
            return;
        }

        // Find first available.
        for (GroupMembership member : members) {
            if (!member.isHost() && !member.isMember() && !member.isDisabled()) {
                this.binder = member;
                break;
            }
        }

        // Then the available one with the smallest last accessed time.
        for (GroupMembership member : members) {
            if (member.isHost() || member.isMember() || member.isDisabled()) {
                continue;
            }
            // Strict greater-than keeps the earliest entry in list order when two times are equal.
            if (this.binder.getLastAccessedTime() > member.getLastAccessedTime()) {
                this.binder = member;
            }
        }
    }

    private void onItemTap(final ViewHolder holder, final DecoratedFeed item) {
        bindImageMessage(holder, item, false);
    }

    private void refreshItem(final ViewHolder holder, final DecoratedFeed item) {
        item.getFeed();
    }

    private void dispatchAttachment(final ViewHolder holder, final DecoratedFeed item, final MessageEntity attachment) {
        bindAttachment(holder, item, attachment);
    }

    private void clearItem(final DecoratedFeed item, final ViewHolder holder) {
    }

    private void recycleItem(DecoratedFeed viewItem, ViewHolder holder) {
        if (viewItem == null) return;

        viewItem.isRestricted();
    }

    private void recycleItemView(DecoratedFeed viewItem, ViewHolder holder, View view) {
        recycleItem(viewItem, holder);
    }

    private static boolean consumeTouch(View view, MotionEvent event) {
        return true;
    }

    private String getItemText(DecoratedFeed item) {
        if (item == null) {
            return null;
        }

        final Feed feed = item.getFeed();
        String text = chatListener.getInviteTitle(feed);
        return text;
    }

}
