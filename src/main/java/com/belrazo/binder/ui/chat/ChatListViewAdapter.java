package com.belrazo.binder.ui.chat;

import app.ui.base.BaseListAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import app.actionobject.AudioItemHolder;
import app.branding.OrgBranding;
import app.core.KeyValueCache;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import app.sync.SessionManager;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import app.util6.FileHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.model.BinderEntity;
import model.BinderFile;
import model.Board;
import model.EntityGroup;
import app.model.Feed;
import model.FeedContent;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.ColorRes;
import resources.Colors;
import app.res.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.StringRes;
import app.meet3.MyProfileInteractorImpl;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.BitmapUtils;
import app.util4.DateFormatter;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener,
        View.OnLongClickListener {

    public interface OnItemActionListener {
        void onItemAction(ActionType actionType, DecoratedFeed data, View view, Object tag);
    }

    private Context context;
    protected ChatController chatController;

    private GroupMembership binder;

    private boolean chatDisabled = false;

    private Handler handler = new Handler();


	private OnItemActionListener actionListener;

    protected ChatItemFormatter chatListener;
    private int currentUnitCount = 0;

	private List<Boolean> selectionStates;
	private BinderEntity currentSelection;

	private BitmapDrawable badgeDrawable;
	private BitmapDrawable iconDrawable;
	private BitmapDrawable bitmap;
	private BitmapDrawable statusDrawable;
	private BitmapDrawable flagDrawable;
	private BitmapDrawable previewDrawable;
	private BitmapDrawable overlayDrawable;
	private BitmapDrawable placeholderDrawable;
	private BitmapDrawable avatarDrawable;
	private BitmapDrawable defaultAvatarDrawable;

	private Bitmap checkedBitmap;
	private Bitmap attachBitmap;
	private Bitmap placeholderBitmap;
	private Bitmap overlayBitmap;

	private ColorFilter highlightFilter;
	private ColorFilter iconFilter;
	private ColorFilter grayFilter;

    private int bubbleTextColor = OrgBranding.getInstance().getOutgoingBackgroundColor();
    private int mediaHeight = OrgBranding.getInstance().getIncomingBackgroundColor();
	private int ownTextColor = 0;
	private int leftPadding = 0;
	private int ownAccentColor = 0;
	private int selfLinkColor = 0;
	private int bottomMargin = 0;
	private int avatarSize = 0;
	private int avatarMargin = 0;
	private int bubbleStyle = 0;
	private int otherTextColor = 0;
	private int bubbleMinWidth = 0;
	private int quoteColor = 0;
	private int iconSize = 0;
	private int iconMargin = 0;
	private int footerHeight = 0;
	private int bubbleBackgroundColor = 0;
    private int failedCount=0;
	private int timeTextColor = 0;
	private int highlightColor = 0;

    private ChatConfig cardHolder;

    HashMap<String, AsyncTask> pendingTasks = new HashMap<String, AsyncTask>();

	public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "examplechat"));


    public ChatListViewAdapter(Context paramContext, ChatItemFormatter listener) {
        super(paramContext);

        this.context = paramContext;
        // This field holds the secondary text color, not a count. It feeds the gray read-receipt
        // filter and is the fallback color for related-item text.
        this.currentUnitCount = ThemeUtils.getColor(this.context, ColorRes.secondaryTextColor, 0);
        // A LightingColorFilter with a black multiplier zeroes every source channel and then adds
        // the given color, so the icon is painted as a flat silhouette in that color.
        this.grayFilter =  new LightingColorFilter( Color.BLACK,currentUnitCount);
        this.chatListener = listener;
        this.selectionStates = new ArrayList();

        if (listener != null) {
            // The controller is looked up from the shared cache by the formatter's summary. If
            // none is found, no chat-config colors load, and every color stays 0 meaning unset.
            this.chatController = (ChatController)KeyValueCache.getInstance().get(listener.getSummary(), "ChatController");

            if (this.chatController != null) {
                this.cardHolder = this.chatController.getHandler();
                initColors();
            }

            // This field takes the formatter's isEditable value. When true it turns off read
            // receipts in isChatEnabled.
            this.chatDisabled = this.chatListener.isEditable();
        }
    }

    private void bindItemView(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (item != null) {
            Feed feed = item.getFeed();
            MessageEntity messageItem = feed.getMessage();


            this.bindQuote(holder, item, messageItem);

        }
    }

    private void initColors() {
        if (this.cardHolder != null) {
            this.highlightColor = this.cardHolder.getNameTextColor();
            this.timeTextColor = this.cardHolder.getTimeTextColor();
            this.otherTextColor = this.cardHolder.getIncomingAccentColor();
            this.bubbleMinWidth = this.cardHolder.getIncomingAccentColor();
            this.quoteColor = this.cardHolder.getIncomingAccentColor();
            this.iconSize = this.cardHolder.getIncomingAccentColor();
            this.iconMargin = this.cardHolder.getIncomingAccentColor();
            this.footerHeight = this.cardHolder.getIncomingAccentColor();
            this.bubbleBackgroundColor = this.cardHolder.getIncomingAccentColor();
            this.failedCount = this.cardHolder.getIncomingTextColor();
            this.ownTextColor = this.cardHolder.getOutgoingAccentColor();
            this.leftPadding = this.cardHolder.getOutgoingAccentColor();
            this.ownAccentColor = this.cardHolder.getOutgoingAccentColor();
            this.selfLinkColor = this.cardHolder.getOutgoingAccentColor();
            this.bottomMargin = this.cardHolder.getOutgoingAccentColor();
            this.avatarSize = this.cardHolder.getOutgoingAccentColor();
            this.avatarMargin = this.cardHolder.getOutgoingAccentColor();
            this.bubbleStyle = this.cardHolder.getOutgoingTextColor();
            // A color of 0 means unset, so no filter is built and the icon keeps its own colors.
            if(this.ownTextColor!=0){
                this.iconFilter = new LightingColorFilter( Color.BLACK,this.ownTextColor);
            }

            if(this.otherTextColor!=0){
                this.highlightFilter = new LightingColorFilter(  Color.BLACK,this.otherTextColor);
            }
        }

        // This runs after the chat-config colors, so when the flag is on the brand color replaces
        // every outgoing color. The incoming colors and the two filters built above are not
        // changed.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.overrideOutgoingColors)) {
            this.ownTextColor = ApplicationDelegate.getColor(Colors.brandColor);
            this.leftPadding = ApplicationDelegate.getColor(Colors.brandColor);
            this.ownAccentColor = ApplicationDelegate.getColor(Colors.brandColor);
            this.selfLinkColor = ApplicationDelegate.getColor(Colors.brandColor);
            this.bottomMargin = ApplicationDelegate.getColor(Colors.brandColor);
            this.avatarSize = ApplicationDelegate.getColor(Colors.brandColor);
            this.avatarMargin = ApplicationDelegate.getColor(Colors.brandColor);

        }
    }


    /**
     * Positions 0 and 1 always count as the start of a group, and so does any position at or past
     * the end. Otherwise a row joins the group above it only when the previous row shares its
     * creator, that row's type is not 20, 21, 3, 30 or 31, and the current row is not selected.
     */
    private boolean isFirstInGroup(int position) {
        if (position > 1 && position < this.getCount()) {
            Feed previousItem = (getItem(position - 1)).getFeed();
            Feed currentItem = (getItem(position)).getFeed();
            int previousItemType = getItem(position - 1).getType();
            // Rows of these types never join the next row's group, so the row after them always
            // shows its own header.
            if ((previousItemType != 20 && previousItemType != 21 && previousItemType != 3 && previousItemType != 30 && previousItemType != 31) && TextUtils.equals(previousItem.getCreator().getUserId(), currentItem.getCreator().getUserId()) &&
                    !this.selectionStates.get(position).booleanValue()) {
                return false;
            }
        }

        return true;
    }

	/**
	 * The last row always ends its group. Any other row ends it unless the next row has a
	 * groupable type, shares the creator and is not selected.
	 */
	private boolean isLastInGroup(int position) {
		if (position < this.getCount() - 1) {
            Feed previousItem = (getItem(position + 1)).getFeed();
            Feed currentItem = (getItem(position)).getFeed();
			int previousItemType = getItem(position + 1).getType();
            if ((previousItemType != 20 && previousItemType != 21 && previousItemType != 3 && previousItemType != 30 && previousItemType != 31) && TextUtils.equals(previousItem.getCreator().getUserId(), currentItem.getCreator().getUserId()) &&
                    !this.selectionStates.get(position + 1).booleanValue()) {
				return false;
			}
		}

		return true;
	}


    private void applyTimeTextColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            if (holder.timeText != null && this.timeTextColor != 0) {
                holder.timeText.setTextColor(this.timeTextColor);
            }
        }
    }

    private void bindInviteLink(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        String dueTime;
        if (holder.dueDateText != null) {
            dueTime = ApplicationDelegate.getFormattedString(StringRes.dueTimeFormat, DateFormatter.formatDateTimeLocal(item.getFeed().getDueTime()));
            holder.dueDateText.setText(dueTime);
        }

        if (holder.joinButton != null && isJoinableEmailInvite(item) ) {
            holder.joinButton.setOnClickListener(this);
        }
    }

    /**
     * An invite can be joined straight from the chat only for type 30 when the member has not
     * joined yet. The board must have exactly two members and an accessed time of 0. A null feed,
     * user binder, member, board or member list gives false.
     */
    private static boolean isJoinableEmailInvite(DecoratedFeed item) {
        boolean ret = false;
        if(item.getType() == 30) {
            Feed feed = item.getFeed();
            if (feed == null) return false;

            UserBinder userBinder = feed.getUserBinder();
            if(userBinder == null) {
                return false;
            }

            GroupMembership me = userBinder.getMember();
            if(me == null || me.isJoined()) {
                return false;
            }

            Board binder = userBinder.getBoard();
            if(binder == null) return false;

            List<GroupMembership> members = binder.getMembers();
            if(members == null) return false;
            if(members.size() == 2 && userBinder.getAccessedTime() == 0) {
                return true;
            }
        }
        return ret;
    }

    private void setPlaceholderText(ChatListViewAdapter.ViewHolder holder) {
        if (holder.messageText != null) {
            String emptyMessage = ApplicationDelegate.getStringResource(StringRes.placeholderMessage);
            holder.messageText.setText(emptyMessage);
        }
    }
    /**
     * The listed feed types never show the status view. Type 200 hides it only for statuses 5 and
     * 6. Every other type shows it.
     */
    private boolean shouldShowMessage(Feed item) {
        if (item == null) {
            return false;
        } else {
            boolean ret = true;
            switch(item.getFeedType()) {
                case 100:
                case 101:
                case 102:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 700:
                case 701:
                case 702:
                case 703:
                case 270:
                case 271:
                case 272:
                case 250:
                    ret = false;
                    break;
                case 200:
                    // statuses 5 and 6 are not shown
                    int ss = StatusMessages.getStatus(item);
                    ret = 5 != ss && 6 != ss;
                    break;
            }
            return ret;
        }
    }
    private void applyBubbleColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            int tintColor = 0;
            if (item.isMine()) {
                tintColor = this.ownTextColor;
            } else {
                tintColor = this.otherTextColor;
            }

            // Zero means no configured color, and the badge and label keep their layout styling.
            if (tintColor == 0) {
                return;
            }

            if (holder.countText != null) {
                holder.countText.setTextColor(this.context.getResources().getColor(Colors.badgeTextColor));
                holder.countText.setBackgroundColor(tintColor);
            }

            if (holder.labelText != null) {
                holder.labelText.setTextColor(tintColor);
            }
        }
    }

    /**
     * Later sources override earlier ones. The feature toggle is replaced by the chat config,
     * which in turn is replaced by the profile config when one exists. A non-editable chat then
     * forces the result off, and the session's read-receipt switch must also be on.
     */
    private boolean isChatEnabled() {
        boolean ret = FeatureToggles.getInstance().isEnabled(FeatureFlags.readReceiptEnabled);
        if (this.cardHolder != null) {
            ret = this.cardHolder.isReadReceiptEnabled();
        }

        if (MyProfileInteractorImpl.getInstance().getConfig() != null) {
            ret = MyProfileInteractorImpl.getInstance().getConfig().isReadReceiptAllowed();
        }

        boolean sessionEnabled = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            sessionEnabled = SessionManager.getInstance().getMessageManager().isReadReceiptOn();
        }

        // This runs after every other source, so no setting can re-enable receipts once
        // chatDisabled is true.
        if (this.chatDisabled) {
            ret = false;
        }

        // If no message manager exists, the session check counts as on and does not block
        // receipts.
        return ret && sessionEnabled;
    }

    private void bindContent(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindTextContent(holder, item, context);
        this.bindCommentInfo(holder, item);
    }

    /**
     * The status view is visible only for shown feed types whose page has type 20. A null page
     * hides it, and a null feed leaves the view as it was.
     */
    private void updateStatusVisibility(ChatListViewAdapter.ViewHolder holder, Feed mediaData) {
        if (holder.statusView != null && mediaData != null) {
            boolean shouldShow = shouldShowMessage(mediaData);
            if (shouldShow) {
                Page media = mediaData.getPage();
                if(media == null) {
                    holder.statusView.setVisibility(View.GONE);
                } else {
                    if (media.getPageType() == 20) {
                        holder.statusView.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusView.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

        }
    }

    private void notifyEmailResource(DecoratedFeed item, Integer position) {
        if (this.actionListener != null && item != null) {
            this.actionListener.onItemAction(ActionType.EMAIL_RESOURCE, item, (View)null, position);
        }

    }

    private void notifyEmailResourceShare(DecoratedFeed item, Integer position) {
        if (this.actionListener != null && item != null) {
            this.actionListener.onItemAction(ActionType.EMAIL_RESOURCE_SHARE, item, (View)null, position);
        }

    }

    /**
     * This sizes the image bubble. With a caption, the minimum width is the header width plus
     * 40dp, or the minimum image size if that is larger. Without a caption, contentContainer must
     * not be null.
     */
    private void bindImageMessage(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, boolean autoDownload) {
        Feed feed = item.getFeed();
        FeedContent mediaMessage = feed.getFeedContent();
        int minImageSize = (int)this.context.getResources().getDimension(DimenIds.chatImageMinSize);
        if (mediaMessage != null && mediaMessage.hasCaption()) {
            if (holder.contentContainer != null) {
                int width = holder.headerView.getRealWidth() + UiUtils.dpToPx(this.context, 40.0F);
                holder.contentContainer.setMinimumWidth(width > minImageSize ? width : minImageSize);
            }
        } else {
            holder.contentContainer.setMinimumWidth(minImageSize);
        }

        if (holder.countText != null) {
            holder.countText.setVisibility(View.GONE);
        }

        Page media = feed.getPage();

        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }

        BinderFile file;
        // Type 22 shows a referenced file rather than the feed's own file.
        if (item.getType() == 22) {
            file = feed.getReferencedFile();
        } else {
            file = feed.getFile();
        }

        int size;
        // Without a page, a file-type icon is shown at wrap size. The box is 1.2 times the minimum
        // wide, so a 100px minimum gives 120 by 100.
        if (media == null) {
            holder.contentContainer.setMinimumWidth((int)((double)minImageSize * 1.2D));
            holder.contentContainer.setMinimumHeight(minImageSize * 1);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setTag( IdRes.tagImageKey, "");
            RelativeLayout.LayoutParams size1;
            if (holder.imageView != null) {
                size1 = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
                // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
                size1.width = -2;
                size1.height = -2;
                holder.imageView.setLayoutParams(size1);
            }

            Resource resource = feed.getResource();
            if (file == null && resource != null) {
                file = resource.getFile();
            }

            if (file != null) {
                holder.imageView.setImageResource(FileHelper.getIconRes(file, true));
            } else {
                holder.imageView.setImageResource(DrawableResources.defaultFileIcon);
            }
        } else {
            holder.contentContainer.setMinimumWidth(minImageSize);
            holder.contentContainer.setMinimumHeight(minImageSize);
            holder.imageView.setVisibility(View.VISIBLE);
            if (file != null) {
                size = file.getPageCount();
            } else {
                size = 0;
            }

            // The page count badge appears only when the file has more than one page.
            if (holder.countText != null && size > 1) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(ApplicationDelegate.getFormattedString(StringRes.pageCountFormat, size));
            }

            int imageWidth;
            int imageHeight;
            // A rotation of 90 or 270 swaps width and height, so a 600x800 page rotated 90 is laid
            // out as 800x600.
            if (media.getRotation() % 180L == 0L) {
                imageWidth = (int)media.getWidth();
                imageHeight = (int)media.getHeight();
            } else {
                imageWidth = (int)media.getHeight();
                imageHeight = (int)media.getWidth();
            }

            int contentWidth = 0;
            int contentHeight = 0;
            float scale = BitmapUtils.getScale(imageWidth, imageHeight);
            contentWidth = (int)((float)imageWidth * scale);
            contentHeight = (int)((float)imageHeight * scale);
            size = this.context.getResources().getDimensionPixelSize(DimenIds.chatImageMaxSize);
            float ratio;
            if (contentWidth != 0 && contentHeight != 0) {
                // Only the longer side is clamped to the maximum, and the aspect ratio is kept.
                // For example, an 800x600 result with a 400 maximum becomes 400x300. A zero
                // dimension falls back to a square of the maximum size.
                if (contentWidth > size || contentHeight > size) {
                    if (contentWidth > contentHeight) {
                        ratio = (float)imageHeight / (float)imageWidth;
                        contentWidth = size;
                        contentHeight = (int)((float)size * ratio);
                    } else {
                        ratio = (float)imageWidth / (float)imageHeight;
                        contentWidth = (int)((float)size * ratio);
                        contentHeight = size;
                    }
                }
            } else {
                contentHeight = size;
                contentWidth = size;
            }

            RelativeLayout.LayoutParams layoutParams;
            if (holder.imageView != null) {
                layoutParams = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
                layoutParams.width = contentWidth;
                layoutParams.height = contentHeight;
                holder.imageView.setLayoutParams(layoutParams);
            }

            Drawable placeholderDrawable = PageDrawUtils.createPlaceholder(contentWidth, contentHeight);
            if (autoDownload && media.isImage()) {
                // images over 2 MB are not loaded automatically; a download button is shown instead
                if (!AndroidUtils.isWifiConnected() && !media.isDownloaded() && media.getOriginalResource() != null && media.getOriginalResource().getSize() > 2097152L) {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setTag( IdRes.tagPage,media);
                        holder.downloadButton.setTag( IdRes.tagImageView,holder.imageView);
                    }
                } else {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.GONE);
                    }
                    PageDrawUtils.loadImage(media, holder.imageView, placeholderDrawable);
                }
            } else {
                // When auto-download is off, only a thumbnail at the computed size is loaded.
                ImageLoadUtil.loadThumbnail(media, holder.imageView, contentWidth, contentHeight);
            }
        }

    }

    private void applyTextColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            int tintColor = 0;
            if (item.isMine()) {
                tintColor = this.ownTextColor;
            } else {
                tintColor = this.otherTextColor;
            }

            if (tintColor != 0) {
                holder.accentText.setTextColor(tintColor);
            }

        }
    }

    private void bindFileMessage(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindFileContent(holder, item, context);
        this.bindCommentInfo(holder, item);
    }

    /**
     * Related views are removed and only the first attachment view is hidden, so a recycled row
     * starts without the previous item's related content.
     */
    private void recycleViews(ChatListViewAdapter.ViewHolder view) {
        if (view != null && view.relatedContainer != null) {
            view.relatedContainer.removeAllViews();
        }

        if (view != null && view.attachmentViews != null && view.attachmentViews.length > 0) {
            view.attachmentViews[0].setVisibility(View.GONE);
        }


    }
    /**
     * Members flagged as removed are taken out of the returned list. The read receipt appears only
     * when more than one member remains and receipts are enabled.
     */
    private void bindFlagIcon(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (holder.readReceiptIcon != null) {
            Board binder = item.getFeed().getBoard();
            if (binder != null) {
                List<GroupMembership> members = binder.getMembers(true);
                Iterator it = members.iterator();

                while (it.hasNext()) {
                    GroupMembership binderMember = (GroupMembership) it.next();
                    if (binderMember.isRemoved()) {
                        // The iterator removes entries from the list that getMembers returned.
                        it.remove();
                    }
                }
                if(isChatEnabled() && members.size() > 1){
                    if (item.isMine()) {
                        if (holder.readReceiptIcon != null) {
                            holder.readReceiptIcon.setVisibility(View.VISIBLE);
                            holder.readReceiptIcon.setImageResource(DrawableResources.readReceiptIcon);
                            long lastTime = 0;
                            if (this.binder != null) {
                                lastTime = this.binder.getLastReadTime();
                            }
                            // Gray means the member's last read time is later than the message
                            // timestamp. Otherwise the icon takes the theme accent color. Equal
                            // times count as not yet read.
                            if(lastTime > item.getFeed().getTimestamp()){
                                holder.readReceiptIcon.setColorFilter(this.grayFilter);
                            }else{
                                LightingColorFilter currentUnitCountFilt =  new LightingColorFilter( Color.BLACK,ThemeUtils.getColor(this.context,ColorRes.accentColor,0));
                                holder.readReceiptIcon.setColorFilter(currentUnitCountFilt);
                            }

                        }
                    }
                }else{
                    if(holder.readReceiptIcon!=null){
                        holder.readReceiptIcon.setVisibility(View.GONE);
                    }

                }
            }
        }


    }

    private void bindNameAndTime(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        Board binder = feed.getBoard();
        GroupMembership member = feed.getCreator();
        long timestamp = feed.getCreatedTime();
        String header;
        if (item.getType() == 10) {
            header = item.getFeed().getActorDisplayName();
            if (TextUtils.isEmpty(header)) {
                header = item.getFeed().getActorName();
            }
        } else if (binder != null && binder.isProxyBoard() && member != null && member.isProxy()) {
            // On proxy boards, messages by a proxy member show the current user's name and avatar.
            header = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
        } else {
            header = StatusMessages.getActorName(feed);
        }

        if (holder.headerView != null) {
            ViewGroup.LayoutParams layoutParams = holder.headerView.getLayoutParams();
            layoutParams.width = -2;
            holder.headerView.setLayoutParams(layoutParams);
            if(this.timeTextColor != 0) {
                holder.headerView.setTimeTextColor(this.timeTextColor);
            }
            // The sender name appears only on the first row of a group from someone else. Own
            // messages and later rows show just the time, with no " - " separator.
            if (!item.isMine() && isFirstInGroup(getPosition(item))) {
                if(this.highlightColor != 0 ) {
                    holder.headerView.setNameTextColor(this.highlightColor);
                }
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setNameAndTime(header, " - " + DateFormatter.formatDateTimeLocal(timestamp));
            } else {
                holder.headerView.setVisibility(View.VISIBLE);
                holder.headerView.setNameAndTime("", DateFormatter.formatDateTimeLocal(timestamp));
            }

        }
    }

    /**
     * When hasCustomColor is set, the outgoing colors are used, and otherwise the incoming ones.
     * Audio and non-audio items each use their own field.
     */
    private void bindRelatedText(ViewHolder holder, EntityGroup item, boolean isAudioFile, boolean hasCustomColor) {
        if (item != null) {
            int textColor;
            if (hasCustomColor) {
                if (isAudioFile) {
                    textColor = this.selfLinkColor;
                } else {
                    textColor = this.bottomMargin;
                }
            } else if (isAudioFile) {
                textColor = this.iconSize;
            } else {
                textColor = this.iconMargin;
            }

            String relatedText = null;
            List<BinderEntity> entities = item.getEntities();
            if (entities != null && !entities.isEmpty()) {
                BinderEntity entity = entities.get(0);
                if (entity != null) {
                    relatedText = PageDrawUtils.getEntityTitle(entity);
                    // 0 is View.VISIBLE. Only the first entity's title is shown.
                    holder.relatedContainer.setVisibility(0);
                    holder.relatedTextView.setText(relatedText);
                }
            }

            if (isAudioFile) {
                holder.audioIndicator.setVisibility(View.VISIBLE);
                // A zero color falls back to the theme primary color for audio and to the
                // secondary text color otherwise.
                holder.relatedTextView.setTextColor(textColor == 0 ? ThemeUtils.getColor(holder.relatedTextView, ColorRes.primaryColor) : textColor);
            } else {
                holder.audioIndicator.setVisibility(View.GONE);
                if (textColor == 0) {
                    holder.relatedTextView.setTextColor(this.currentUnitCount);
                } else {
                    holder.relatedTextView.setTextColor(textColor);
                }
            }
        }
    }

	 private void applyTintColor(DecoratedFeed item, AudioItemHolder audioholder) {
        if (item != null && audioholder != null) {
            int tintColor = 0;
            if (item.isMine()) {
                tintColor = this.ownTextColor;
            } else {
                tintColor = this.otherTextColor;
            }

            if (tintColor != 0) {
                audioholder.setTintColor(tintColor);
            }

        }
    }

    /**
     * The creator comes from the feed page, then the file's first page, then the file's resource.
     * The sender line is hidden when no name results.
     */
    private void bindSentInfo(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, boolean autoDownload) {
        Feed feed = item.getFeed();
        Page mediaData = feed.getPage();
        BinderFile file = feed.getFile();
        if(mediaData == null && file != null) {
            mediaData = file.getFirstPage();
        }
        UserProfile userProfile = null;
        if (mediaData != null) {
            userProfile = mediaData.getCreator();
        }
        if(userProfile == null && file != null) {
            Resource resource = file.getResource();
            if(resource != null) {
                userProfile = resource.getCreator();
            }
        }


        if(holder.senderText != null){
            String avatarName = ActorNameUtils.getUserName(userProfile);
            holder.senderText.setVisibility(TextUtils.isEmpty(avatarName) ? View.GONE : View.VISIBLE);
            if(!TextUtils.isEmpty(avatarName)) {
                holder.senderText.setText(ApplicationDelegate.getFormattedString(StringRes.sentByFormat, avatarName));
            }
        }

        this.bindImageContent(holder, file, mediaData, autoDownload);

    }

    private void bindAvatar(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (holder.avatarView == null) {
            return;
        }
        // Own messages never show an avatar.
        boolean isRead = item.isMine();
        if (isRead) {
            holder.avatarView.setVisibility(View.GONE);
        } else {
            holder.avatarView.setTag(item);
            // Type 10 rows use the system avatar and take the header from the actor display name,
            // or the actor name when that is empty.
            if (item.getType() == 10) {
                holder.avatarView.setAvatarPictureResource(DrawableResources.systemAvatar);
            } else {
                Feed feed = item.getFeed();
                GroupMembership member = feed.getCreator();
                if (member != null) {
                    Board binder = feed.getBoard();
                    if (binder != null && binder.isProxyBoard() && member.isProxy()) {
                        holder.avatarView.setTag(IdRes.tagImageKey, SessionManager.getInstance().getMessageCache().getCurrentUser().getAvatarPath());
                        ImageLoadUtil.loadProxyAvatar(item, member, holder.avatarView);
                    } else {
                        String shortName = AvatarUtil.getAvatarPath(member);
                        holder.avatarView.setAvatar(shortName, ActorNameUtils.getDisplayName(member));
                        if (TextUtils.isEmpty(shortName)) {
                            // The cache key is boardId/feedId/memberSequence. It is set only when
                            // the member has no avatar path, so the async load can check that the
                            // view still belongs to this row.
                            String key = String.format("%s/%s/%s", new Object[]{item.getFeed().getBoardId(), item.getFeed().getId(), member.getSequence()});
                            holder.avatarView.setTag(IdRes.tagImageKey, key);
                            ImageLoadUtil.loadAvatar(item, member, holder.avatarView);
                        }
                    }
                } else {
                    holder.avatarView.setAvatar("", ActorNameUtils.getDefaultName(null));
                }

                if (member != null) {
                    holder.avatarView.setOnlineIndicatorVisible(member.isOnline() && MeetFeatureConfig.isPresenceEnabled());
                }
            }

            // The avatar appears only on the last row of a group from one sender. Earlier rows
            // keep the space hidden.
            holder.avatarView.setVisibility(isLastInGroup(getPosition( item)) ? View.VISIBLE : View.GONE);
        }

    }

}
