package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import androidx.core.content.res.ResourcesCompat;
import app.ui.base.BaseListAdapter;
import app.branding.OrgBranding;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.util.Log;
import app.chat.item.DecoratedFeed;
import java.util.List;
import app.kit.ApplicationDelegate;
import app.model.BinderEntity;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.Task;
import app.res.ColorRes2;
import app.res.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.meet3.ApiClient;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private GroupMembership binder;
    private BinderEntity currentSelection;
    private Bitmap bitmap;
    private Bitmap placeholderBitmap;
    private Bitmap attachBitmap;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable iconDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileDrawable2;
    private int outgoingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int bottomMargin = 0;
    private int bubbleStyle = 0;
    private int bubbleMinWidth = 0;
    private int bubbleMaxWidth = 0;
    private int iconSize = 0;
    private int failedCount = 0;
    private int timeTextColor = 0;
    private int unitCount = 0;
    private int titleBackgroundColor = 0;
    private Context context;
    private ColorFilter grayFilter;
    private List<Boolean> selectionStates;

    /**
     * Views are recycled, so every optional part is hidden or reset first. The feed-specific
     * binders below then show only what they need.
     */
    private void bindStatusItem(ViewHolder viewHolder, DecoratedFeed feedItem, Context context) {
        viewHolder.infoLayout.setVisibility(View.GONE);
        viewHolder.rootContainer.setVisibility(View.GONE);
        viewHolder.messageText.setVisibility(View.GONE);
        viewHolder.messageText.setTag(feedItem);
        if (viewHolder.uploadProgress != null) {
            // Upload progress stays visible until the feed has been confirmed by the server.
            if (!feedItem.getFeed().isServerFeed()) {
                viewHolder.uploadProgress.setVisibility(View.VISIBLE);
            } else {
                viewHolder.uploadProgress.setVisibility(View.GONE);
            }
        }

        if (viewHolder.editIcon != null) {
            viewHolder.editIcon.setVisibility(View.GONE);
        }

        if (viewHolder.previewText != null) {
            viewHolder.previewText.setVisibility(View.GONE);
        }

        if (viewHolder.toolbarContainer != null) {
            viewHolder.toolbarContainer.setVisibility(View.GONE);
            // The toolbar background is set to a fresh drawable here, before bindView later
            // reshapes its corners.
            viewHolder.toolbarContainer
                    .setBackground(ApplicationDelegate.getDrawable2(DrawableResources.lowerDrawableS5));
        }

        if (viewHolder.dateText != null) {
            viewHolder.dateText.setEllipsize(TextUtils.TruncateAt.END);
        }

        if (viewHolder.statusText != null) {
            viewHolder.statusText.setVisibility(View.GONE);
        }

        if (viewHolder.commentPreview != null) {
            viewHolder.commentPreview.setVisibility(View.GONE);
        }

        Feed feed = feedItem.getFeed();
        switch (feed.getFeedType()) {
            case 102:
                Task task = feed.getTask();
                // A task feed without a task binds nothing beyond the reset above.
                if (task == null) {
                    break;
                }

                // Statuses not listed here leave the row in its reset, hidden state.
                switch (task.getStatus()) {
                    case 10:
                        this.bindTaskOpenStatus(viewHolder, feedItem, context);
                        break;
                    case 20:
                        this.bindTaskProgressStatus(viewHolder, feedItem, context);
                        break;
                    case 50:
                        this.bindTaskReviewStatus(viewHolder, feedItem, context);
                        break;
                    case 60:
                        this.bindTaskDeclinedStatus(viewHolder, feedItem, context);
                        break;
                    case 70:
                        this.bindTaskCompletedStatus(viewHolder, feedItem, context);
                        break;
                    case 80:
                        this.bindTaskCanceledStatus(viewHolder, feedItem, context);
                        break;
                }
                break;
            case 605:
            case 606:
                this.bindTransferFeed(viewHolder, feedItem, context);
                break;
            case 1206:
                this.bindScheduledFeed(viewHolder, feedItem, context);
                break;
            case 1231:
                this.bindRequestFeed(viewHolder, feedItem, context);
                break;
            case 260:
                // Type 260 binds only when the feed has pages. Otherwise the row stays reset.
                if (feed.hasPages()) {
                    this.bindPageFeed(viewHolder, feedItem, context);
                }
        }

    }

    /**
     * Items are matched by reference, not equals. Returns null when the item is the last one or is
     * not in the adapter, and each call is linear in the count.
     */
    public DecoratedFeed getNextItem(DecoratedFeed item) {
        for (int i = 0; i < this.getCount(); i++) {
            if (item == this.getItem(i)) {
                if (i == this.getCount() - 1) {
                    return null;
                }
                return this.getItem(++i);
            }
        }
        return null;
    }

    @Override
    public boolean matchesFilter(DecoratedFeed item, String filter) {
        boolean result = true;
        if (filter.equals("chat")) {
            result = item.isChatItem();
        }

        return result;
    }

    /**
     * The event is logged even when chat is disabled.
     */
    public void onUserEntered(ApiClient.ItemRecord event) {
        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", event.item.getEmail());
        if (!this.isChatEnabled()) {
            return;
        }

        // Only an event whose item id matches the current binder refreshes the list. With no
        // binder set, every event is ignored.
        if (this.binder != null && this.binder.getId().equals(event.item.getId())) {
            this.updateNextItem();
            this.notifyDataSetChanged();
        }

    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag(IdRes.viewHolderTag);
        boolean roundTopCorners = false;
        GradientDrawable gradientDrawable = (GradientDrawable) view.getTag(IdRes.bubbleBackgroundTag);
        DecoratedFeed feedItem = this.getItem(position);
        // A null item leaves the recycled view exactly as it was last bound.
        if (feedItem == null) {
            return;
        }

        // Each child view is tagged with its item so the adapter's click and long-click handlers
        // can recover the feed from the clicked view. Views absent from a layout are null and
        // skipped.
        if (viewHolder.editIcon != null) {
            viewHolder.editIcon.setTag(feedItem);
        }

        if (viewHolder.moreIcon != null) {
            viewHolder.moreIcon.setTag(feedItem);
        }

        if (viewHolder.quoteContainer != null) {
            viewHolder.quoteContainer.setTag(feedItem);
        }

        if (viewHolder.badgeIcon != null) {
            viewHolder.badgeIcon.setTag(feedItem);
        }

        if (viewHolder.timeText != null) {
            viewHolder.timeText.setTag(feedItem);
        }

        if (viewHolder.contentContainer != null) {
            viewHolder.contentContainer.setTag(feedItem);
        }

        if (viewHolder.dateText != null) {
            viewHolder.dateText.setTag(feedItem);
        }

        if (viewHolder.bodyText != null) {
            viewHolder.bodyText.setTag(feedItem);
        }

        if (viewHolder.rootContainer != null) {
            viewHolder.rootContainer.setTag(feedItem);
        }

        if (viewHolder.deleteIcon != null) {
            viewHolder.deleteIcon.setTag(feedItem);
        }

        if (viewHolder.ownerText != null) {
            viewHolder.ownerText.setTag(feedItem);
        }

        if (viewHolder.downloadProgress != null) {
            viewHolder.downloadProgress.setTag(feedItem);
        }

        if (viewHolder.pageImage != null) {
            viewHolder.pageImage.setTag(feedItem);
        }

        if (viewHolder.contentView != null) {
            viewHolder.contentView.setTag(feedItem);
        }

        if (viewHolder.descriptionText != null) {
            viewHolder.descriptionText.setTag(feedItem);
        }

        // These common bindings run before the type-specific ones, so a type binder can override
        // what they set.
        this.bindTimestamp(viewHolder, position, feedItem.getFeed());
        this.bindAvatar(viewHolder, feedItem);
        this.bindNewMarker(viewHolder, feedItem);
        this.bindNameAndTime(viewHolder, feedItem);
        this.bindFlagIcon(viewHolder, feedItem);
        this.bindBookmarkIcon(viewHolder, feedItem);
        switch (feedItem.getType()) {
            case 0:
                this.bindStatusView(viewHolder, feedItem);
                break;
            case 1:
                this.bindMessageText(viewHolder, feedItem);
                break;
            case 2:
                this.bindDefaultState(viewHolder, feedItem);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindSpannableText(viewHolder, feedItem, context);
                break;
            case 5:
                this.bindMedia(viewHolder, feedItem, context);
                roundTopCorners = true;
                break;
            case 6:
                this.bindSender(viewHolder, feedItem, context);
                break;
            case 7:
                this.bindFeedBookmark(viewHolder, feedItem, context);
                roundTopCorners = true;
                break;
            case 8:
            case 12:
                this.bindProgressState(viewHolder, feedItem, context);
                roundTopCorners = true;
                break;
            case 9:
                this.bindStatusLayout(viewHolder, feedItem, context);
                break;
            case 10:
                this.bindContent3(viewHolder, feedItem, context);
                roundTopCorners = true;
                break;
            case 11:
                this.bindTransactionItem(viewHolder, feedItem, context);
                break;
            case 14:
                this.bindNotificationItem(viewHolder, feedItem);
                break;
            case 15:
                this.bindPositionComment(viewHolder, feedItem);
                break;
            case 18:
                this.bindFormattedText(viewHolder, feedItem, context);
                break;
            case 19:
                this.refreshItem(viewHolder, feedItem);
                break;
            case 22:
                this.bindTransaction(viewHolder, feedItem);
                break;
            case 24:
            case 25:
                bindStatusItem(viewHolder, feedItem, context);
                break;
            case 26:
                this.bindTagText(viewHolder, feedItem);
                break;
            case 28:
                this.bindAttachment(viewHolder, feedItem, context);
                roundTopCorners = true;
                break;
            case 29:
                this.bindAttachmentView(viewHolder, feedItem, context);
                break;
            case 30:
                this.bindInviteLink(viewHolder, feedItem);
                break;
            case 31:
                this.bindStatusText(viewHolder, feedItem);
                break;
            case 32:
                this.bindAttachmentPreview(viewHolder, feedItem, context);
                break;
            case 33:
                this.bindWorkflowInfo(viewHolder, feedItem, context);
                break;
            case 34:
                this.bindActionStatus(viewHolder, feedItem, context);
                break;
            case 35:
                this.bindSignInfo(viewHolder, feedItem);
                break;
            // Unknown item types fall back to placeholder text instead of leaving stale content.
            default:
                this.setPlaceholderText(viewHolder);
        }

        // Bubble corners depend on the item's position within its group of consecutive messages
        float cornerRadius = this.context.getResources().getDimension(DimenIds.bubbleCornerRadius);
        // This is the radius for the bubble's top-right corner. It is reused later with
        // cornerRadius (the top-left) so the toolbar, edit icon and title background match the
        // bubble's top edge.
        float topRightRadius;
        if (gradientDrawable != null) {
            // GradientDrawable takes eight values as x/y pairs in the order top-left, top-right,
            // bottom-right, bottom-left.
            float[] radii;
            if (feedItem.isOutgoing()) {
                gradientDrawable.setColor(this.outgoingBubbleColor);
                // Outgoing bubbles square off their right side, toward the following bubble. The
                // else branch is the first bubble of a group with more to come: only bottom-right
                // is flat.
                if (!isFirstInGroup(position) || isLastInGroup(position)) {
                    // A bubble in the middle of a group has both right corners flat.
                    if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                        radii = new float[]{cornerRadius, cornerRadius, 0.0F, 0.0F, 0.0F, 0.0F,
                                cornerRadius, cornerRadius};
                        topRightRadius = 0.0F;
                    } else if (isFirstInGroup(position) || !isLastInGroup(position)) {
                        radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                                0.0F, 0.0F, cornerRadius, cornerRadius};
                        topRightRadius = cornerRadius;
                    } else {
                        radii = new float[]{cornerRadius, cornerRadius, 0.0F, 0.0F,
                                cornerRadius, cornerRadius, cornerRadius, cornerRadius};
                        topRightRadius = 0.0F;
                    }
                } else {
                    radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            0.0F, 0.0F, cornerRadius, cornerRadius};
                    topRightRadius = cornerRadius;
                }
            } else {
                // A zero incoming color means none is configured, and the drawable keeps the color
                // it already has.
                if (this.incomingBubbleColor != 0) {
                    gradientDrawable.setColor(this.incomingBubbleColor);
                }

                // Incoming bubbles mirror the outgoing rules on the left side.
                if (!isFirstInGroup(position) || isLastInGroup(position)) {
                    if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                        radii = new float[]{0.0F, 0.0F, cornerRadius, cornerRadius, cornerRadius,
                                cornerRadius, 0.0F, 0.0F};
                        topRightRadius = cornerRadius;
                        // Setting cornerRadius to zero makes the header parts drawn below follow
                        // the flat top-left corner of a middle bubble.
                        cornerRadius = 0.0F;
                    } else if (isFirstInGroup(position) || !isLastInGroup(position)) {
                        radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                                cornerRadius, cornerRadius, 0.0F, 0.0F};
                        topRightRadius = cornerRadius;
                    } else {
                        radii = new float[]{0.0F, 0.0F, cornerRadius, cornerRadius, cornerRadius,
                                cornerRadius, cornerRadius, cornerRadius};
                        topRightRadius = cornerRadius;
                        cornerRadius = 0.0F;
                    }
                } else {
                    radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, 0.0F, 0.0F};
                    topRightRadius = cornerRadius;
                }
            }

            gradientDrawable.setCornerRadii(radii);
        } else {
            // Without a bubble drawable, header parts get square top corners.
            cornerRadius = 0.0F;
            topRightRadius = 0.0F;
        }

        // Only the types that set this flag in the switch get rounded header corners, because
        // their header sits at the top of the bubble.
        if (roundTopCorners) {
            // The background is assumed to be a GradientDrawable, and a different type would throw
            // ClassCastException. For the same reason, editIcon is assumed to be a RoundImageView.
            if (viewHolder.toolbarContainer != null && viewHolder.toolbarContainer.getBackground() != null) {
                ((GradientDrawable) viewHolder.toolbarContainer.getBackground())
                        .setCornerRadii(new float[]{cornerRadius, cornerRadius, topRightRadius, topRightRadius,
                                0.0F, 0.0F, 0.0F, 0.0F});
            }

            if (viewHolder.editIcon != null) {
                ((RoundImageView) viewHolder.editIcon)
                        .setCornerRadii(cornerRadius, topRightRadius, 0.0F, 0.0F);
            }
        }

        if (feedItem.getType() == 29 && viewHolder.titleText != null &&
                viewHolder.titleText.getBackground() != null) {
            // A new drawable is built on every bind, so changing its corners never touches a
            // background shared with other rows.
            GradientDrawable titleBackground = new GradientDrawable();
            titleBackground.setColor(this.titleBackgroundColor);
            titleBackground.setCornerRadii(new float[]{cornerRadius, cornerRadius, topRightRadius, topRightRadius,
                    0.0F, 0.0F, 0.0F, 0.0F});
            viewHolder.titleText.setBackground(titleBackground);
        }

        // Only Feed selections can be highlighted, and they are matched by id, not by instance.
        if (this.currentSelection != null && this.currentSelection instanceof Feed &&
                this.currentSelection.getId().equals(feedItem.getFeed().getId())) {
            // The dark-mode highlight color is used only from API 29 on. Older versions always get
            // the light highlight.
            if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(context)) {
                view.setBackgroundColor(
                        ResourcesCompat.getColor(context.getResources(), ColorRes2.highlightColorDark, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(ColorRes2.highlightColor));
            }
        } else {
            // A transparent background clears any highlight left on a recycled row.
            view.setBackgroundColor(0);
        }

    }

    // Two view types per item type: even for outgoing (or single-sided) layouts, odd for incoming ones
    @Override
    public int getItemViewType(int position) {
        DecoratedFeed item = getItem(position);
        boolean outgoing = false;
        // A missing item reports -1 and does not map to any item type.
        if (item == null) {
            return -1;
        } else if (item.getType() != 16) {
            // Type 30 splits on whether the item is a joinable email invite, not on direction.
            // Joinable gives 60 and anything else gives 61.
            if (item.getType() == 30) {
                return (!isJoinableEmailInvite(item) ? 1 : 0) + (item.getType() << 1);
            }

            if (item.isOutgoing()) {
                outgoing = true;
            }

            return item.getType() * 2 + (outgoing ? 0 : 1);
        } else {
            // Type 16 has a single layout and always takes the even slot, here 32.
            return item.getType() * 2;
        }
    }
}
