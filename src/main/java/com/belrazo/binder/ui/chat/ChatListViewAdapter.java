/*
 * Renders a list of DecoratedFeed chat items as bubbles, cards and notices. newView inflates a
 * layout for each item type (a restricted variant when isRestricted() is true), fills a ViewHolder
 * and stores it on the row under tag_holder, together with the bubble's GradientDrawable under
 * tag_background. bindView reads both back, runs the shared binders, then the binder for the item
 * type, then shapes the bubble corners from the item's place in its sender group. Colors come from
 * the ChatConfig that the constructor reaches through ChatController, and 0 means unset.
 * updateTimeFlags must run after the data changes so every position has a flag in selectionStates
 * before rows bind; clicks reach the OnItemActionListener as ActionType events.
 */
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
import app.model.BinderFile;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.Resource;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.ColorRes;
import app.res.Colors;
import resourceids.DimenIds;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;
import app.model.BinderItem;
import app.model.SignDocument;
import app.model.PositionComment;
import app.model.SignatureRequest;
import app.model.Task;
import app.res.PluralRes;
import app.util4.BinderUtil;
import app.util4.BoardMeetUtil;
import app.util4.DateTimeUtils;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import androidx.appcompat.widget.AppCompatImageView;
import app.model.Base;
import app.model.ReferenceEntry;
import app.model.WorkflowTask;
import app.res.ColorResources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.RepeatEntity;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;
import app.kit.ConverterProvider;
import app.media2.MediaUtils;
import app.model.docs.DocumentList;
import app.ui.base.ActionSpan;
import app.util4.DurationFormatter;
import app.util4.BinderActionUtil;
import app.model.BinderTransaction;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView.Status;
import java.net.MalformedURLException;
import java.net.URL;
import app.cards.view.CardViewFactory;
import app.model.BinderTransaction.Step;
import res.AttrRes;
import res.DimenRes;
import res.Ids;
import app.util4.LinkPreviewUtil;
import app.util4.LinkPreviewUtil.Preview;
import android.graphics.BitmapFactory;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import app.chat.item.MediaState;
import branding.BrandingConfig;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import app.feed.message.ActionFactories;
import app.feed.message.FeedItemType;
import app.model.FeedItem;

import app.model.WorkflowStep;
import app.res.LayoutRes;
import android.text.style.DynamicDrawableSpan;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.ui.widget.RoundImageView;
import app.meet3.ApiClient;
import app.richtext.ContentItem;
import app.util4.ImageRecycler;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Space;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.binder.ui.common.Navigator;
import org.parceler.Parcels;
import java.util.Map;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener,
        View.OnLongClickListener {

    public interface OnItemActionListener {
        void onItemAction(ActionType actionType, DecoratedFeed data, View view, Object tag);
    }

    /**
     * Constructor context. Resources, dimensions, theme colors and strings in the binders are read
     * from it, and getContext returns it.
     */
    private Context context;
    /**
     * Looked up in KeyValueCache under the formatter's summary key and the name "ChatController".
     * When found, its getHandler() supplies cardHolder, and with it every configured color.
     */
    protected ChatController chatController;

    /**
     * Member chosen by updateNextItem. bindFlagIcon compares this member's last read time with
     * each feed's timestamp to choose the read receipt tint. While it is null the time counts as
     * 0, so the tick keeps the accent color.
     */
    private GroupMembership binder;

    /**
     * Copied from chatListener.isEditable() in the constructor. When true, isChatEnabled returns
     * false whatever the other switches say, so read receipts stay hidden and onUserEntered does
     * nothing.
     */
    private boolean chatDisabled = false;

    /**
     * Created on the thread that builds the adapter. bindLinkPreview posts its delayed re-checks
     * here, and notifyDataSetChanged removes every pending callback before refreshing.
     */
    private Handler handler = new Handler();


	/**
	 * Target of every forwarded action. Each call site checks it for null, so clearActionListener
	 * silences all rows without unbinding them.
	 */
	private OnItemActionListener actionListener;

    /**
     * Formatter passed to the constructor. It gives the summary key used for cache and board
     * lookups, the editable and compact-mode flags, the spannable text for system lines, and
     * invite titles.
     */
    protected ChatItemFormatter chatListener;
    /**
     * Holds the theme's secondaryTextColor, or 0 when the attribute does not resolve. It feeds
     * grayFilter and the tap span in bindSpannableText, and it is the fallback color for reference
     * titles in bindRelatedText.
     */
    private int currentUnitCount = 0;

	/**
	 * One flag per row position, built by updateTimeFlags. A true flag means a date line shows
	 * above the row. bindTimestamp shows the date only for true, and isFirstInGroup and
	 * isLastInGroup treat a true flag as the end of a sender group, so a date line always splits
	 * bubbles.
	 */
	private List<Boolean> selectionStates;
	/**
	 * Entity set through setFeedInfo. bindView paints the highlight background on the row whose
	 * feed id equals this entity's id, but only when the entity is a Feed.
	 */
	private BinderEntity currentSelection;

	/**
	 * Icon drawables built lazily in getIconSpan, one per icon kind and side. Every span of that
	 * kind shares the same instance, so the color filter set for the most recent row applies to
	 * all spans drawing it. release() drops the references, and getIconSpan rebuilds them on next
	 * use.
	 */
	private BitmapDrawable badgeDrawable;
	private BitmapDrawable iconDrawable;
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
	/**
	 * LightingColorFilter multiplies each RGB channel by the first color and adds the second. With
	 * black as multiplier the source color is dropped and the secondary color is added, so the
	 * icon is painted flat in that color with its own alpha kept. It is used for read receipts
	 * already seen, plain meet icons and inactive file tags.
	 */
	private ColorFilter grayFilter;

    private int bubbleTextColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int mediaHeight = OrgBranding.getInstance().getIncomingBackgroundColor2();
	/**
	 * These ints are colors filled in by initColors. 0 means not configured: each binder that
	 * reads one skips the setter, or falls back to a theme color, when the value is 0. Several of
	 * these fields receive the same ChatConfig accessor, so they hold identical values.
	 */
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

    /**
     * ChatConfig from chatController.getHandler(). It supplies the colors, the read receipt switch
     * in isChatEnabled and the share-file switch in addActionViews. It stays null when no
     * controller was found, and those callers then use their defaults.
     */
    private ChatConfig cardHolder;

    /**
     * AsyncTasks keyed by string. release() cancels each with interruption and then sets the map
     * to null.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<String, AsyncTask>();

	public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "examplechat"));
    private int rightPadding = 0;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable ownTransactionIcon;
    private ColorFilter accentFilter;
    private GroupMembership currentMember;

    private Bitmap cachedBitmap;
    private BitmapDrawable cachedDrawable;
    private int otherAccentColor = 0;
    HashMap<String, AsyncTask> loadingTasks = new HashMap<>();
    private boolean busy = false;
    private int currentIndex = 0;
    private ColorFilter tintFilter;
    protected ChatListCallback callback;
	private Bitmap firstIconBitmap;
	private Bitmap secondIconBitmap;
	private Bitmap thirdIconBitmap;
	private Bitmap fourthIconBitmap;
	private int defaultColor = 0;
	private boolean selectionEnabled = false;
	private List<Boolean> checkedStates;
    /**
     * Same expression as APP_LINK_PATTERN under a second name.
     */
    public static final Pattern DEEP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "examplechat"));
    private BitmapDrawable transactionIcon;
    private BitmapDrawable fileDrawable2;
    private Bitmap bitmap;

    // The cards' brand colour (CardViewFactory.setDividerSpacing): the org's branding colour.
    private int dividerSpacing = OrgBranding.getInstance().getBrandingColor2();

    public static final Pattern BELRAZO_LINK_PATTERN =
            Pattern.compile(String.format("%s://\\S*", "belrazo"));
    private Bitmap secondaryBitmap;
    private BitmapDrawable outgoingStatusIcon;
    private ChatConfig chatConfig;
    private int ownQuoteAccentColor = 0;
    private int quoteAccentColor = 0;
    private BitmapDrawable quoteDrawable;
    /**
     * Bubble fill for restricted rows. bindView sets it on the row's GradientDrawable without a
     * zero check, so the branding value is used as it is.
     */
    private int outgoingBubbleColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    /**
     * Bubble fill for other rows. bindView applies it only when it is non-zero; otherwise the
     * layout's own background color stays.
     */
    private int incomingBubbleColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int bubbleMaxWidth = 0;
    private int unitCount = 0;
    private int titleBackgroundColor = 0;
    private int otherBackgroundColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int extraSpacing = 0;
    private int linkColor = 0;
    private int dividerColor = 0;


    public Context getContext() {
        return context;
    }

    /**
     * The secondary color and grayFilter are set first because later binders use them even when no
     * listener is given. With a listener, the ChatController comes from KeyValueCache, and only
     * when it exists are cardHolder set and initColors run. With no controller every configured
     * color stays 0, and the brand override toggle in initColors is not applied either.
     */
    public ChatListViewAdapter(Context paramContext, ChatItemFormatter listener) {
        super(paramContext);

        this.context = paramContext;
        this.currentUnitCount = ThemeUtils.getColor(this.context, ColorRes.secondaryTextColor, 0);
        this.grayFilter =  new LightingColorFilter( Color.BLACK,currentUnitCount);
        this.chatListener = listener;
        this.selectionStates = new ArrayList();

        if (listener != null) {
            // A cache miss, or a value stored under a different type, leaves chatController null
            // and skips the whole color setup below.
            this.chatController = (ChatController)KeyValueCache.getInstance().get(listener.getSummary(), "ChatController");

            if (this.chatController != null) {
                this.cardHolder = this.chatController.getHandler();
                initColors();
            }

            // Read after the color setup. A null listener leaves chatDisabled false.
            this.chatDisabled = this.chatListener.isEditable();
        }
    }

    /**
     * Binds only the quote area, from the feed's board comment, through bindQuote. A null item
     * leaves the row as it was. Type 34 rows and bindContent4 use it after their headers.
     */
    private void bindItemView(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (item != null) {
            Feed feed = item.getFeed();
            MessageEntity messageItem = feed.getBoardComment();


            this.bindQuote(holder, item, messageItem);

        }
    }

    /**
     * Copies ChatConfig colors into the fields. The incoming accent fills the whole incoming
     * group, the outgoing accent fills the outgoing group, and the two text colors go to
     * failedCount and bubbleStyle, which notifyDataSetChanged later copies. Each filter is built
     * only when its color is non-zero, so a 0 color leaves the filter null.
     */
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
            if(this.ownTextColor!=0){
                this.iconFilter = new LightingColorFilter( Color.BLACK,this.ownTextColor);
            }

            if(this.otherTextColor!=0){
                this.highlightFilter = new LightingColorFilter(  Color.BLACK,this.otherTextColor);
            }
        }

        // Runs after the config block, so when the toggle is on the brand color replaces the
        // ChatConfig values for the outgoing group. Because initColors runs only when a controller
        // exists, the toggle has no effect without one.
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
     * A row continues the previous one, and this returns false, only when the position is above 1
     * and inside the list, the row above is not of type 3, 20, 21, 30 or 31, both feeds have the
     * same actor user id, and no date flag sits on this row. Example: rows 4 and 5 by the same
     * user on one day give isFirstInGroup(5) false. Positions 0 and 1 always count as first.
     * selectionStates must hold an entry for the position.
     */
    private boolean isFirstInGroup(int position) {
        if (position > 1 && position < this.getCount()) {
            Feed previousItem = (getItem(position - 1)).getFeed();
            Feed currentItem = (getItem(position)).getFeed();
            int previousItemType = getItem(position - 1).getType();
            if ((previousItemType != 20 && previousItemType != 21 && previousItemType != 3 && previousItemType != 30 && previousItemType != 31) && TextUtils.equals(previousItem.getActor().getUserId(), currentItem.getActor().getUserId()) &&
                    !this.selectionStates.get(position).booleanValue()) {
                return false;
            }
        }

        return true;
    }

	/**
	 * Mirror of isFirstInGroup that looks at the row below. It returns false only when that row is
	 * not of type 3, 20, 21, 30 or 31, has the same actor user id and carries no date flag. The
	 * final position always counts as last, so the newest row of a group keeps its avatar, as
	 * bindAvatar shows avatars only on last rows.
	 */
	private boolean isLastInGroup(int position) {
		if (position < this.getCount() - 1) {
            Feed previousItem = (getItem(position + 1)).getFeed();
            Feed currentItem = (getItem(position)).getFeed();
			int previousItemType = getItem(position + 1).getType();
            if ((previousItemType != 20 && previousItemType != 21 && previousItemType != 3 && previousItemType != 30 && previousItemType != 31) && TextUtils.equals(previousItem.getActor().getUserId(), currentItem.getActor().getUserId()) &&
                    !this.selectionStates.get(position + 1).booleanValue()) {
				return false;
			}
		}

		return true;
	}


    /**
     * Applies the configured time color to the date-line text. Without a configured color the
     * layout's color stays.
     */
    private void applyTimeTextColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            if (holder.timeText != null && this.timeTextColor != 0) {
                holder.timeText.setTextColor(this.timeTextColor);
            }
        }
    }

    /**
     * Type 30 invite rows. The due time is formatted in local time, and the join button is wired
     * to onClick only for invites that isJoinableEmailInvite accepts, so other invites keep an
     * inert button.
     */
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
     * True only for a type 30 item whose user binder holds a membership that has not joined, on a
     * board with exactly two members, and whose accessed time is 0. getItemViewType and newView
     * both call this, so the inflated invite layout and the recycled view type match.
     */
    private static boolean isJoinableEmailInvite(DecoratedFeed item) {
        boolean ret = false;
        if(item.getType() == 30) {
            Feed feed = item.getFeed();
            if (feed == null) return false;

            UserBinder userBinder = feed.getUserboard();
            if(userBinder == null) {
                return false;
            }

            GroupMembership me = userBinder.getItem();
            if(me == null || me.isJoined()) {
                return false;
            }

            Board binder = userBinder.getBoard();
            if(binder == null) return false;

            List<GroupMembership> members = binder.getMembers();
            if(members == null) return false;
            // A member count other than two, or any non-zero accessed time, falls through to the
            // final false.
            if(members.size() == 2 && userBinder.getAccessedTime() == 0) {
                return true;
            }
        }
        return ret;
    }

    /**
     * Fallback for item types that bindView has no binder for. It shows the placeholder message
     * string when the layout has a message text view.
     */
    private void setPlaceholderText(ChatListViewAdapter.ViewHolder holder) {
        if (holder.messageText != null) {
            String emptyMessage = ApplicationDelegate.getStringResource(StringRes.placeholderMessage);
            holder.messageText.setText(emptyMessage);
        }
    }
    /**
     * Decides whether a feed's status view may show. A null feed and the listed feed types give
     * false. Type 200 is hidden when StatusMessages reports status 5 or 6. Every other feed type
     * gives true.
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
    /**
     * Restricted items take ownTextColor and others otherTextColor; when that is 0 nothing
     * changes. The page count badge gets the badge text color on a background of the chosen color,
     * and the label text takes the chosen color itself.
     */
    private void applyBubbleColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            int tintColor = 0;
            if (item.isRestricted()) {
                tintColor = this.ownTextColor;
            } else {
                tintColor = this.otherTextColor;
            }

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
     * Resolves the read receipt setting by override. It starts from the feature flag, is replaced
     * by ChatConfig when present, and then by the profile config when present. chatDisabled then
     * forces false, and the session's read receipt switch must also be on; it counts as on when
     * there is no message manager. Example: flag on, ChatConfig off, profile config on and session
     * on give true.
     */
    private boolean isChatEnabled() {
        boolean ret = FeatureToggles.getInstance().isEnabled(FeatureFlags.readReceiptEnabled);
        if (this.cardHolder != null) {
            ret = this.cardHolder.isReadReceiptEnabled();
        }

        if (MyProfileInteractorImpl.getInstance().getConfig() != null) {
            ret = MyProfileInteractorImpl.getInstance().getConfig().hasReadReceipt();
        }

        boolean sessionEnabled = true;
        if (SessionManager.getInstance().getMessageManager() != null) {
            sessionEnabled = SessionManager.getInstance().getMessageManager().isReadReceiptOn();
        }

        if (this.chatDisabled) {
            ret = false;
        }

        return ret && sessionEnabled;
    }

    /**
     * Type 18 reply rows: the spannable message text first, then the position comment preview of
     * the flow's base object.
     */
    private void bindContent(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindTextContent(holder, item, context);
        this.bindCommentInfo(holder, item, context);
    }

    /**
     * The status view shows only when shouldShowMessage accepts the feed and its first page has
     * page type 20. A missing page, any other page type or a rejected feed hides it. Both the
     * holder view and the feed must be non-null for anything to change.
     */
    private void updateStatusVisibility(ChatListViewAdapter.ViewHolder holder, Feed mediaData) {
        if (holder.statusView != null && mediaData != null) {
            boolean shouldShow = shouldShowMessage(mediaData);
            if (shouldShow) {
                Page media = mediaData.getFirstPage();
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

    /**
     * Forwards a tap on an email resource name with the resource's index as the tag. A missing
     * listener or item sends nothing.
     */
    private void notifyEmailResource(DecoratedFeed item, Integer position) {
        if (this.actionListener != null && item != null) {
            this.actionListener.onItemAction(ActionType.EMAIL_RESOURCE, item, (View)null, position);
        }

    }

    /**
     * Forwards a tap on an email resource's share icon with the resource's index as the tag.
     */
    private void notifyEmailResourceShare(DecoratedFeed item, Integer position) {
        if (this.actionListener != null && item != null) {
            this.actionListener.onItemAction(ActionType.EMAIL_RESOURCE_SHARE, item, (View)null, position);
        }

    }

    /**
     * Sizes and fills the image area. The container's minimum width grows with the header when the
     * message has text, so the name line fits. Without a page a file icon shows at its own size.
     * With a page the image is scaled to the max size, then loaded in full, shown as a thumbnail,
     * or held behind a download button.
     */
    private void bindImageMessage(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, boolean autoDownload) {
        Feed feed = item.getFeed();
        MessageEntity mediaMessage = feed.getBoardComment();
        int minImageSize = (int)this.context.getResources().getDimension(DimenIds.chatImageMinSize);
        if (mediaMessage != null && !TextUtils.isEmpty(mediaMessage.getText())) {
            if (holder.contentContainer != null) {
                // Example: a header 200px wide plus 40dp (120px at a density of 3) gives 320px,
                // which is used when it is larger than the minimum image size.
                int width = holder.headerView.getRealWidth() + UiUtils.dpToPx(this.context, 40.0F);
                holder.contentContainer.setMinimumWidth(width > minImageSize ? width : minImageSize);
            }
        } else {
            holder.contentContainer.setMinimumWidth(minImageSize);
        }

        if (holder.countText != null) {
            holder.countText.setVisibility(View.GONE);
        }

        Page media = feed.getFirstPage();

        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }

        BinderItem file;
        // Type 22 rows read the signature document instead of the plain file, so the page count
        // and the fallback icon follow the signed file.
        if (item.getType() == 22) {
            file = feed.getSignatureDocument();
        } else {
            file = feed.getFile();
        }

        int size;
        if (media == null) {
            // No page yet: the box is 1.2 times the minimum wide (100px gives 120px) and the
            // minimum high, and the icon keeps its natural size through wrap_content.
            holder.contentContainer.setMinimumWidth((int)((double)minImageSize * 1.2D));
            holder.contentContainer.setMinimumHeight(minImageSize * 1);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setTag( IdRes.tagImageKey, "");
            RelativeLayout.LayoutParams size1;
            if (holder.imageView != null) {
                size1 = (RelativeLayout.LayoutParams)holder.imageView.getLayoutParams();
                size1.width = -2;
                size1.height = -2;
                holder.imageView.setLayoutParams(size1);
            }

            Resource resource = feed.getResource();
            // Falls back to the resource's file so that an icon matching the file type can still
            // be chosen; with neither, the default file icon shows.
            if (file == null && resource != null) {
                file = resource.getResourceFile();
            }

            if (file != null) {
                holder.imageView.setImageResource(FileHelper.getFileIconResId(file, true));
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

            // The page count badge shows only for files with more than one page; single-page files
            // and missing files keep it hidden.
            if (holder.countText != null && size > 1) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(ApplicationDelegate.getFormattedString(StringRes.pageCountFormat, size));
            }

            int imageWidth;
            int imageHeight;
            // Rotations of 90 or 270 degrees swap width and height, so a 4000x3000 page rotated by
            // 90 is laid out as 3000x4000.
            if (media.getRotate() % 180L == 0L) {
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
            // When a scaled side exceeds the max, the longer side is clamped to the max and the
            // other follows the original aspect ratio. Example: 3000x4000 with scale 1 and max 600
            // gives height 600 and width 600*0.75 = 450. A zero width or height falls back to a
            // square of the max size.
            if (contentWidth != 0 && contentHeight != 0) {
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

            // Placeholder drawn at the computed size while the image loads, so the row does not
            // change height when the image arrives.
            Drawable placeholderDrawable = PageDrawUtils.createPlaceholder(contentWidth, contentHeight);
            // Only image pages with autoDownload set load the full image. onItemTap passes false,
            // so those rows go to loadPageThumbnail at the computed size.
            if (autoDownload && media.isImage()) {
                // images over 2 MB are not loaded automatically; a download button is shown instead
                if (!AndroidUtils.isWifiConnected() && !media.isDownloaded() && media.getOriginalResource() != null && media.getOriginalResource().getContentLength() > 2097152L) {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.VISIBLE);
                        holder.downloadButton.setTag( IdRes.tagPage,media);
                        holder.downloadButton.setTag( IdRes.tagImageView,holder.imageView);
                    }
                } else {
                    if (holder.downloadButton != null) {
                        holder.downloadButton.setVisibility(View.GONE);
                    }
                    PageDrawUtils.loadImageInto(media, holder.imageView, placeholderDrawable);
                }
            } else {
                ImageLoadUtil.loadPageThumbnail(media, holder.imageView, contentWidth, contentHeight);
            }
        }

    }

    /**
     * Colors accentText with ownTextColor for restricted items and otherTextColor for others. A 0
     * color leaves the view, and accentText must exist whenever a color is set.
     */
    private void applyTextColor(DecoratedFeed item, ChatListViewAdapter.ViewHolder holder) {
        if (item != null && holder != null) {
            int tintColor = 0;
            if (item.isRestricted()) {
                tintColor = this.ownTextColor;
            } else {
                tintColor = this.otherTextColor;
            }

            if (tintColor != 0) {
                holder.accentText.setTextColor(tintColor);
            }

        }
    }

    /**
     * bindFileMessage2 binds the signed document line, then bindCommentInfo adds the position
     * comment preview when the flow's base object is a PositionComment.
     */
    private void bindFileMessage(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, Context context) {
        this.bindFileMessage2(holder, item, context);
        this.bindCommentInfo(holder, item, context);
    }

    /**
     * Clears the reference container and hides the first attachment view, so a reused row shows
     * none of the previous item's attachments. A null holder is ignored.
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
     * Read receipt tick. Members whose board user is deleted are removed from the list that
     * getMembers(true) returns before counting. The tick shows on restricted items when read
     * receipts are enabled and at least two members remain. It is gray when the chosen member last
     * read after the feed's timestamp and accent-colored otherwise; when disabled or too few
     * members remain it is hidden.
     */
    private void bindFlagIcon(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (holder.readReceiptIcon != null) {
            Board binder = item.getFeed().getRoom();
            if (binder != null) {
                List<GroupMembership> members = binder.getMembers(true);
                Iterator it = members.iterator();

                while (it.hasNext()) {
                    GroupMembership binderMember = (GroupMembership) it.next();
                    if (binderMember.isBoardUserDeleted()) {
                        it.remove();
                    }
                }
                if(isChatEnabled() && members.size() > 1){
                    if (item.isRestricted()) {
                        if (holder.readReceiptIcon != null) {
                            holder.readReceiptIcon.setVisibility(View.VISIBLE);
                            holder.readReceiptIcon.setImageResource(DrawableResources.readReceiptIcon);
                            long lastTime = 0;
                            if (this.binder != null) {
                                lastTime = this.binder.getLastReadTime();
                            }
                            if(lastTime > item.getFeed().getTimestamp()){
                                holder.readReceiptIcon.setColorFilter(this.grayFilter);
                            }else{
                                // Built on each bind with the current theme accent, so a theme
                                // change applies on the next bind.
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

    /**
     * Header text: type 10 uses the actor display name and then the actor name; proxy actors on
     * proxy boards show the current user's display name; all others are named by StatusMessages.
     * The name shows only on non-restricted rows that start a sender group; all other rows keep
     * just the time.
     */
    private void bindNameAndTime(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        Board binder = feed.getRoom();
        GroupMembership member = feed.getActor();
        long timestamp = feed.getCreatedTime();
        String header;
        if (item.getType() == 10) {
            header = item.getFeed().getActorDisplayName();
            if (TextUtils.isEmpty(header)) {
                header = item.getFeed().getActorName();
            }
        } else if (binder != null && binder.isProxyBoard() && member != null && member.isProxy()) {
            header = SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
        } else {
            header = StatusMessages.getActorName(context, feed);
        }

        if (holder.headerView != null) {
            // Width is reset to wrap_content so that a reused header measures again for the new
            // text.
            ViewGroup.LayoutParams layoutParams = holder.headerView.getLayoutParams();
            layoutParams.width = -2;
            holder.headerView.setLayoutParams(layoutParams);
            if(this.timeTextColor != 0) {
                holder.headerView.setTimeTextColor(this.timeTextColor);
            }
            if (!item.isRestricted() && isFirstInGroup(getPosition(item))) {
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
     * Shows the title of the reference's first file under the bubble. Callers pass the reference's
     * isDeleted() as isAudioFile and the item's isRestricted() as hasCustomColor, so the color
     * comes from one of four fields: selfLinkColor, bottomMargin, iconSize or iconMargin. A 0
     * color falls back to the theme primary color on the isAudioFile branch and to the secondary
     * color otherwise.
     */
    private void bindRelatedText(ViewHolder holder, ReferenceEntry item, boolean isAudioFile, boolean hasCustomColor) {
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
            List<BinderEntity> entities = item.fetchReferenceFiles();
            if (entities != null && !entities.isEmpty()) {
                BinderEntity entity = entities.get(0);
                if (entity != null) {
                    relatedText = PageDrawUtils.getEntityTitle(entity);
                    // 0 is View.VISIBLE; the container shows only once a title has been found.
                    holder.relatedContainer.setVisibility(0);
                    holder.relatedTextView.setText(relatedText);
                }
            }

            // The audio indicator shows only on the isAudioFile branch and is hidden otherwise, so
            // a reused row does not keep it.
            if (isAudioFile) {
                holder.audioIndicator.setVisibility(View.VISIBLE);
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

	 /**
	  * Tints the audio holder with the restricted or incoming text color. A 0 color leaves the
	  * holder's existing tint.
	  */
	 private void applyTintColor(DecoratedFeed item, AudioItemHolder audioholder) {
        if (item != null && audioholder != null) {
            int tintColor = 0;
            if (item.isRestricted()) {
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
     * Takes the page from the feed, or else the file's first page, and the creator from that page,
     * or else the file's original resource. It then writes the sent-by line and binds the image in
     * full. The sender line hides when no name resolves.
     */
    private void bindSentInfo(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item, boolean autoDownload) {
        Feed feed = item.getFeed();
        Page mediaData = feed.getFirstPage();
        BinderFile file = feed.getFile();
        if(mediaData == null && file != null) {
            mediaData = file.getFirstPage();
        }
        UserProfile userProfile = null;
        if (mediaData != null) {
            userProfile = mediaData.getCreator();
        }
        if(userProfile == null && file != null) {
            Resource resource = file.getOriginalResource();
            if(resource != null) {
                userProfile = resource.getResource();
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

    /**
     * Restricted rows hide the avatar. Other rows show the system avatar for type 10, the current
     * user's avatar for proxy actors on proxy boards, or the actor's avatar path with their
     * display name. When that path is empty, an avatar is loaded under the key
     * "boardId/feedId/sequence", for example "b1/f9/3". The avatar stays visible only on the last
     * row of a sender group.
     */
    private void bindAvatar(ChatListViewAdapter.ViewHolder holder, DecoratedFeed item) {
        if (holder.avatarView == null) {
            return;
        }
        boolean isRead = item.isRestricted();
        if (isRead) {
            holder.avatarView.setVisibility(View.GONE);
        } else {
            holder.avatarView.setTag(item);
            if (item.getType() == 10) {
                holder.avatarView.setAvatarPictureResource(DrawableResources.systemAvatar);
            } else {
                Feed feed = item.getFeed();
                GroupMembership member = feed.getActor();
                if (member != null) {
                    Board binder = feed.getRoom();
                    if (binder != null && binder.isProxyBoard() && member.isProxy()) {
                        holder.avatarView.setTag(IdRes.tagImageKey, AvatarUtil.getAvatarPath(SessionManager.getInstance().getMessageCache().getCurrentUser()));
                        ImageLoadUtil.loadInitialsAvatar(item, member, holder.avatarView);
                    } else {
                        String shortName = AvatarUtil.getAvatarPath(member);
                        holder.avatarView.showAvatarImage(shortName, ActorNameUtils.getDisplayName(member));
                        if (TextUtils.isEmpty(shortName)) {
                            String key = String.format("%s/%s/%s", new Object[]{item.getFeed().getBoardId(), item.getFeed().getId(), member.getSequence()});
                            holder.avatarView.setTag(IdRes.tagImageKey, key);
                            ImageLoadUtil.loadChatAvatar(item, member, holder.avatarView);
                        }
                    }
                } else {
                    holder.avatarView.showAvatarImage("", ActorNameUtils.getDefaultName(null));
                }

                if (member != null) {
                    // The presence dot shows only for online members, and only when user presence
                    // is enabled.
                    holder.avatarView.setIndicatorVisible(member.isOnline() && MeetFeatureConfig.isUserPresenceEnabled());
                }
            }

            holder.avatarView.setVisibility(isLastInGroup(getPosition( item)) ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Chooses which tag icon getIconSpan draws in place of a text marker; each kind has its own
     * cached drawables.
     */
    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Binds the page preview. With no page the image area hides. A web page (type 60) without
     * content shows an add-content image. Otherwise the area is sized from the page and the image
     * is loaded in full or as a thumbnail; bindSentInfo and bindFlowInfo pass true for
     * loadOriginalImage.
     */
    private void bindImageContent(ViewHolder holder, BinderItem binder, Page page,
                                  boolean loadOriginalImage) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        if (holder.imageContainer != null) {
            holder.imageContainer.setVisibility(View.VISIBLE);
        }

        if (page == null) {
            if (holder.imageContainer != null) {
                holder.imageContainer.setVisibility(View.GONE);
            }
            holder.pagePreview.setVisibility(View.GONE);
            holder.pagePreview.setTag(IdRes.iv_error, "");

            if (holder.imageCaption != null) {
                holder.imageCaption.setVisibility(View.GONE);
            }
            return;
        }

        if (page.getPageType() == 60 && !page.hasContent()) {
            ViewGroup.LayoutParams layoutParam = holder.imageContainer.getLayoutParams();
            // Wrap-content sizing lets the add-content image keep its natural size instead of the
            // last page's dimensions.
            layoutParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.imageContainer.setLayoutParams(layoutParam);
            holder.pagePreview.setImageResource(DrawableResources.v6_rc_page_add_content);
            holder.pagePreview.setTag(IdRes.iv_error, "");
            return;
        }
        holder.pagePreview.setVisibility(View.VISIBLE);

        int width = 0;
        int height = 0;
        // Width and height swap for 90 and 270 degree rotations before scaling, so portrait pages
        // stay portrait.
        if ((page.getRotate() % 180) == 0) {
            width = (int) page.getWidth();
            height = (int) page.getHeight();
        } else {
            width = (int) page.getHeight();
            height = (int) page.getWidth();
        }
        float scale = BitmapUtils.getScale(width, height);
        width = (int) (width * scale);
        height = (int) (height * scale);
        // A missing dimension, whether from the page or after scaling, uses the default preview
        // size from resources.
        if (width == 0 || height == 0) {
            width = context.getResources().getDimensionPixelSize(
                    DimenIds.default_rc_width);
            height = context.getResources().getDimensionPixelSize(
                    DimenIds.default_rc_height);
        }

        if (holder.imageContainer != null) {
            int rcMinWidth = context.getResources().getDimensionPixelSize(DimenIds.rc_min_width);
            ViewGroup.LayoutParams layoutParam = holder.imageContainer.getLayoutParams();
            // Each side is raised to at least rc_min_width. An 80x200 preview with a 120 minimum
            // gives a 120x200 container, while the placeholder stays 80x200.
            layoutParam.width = (width < rcMinWidth) ? rcMinWidth : width;
            layoutParam.height = (height < rcMinWidth) ? rcMinWidth : height;
            holder.imageContainer.setLayoutParams(layoutParam);
        }

        Drawable drawable = PageDrawUtils.createPlaceholder(width, height);
        // The full image loads when large images are allowed, the page is already downloaded, it
        // has no file, or the file is at most 2097152 bytes. Otherwise the download button shows,
        // carrying the page and the preview view in its tags.
        if (loadOriginalImage && page.isImagePage()) {
            // files over 2 MB wait for a manual download
            if (AndroidUtils.canLoadLargeImages() || page.isDownloaded()
                    || page.getFile() == null || page.getFile().getSize() <= 2097152L) {
                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                }
                PageDrawUtils.loadImageInto(page, holder.pagePreview, drawable);
            } else {
                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setTag(IdRes.rc_download_info, page);
                    holder.downloadButton.setTag(IdRes.need_download_image_view, holder.pagePreview);
                }
            }
        } else {
            ImageLoadUtil.loadPageThumbnail(page, holder.pagePreview, width, height);
        }
    }

    /**
     * Binds the pin card. With no room the pin container hides and nothing else is set. The binder
     * name falls back to the formatter's invite title, the binder count text is lowercased, and
     * the pin button hides in compact mode. Otherwise its visibility follows BoardMeetUtil.canPin
     * when the permission flag is on, and the board's isPinnable() when it is off.
     */
    private void setFeedPin(ViewHolder holder, DecoratedFeed feed) {
        if (holder == null || feed == null) {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        Board feedBoard = feed.getFeed().getRoom();
        if (feedBoard == null) {
            if (holder.pinContainer != null) {
                holder.pinContainer.setVisibility(View.GONE);
            }
            return;
        } else if (holder.pinContainer != null) {
            holder.pinContainer.setVisibility(View.VISIBLE);
        }

        if (holder.pinText != null) {
            holder.pinText.setText(BoardMeetUtil.getPinText(feed.getFeed()));
        }

        String binderName = feed.getFeed().getRoom().getName();
        if (holder.binderNameText != null) {
            if (TextUtils.isEmpty(binderName)) {
                binderName = getItemText(feed);
            }
            holder.binderNameText.setText(binderName);
        }

        if (holder.binderCountText != null) {
            holder.binderCountText.setText(ApplicationDelegate.getQuantityString(PluralRes.X_BINDERS_COUNT,
                    feedBoard.getBinderCount(), feedBoard.getBinderCount()).toLowerCase());
            // Compact mode hides the binder count so the card stays small.
            holder.binderCountText.setVisibility(chatListener.isCompactMode() ? View.GONE : View.VISIBLE);
        }
        if (holder.pinButton != null) {
            holder.pinButton.setText(ApplicationDelegate.getFormattedString(StringRes.PIN_TO_X_BINDER,
                    context.getString(StringRes.BINDER).toUpperCase()));
        }
        if (holder.pinButton != null) {
            if (chatListener.isCompactMode()) {
                holder.pinButton.setVisibility(View.GONE);
            } else if (FeatureToggles.getInstance().isEnabled(FeatureFlags.pin_permission_check)) {
                holder.pinButton.setVisibility(BoardMeetUtil.canPin(feedBoard) ? View.VISIBLE : View.GONE);
            } else {
                holder.pinButton.setVisibility(feedBoard.isPinnable() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shows the file container instead of the image container, tags it with the item for clicks,
     * and draws the page with the comment's marker.
     */
    private void bindFileContent(ViewHolder holder, Page firstPage,
                                 PositionComment positionComment, DecoratedFeed feed) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setVisibility(View.GONE);
        }
        holder.fileContainer.setVisibility(View.VISIBLE);
        holder.imageContainer.setVisibility(View.GONE);
        holder.fileContainer.setTag(feed);

        showPositionPreview(holder, firstPage, positionComment);
    }

    /**
     * Text message rows. A valid flow widens the text to the header width plus 20dp. Rich text is
     * preferred over plain text, and edited messages get the edit marker appended. The item is set
     * as the text view's tag before bindLinkPreview because the delayed preview re-check rebinds
     * only while that tag still matches the item.
     */
    private void bindMessageText(ViewHolder holder, DecoratedFeed feed) {
        if (holder.bodyText == null) {
            return;
        }

        Feed f = feed.getFeed();

        Task task = f.getFlow();
        if (task != null && task.isValid()) {
            if (holder.nameAndTime != null) {
                int minWidth = holder.nameAndTime.getRealWidth()
                        + UiUtils.dpToPx(context, 20f);
                holder.bodyText.setMinimumWidth(minWidth);
            }

        } else {
            // Resetting to 0 removes a minimum width left by a previous item in a reused row.
            holder.bodyText.setMinimumWidth(0);
        }

        MessageEntity me = f.getBoardComment();

        if (me != null) {
            String content = "";
            if (!TextUtils.isEmpty(me.getRichText())) {
                content = me.getRichText();
            } else {
                content = me.getText();
            }

            if (me.isModified()) {

                content += "~!@#_EDIT_TAG_~!@#";
            }
            holder.bodyText.setText(content);
        } else {
            holder.bodyText.setText("");
        }
        holder.bodyText.setTag(feed);

        if (holder.sendingProgress != null) {
            // The sending spinner shows until the feed reports that it was sent.
            holder.sendingProgress.setVisibility(f.isSent() ? View.GONE : View.VISIBLE);
        }

        if (me != null) {
            bindLinkPreview(holder, me, feed);
        }
    }

    /**
     * Newlines are removed so the description reads as one line. Null or empty text clears the
     * view.
     */
    private void bindDescription(ViewHolder holder, String description,
                                 boolean fromCreateNote) {
        if (holder.descriptionText != null) {
            if (!TextUtils.isEmpty(description)) {
                description = description.replaceAll("\n", "");
                holder.descriptionText.setText(description);
            } else {
                holder.descriptionText.setText("");
            }
        }
    }

    /**
     * Restricted rows use leftPadding for body text and links and ownTextColor for the title and
     * file name; others use bubbleMinWidth and otherTextColor. Each color is applied only when
     * non-zero, so unset colors keep the layout's defaults.
     */
    private void applyTextColors(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int leftColor = 0;
        int rightColor = 0;

        if (feed.isRestricted()) {
            leftColor = leftPadding;
            rightColor = ownTextColor;

        } else {
            leftColor = bubbleMinWidth;
            rightColor = otherTextColor;
        }


        if (holder.titleText != null && rightColor != 0) {
            holder.titleText.setTextColor(rightColor);
        }

        if (holder.fileNameText != null && rightColor != 0) {
            holder.fileNameText.setTextColor(rightColor);
        }

        if (holder.bodyText != null && leftColor != 0) {
            holder.bodyText.setTextColor(leftColor);
            holder.bodyText.setLinkTextColor(leftColor);
        }

    }

    /**
     * Transaction title and subtitle through bindHeader, then the signature reference title
     * underneath.
     */
    private void bindFeedSection(ViewHolder holder, DecoratedFeed decoratedFeed,
                                 Context context) {
        bindHeader(holder, decoratedFeed, context);

        bindFirstAttachment(holder, decoratedFeed);
    }

    /**
     * Type 22 secure transaction card. Every optional part is hidden first, then the card is
     * filled from the original signature file. Status 30 shows expired and 40 cancelled. Any other
     * status shows the sign button when the user is the pending signee, and otherwise a progress
     * ring with a text mark. The due date shows only when it is set and the status is below 30.
     */
    private void bindTransaction(ViewHolder holder, DecoratedFeed decoratedFeed) {

        SignDocument transaction = decoratedFeed.getFeed().getOriginalSignatureFile();

        if (null != holder.signButton) {
            holder.signButton.setVisibility(View.GONE);
        }

        if (null != holder.actionsLayout) {
            holder.actionsLayout.setVisibility(View.GONE);
        }

        if (null != holder.dueDateText) {
            holder.dueDateText.setVisibility(View.GONE);
        }

        if (null != holder.statusContainer) {
            holder.statusContainer.setVisibility(View.GONE);
        }

        if (null != holder.transactionInfoView) {
            holder.transactionInfoView.setVisibility(View.VISIBLE);
        }

        if (null != holder.progressText) {
            holder.progressText.setVisibility(View.GONE);
        }


        if (null != transaction) {
            if (null != holder.typeIcon) {
                holder.typeIcon.setImageResource(DrawableResources.ic_transaction);
            }
            if (null != holder.typeLabel) {
                holder.typeLabel.setText(context.getString(StringRes.Secure_Transaction_Label));
            }

            if (null != holder.titleText) {
                holder.titleText.setText(transaction.getName());
            }

            String description = transaction.getDescription();

            if (TextUtils.isEmpty(description)) {
                if (null != holder.detailText) {
                    holder.detailText.setVisibility(View.GONE);
                }
            } else {
                if (null != holder.detailText) {
                    holder.detailText.setVisibility(View.VISIBLE);
                    holder.detailText.setText(description);
                }
            }

            if (null != holder.footerContainer) {
                holder.footerContainer.setVisibility(View.VISIBLE);
            }
            if (null != holder.footerDivider) {
                holder.footerDivider.setVisibility(View.VISIBLE);
            }
            // This layout must have footerText; it repeats the description under the card.
            holder.footerText.setVisibility(View.VISIBLE);
            holder.footerText.setText(transaction.getDescription());
            if (null != holder.footerButton) {
                holder.footerButton.setVisibility(View.GONE);
            }

            if (transaction.getStatus() == 30) {
                if (null != holder.progressView) {
                    holder.progressView.setVisibility(View.GONE);
                }
                if (null != holder.statusIcon) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(DrawableResources.ic_transaction_expired);
                }
                if (null != holder.statusContainer) {
                    holder.statusContainer.setVisibility(View.VISIBLE);
                }
                if (null != holder.statusLabel) {
                    holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Expired));
                }
            } else if (transaction.getStatus() == 40) {
                if (null != holder.progressView) {
                    holder.progressView.setVisibility(View.GONE);
                }
                if (null != holder.statusIcon) {
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(DrawableResources.ic_transaction_cancelled);
                }
                if (null != holder.statusContainer) {
                    holder.statusContainer.setVisibility(View.VISIBLE);
                }
                if (null != holder.statusLabel) {
                    holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Cancelled));
                }
            } else {

                // The sign button is offered only when the pending signee's actor is the user; it
                // carries the item so the click handler can find the transaction.
                if (transaction.getPendingSignee() != null && transaction.getPendingSignee().getActor().isMyself()) {
                    if (null != holder.signButton) {
                        holder.signButton.setVisibility(View.VISIBLE);
                        holder.signButton.setTag(decoratedFeed);
                        holder.signButton.setText(context.getString(StringRes.Sign_To_Move_Forward));
                    }
                } else {
                    // startPos is the index of the first unsubmitted request and endPos the index
                    // of the user's own request. When the user has several requests, endPos moves
                    // to a later one only while the request it holds is already submitted, so it
                    // settles on the user's next unsigned one.
                    String mark = null;
                    int startPos = -1;
                    int endPos = -1;
                    List<SignatureRequest> requests = transaction.getSignees();

                    int finished = 0;


                    if (requests != null && !requests.isEmpty()) {
                        for (int i = 0; i < requests.size(); i++) {
                            SignatureRequest request = requests.get(i);

                            if (request.hasBeenSubmitted()) {
                                finished += 1;
                            } else {
                                if (startPos == -1) {
                                    startPos = i;
                                }
                            }

                            //find next unsigned invitee position
                            if (request.getActor().isMyself()) {
                                if (endPos == -1) {
                                    endPos = i;
                                } else {
                                    if (requests.get(endPos).hasBeenSubmitted()) {
                                        endPos = i;
                                    }
                                }
                            }

                        }
                    }
                    if (null != holder.statusLabel) {
                        holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Status));
                    }
                    if (null != holder.progressView) {
                        holder.progressView.setVisibility(View.VISIBLE);
                    }
                    if (null != holder.statusIcon) {
                        holder.statusIcon.setVisibility(View.GONE);
                    }
                    if (null != holder.statusContainer) {
                        holder.statusContainer.setVisibility(View.VISIBLE);
                    }

                    if (null != holder.progressView) {
                        holder.progressView.setMaxNum(requests.size());
                        holder.progressView.setProgressNum(finished);
                        holder.progressView.setStartAngle(-90f);
                        holder.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
                    }

                    // Ordered signing: with no own request the mark is finished/total (1 of 3 done
                    // gives "1/3"); with every request submitted it is Started. An own request
                    // after the first pending one shows how many are ahead (pending at index 1 and
                    // own at 3 gives 2). An own request before the first pending one gives
                    // Started; equal indexes leave the mark null.
                    if (transaction.isSignByOrder()) {
                        if (endPos == -1) {
                            mark = finished + "/" + requests.size();

                        } else {
                            if (startPos == -1) {
                                mark = ApplicationDelegate.getString(StringRes.Started);
                            } else {
                                if (endPos > startPos) {
                                    mark = ApplicationDelegate.getFormattedString(StringRes.Waiting_For_X_Others, endPos - startPos);
                                } else if (endPos < startPos) {
                                    mark = ApplicationDelegate.getString(StringRes.Started);
                                } else if (endPos == startPos) {
                                    if (requests.get(endPos).hasBeenSubmitted()) {
                                        mark = ApplicationDelegate.getString(StringRes.Started);
                                    }
                                }
                            }
                        }
                    } else {
                        // Unordered signing shows the count when the user has no request and
                        // Started otherwise.
                        if (endPos == -1) {
                            mark = finished + "/" + requests.size();
                        } else {
                            mark = ApplicationDelegate.getString(StringRes.Started);
                        }
                    }
                    if (null != holder.progressText) {
                        holder.progressText.setVisibility(View.VISIBLE);
                        holder.progressText.setText(mark);
                    }
                }

            }


            long expiredDate = transaction.getDueDate();

            if (null != holder.dueDateText) {
                // Expired and cancelled transactions (status 30 and above) hide the due date even
                // when one is set.
                holder.dueDateText.setVisibility(expiredDate > 0 && transaction.getStatus() < 30 ? View.VISIBLE : View.GONE);
            }

            if (expiredDate > 0) {

                if (null != holder.dueDateText) {
                    holder.dueDateText.setTextColor(ThemeUtils.getColor(context, ColorRes.feed_text_base, 0));
                    holder.dueDateText.setText(DateTimeUtils.formatDueDate(context, expiredDate, transaction.getStatus() >= 30));
                }

            }

        }
    }

    /**
     * Audio rows: the audio container is widened when a valid flow is attached and reset to 0
     * otherwise, then the item is handed to the audio holder, which draws the player.
     */
    private void bindStatusView(ViewHolder holder, DecoratedFeed feed) {
        Task task = feed.getFeed().getFlow();
        if (task != null && task.isValid()) {
            if (holder.audioContainer != null) {
                // Same widening as in bindMessageText, here with 40dp.
                int minWidth = holder.nameAndTime.getRealWidth()
                        + UiUtils.dpToPx(
                        context, 40f);
                holder.audioContainer.setMinimumWidth(minWidth);
            }
        } else {
            if (holder.audioContainer != null) {
                holder.audioContainer.setMinimumWidth(0);
            }
        }

        if (holder.detailsPanel != null) {
            holder.detailsPanel.bind(feed);
        }

    }

    /**
     * Task status 10 on type 24 and 25 rows: the spannable activity line, then the flow comment,
     * or the board comment, as a quote.
     */
    private void bindNoteContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindSpannableText(holder, decoratedFeed, context);
        bindMessage(holder, decoratedFeed);
    }

    /**
     * Signed content: the description from the flow's message base object, then the signature
     * activity text.
     */
    private void bindSignedContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindCommentText(holder, decoratedFeed, context);
        bindSignInfo(holder, decoratedFeed);
    }

    /**
     * Task status 60 on type 24 and 25 rows: the spannable activity line, then the signature
     * reference title.
     */
    private void bindSimpleContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindSpannableText(holder, decoratedFeed, context);
        bindFirstAttachment(holder, decoratedFeed);
    }

    /**
     * Binds the quoted message. Audio quotes go to the audio holder in quoted mode. Text quotes go
     * to quoteText with the quote marker in front, and the edit marker after edited messages. A
     * null message leaves the row untouched.
     */
    private void bindQuote(ViewHolder holder, DecoratedFeed feed, MessageEntity messageEntity) {
        if (messageEntity == null) {
            return;
        }
        // Audio quotes reuse detailsPanel in quoted mode. The text branch never hides
        // quoteAudioLayout, so reused holders depend on other code to reset it.
        if (messageEntity.isAudio()) {
            if (holder.quoteAudioLayout != null) {
                holder.quoteAudioLayout.setVisibility(View.VISIBLE);
            }
            if (holder.detailsPanel != null) {
                holder.detailsPanel.setQuoted(true);
                holder.detailsPanel.bind(feed);
            }
        } else {
            String quote = BinderUtil.getQuoteText(messageEntity);
            String textMessage = "[QUOTE]" + quote;
            SpannableStringBuilder sp = new SpannableStringBuilder(textMessage);
            sp.setSpan(getIconSpan(feed, IconType.QUOTE), textMessage.indexOf("[QUOTE]"), textMessage.indexOf("[QUOTE]") + "[QUOTE]".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (holder.quoteText != null) {
                holder.quoteText.setVisibility(View.VISIBLE);
                if (messageEntity.isModified()) {
                    holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + quote + "~!@#_EDIT_TAG_~!@#");
                } else {
                    holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + quote);
                }
            }
        }
    }

    /**
     * Signature activity text. The signer is "You" for the user's own feeds. Feed type 1200 picks
     * the wording by document status; 1204 reports the due date set, changed or removed; 1205 the
     * due date reached; 1208 who must sign after reopening; and 1201 the deletion, which also
     * disables the icon and title and shows the feed title instead.
     */
    private void bindSignInfo(ViewHolder holder, DecoratedFeed signFeed) {
        Feed feed = signFeed.getFeed();

        if (null != holder.signTimeText) {
            holder.signTimeText.setText(DateFormatter.formatTime(feed.getCreatedTime()));
        }

        SignDocument signDocument = feed.getSignatureDocument();
        SignDocument transaction = feed.getOriginalSignatureFile();
        //target sign doc can be null
        if (null != holder.signTitleText && null != signDocument) {
            holder.signTitleText.setText(transaction.getName());
            holder.signTitleText.setEnabled(true);
        }
        if (null != holder.signIcon) {
            holder.signIcon.setEnabled(true);
        }

        String signerName;
        if (feed.getActor().isSelf()) {
            signerName = context.getString(StringRes.You_Capital);
        } else {
            signerName = StatusMessages.getActorName(context, feed);
        }
        String signInfoStr = "";
        switch (signFeed.getFeedType()) {
            // Feed type 1200 without a signature document is logged and leaves the text empty.
            // Status 0 uses the start text when the actor is valid. Status 30 uses the start text
            // for completed feeds and the cancel text otherwise. Status 40 uses the to-sign text,
            // or its no-signer form when there are no signees.
            case 1200:
                if (signDocument == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                } else {
                    switch (signDocument.getStatus()) {
                        case 0:
                            if (feed.getActor().isValid()) {
                                signInfoStr = ApplicationDelegate.getFormattedString(StringRes.X_START_SECURE_TRANSACTION, signerName);
                            }
                            break;
                        case 30:
                            if (feed.isCompleted()) {
                                signInfoStr = ApplicationDelegate.getFormattedString(StringRes.X_START_SECURE_TRANSACTION, signerName);
                            } else {
                                signInfoStr = ApplicationDelegate.getFormattedString(StringRes.X_CANCELLED_SECURE_TRANSACTION, signerName);
                            }
                            break;
                        case 40:
                            if (signDocument.getSignees() != null && !signDocument.getSignees().isEmpty()) {
                                signInfoStr = ApplicationDelegate.getFormattedString(StringRes.Y_TO_SIGN_TRANSACTION, signerName);
                            } else {
                                signInfoStr = ApplicationDelegate.getString(StringRes.Y_TO_SIGN_TRANSACTION_NO_SIGNER);
                            }
                            break;
                    }
                }

                break;
            case 1204:
                if (signDocument == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_UPDATE. Invalid signature file!!");
                } else {
                    long signExpDate = signDocument.getDueDate();
                    String expireDateStr = null;

                    String removerName = feed.isSelfAction() ? ApplicationDelegate.getString(StringRes.You_Capital) : signerName;

                    // A due date of 0 gives the removal text. Today's date uses the today wording
                    // and other dates are formatted without time; the user's own change and
                    // another actor's change use separate strings.
                    if (signExpDate == 0) {
                        signInfoStr = ApplicationDelegate.getFormattedString(StringRes.REMOVE_TRANSACTION_DUE_DATE, removerName);
                    } else {
                        if (DateFormatter.isToday(signExpDate)) {
                            expireDateStr = ApplicationDelegate.getString(StringRes.DUE_DATE_TODAY);
                        } else {
                            expireDateStr = DateTimeUtils.formatDate(signExpDate, false);
                        }

                        if (feed.isSelfAction()) {
                            signInfoStr = ApplicationDelegate.getFormattedString(StringRes.SET_TRANSACTION_DUE_DATE, expireDateStr);
                        } else {
                            signInfoStr = ApplicationDelegate.getFormattedString(StringRes.UPDATE_TRANSACTION_DUE_DATE, signerName, expireDateStr);
                        }

                    }
                }
                break;
            case 1205:
                if (signDocument == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_DUE_DATE_ARRIVE. Invalid signature file!!");
                } else {
                    long signExpDate = signDocument.getDueDate();
                    if (DateFormatter.isToday(signExpDate)) {
                        signInfoStr = ApplicationDelegate.getString(StringRes.TRANSACTION_DUE_TODAY);
                    } else {
                        signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TRANSACTION_DUE_DATE,
                                DateTimeUtils.formatDate(signExpDate, false));
                    }
                }
                break;
            case 1208:
                if (signDocument == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_REOPEN. Invalid signature file!!");
                } else {

                    // Ordered signing names only the first signee, as "you" when that signee is
                    // the host. Unordered signing names "you" when the host is among the signees,
                    // else the first signee, then picks the single, double or multiple form; four
                    // signees give the multiple form with 3.
                    if (signDocument.isSignByOrder()) {
                        SignatureRequest signReq = signDocument.getSignees().get(0);
                        UserProfile signUser = signReq.getActor();
                        String username;

                        if (signUser.isHost()) {
                            username = context.getString(StringRes.YOU_STRING);
                        } else {
                            username = ActorNameUtils.getDisplayName(signUser);
                        }

                        signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TO_SIGN_TRANSACTION_SINGLE, username);

                    } else {
                        List<SignatureRequest> signReqs = signDocument.getSignees();

                        List<UserProfile> signUsers = new ArrayList<UserProfile>();
                        boolean isIncludeYou = false;
                        for (SignatureRequest signRequest : signReqs) {
                            UserProfile signUser = signRequest.getActor();
                            signUsers.add(signUser);
                            if (signUser.isHost()) {
                                isIncludeYou = true;
                            }
                        }
                        UserProfile signUser1 = signUsers.get(0);
                        String userName1 = null;
                        if (isIncludeYou) {
                            userName1 = context.getString(StringRes.YOU_STRING);
                        } else {
                            userName1 = ActorNameUtils.getDisplayName(signUser1);
                        }

                        if (signUsers.size() == 1) {
                            signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TO_SIGN_TRANSACTION_SINGLE, userName1);
                        } else if (signUsers.size() == 2) {
                            signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TO_SIGN_TRANSACTION_DOUBLE, userName1);
                        } else {
                            signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TO_SIGN_TRANSACTION_MULTIPLE, userName1, signUsers.size() - 1);
                        }
                    }
                    if (holder.signIcon != null) {
                        holder.signIcon.setEnabled(true);
                    }
                    if (holder.signTitleText != null) {
                        holder.signTitleText.setEnabled(true);
                    }
                }

                break;
            case 1201:
                signInfoStr = ApplicationDelegate.getFormattedString(StringRes.X_DELETED_TRANSACTION, signerName);
                if (holder.signIcon != null) {
                    holder.signIcon.setEnabled(false);
                }
                if (holder.signTitleText != null) {
                    holder.signTitleText.setEnabled(false);
                    holder.signTitleText.setText(feed.getTitle());
                }

                break;
        }

        if (null != holder.signInfoText) {
            holder.signInfoText.setText(signInfoStr);
        }
    }

    /**
     * Name and preview take the accent color, and date and status take the text color. Restricted
     * rows use leftPadding and ownAccentColor, others bubbleMinWidth and otherAccentColor. Each is
     * applied only when non-zero; the audio holder and message text are then tinted through the
     * helpers.
     */
    private void applyTextColors2(DecoratedFeed item, ViewHolder vh) {
        if (item == null || vh == null) {
            return;
        }
        int mTextColor;
        int mAccentColor;
        if (item.isRestricted()) {
            mTextColor = leftPadding;
            mAccentColor = ownAccentColor;
        } else {
            mTextColor = bubbleMinWidth;
            mAccentColor = otherAccentColor;
        }

        if (vh.nameText != null && mAccentColor != 0) {
            vh.nameText.setTextColor(mAccentColor);
        }

        if (vh.dateText != null && mTextColor != 0) {
            vh.dateText.setTextColor(mTextColor);
        }

        if (vh.previewText != null && mAccentColor != 0) {
            vh.previewText.setTextColor(mAccentColor);
        }

        if (vh.statusText != null && mTextColor != 0) {
            vh.statusText.setTextColor(mTextColor);
        }

        if (null != vh.detailsPanel) {
            applyTintColor(item, vh.detailsPanel);
        }

        applyTextColor(item, vh.messageText);
    }

    /**
     * Shows the date line above a row when its selectionStates flag is true, formatting the feed's
     * timestamp. Positions without a flag leave the view unchanged.
     */
    private void bindTimestamp(ViewHolder vh, int position, Feed feed) {
        if ((vh.locationText != null) && (position < selectionStates.size())) {
            if (timeTextColor != 0) {
                vh.locationText.setTextColor(timeTextColor);
            }
            if (selectionStates.get(position).booleanValue()) {
                long createTime = feed.getTimestamp();
                vh.locationText.setText(DateTimeUtils.formatDateTime(createTime));
                vh.locationText.setVisibility(View.VISIBLE);
            } else {
                vh.locationText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the views that several layouts share; each may be absent from a given layout. When
     * present, the sender avatar gets a border set with 2 and the avatar border color, and this
     * adapter as click and long-click listener.
     */
    private void findViews(ViewHolder holder, View convertView) {
        holder.warningIcon = convertView.findViewById(IdRes.warningIcon);
        holder.uploadProgress = convertView.findViewById(IdRes.uploadProgress);
        holder.contentContainer = convertView.findViewById(IdRes.contentContainer);
        holder.senderAvatar = convertView.findViewById(IdRes.senderAvatar);
        if (holder.senderAvatar != null) {
            holder.senderAvatar.setBorderColor(2, getContext().getResources().getColor(ColorResources.avatarBorder));
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }
        holder.locationText = convertView.findViewById(IdRes.locationText);
        holder.nameTimeText = convertView.findViewById(IdRes.nameTimeText);
        holder.pageImage = convertView.findViewById(IdRes.pageImage);
        // The page's image, which bindImageMessage names imageView.
        holder.imageView = holder.pageImage;
        if (holder.pageImage != null) {
            holder.pageImage.setOnClickListener(this);
        }
        holder.checkIcon = convertView.findViewById(IdRes.checkIcon);
    }

    /**
     * Sets the title from the feed's source name. A null item leaves the title as it was.
     */
    private void bindName(ViewHolder vh, DecoratedFeed item, Context context) {
        if (vh.titleText != null) {
            if (item != null) {
                vh.titleText.setText(StatusMessages.getSourceName(item.getFeed()));
            }
        }
    }

    private void bindPreviewText(final ViewHolder holder, final DecoratedFeed item) {
        Feed feed = item.getFeed();
        IconType type;
        long deadline;
        String name;
        int nameLength;
        boolean completed;

        if (feed.getType() == 610) {
            type = IconType.TODO;
            String todoName = feed.getActivityTodo().getName();
            name = " [ICONTAG] " + todoName;
            deadline = feed.getTodoDueDate();
            completed = feed.getActivityTodo().isCompleted();
            nameLength = todoName.length();
        } else {
            Base base = feed.getFlow();
            if (base != null) {
                deadline = feed.getFlowDueDate();
                type = IconType.TODO;
                String flowName = base.getName();
                completed = base.isCompleted();
                nameLength = flowName.length();
                if (type != null) {
                    name = " [ICONTAG] " + flowName;
                } else {
                    name = " " + flowName;
                }
            } else {
                type = null;
                name = "";
                deadline = 0;
                completed = false;
                nameLength = 0;
            }
        }

        // The deadline is shown as a local date and time.
        String messageText = context.getString(StringRes.duePrefixFormat, DateFormatter.formatDateTimeLocal(deadline));

        messageText += name;

        SpannableString feedDesc = new SpannableString(messageText);
        if (type != null) {
            feedDesc.setSpan(getIconSpan(item, type), messageText.indexOf("[ICONTAG]"), messageText.indexOf("[ICONTAG]") + "[ICONTAG]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        feedDesc.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColor(context, ColorRes.secondaryTextColor, 0)), 0, messageText.length() - name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (completed) {
            feedDesc.setSpan(new StrikethroughSpan(), messageText.length() - nameLength, messageText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.timeText != null) {
            holder.timeText.setMaxLines(2);
            holder.timeText.setText(feedDesc);
        }
    }

    private void bindTransactionItem(final ViewHolder vh, DecoratedFeed item, Context ctx) {
        WorkflowTask workflowTask = item.getFeed().getTodo();
        if (vh.signerText != null) {
            vh.signerText.setVisibility(View.GONE);
        }
        if (vh.transactionStatus != null) {
            vh.transactionStatus.setVisibility(View.GONE);
        }
        if (vh.quoteText != null) {
            vh.quoteText.setVisibility(View.GONE);
        }

        if (vh.highlightView != null) {
            vh.highlightView.setVisibility(View.GONE); // hide it at first here
        }

        if (null != vh.separatorView) {
            vh.separatorView.setVisibility(View.VISIBLE);
        }

        if (vh.counterText != null) {
            vh.counterText.setVisibility(View.GONE);
        }

        if (workflowTask != null) {
            vh.iconImage.setImageResource(DrawableResources.todoIcon);
            vh.subjectText.setText(context.getString(StringRes.workflowSubject));
            if (vh.titleText != null) {
                vh.titleText.setText(workflowTask.getName());
            }

            String description = workflowTask.getNote();
            if (TextUtils.isEmpty(description)) {
                if (vh.descriptionText != null) {
                    vh.descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (vh.descriptionText != null) {
                    vh.descriptionText.setVisibility(View.VISIBLE);
                    vh.descriptionText.setText(description);
                }
            }
            List<ReferenceEntry> references = workflowTask.getTodoReferences();
            // No references hides the thumbnail, caption, count and overlay together.
            if (references.isEmpty()) {
                vh.thumbnailImage.setVisibility(View.GONE);
                vh.footerText.setVisibility(View.GONE);
                vh.countText.setVisibility(View.GONE);
                vh.selectionOverlay.setVisibility(View.GONE);
            } else {
                vh.selectionOverlay.setVisibility(View.VISIBLE);
                List<BinderEntity> files = references.get(0).fetchReferenceFiles();
                BinderEntity fileOrPage = null;
                if (files != null && !files.isEmpty()) {
                    fileOrPage = files.get(0);
                }
                if (fileOrPage != null) {
                    String fileName = null;
                    Page page = null;
                    if (fileOrPage instanceof BinderItem) {
                        BinderItem file = (BinderItem) fileOrPage;
                        page = file.getFirstPage();
                        fileName = file.getName();
                    } else if (fileOrPage instanceof Page) {
                        page = (Page) fileOrPage;
                        fileName = page.getName();
                    }
                    // With no stored name, a web page (page type 60) shows the URL's host and
                    // other pages show a type label. page is dereferenced here, so fileOrPage must
                    // be a BinderItem or a Page.
                    if (TextUtils.isEmpty(fileName)) {
                        if (page.getPageType() == 60) {
                            fileName = Uri.parse(page.getUrl()).getHost();
                        } else {
                            fileName = PageDrawUtils.getTypeLabel(page);
                        }
                    }
                    vh.thumbnailImage.setVisibility(View.VISIBLE);
                    vh.footerText.setVisibility(View.VISIBLE);
                    vh.footerText.setText(fileName);
                }
                int files_count = references.size();
                if (files_count > 1) {
                    vh.countText.setVisibility(View.VISIBLE);
                    // Eleven or more references show "9+". Two to ten show "+1" to "+9"; for
                    // example 4 references give "+3".
                    if (files_count > 10) {
                        vh.countText.setText("9+");
                    } else {
                        vh.countText.setText(String.format("+%d", files_count - 1));
                    }
                } else {
                    vh.countText.setVisibility(View.GONE);
                }
            }
            if (workflowTask.isCompleted()) {
                vh.transactionProgress.setVisibility(View.GONE);
                vh.flagIcon.setVisibility(View.VISIBLE);
                vh.flagIcon.setImageResource(DrawableResources.completedIcon);
                if (null != vh.highlightView) {
                    vh.highlightView.setVisibility(View.VISIBLE);
                }

                if (vh.linkText != null) {
                    vh.linkText.setText(ApplicationDelegate.getStringResource(StringRes.completedLabel));
                }
            } else {
                // When the user is the assignee only the signer label changes; the progress ring
                // and flag icon keep the state they already had.
                if (workflowTask.getAssignee() != null && workflowTask.getAssignee().isHost()) {
                    if (vh.signerText != null) {
                        vh.signerText.setVisibility(View.VISIBLE);
                        vh.signerText.setTag(item);
                        vh.signerText.setText(context.getString(StringRes.assigneeLabel));
                    }
                } else {
                    vh.transactionProgress.setVisibility(View.VISIBLE);
                    vh.flagIcon.setVisibility(View.GONE);
                    vh.highlightView.setVisibility(View.VISIBLE);
                    vh.transactionProgress.setMaxNum(1);
                    vh.transactionProgress.setProgressNum(0);
                    vh.transactionProgress.setStartAngle(-90);
                    vh.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);
                    if (vh.counterText != null) {
                        vh.counterText.setVisibility(View.VISIBLE);
                        vh.counterText.setText("0/1");
                    }
                    if (vh.linkText != null) {
                        vh.linkText.setText(ApplicationDelegate.getStringResource(StringRes.inProgressLabel));
                    }
                }
            }
            long dueDate = workflowTask.getDueDate();
            if (vh.quoteText != null) {
                vh.quoteText.setVisibility(dueDate <= 0 || workflowTask.isCompleted() ? View.GONE : View.VISIBLE);
            }
            if (dueDate > 0) {
                if (vh.quoteText != null) {
                    vh.quoteText.setTextColor(ThemeUtils.getViewColor(vh.quoteText, ColorRes.secondaryTextColor));
                    vh.quoteText.setText(DateTimeUtils.formatLastSeen(context, dueDate,
                        workflowTask.isCompleted()));
                }
            }
        }
    }

    /**
     * Shows the signature reference's title. The item's restricted state picks the color set, and
     * the reference's deleted state picks the indicator branch.
     */
    private void bindFirstAttachment(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        ReferenceEntry singer = feed.getFeed().getSignatureReference();
        if (singer != null) {
            bindRelatedText(vh, singer, singer.isDeleted(), feed.isRestricted());
        }
    }

    private void bindMeetAttachment(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        ReferenceEntry todo = feed.getFeed().getTodoReference();
        if (todo != null) {
            bindRelatedText(vh, todo, todo.isDeleted(), feed.isRestricted());
        }
    }

    /**
     * Type 10 email rows: the text and status icon colors, then each child of rootContainer tinted
     * through its itemIcon. Every child of rootContainer must be a ViewGroup for the cast to hold.
     */
    private void applyColors(DecoratedFeed feed, ViewHolder vh) {
        if (feed == null || vh == null) {
            return;
        }
        int mTextColor;
        int mAccentColor;
        if (feed.isRestricted()) {
            mTextColor = ownTextColor;
            mAccentColor = ownAccentColor;
        } else {
            mTextColor = otherTextColor;
            mAccentColor = otherAccentColor;
        }

        if (vh.timeText != null && mTextColor != 0) {
            vh.timeText.setTextColor(mTextColor);
        }

        if (vh.statusIcon != null && mAccentColor != 0) {
            vh.statusIcon.setColorFilter(new LightingColorFilter(0xFF000000, mAccentColor));
        }

        if (vh.rootContainer != null && mAccentColor != 0) {
            int size = vh.rootContainer.getChildCount();
            for (int i = 0; i < size; i++) {
                ViewGroup child = (ViewGroup) vh.rootContainer.getChildAt(i);
                AppCompatImageView icon = child.findViewById(IdRes.itemIcon);
                if (icon != null) {
                    icon.setColorFilter(new LightingColorFilter(0xFF000000, mAccentColor));
                }
            }
        }
    }

    /**
     * New-sender marker for incoming rows. It shows on the last row of a sender group when the
     * flag is on, the profile is ready, and the actor's user group id differs from the profile's
     * title. It is hidden in every other case.
     */
    private void bindNewMarker(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.warningIcon != null) {
            // the "!" marker is never shown for own feeds or feeds of type 10
            if (feed.isRestricted() || (feed.getType() == 10)) {
                viewHolder.warningIcon.setVisibility(View.GONE);
                return;
            }

            GroupMembership actor = feed.getFeed().getActor();
            if (isLastInGroup(getPosition(feed)) && FeatureToggles.getInstance().isEnabled(FeatureFlags.newMarkerEnabled)
                && MyProfileInteractorImpl.getInstance().isReady()) {
                if (!TextUtils.equals(actor.getUserGroupId(),
                    MyProfileInteractorImpl.getInstance().getTitle())) {
                    viewHolder.warningIcon.setVisibility(View.VISIBLE);
                    return;
                }
            }
            viewHolder.warningIcon.setVisibility(View.GONE);
        }
    }

    private void bindFileItem(DecoratedFeed feed, ViewHolder vh) {

        Base file = feed.getFeed().getTodo();
        String fileName = file.getName();
        // File Name
        if (vh.dateText != null) {
            if (!TextUtils.isEmpty(fileName)) {
                vh.dateText.setText(fileName);
            } else {
                vh.dateText.setText("");
            }
        }

        // image thumbnail
        if (vh.toolbarContainer != null) {
            vh.toolbarContainer.setVisibility(View.VISIBLE);
            vh.toolbarContainer.setBackground(null);
        }

        if (vh.editIcon != null) {
            vh.editIcon.setImageResource(DrawableResources.todoIcon);
            vh.editIcon.setVisibility(View.VISIBLE);
        }

        // Previews Text :
        if (vh.previewText != null) {
            vh.previewText.setVisibility(View.VISIBLE);
            String actorName = ActorNameUtils.getUserFallbackName(file.getCreator());
            String previewsText = ApplicationDelegate.getFormattedString(StringRes.actorPreviewFormat, actorName);
            vh.previewText.setText(previewsText);
        }

    }

    /**
     * The bookmark check shows for favorite feeds and is tinted with the side's text color when
     * that color is set.
     */
    private void bindBookmarkIcon(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        int mTextColor = feed.isRestricted() ? ownTextColor : otherTextColor;

        if (vh.checkIcon != null) {
            vh.checkIcon.setVisibility(feed.getFeed().isFavorite() ? View.VISIBLE : View.GONE);
            if (mTextColor != 0) {
                vh.checkIcon.setColorFilter(mTextColor);
            }
        }
    }

    private void bindContent2(final ViewHolder vh, DecoratedFeed item, Context context) {
        WorkflowTask workflow = item.getFeed().getTodo();
        MessageEntity iceMessage = item.getFeed().getBoardComment();

        bindFileItem(item, vh);

        if (item.getFeed().getType() == 605) {
            dispatchAttachment(vh, item, iceMessage);
        } else if (item.getFeed().getType() == 606) {
            bindMeetAttachment(vh, item);
        }
    }

    /**
     * Type 6 link rows: the sent-by line and image, then the source name as title. The title
     * carries the item so its click handler can find it.
     */
    private void bindSender(final ViewHolder vh, DecoratedFeed item, Context context) {
        bindSentInfo(vh, item, true);

        if (vh.titleText != null) {
            vh.titleText.setTag(item);

            String groupName = StatusMessages.getSourceName(item.getFeed());

            if (!TextUtils.isEmpty(groupName)) {
                vh.titleText.setText(groupName);
            } else {
                vh.titleText.setText("");
            }
        }
    }

    private void bindStatusText(final ViewHolder vh, DecoratedFeed item, Context context) {
        Feed feed = item.getFeed();
        if (vh.eventTimeText != null) {
            vh.eventTimeText.setText(DateFormatter.formatDateTimeLocal(feed.getTimestamp()));
        }
        Base todo = feed.getTodo();
        if (vh.todoNameText != null && todo != null) {
            vh.todoNameText.setText(todo.getName());
            vh.todoNameText.setEnabled(true);
        }
        if (vh.volumeIcon != null) {
            vh.volumeIcon.setEnabled(true);
        }
        String actor;
        if (feed.getActor().isHost()) {
            actor = context.getString(StringRes.selfActorLabel);
        } else {
            actor = StatusMessages.getFallbackName(feed);
        }

        String groupName;
        switch (item.getFeedType()) {
            case 602:
                groupName = ApplicationDelegate.getFormattedString(StringRes.todoAddedFormat, actor);
                break;
            case 603:
                groupName = ApplicationDelegate.getFormattedString(StringRes.todoRemovedFormat, actor);
                if (vh.volumeIcon != null) {
                    vh.volumeIcon.setEnabled(false);
                }
                Base flow = feed.getActivityTodo();
                if (vh.todoNameText != null && flow != null) {
                    vh.todoNameText.setText(flow.getName());
                    vh.todoNameText.setEnabled(false);
                }
                break;
            case 604:
                GroupMembership membership = feed.getFirstEffectedUser();
                if (membership == null || TextUtils.isEmpty(membership.getName())) {
                    groupName = ApplicationDelegate.getStringResource(StringRes.noAssignee);
                } else {
                    if (membership.isHost()) {
                        groupName = ApplicationDelegate.getStringResource(StringRes.assignedToSelf);
                    } else {
                        String name = ActorNameUtils.getUserFallbackName(membership);
                        groupName = ApplicationDelegate.getFormattedString(StringRes.assignedToFormat, name);
                    }
                }
                break;
            case 608:
                groupName = ApplicationDelegate.getFormattedString(StringRes.todoUpdatedFormat, actor);
                break;
            case 609:
                groupName = ApplicationDelegate.getFormattedString(StringRes.todoChangedFormat, actor);
                break;
            case 610:
                long timeDue = feed.getTodoDueDate();
                if (DateFormatter.isToday(timeDue)) {
                    groupName = ApplicationDelegate.getStringResource(StringRes.dueToday);
                } else {
                    String timeDueString = DateTimeUtils.formatDateOrTime(timeDue, false);
                    groupName = ApplicationDelegate.getFormattedString(StringRes.dueDateFormat, timeDueString);
                }
                break;
            default:
                groupName = "";
                break;
        }

        if (vh.activityText != null) {
            vh.activityText.setText(groupName);
        }
    }

    /**
     * Type 7 web bookmark rows. Any page type other than 60 is logged and left unbound. The cover,
     * title and description each show only when present. When none of them shows, the URL is shown
     * in full with links made clickable; otherwise it is a single ellipsized line.
     */
    private void bindFeedBookmark(final ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null || holder == null) {
            return;
        }
        Page page = item.getFeed().getFirstPage();
        if (page == null) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, BinderPage is null, SHOULD NOT BE HERE!");
            return;
        }

        // Type
        if (page.getPageType() != 60) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, page type({}) is not expected, SHOULD NOT BE HERE!",
                page.getPageType());
            return;
        }

        // Title
        String title;
        // The file's name is preferred over the page's own name.
        BinderItem binder3 = page.getFile();
        if (binder3 != null) {
            title = binder3.getName();
        } else {
            title = page.getName();
        }
        // Description
        String description = page.getDescription();
        // URL
        String url = page.getUrl();
        Log.d("ChatListViewAdapter", "setFeedBookMark, hasCover={}, title={}, description={}, url={}",
            page.hasThumbnail(), title, description, url);

        boolean hasAnyContent = false;

        // Cover image
        if (!page.hasThumbnail()) {
            holder.toolbarContainer.setVisibility(View.GONE);
        } else {
            holder.toolbarContainer.setVisibility(View.VISIBLE);
            hasAnyContent = true;

            holder.editIcon.setVisibility(View.VISIBLE);

            // compute image width and height from page cover ratio
            float scale = BitmapUtils.computeFitScale((int) page.getWidth(),
                (int) page.getHeight());
            int width = (int) (page.getWidth() * scale);
            int height = (int) (page.getHeight() * scale);

            // update cover image width and height accordingly
            if (holder.editIcon != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.editIcon.getLayoutParams();
                params.width = width;
                params.height = height;
                holder.editIcon.setLayoutParams(params);
            }
            ImageLoadUtil.loadPageThumbnail(page, holder.editIcon, width, height);
        }

        // Title
        if (TextUtils.isEmpty(title)) {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(title);
            hasAnyContent = true;
        }
        // Description
        if (TextUtils.isEmpty(description)) {
            holder.summaryText.setVisibility(View.GONE);
        } else {
            holder.summaryText.setVisibility(View.VISIBLE);
            holder.summaryText.setText(description);
            hasAnyContent = true;
        }
        // URL
        if (TextUtils.isEmpty(url)) {
            Log.w("ChatListViewAdapter", "setFeedBookMark, url is empty, SHOULD NOT BE HERE!");
            holder.pageText.setVisibility(View.GONE);
        } else {
            holder.pageText.setVisibility(View.VISIBLE);
            // without cover, title or description the URL is shown in full and linkified
            if (!hasAnyContent) {
                holder.pageText.setSingleLine(false);
                holder.pageText.setEllipsize(null);
                holder.pageText.setAutoLinkMask(Linkify.ALL);
            } else {
                holder.pageText.setSingleLine();
                holder.pageText.setEllipsize(TextUtils.TruncateAt.END);
                holder.pageText.setAutoLinkMask(0);
            }
            holder.pageText.setText(url);
        }
    }

	private void bindAttachmentPreview(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		bindHeader(holder, feedObject, context);

		// fetch transaction
		BinderTransaction transaction = feedObject.getFeed().getTransaction();
		if (transaction != null) {
			bindTransactionProgress(holder, feedObject);

			if (ActivityTextFactory.isIntegration(transaction)) {
				ActivityTextFactory.loadLogo(this.context, transaction, holder.playIcon, IconKind.ACTION_ICON);
			} else {
				int workflowIconResId = BinderActionUtil.getTransactionTypeIconRes(transaction);
				Glide.with(context).load(workflowIconResId).placeholder(workflowIconResId).error(workflowIconResId)
						.into(holder.playIcon);
			}
			holder.subjectText.setText(BinderActionUtil.getTransactionDisplayName(transaction, true));

			int type = transaction.getType();
			// transaction type 75 keeps its documents in its JSON data
			if (type == 75) {
				// The documents array is wrapped as {"data": [...]} so Gson can read it as a
				// DocumentList. A missing array, an empty list or any exception hides the strip.
				JSONObject obj = transaction.getDocuSignData();
				if (obj != null) {
					try {
						JSONArray docArray = obj.optJSONArray("documents");
						JSONObject docObj = new JSONObject();
						docObj.putOpt("data", docArray);
						Gson gson = new Gson();
						DocumentList list = gson.fromJson(docObj.toString(), DocumentList.class);
						if (list == null || list.getData() == null || list.getData().size() <= 0) {
							holder.thumbnailImage.setVisibility(View.GONE);
							holder.footerText.setVisibility(View.GONE);
							holder.countText.setVisibility(View.GONE);
							holder.selectionOverlay.setVisibility(View.GONE);
						} else {
							holder.thumbnailImage.setVisibility(View.VISIBLE);
							holder.footerText.setVisibility(View.VISIBLE);
							String displayText = list.getData().get(0).getName();

							holder.footerText.setText(displayText);

							if (list.getData().size() > 1) {
								holder.countText.setVisibility(View.VISIBLE);
								if (list.getData().size() > 10) {
									holder.countText.setText("9+");
								} else {
									holder.countText.setText(String.format("+%d", list.getData().size() - 1));
								}
							} else {
								holder.countText.setVisibility(View.GONE);
							}

						}
					} catch (Exception e) {
						holder.thumbnailImage.setVisibility(View.GONE);
						holder.footerText.setVisibility(View.GONE);
						holder.countText.setVisibility(View.GONE);
						holder.selectionOverlay.setVisibility(View.GONE);
					}

				} else {
					holder.thumbnailImage.setVisibility(View.GONE);
					holder.footerText.setVisibility(View.GONE);
					holder.countText.setVisibility(View.GONE);
					holder.selectionOverlay.setVisibility(View.GONE);
				}
			} else {
				List<ReferenceEntry> refs = transaction.getTransactionReferences();
				// Type 30 transactions hide the strip even when they have references.
				if (refs.isEmpty() || type == 30) {
					holder.thumbnailImage.setVisibility(View.GONE);
					holder.footerText.setVisibility(View.GONE);
					holder.countText.setVisibility(View.GONE);
					holder.selectionOverlay.setVisibility(View.GONE);
				} else {
					holder.selectionOverlay.setVisibility(View.VISIBLE);
					List<BinderEntity> fileList = refs.get(0).fetchReferenceFiles();
					BinderEntity binderObject = (fileList != null && !fileList.isEmpty()) ? fileList.get(0) : null;
					if (binderObject != null) {
						Page page = null;
						String displayText = null;
						if (binderObject instanceof BinderItem) {
							BinderItem notebook = (BinderItem) binderObject;
							page = notebook.getFirstPage();
							displayText = notebook.getName();
						} else if (binderObject instanceof Page) {
							page = (Page) binderObject;
							displayText = page.getName();
						}

						// With no name, page type 60 is labelled by its URL host and other pages
						// by their type label. This step dereferences page. page is null when the
						// entity is neither a BinderItem nor a Page.
						if (TextUtils.isEmpty(displayText)) {
							if (page.getPageType() == 60) {
								displayText = Uri.parse(page.getUrl()).getHost();
							} else {
								displayText = PageDrawUtils.getTypeLabel(page);
							}
						}

						holder.thumbnailImage.setVisibility(View.VISIBLE);
						holder.footerText.setVisibility(View.VISIBLE);
						holder.footerText.setText(displayText);
					}

					if (refs.size() > 1) {
						holder.countText.setVisibility(View.VISIBLE);
						if (refs.size() > 10) {
							holder.countText.setText("9+");
						} else {
							holder.countText.setText(String.format("+%d", refs.size() - 1));
						}
					} else {
						holder.countText.setVisibility(View.GONE);
					}
				}
			}

			int transStatus = transaction.getStatus();
			// Status 30 and above hides the expiry line, and true is passed to formatLastSeen for
			// those statuses.
			boolean showDate = transStatus >= 30;
			final long expiryDate = transaction.getExpirationDate();

			if (holder.quoteText != null) {
				holder.quoteText.setVisibility(expiryDate > 0 && !showDate ? View.VISIBLE : View.GONE);
			}

			if (expiryDate > 0 && holder.quoteText != null) {
				holder.quoteText.setTextColor(ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0));
				holder.quoteText.setText(DateTimeUtils.formatLastSeen(this.context, expiryDate, showDate));
			}
		}
	}

	/**
	 * Type 10 email rows: the subject, image thumbnail and avatar, then resource rows when
	 * attachments exist (the old rows are cleared otherwise), and finally the colors.
	 */
	private void bindContent3(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		if (feedObject == null || holder == null) {
			return;
		}
		if (holder.timeText != null) {
			holder.timeText.setText(feedObject.getFeed().getEmailSubject());
		}
		onItemTap(holder, feedObject);

		bindAvatar(holder, feedObject);

		List<Resource> attachments = feedObject.getFeed().getEmailAttachmentFiles();
		if (attachments == null || attachments.isEmpty()) {
			recycleViews(holder);
		} else {
			bindResourceViews(feedObject, holder);
		}

		applyColors(feedObject, holder);
	}

	/**
	 * Type 14 rows: the transaction reference's title, colored by the item's side.
	 */
	private void bindReply(ViewHolder holder, DecoratedFeed feedObject) {
		if (feedObject == null) {
			return;
		}
		ReferenceEntry ref4 = feedObject.getFeed().getTransactionReference();
		if (ref4 != null) {
			bindRelatedText(holder, ref4, ref4.isDeleted(), feedObject.isRestricted());
		}
	}

	private void bindSpannableText(ViewHolder holder, DecoratedFeed feedObject, Context context) {

		Feed feed = feedObject.getFeed();
		String timeString = " - " + DateFormatter.formatDateTimeLocal(feedObject.getFeed().getTimestamp());
		int type = feed.getType();

		// todo and meet messages show an icon before their title
		if (type == 603 || type == 805) {
			String displayName = StatusMessages.getDisplayName(feed);
			IconType iconType = null;
			String msgContent = null;
			if (type == 603) {
				iconType = IconType.TODO;
				String label = "[ICONTAG] " + feed.getActivityTodo().getName();
				msgContent = ApplicationDelegate.getFormattedString(StringRes.actorItemFormat, displayName, label);

			} else if (type == 805) {
				iconType = IconType.MEET;
				String label = "[ICONTAG] " + feed.getMeetTopic();
				msgContent = ApplicationDelegate.getFormattedString(StringRes.actorMeetFormat, displayName, label);

			}

			String msg = msgContent + timeString;
			SpannableString spanMsg = new SpannableString(msg);
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
			}

			return;
		} else if (type == 1200) {
			// create anchored message.
			String topic = MediaUtils.getMediaTitle(feed);
			String label = "[ICONTAG] " +  topic;
			String formatStr = ApplicationDelegate.getFormattedString(StringRes.fileSharedFormat, label);
			IconType iconType = IconType.FILE;
			String msg = formatStr + timeString;
			SpannableString spanMsg = new SpannableString(msg);
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ActionSpan actionSpan = new ActionSpan(currentUnitCount, new ActionSpan.OnClickListener() {
				@Override
				public void onClick(View view, ActionSpan span) {

					if (actionListener != null) {
						actionListener.onItemAction(ActionType.SIGN, feedObject, holder.timeText, null);
					}
				}

			});
			// The link covers the first occurrence of the topic in the message. LinkMovementMethod
			// is needed for the span to receive taps.
			spanMsg.setSpan(actionSpan, msg.indexOf(topic), msg.indexOf(topic) + topic.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			return;
		} else if (type == 1221) {
			String displayName = StatusMessages.getDisplayName(feed);
			IconType iconType = null;
			String label = null;
			String workflowName = feed.getTitle();
			if (workflowName == null) {
				workflowName = "";
			}
			label = "[ICONTAG] " + workflowName;
			String msgContent = ApplicationDelegate.getFormattedString(StringRes.actorItemFormat, displayName, label);
			iconType = IconType.TRANSACTION;
			String msg = String.format("%s%s", msgContent, timeString);
			SpannableString spanMsg = new SpannableString(msg);
			spanMsg.setSpan(getIconSpan(feedObject, iconType), msg.indexOf("[ICONTAG]"), msg.indexOf("[ICONTAG]") + 9,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (holder.timeText != null) {
				holder.timeText.setText(spanMsg);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

			return;
		}

		SpannableStringBuilder builder = chatListener.buildSpannableMessage(context, feedObject);

		builder.append(timeString);

		int status = feed.getStatus();
		if (status == 10 || status == 20 || status == 30) {

			if (holder.timeText != null) {
				holder.timeText.setText(builder);
				holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
			}

		} else {
			holder.timeText.setText(builder);
			holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	/**
	 * Hides the signer button, status, quote, highlight and separator, then shows the transaction
	 * title and subtitle; the subtitle view hides when the subtitle is empty. Without a
	 * transaction only the hiding happens.
	 */
	private void bindHeader(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		BinderTransaction transaction = feedObject.getFeed().getTransaction();
		// hide all views.
		if (holder.signerText != null) {
			holder.signerText.setVisibility(View.GONE);
		}

		if (holder.transactionStatus != null) {
			holder.transactionStatus.setVisibility(View.GONE);
		}
		if (holder.quoteText != null) {
			holder.quoteText.setVisibility(View.GONE);
		}
		if (holder.highlightView != null) {
			holder.highlightView.setVisibility(View.GONE);
		}
		if (holder.separatorView != null) {
			holder.separatorView.setVisibility(View.GONE);
		}

		if (transaction != null) {
			if (holder.titleText != null) {
				holder.titleText.setText(transaction.getTitle());
			}
			String description = transaction.getSubTitle();
			if (TextUtils.isEmpty(description)) {
				if (holder.descriptionText != null) {
					holder.descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (holder.descriptionText != null) {
					holder.descriptionText.setVisibility(View.VISIBLE);
					holder.descriptionText.setText(description);
				}
			}
		}
	}

	/**
	 * Type 9 meet rows. The views are reset, and a deleted meet shows its topic muted and stops.
	 * Otherwise the feed type picks the text template, whether the time line shows and the icon
	 * style, and 802 switches to the join layout while a started meet is in progress. The time
	 * line, repeat rule and icon colors are applied last.
	 */
	private void bindStatusLayout(ViewHolder holder, DecoratedFeed feedObject, Context context) {
		if (feedObject == null) {
			return;
		}
		if (holder.sentText != null) {
			holder.sentText.setVisibility(View.GONE);
		}
		if (holder.timeText != null) {
			holder.timeText.setVisibility(View.GONE);
			holder.timeText.setMaxLines(1);
			holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
		}
		if (holder.titleText != null) {
			holder.titleText.setVisibility(View.GONE);
			holder.titleText.setTextColor(ThemeUtils.resolveViewColor(holder.titleText, ColorRes.primaryTextColor));
		}
		if (holder.joinContainer != null) {
			holder.joinContainer.setVisibility(View.GONE);
		}
		if (holder.footerContainer != null) {
			holder.footerContainer.setVisibility(View.VISIBLE);
		}
		if (holder.commentContainer != null) {
			holder.commentContainer.setVisibility(View.GONE);
		}
		if (holder.bubbleContainer != null) {
			holder.bubbleContainer.setVisibility(View.VISIBLE);
		}
		if (holder.noteText != null) {
			holder.noteText.setVisibility(View.GONE);
		}
		if (holder.typeText != null) {
			holder.typeText.setVisibility(View.GONE);
		}
		if (holder.spacer != null) {
			holder.spacer.setVisibility(View.VISIBLE);
		}
		if (holder.shareIcon != null) {
			holder.shareIcon.clearColorFilter();
		}

		Feed activity = feedObject.getFeed();
		StatusMessages.getFallbackName(activity);
		UserBinder meet = activity.getMeet();
		String displayName = meet != null ? meet.getDisplayName() : null;
		if (TextUtils.isEmpty(displayName)) {
			displayName = activity.getMeetTopic();
		}

		// handle deleted meet
		if (activity.isMeetDeleted()) {
			String title = activity.getMeetTopic();
			if (holder.noteText != null) {
				holder.noteText.setVisibility(View.VISIBLE);
			}

			if (holder.titleText != null) {
				holder.titleText.setText(title);
				holder.titleText.setTextColor(ThemeUtils.resolveViewColor(holder.titleText, ColorRes.mutedTextColor));
				holder.titleText.setVisibility(View.VISIBLE);
			}

			// The deleted icon is set, but the icon view and the spacer are hidden.
			holder.shareIcon.setImageResource(DrawableResources.meetDeletedIcon);
			holder.shareIcon.setVisibility(View.GONE);
			if (holder.spacer != null) {
				holder.spacer.setVisibility(View.GONE);
			}
			return;
		}

		holder.noteText.setVisibility(View.GONE);

		// add colors.
		int stateColor = 0;
		int stateTextColor = 0;
		int stateAccentColor = 0;
		if (feedObject.isRestricted()) {
			stateColor = ownTextColor;
			stateAccentColor = ownAccentColor;
			stateTextColor = leftPadding;
		} else {
			stateColor = otherTextColor;
			stateAccentColor = otherAccentColor;
			stateTextColor = bubbleMinWidth;
		}

		// check which layout to load.
		int timeIconString = 0;
		boolean showIconText = false;
		boolean useAccentShareIcon = false;
		boolean showTimeIcon = false;

		int type = activity.getType();
		switch (type) {

		case 802:
			// 802 keeps the summary layout when the last status is not 20 or the meet started
			// before its scheduled start. Otherwise the join layout shows, reading "return" when
			// MeetManager reports this session key as the current meet and "join" otherwise.
			if (activity.getMeetLastStatus() != 20 || activity.getMeetStartedTime() < meet.getMeetStartTime()) {
				if (holder.footerContainer != null) {
					holder.footerContainer.setVisibility(View.VISIBLE);
				}
				if (holder.commentContainer != null) {
					holder.commentContainer.setVisibility(View.GONE);
				}
				timeIconString = StringRes.meetStartedFormat;
				showIconText = true;
				useAccentShareIcon = true;
			} else {
				// show the join layout.
				if (holder.footerContainer != null) {
					holder.footerContainer.setVisibility(View.GONE);
				}
				if (holder.commentContainer != null) {
					holder.commentContainer.setVisibility(View.VISIBLE);
				}

				if (holder.actionButton != null) {
					holder.actionButton.setTag(feedObject);
					if (MeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
						holder.actionButton.setText(StringRes.returnToMeet);
					} else {
						holder.actionButton.setText(StringRes.joinMeet);
					}
				}

				if (holder.sizeText != null) {
					String text = ApplicationDelegate.getFormattedString(StringRes.meetInProgressFormat, displayName);
					holder.sizeText.setText(text);
				}
			}
			showTimeIcon = true;
			break;

		case 803:
			timeIconString = StringRes.meetEndedFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		// 800 shows only the time line, with the plain gray icon.
		case 800:
			showTimeIcon = true;
			break;

		// 804 recording: the bubble is replaced by the join container, which holds the recording
		// name, and the title may take two lines.
		case 804:
			timeIconString = StringRes.meetRecordingFormat;
			if (holder.bubbleContainer != null) {
				holder.bubbleContainer.setVisibility(View.GONE);
			}
			if (holder.joinContainer != null) {
				holder.joinContainer.setVisibility(View.VISIBLE);
				holder.joinContainer.setTag(feedObject);
			}

			if (holder.emailText != null) {
				if (activity.getSessionRecordingName() != null) {
					holder.emailText.setText(activity.getSessionRecordingName());
				}
			}

			if (holder.timeText != null) {
				holder.timeText.setMaxLines(2);
			}

			showIconText = true;
			useAccentShareIcon = true;
			break;

		case 805:
			timeIconString = StringRes.meetScheduledFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		case 806:
			timeIconString = StringRes.meetChangedFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		case 801:
			timeIconString = StringRes.meetStatusFormat;
			showIconText = true;
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		default:
			useAccentShareIcon = true;
			showTimeIcon = true;
			break;

		}

		if (holder.titleText != null && stateColor != 0) {
			holder.titleText.setTextColor(stateColor);
		}
		if (holder.timeText != null && stateAccentColor != 0) {
			holder.timeText.setTextColor(stateAccentColor);
		}

		// show correct fields.
		if (showIconText && holder.timeText != null) {
			// The template is filled with " [ICONTAG] " and the display name, and the meet icon
			// replaces the first marker.
			boolean emptyTopic = TextUtils.isEmpty(displayName);
			String info = ApplicationDelegate.getFormattedString(timeIconString, " [ICONTAG] " + displayName);
			SpannableString spannable = new SpannableString(info);
			spannable.setSpan(getIconSpan(feedObject, IconType.MEET), info.indexOf("[ICONTAG]"),
					info.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// colorize the topic differently.
			if (!emptyTopic) {
				// The topic after the icon takes stateTextColor when it is set; without it, 804
				// and 801 use the theme accent and other types keep the text color.
				if (stateTextColor != 0) {
					spannable.setSpan(new ForegroundColorSpan(stateTextColor), info.indexOf("[ICONTAG]") + 9,
							info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (type == 804 || type == 801) {
					spannable.setSpan(new ForegroundColorSpan(
							ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)),
							info.indexOf("[ICONTAG]") + 9, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			holder.timeText.setText(spannable);
			holder.timeText.setVisibility(View.VISIBLE);
		} else {
			if (holder.titleText != null) {
				holder.titleText.setText(displayName);
				holder.titleText.setVisibility(View.VISIBLE);
			}
		}

		if (showTimeIcon) {
			if (holder.typeText != null) {
				holder.typeText.setVisibility(View.VISIBLE);
				// Scheduled, changed and other types show the start followed by the duration: a
				// meet from 10:00 to 11:30 gets the start date and time, then the formatted
				// 90-minute length. 802 shows the actual start and 803 the end.
				if (type != 802 && type != 803) {
					// scheduled start time and duration
					String startPart = DateUtils.formatDateTime(getContext(), activity.getMeetScheduleStartTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

					long startTime = activity.getMeetScheduleStartTime();
					long endTime = activity.getMeetScheduleEndTime();
					String endPart = DurationFormatter.formatDuration(getContext(), endTime - startTime);
					holder.typeText.setText(String.format("%s - %s", startPart, endPart));
				} else if (type == 802) {
					String startPart = DateUtils.formatDateTime(getContext(), activity.getMeetStartedTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
					holder.typeText.setText(startPart);
				} else {
					String endPart = DateUtils.formatDateTime(getContext(), activity.getMeetEndedTime(),
							AndroidUtils.getTimeFormat(getContext()) | DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
					holder.typeText.setText(endPart);
				}
			}
		} else {
			if (holder.typeText != null) {
				holder.typeText.setVisibility(View.GONE);
			}
		}

		if (showTimeIcon) {
			if (holder.sentText != null) {
				holder.sentText.setVisibility(View.GONE);
				if (type != 802 && type != 803) {

					// The repeat text comes from the meet's rrule through the server helper's
					// converter. No provider, no meet or an unparsed rule leaves the line hidden.
					ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
					if (provider != null && meet != null) {
						RepeatEntity rEntity = provider.getConverter().deserialize(meet.getRrule());
						if (rEntity != null) {
							String seriesString = ApplicationDelegate.getStringResource(StringRes.repeatLabel) + " ";
							// The line becomes visible only when the frequency type is non-zero.
							// End type 4 shows the no-end text, and other end types show the
							// formatted end date on a new line.
							if (rEntity.getFreqType() != 0) {
								seriesString = seriesString + BoardMeetUtil.formatRepeatRule(rEntity);
								holder.sentText.setVisibility(View.VISIBLE);
							}

							String endDate = "";
							if (rEntity.getEndType() != 4) {
								endDate = DateUtils.formatDateTime(this.context, rEntity.getEndDate().getTime(),
										DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
												| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
												| DateUtils.FORMAT_ABBREV_MONTH);
							} else {
								endDate = this.context.getString(StringRes.repeatNoEnd);
							}
							seriesString += " \n" + this.context.getString(StringRes.repeatEndLabel) + ": " + endDate;

							holder.sentText.setText(seriesString);
						}
					}
				}
			}
		} else {
			if (holder.sentText != null) {
				holder.sentText.setVisibility(View.GONE);
			}
		}
		if (holder.shareIcon != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			int textColor = 0;
			int footerColor = 0;
			// Accent icons align to the top and color their texts with stateColor, falling back to
			// the primary text color. The plain icon is centered and uses stateTextColor, falling
			// back to the accent. A configured accent then replaces the icon's filter.
			if (useAccentShareIcon) {
				holder.shareIcon.setImageResource(DrawableResources.meetAccentIcon);
				holder.shareIcon.setColorFilter(ThemeUtils.resolveViewColor(holder.shareIcon, ColorRes.accentColor));
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				textColor = stateColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.primaryTextColor, 0)
						: stateColor;
				footerColor = stateColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.primaryTextColor, 0)
						: stateColor;
			} else {
				holder.shareIcon.setImageResource(DrawableResources.meetIcon);
				holder.shareIcon.setColorFilter(grayFilter);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				textColor = stateTextColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)
						: stateTextColor;
				footerColor = stateTextColor == 0 ? ThemeUtils.resolveColor(this.context, ColorRes.accentColor, 0)
						: stateTextColor;
			}

			holder.shareIcon.setLayoutParams(params);
			holder.shareIcon.setVisibility(View.VISIBLE);
			if (stateAccentColor != 0) {

				ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, stateAccentColor);
				holder.shareIcon.setColorFilter(colorFilter);
			}

			if (holder.typeText != null) {
				holder.typeText.setTextColor(textColor);
			}

			if (holder.sentText != null) {
				holder.sentText.setTextColor(footerColor);
			}

		}

	}

    /**
     * Task status 80 on type 24 and 25 rows: the header, then the due line.
     */
    private void bindBasicInfo(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeader(holder, item, context);
        bindPreviewText(holder, item);
    }

    /**
     * Feed type 610 binds the first signature reference instead. Otherwise the formatter's
     * spannable fills an unlimited number of lines and its links become clickable.
     */
    private void bindTextContent(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item.getFeed().getType() == 610) {
            bindFirstAttachment(holder, item);
            return;
        }
        SpannableStringBuilder builder = chatListener.buildSpannableMessage(context, item);
        if (holder.timeText != null) {
            holder.timeText.setMaxLines(Integer.MAX_VALUE);
            holder.timeText.setText(builder);
            holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Type 34 rows: the transaction header, then the quote.
     */
    private void bindAmountInfo(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeader(holder, item, context);
        bindItemView(holder, item);
    }

    /**
     * bind the process state layout
     */
    private void bindProgressState(ViewHolder holder, DecoratedFeed item, Context context) {
        // Placeholder feeds that are not hidden are retyped to 28 in a posted runnable and the
        // list refreshed, so the next pass inflates the contact layout. Posting moves the refresh
        // out of the current bind. This path is taken only when the row has a download progress
        // bar.
        Feed feed = item.getFeed();
        if (StatusMessages.isPlaceholder(feed) && !item.isHidden()) {
            if (holder.downloadProgress != null) {
                holder.downloadProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        item.type = 28;
                        ChatListViewAdapter.this.notifyDataSetChanged();
                    }
                });
                return;
            }
        }

        // The upload spinner shows until the item is enabled.
        boolean serverFeed = item.isEnabled();
        if (holder.uploadProgress != null) {
            holder.uploadProgress.setVisibility(serverFeed ? View.GONE : View.VISIBLE);
        }

        if (holder.badgeIcon != null) {
            holder.badgeIcon.setVisibility(item.isDeferred() ? View.VISIBLE : View.GONE);
        }

        if (holder.downloadProgress != null) {
            holder.downloadProgress.setVisibility(item.isDeferred() ? View.VISIBLE : View.GONE);
            holder.downloadProgress.setProgress((int) feed.getProgress());
        }

        bindImageMessage(holder, item, true);
        if (holder.titleText != null) {
            // A file with no preview (and no card) draws a blank page: its name says which file it is.
            holder.titleText.setText(StatusMessages.isPlaceholder(feed) ? StatusMessages.getSourceName(feed) : "");
        }
        bindAvatar(holder, item);
        updateStatusVisibility(holder, feed);
    }

    /**
     * bind Attachment layout
     */
    private void bindAttachmentView(ViewHolder holder, DecoratedFeed item, Context context) {
        // The media header comes first (thumbnail, title, progress); the transaction then decides
        // between a card and request-style progress.
        bindMedia(holder, item, context);
        Feed feed = item.getFeed();
        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null) {
            // The card (its components, as the transaction's detail reads them)
            String content = transaction.getCard();
            // A card renders in the footer and uses step-based progress. Without one the title is
            // shown in the body and request-style progress is used.
            if (!TextUtils.isEmpty(content)) {
                bindTransactionProgress(holder, item);
                holder.bodyText.setVisibility(View.GONE);
                // The brand colour is set on the factory before createFeedView, so it applies to
                // the card built next.
                CardViewFactory.setDividerSpacing(dividerSpacing);
                View cardView = CardViewFactory.createFeedView(context, content, true, null);
                holder.footerLayout.removeAllViews();
                holder.footerLayout.addView(cardView);
                holder.footerLayout.setVisibility(View.VISIBLE);
            } else {
                bindRequestProgress(holder, item);
                if (holder.bodyText != null) {
                    holder.bodyText.setVisibility(View.VISIBLE);
                    holder.bodyText.setText(transaction.getTitle());
                }
                holder.footerLayout.setVisibility(View.GONE);
            }
            // The due line shows for set expiry dates while the status is below 30.
            int action = transaction.getStatus();
            long expDate = transaction.getExpirationDate();
            if (holder.quoteText != null) {
                holder.quoteText.setVisibility((expDate > 0 && action < 30) ? View.VISIBLE : View.GONE);
            }
            if (expDate > 0 && holder.quoteText != null) {
                holder.quoteText.setText(ApplicationDelegate.formatString(StringRes.due_date_format,
                        DateFormatter.formatDateTimeWith(expDate, false)));
            }
        }
    }

    /**
     * Type 2 rows: the upload spinner until the feed is on the server, most optional views hidden,
     * and the image bound only for pages that are not web pages or that have a thumbnail. The
     * source name becomes the description and the page comment the quote.
     */
    private void bindDefaultState(ViewHolder holder, DecoratedFeed item) {
        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        if (holder.infoLayout != null) {
            holder.infoLayout.setVisibility(View.GONE);
        }

        if (holder.rootContainer != null) {
            holder.rootContainer.setVisibility(View.GONE);
        }

        if (holder.messageText != null) {
            holder.messageText.setVisibility(View.GONE);
            holder.messageText.setTag(item);
        }

        if (holder.toolbarContainer != null) {
            holder.toolbarContainer.setVisibility(View.GONE);
        }

        if (holder.previewText != null) {
            holder.previewText.setVisibility(View.GONE);
        }

        if (holder.dateText != null) {
            holder.dateText.setEllipsize(TextUtils.TruncateAt.END);
        }

        MessageEntity quote = item.getFeed().getPageComment();
        Page page = item.getFeed().getFirstPage();
        if (page != null && (page.getPageType() != 60 || page.hasThumbnail())) {
            bindSentInfo(holder, item, true);
        }
        bindDescription(holder, StatusMessages.getSourceName(item.getFeed()), true);
        //quote layout
        bindQuote(holder, item, quote);
    }

    /**
     * Step progress for a transaction. A display status wins, status 50 shows cancelled, and 30
     * and 40 show the completed or cancelled flag; otherwise the steps are scanned. Steps with
     * status 0, 10 or 50 count as open; activeMin is the first open order number and resumeMin the
     * order of the host's current step. The ring shows finished steps out of all steps.
     */
    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        BinderTransaction trans = feed.getTransaction();
        int transactionStatus = trans.getStatus();
        BinderTransaction.DisplayStatus displayStatus = trans.getDisplayStatus();
        String linkText;
        String extraText;
        if (displayStatus != null) {
            if (holder.transactionStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }
            extraText = null;
            linkText = null;
        } else if (transactionStatus != 50) {
            if (transactionStatus != 30 && transactionStatus != 40) {
                if (holder.separatorView != null) {
                    holder.separatorView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionStatus != null) {
                    holder.transactionStatus.setVisibility(View.GONE);
                }
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.flagIcon.setVisibility(View.GONE);
                int currentStep = 0;
                List<Step> list = trans.fetchSteps();
                int activeIndex = 0;
                int activeMin = Integer.MIN_VALUE;
                int idx = 0;
                int resumeMin = Integer.MIN_VALUE;
                boolean hasPause = false;
                int resumeIdx = 0;
                //find out current position and the resume position.
                for (Step step : list) {
                    idx++;
                    int status = step.getStatus();
                    if (status != 0 && status != 10 && status != 50) {
                        if (status == 30 && !hasPause) {
                            hasPause = true;
                        }
                    } else if (activeMin == Integer.MIN_VALUE || activeMin == step.getOrderNumber()) {
                        activeMin = step.getOrderNumber();
                        activeIndex = idx;
                    }
                    GroupMembership assignee = step.getAssignee();
                    // The host
                    if (assignee != null && assignee.isHost()) {
                        // A later host step replaces the recorded one only when the recorded step
                        // has status 20, 30 or 40, so resumeMin stays on the host's first step
                        // that is not in those statuses.
                        if (resumeMin == Integer.MIN_VALUE) {
                            resumeMin = step.getOrderNumber();
                        } else {
                            int status2 = list.get(resumeIdx - 1).getStatus();
                            if (status2 != 20 && status2 != 30 && status2 != 40) {
                                continue;
                            }
                            resumeMin = step.getOrderNumber();
                        }
                        resumeIdx = idx;
                    }
                }

                // DONE when no step is open, DISABLE when the host has no step, PROGRESS
                // otherwise.
                Status progressState;
                if (activeMin == Integer.MIN_VALUE) {
                    progressState = Status.DONE;
                } else if (resumeMin == Integer.MIN_VALUE) {
                    progressState = Status.DISABLE;
                } else {
                    progressState = Status.PROGRESS;
                }

                // count is the number of steps that are not open; progressNum2 counts open steps
                // ordered before the host's step. Example: orders 1, 2, 3 with statuses 20, 0, 0
                // and the host on step 3 give activeMin 2, resumeMin 3, count 1 and progressNum2
                // 1, so the text reports one step ahead and the ring shows 1 of 3.
                int count = 0;
                int progressNum2 = 0;
                for (Step step : list) {
                    int status2 = step.getStatus();
                    if (status2 != 0 && status2 != 10 && status2 != 50) {
                        count++;
                        continue;
                    }
                    if (resumeMin == Integer.MIN_VALUE) {
                        continue;
                    }
                    if (resumeMin > step.getOrderNumber()) {
                        progressNum2++;
                    } else {
                        currentStep = step.getOrderNumber();
                    }
                }
                holder.highlightView.setVisibility(View.VISIBLE);
                linkText = ApplicationDelegate.getString(StringRes.in_progress);
                int progressNum = (activeMin == Integer.MIN_VALUE) ? list.size() : count;

                // With no host step the text is count/total. With every step done it is completed.
                // When the host's step is the current one, status 20 or 30 reads completed and
                // anything else asks the user to act. A host step later than the current one shows
                // the steps ahead; an earlier one shows completed.
                if (resumeMin == Integer.MIN_VALUE) {
                    extraText = progressNum + "/" + list.size();
                } else if (activeMin == Integer.MIN_VALUE) {
                    extraText = ApplicationDelegate.getString(StringRes.step_completed);
                } else if (resumeMin == activeMin) {
                    int status = list.get(resumeIdx - 1).getStatus();
                    if (status == 20) {
                        extraText = ApplicationDelegate.getString(StringRes.step_completed);
                    } else if (status == 30) {
                        extraText = ApplicationDelegate.getString(StringRes.step_completed);
                    } else {
                        holder.highlightView.setVisibility(View.GONE);
                        if (holder.signerText != null) {
                            holder.signerText.setVisibility(transactionStatus == 10 ? View.VISIBLE : View.GONE);
                            holder.signerText.setTag(item);
                            // Type 30 transactions whose current step is the second in the list
                            // get the continue label instead of take action.
                            if (trans.getType() == 30 && activeIndex == 2) {
                                holder.signerText.setText(context.getString(StringRes.continue_action));
                            } else {
                                holder.signerText.setText(context.getString(StringRes.take_action));
                            }
                        }
                        extraText = null;
                    }
                } else if (resumeMin > activeMin) {
                    extraText = ApplicationDelegate.formatString(StringRes.steps_ahead_format, progressNum2);
                } else if (resumeMin < activeMin) {
                    extraText = ApplicationDelegate.getString(StringRes.step_completed);
                } else {
                    extraText = null;
                }
                holder.transactionProgress.setMaxNum(list.size());
                holder.transactionProgress.setProgressNum(activeMin == Integer.MIN_VALUE ? list.size() : count);
                holder.transactionProgress.setStartAngle(-90f);
                holder.transactionProgress.setStatus(progressState);
            } else {
                if (holder.separatorView != null) {
                    holder.separatorView.setVisibility(View.VISIBLE);
                }
                holder.transactionProgress.setVisibility(View.GONE);
                holder.flagIcon.setVisibility(View.VISIBLE);
                int resourceId = DrawableResources.ic_status_canceled;
                extraText = "";
                if (transactionStatus == 30) {
                    linkText = ApplicationDelegate.getString(StringRes.completed);
                    resourceId = DrawableResources.ic_status_completed;
                } else if (transactionStatus == 40) {
                    linkText = ApplicationDelegate.getString(StringRes.canceled);
                } else {
                    extraText = null;
                    linkText = null;
                }
                holder.flagIcon.setImageResource(resourceId);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (holder.transactionStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setCanceled();
            }
            extraText = null;
            linkText = null;
        }
        if (linkText != null && holder.linkText != null) {
            holder.linkText.setText(linkText);
        }
        if (extraText != null && holder.extraText != null) {
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText(extraText);
        }
    }

    /**
     * Type 15 rows: the upload spinner until the feed is on the server, the page preview with the
     * comment marker, and the comment title with the edit marker when edited. Without a position
     * comment nothing is bound.
     */
    private void bindPositionComment(ViewHolder holder, DecoratedFeed item) {
        PositionComment comment = item.getFeed().getPagePositionComment();
        if (comment == null) {
            Log.w("ChatListViewAdapter", "setFeedPositionComment: no position comment!");
            return;
        }

        Page page = comment.getPage();

        if (holder.uploadProgress != null) {
            if (item.getFeed().isServerFeed()) {
                holder.uploadProgress.setVisibility(View.GONE);
            } else {
                holder.uploadProgress.setVisibility(View.VISIBLE);
            }
        }

        if (holder.timeLabel != null) {
            holder.timeLabel.setVisibility(View.VISIBLE);
            holder.timeLabel.setTag(item);
        }

        showPositionPreview(holder, page, comment);

        // Page Title
        String title = BinderUtil.getTitle(comment);
        if (holder.messageText != null) {
            holder.messageText.setTag(item);
            holder.messageText.setVisibility(View.VISIBLE);
            if (comment.isEdited()) {
                holder.messageText.setText(title + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.messageText.setText(title);
            }
        }
    }

    /**
     * Progress for request-style transactions, those without a card. Status 30 and above shows
     * completed, voided (40) or cancelled (50). Otherwise a step counts as done when it has any
     * action log; activeMin is the first undone order and resumeMin the order of the host's first
     * step.
     */
    private void bindRequestProgress(ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        BinderTransaction trans = feed.getTransaction();
        int transactionStatus = trans.getStatus();

        String linkText;
        String extraText;
        if (transactionStatus >= 30) {
            BinderTransaction.DisplayStatus displayStatus = trans.getDisplayStatus();
            if (displayStatus != null) {
                holder.transactionStatus.setVisibility(View.VISIBLE);
                holder.transactionStatus.setStatus(displayStatus);
            }
            holder.transactionProgress.setVisibility(View.GONE);
            holder.flagIcon.setVisibility(View.VISIBLE);
            int resourceId = DrawableResources.ic_status_canceled;
            if (transactionStatus == 30) {
                linkText = ApplicationDelegate.getString(StringRes.request_completed);
                extraText = ApplicationDelegate.getString(StringRes.request_completed_detail);
                resourceId = DrawableResources.ic_status_completed;
            } else if (transactionStatus == 40) {
                linkText = ApplicationDelegate.getString(StringRes.request_canceled);
                extraText = ApplicationDelegate.getString(StringRes.request_canceled_detail);
                holder.transactionStatus.setVoided();
            } else if (transactionStatus == 50) {
                linkText = ApplicationDelegate.getString(StringRes.request_canceled);
                extraText = ApplicationDelegate.getString(StringRes.request_canceled_detail);
                holder.transactionStatus.setCanceled();
            } else {
                extraText = null;
                linkText = null;
            }
            holder.flagIcon.setImageResource(resourceId);
        } else {

            holder.transactionStatus.setVisibility(View.GONE);
            holder.transactionProgress.setVisibility(View.VISIBLE);
            holder.flagIcon.setVisibility(View.GONE);

            int currentStep = 0;
            List<Step> list = trans.fetchSteps();
            int activeMin = Integer.MIN_VALUE;
            int idx = 0;
            int resumeMin = Integer.MIN_VALUE;
            int count = 0;
            int resumeIdx = 0;
            //find out current position and the resume position.
            for (Step step : list) {
                idx++;
                List<BinderTransaction.ActionLog> logs = step.getActionLogs();
                BinderTransaction.ActionLog latestLog = null;
                if (logs != null && logs.size() > 0) {
                    latestLog = logs.get(logs.size() - 1);
                }
                // find out all task completed
                if (latestLog != null) {
                    count++;
                } else {
                    if (activeMin == Integer.MIN_VALUE || activeMin == step.getOrderNumber()) {
                        activeMin = step.getOrderNumber();
                    }
                }

                GroupMembership assignee = step.getAssignee();
                // The host
                if (assignee != null && assignee.isHost() && resumeMin == Integer.MIN_VALUE) {
                    resumeMin = step.getOrderNumber();
                    resumeIdx = idx;
                }
            }

            Status progressState;
            if (activeMin == Integer.MIN_VALUE) {
                progressState = Status.DONE;
            } else if (resumeMin == Integer.MIN_VALUE) {
                progressState = Status.DISABLE;
            } else {
                progressState = Status.PROGRESS;
            }

            int progressNum2 = 0;
            for (Step step : list) {
                List<BinderTransaction.ActionLog> logs = step.getActionLogs();
                BinderTransaction.ActionLog latestLog = null;
                if (logs != null && logs.size() > 0) {
                    latestLog = logs.get(logs.size() - 1);
                }
                if (latestLog == null && resumeMin != Integer.MIN_VALUE) {
                    if (resumeMin > step.getOrderNumber()) {
                        progressNum2++;
                    } else {
                        currentStep = step.getOrderNumber();
                    }
                }
            }

            // All done gives completed. No host step gives in progress with the remaining count.
            // When the host's step is current, status 20 reads waiting and anything else reads
            // your turn, with the signer button for transaction status 10. A host step later gives
            // waiting for others with the steps ahead, and earlier gives waiting. Example: three
            // steps with a log on step 1 only and the host on step 2 give count 1 and activeMin =
            // resumeMin = 2, so it is the user's turn.
            if (activeMin == Integer.MIN_VALUE) {
                linkText = ApplicationDelegate.getString(StringRes.request_completed);
                extraText = ApplicationDelegate.getString(StringRes.request_completed_detail);
            } else if (resumeMin == Integer.MIN_VALUE) {
                linkText = ApplicationDelegate.getString(StringRes.request_in_progress);
                extraText = ApplicationDelegate.formatString(StringRes.remaining_steps_format, list.size() - count);
            } else if (resumeMin == activeMin) {
                int idx2 = resumeIdx - 1;
                if (list.get(idx2).getStatus() == 20) {
                    linkText = ApplicationDelegate.getString(StringRes.waiting);
                    extraText = ApplicationDelegate.formatString(StringRes.remaining_steps_format, list.size() - count);
                } else if (list.get(idx2).getStatus() == 20) {
                    linkText = ApplicationDelegate.getString(StringRes.canceled);
                    extraText = ApplicationDelegate.getString(StringRes.request_canceled);
                } else {
                    linkText = ApplicationDelegate.getString(StringRes.your_turn);
                    extraText = ApplicationDelegate.getString(StringRes.take_action);
                    if (holder.signerText != null) {
                        holder.signerText.setVisibility(transactionStatus == 10 ? View.VISIBLE : View.GONE);
                        holder.signerText.setTag(item);
                    }
                }
            } else if (resumeMin > activeMin) {
                linkText = ApplicationDelegate.getString(StringRes.waiting_for_others);
                extraText = ApplicationDelegate.formatString(StringRes.steps_ahead_format, progressNum2);
            } else if (resumeMin < activeMin) {
                linkText = ApplicationDelegate.getString(StringRes.waiting);
                extraText = ApplicationDelegate.formatString(StringRes.remaining_steps_format, list.size() - count);
            } else {
                extraText = null;
                linkText = null;
            }

            holder.transactionProgress.setMaxNum(list.size());
            holder.transactionProgress.setProgressNum(activeMin == Integer.MIN_VALUE ? list.size() : count);
            holder.transactionProgress.setStartAngle(-90f);
            holder.transactionProgress.setStatus(progressState);
        }
        if (!TextUtils.isEmpty(linkText)) {
            if (holder.linkText != null) {
                holder.linkText.setText(linkText);
            }
        }
        if (!TextUtils.isEmpty(extraText)) {
            if (holder.extraText != null) {
                holder.extraText.setVisibility(View.VISIBLE);
                holder.extraText.setText(extraText);
            }
        }

    }

    /**
     * Colors a text view with the side's text color. FlexibleRichTextView is checked before the
     * plain TextView case, and a 0 color leaves the view.
     */
    private void applyTextColor(DecoratedFeed item, View view) {
        if (item == null || view == null) {
            return;
        }
        int textColor = item.isRestricted() ? this.ownTextColor : this.otherTextColor;
        if (view instanceof FlexibleRichTextView) {
            if (textColor != 0) {
                ((FlexibleRichTextView) view).setTextColor(textColor);
            }
        } else if (view instanceof TextView) {
            if (textColor != 0) {
                ((TextView) view).setTextColor(textColor);
            }
        }
    }

    /**
     * Link preview under a text message, driven by the cache status. 4 hides it. 1 shows the host
     * with a spinner and re-checks after 10000 ms. 2 shows the host with the fallback icon. Any
     * other status with a cached preview shows the title, subtitle and image. The host's own
     * messages widen the text to the preview width, and a missing cached preview leaves the
     * previous state.
     */
    private void bindLinkPreview(ViewHolder holder, final MessageEntity message, final DecoratedFeed item) {
        int status = LinkPreviewUtil.getCacheStatus(message);
        if (status == 4) {
            holder.linkContainer.setVisibility(View.GONE);
            if (message.getActor().isHost()) {
                if (holder.bodyText != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyText.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.bodyText.setLayoutParams(params);
                }
            }
            return;
        }
        final Preview preview = LinkPreviewUtil.readCache(message);
        if (preview == null) {
            return;
        }
        if (message.getActor().isHost()) {
            if (holder.bodyText != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyText.getLayoutParams();
                params.width = ApplicationDelegate.getDimensionPixelSize(DimenRes.link_preview_width);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.bodyText.setLayoutParams(params);
            }
        }
        holder.linkContainer.setVisibility(View.VISIBLE);
        holder.linkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    UiUtils.openUrl(ApplicationDelegate.getAppContext(), new URL(preview.getUrl()));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
        holder.linkContainer.setTag(item);
        holder.linkContainer.setOnLongClickListener(this);
        if (status == 1) {
            holder.placeholderLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.loadingIndicator.setVisibility(View.VISIBLE);
            holder.fallbackLayout.setVisibility(View.GONE);
            holder.titleText.setTextColor(ThemeUtils.getThemeColor(context, AttrRes.link_loading_text_color, 0));
            holder.titleText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
            // re-check the preview after a delay while it is still loading
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs only while the text view still carries this item. Once the row is
                    // reused for another item the re-check stops, and notifyDataSetChanged removes
                    // any pending one.
                    if (holder.bodyText != null && holder.bodyText.getTag() == item) {
                        ChatListViewAdapter.this.bindLinkPreview(holder, message, item);
                    }
                }
            }, 10000);
        } else if (status == 2) {
            holder.placeholderLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);
            holder.loadingIndicator.setVisibility(View.GONE);
            holder.fallbackLayout.setVisibility(View.VISIBLE);
            holder.titleText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
            holder.titleText.setTextColor(ThemeUtils.getThemeColor(context, AttrRes.link_failed_text_color, 0));
        } else {
            holder.placeholderLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);
            if (holder.subtitleText != null) {
                holder.subtitleText.setText(preview.getTitle());
            }
            if (holder.dateLabel != null) {
                holder.dateLabel.setText(preview.getSubtitle());
            }
            if (TextUtils.isEmpty(preview.getImage())) {
                holder.imageContainer.setVisibility(View.GONE);
                holder.noImageLayout.setVisibility(View.VISIBLE);
            } else {
                holder.imageContainer.setVisibility(View.VISIBLE);
                holder.noImageLayout.setVisibility(View.GONE);
                if (holder.imageContainer != null) {
                    ImageLoadUtil.loadRoundedImage(preview.getImage(), holder.imageContainer,
                            ApplicationDelegate.getDimensionPixelSize(DimenRes.link_preview_image_radius));
                }
            }
        }
        // In dark mode on Android 10 and above, the preview's GradientDrawable background is
        // recolored and its texts turn white and its icons take the dark icon tint.
        if (AndroidUtils.isDarkMode(context)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable bg = (GradientDrawable) holder.linkContainer.getBackground();
            bg.setColor(ApplicationDelegate.getColor(ColorRes.link_preview_dark_background));
            holder.linkContainer.setBackground(bg);
            holder.linkContainer.setBackground(bg);
            holder.subtitleText.setTextColor(Color.WHITE);
            holder.dateLabel.setTextColor(Color.WHITE);
            holder.titleText.setTextColor(Color.WHITE);

            holder.noImageLayout.setColorFilter(ApplicationDelegate.getColor(ColorRes.link_preview_dark_icon));
            holder.fallbackLayout.setColorFilter(ApplicationDelegate.getColor(ColorRes.link_preview_dark_icon));
        }
    }

    /**
     * Media header shared by type 5 and 29 rows: the thumbnail through onItemTap, the title, the
     * preview image hidden while deferred, and a play or idle icon from a MediaState payload. The
     * upload spinner shows until the first page is a server page, with the preview disabled until
     * then, followed by the deferred badge and progress.
     */
    private void bindMedia(ViewHolder holder, DecoratedFeed itemObj, Context context) {
        onItemTap(holder, itemObj);
        bindName(holder, itemObj, context);

        ImageView previewImage = holder.previewImage;
        if (previewImage != null) {
            previewImage.setVisibility(itemObj.isDeferred() ? View.GONE : View.VISIBLE);
            previewImage.setTag(itemObj);
        }

        Object payload = itemObj.getPayload();
        if (payload instanceof MediaState) {
            MediaState audioState = (MediaState) payload;
            if (previewImage != null) {
                if (audioState == MediaState.PLAYING) {
                    previewImage.setImageResource(DrawableResources.audioPlayingIcon);
                } else {
                    previewImage.setImageResource(DrawableResources.audioIdleIcon);
                }
            }
        }

        if (holder.uploadProgress != null) {
            boolean showUploadProgress;
            Page mediaPage = itemObj.getFeed().getFirstPage();
            // still uploading until the page exists on the server
            if (mediaPage == null || !mediaPage.isServerPage()) {
                showUploadProgress = true;
            } else {
                showUploadProgress = false;
            }
            holder.uploadProgress.setVisibility(showUploadProgress ?
                    View.VISIBLE : View.GONE);
            if (previewImage != null) {
                previewImage.setEnabled(!showUploadProgress);
            }
        }

        if (holder.badgeIcon != null) {
            boolean showIcon = itemObj.isDeferred();
            holder.badgeIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        }

        ProgressBar downloadProgress = holder.downloadProgress;
        if (downloadProgress != null) {
            downloadProgress.setVisibility(itemObj.isDeferred() ? View.VISIBLE : View.GONE);
            downloadProgress.setProgress((int) itemObj.getFeed().getProgress());
        }
    }

    /**
     * Type 26 rows: the file tag template with a file icon in place of "[TAGICON]". The part
     * before the source name takes the accent color (the theme accent when 0), and the whole title
     * takes the side's text color (the theme text color when 0).
     */
    private void bindTagText(final ViewHolder holder, DecoratedFeed itemObj) {
        String collabTitle = "[TAGICON] " + StatusMessages.getSourceName(itemObj.getFeed()).replaceAll("\n", "");
        String body = ApplicationDelegate.getFormattedString(StringRes.fileTagFormat, collabTitle);

        int accentColor, context_text_color;

        if (itemObj.isRestricted()) {
            accentColor = ownAccentColor;
            context_text_color = ownTextColor;
        } else {
            accentColor = otherAccentColor;
            context_text_color = otherTextColor;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(body);
        ImageSpan tagIcon = getIconSpan(itemObj, IconType.FILE);
        sb.setSpan(tagIcon,
                body.indexOf("[TAGICON]"),
                body.indexOf("[TAGICON]") + "[TAGICON]".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(accentColor == 0 ? ThemeUtils.getColor(
                context, ColorRes.accentColor, 0) : accentColor), 0,
                body.length() - collabTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.titleText.setText(sb);
        holder.titleText.setTextColor(context_text_color == 0 ?
                ThemeUtils.getColor(context, ColorRes.textColor, 0) :
                context_text_color);
    }

    /**
     * Flow base file info through bindFlowInfo, then the quote through bindItemView.
     */
    private void bindContent4(ViewHolder holder, DecoratedFeed itemObj,
                              Context context) {
        bindFlowInfo(holder, itemObj, context);
        bindItemView(holder, itemObj);
    }

    /**
     * Type 28 contact rows. The contact views are cleared first. A VCard already parsed for this
     * item shows at once; otherwise the resource is asked for its content path with a
     * ContactTaskListener that carries this adapter, the resource, the item and the holder.
     */
    private void bindAttachment(ViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (holder.contactNameText != null) {
            holder.contactNameText.setText("");
            holder.contactNameText.setVisibility(View.GONE);
        }

        if (holder.contactAvatar != null)
            holder.contactAvatar.setVisibility(View.GONE);

        if (holder.contactCardText != null) {
            holder.contactCardText.setTag(itemObj);
        }

        if (itemObj.getContact() != null) {
            loadVCard(holder, itemObj, itemObj.getContact());

            if (holder.contactCardText != null)
                holder.contactCardText.setTag(IdRes.vcardTag, itemObj.getContact());
            return;
        }

        // the contact card is parsed once the resource content is available
        Resource resource = itemObj.getFeed().getResource();
        resource.updateContentPath(new ContactTaskListener(this, resource, itemObj, holder));
    }

    /**
     * Description from a message base object: messages with media use the media label and others
     * their name. Other base objects leave the description.
     */
    private void bindCommentText(final ViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (itemObj == null) {
            return;
        }

        Task flow = itemObj.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        BinderEntity repository = flow.getBaseObject();
        if (repository instanceof MessageEntity) {
            MessageEntity message = (MessageEntity) repository;
            String descText = message.isHasMedia()
                    ? ApplicationDelegate.getStringResource(StringRes.mediaMessageLabel)
                    : BinderUtil.getName(message);
            bindDescription(holder, descText, false);
        }
    }

    /**
     * Fills the contact card from a parsed VCard and caches the card on the item, so later binds
     * skip parsing. A null card, or any exception while filling, retypes the item to 8 in a posted
     * runnable and refreshes the list, so the row is drawn as an ordinary file.
     */
    final void loadVCard(ViewHolder holder, DecoratedFeed itemObj, VCard card) {
        if (card == null) {
            if (holder.contactNameText != null) {
                holder.contactNameText.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
                        itemObj.type = 8;
                        ChatListViewAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            return;
        }
        try {
            if (holder.contactCardText != null) {
                holder.contactCardText.setTag(IdRes.vcardTag, card);
            }
            itemObj.setContact(card);
            SimpleProperty formattedName = card.getFormattedName();
            String given = "";
            String displayName = formattedName != null ? (String) formattedName.getValue() : "";
            StructuredName structuredName = card.getStructuredName();
            String family;
            if (structuredName != null) {
                given = structuredName.getGiven();
                family = structuredName.getFamily();
            } else {
                family = "";
            }
            // The first photo's bytes feed the avatar; without photos the avatar shows initials
            // built from the given and family names, which are empty when the card has no
            // structured name.
            List<Photo> photos = card.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                byte[] data = photos.get(0).getData();
                if (holder.contactAvatar != null) {
                    holder.contactAvatar.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setAvatarBytes(data, ActorNameUtils.buildInitials(given, family));
                }
            } else {
                if (holder.contactAvatar != null) {
                    holder.contactAvatar.setVisibility(View.VISIBLE);
                    holder.contactAvatar.showAvatarImage(null, ActorNameUtils.buildInitials(given, family));
                }
            }
            if (holder.contactNameText != null) {
                holder.contactNameText.setText(displayName);
                holder.contactNameText.setVisibility(View.VISIBLE);
            }
            if (holder.contactProgress != null) {
                holder.contactProgress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            if (holder.contactNameText != null) {
                holder.contactNameText.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
                        itemObj.type = 8;
                        ChatListViewAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Adds one resource row; restricted items use the restricted layout. Tapping the name forwards
     * EMAIL_RESOURCE and the action icon forwards EMAIL_RESOURCE_SHARE, both with the resource
     * index. The share icon needs the branding switch on and, when a ChatConfig exists, its
     * share-file switch as well.
     */
    private void addActionViews(final ViewGroup container, Resource resource,
                                final DecoratedFeed itemObj, final int idx) {
        View view;
        if (itemObj.isRestricted()) {
            view = View.inflate(container.getContext(), LayoutRes.resourceItemRestricted, null);
        } else {
            view = View.inflate(container.getContext(), LayoutRes.resourceItem, null);
        }
        if (view != null) {
            TextView nameView = (TextView) view.findViewById(IdRes.resourceName);
            if (nameView != null) {
                nameView.setText(resource.getName());
                nameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyEmailResource(itemObj, idx);
                    }
                });
            }
            ImageView actionView = (ImageView) view.findViewById(IdRes.resourceAction);
            if (actionView != null) {
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notifyEmailResourceShare(itemObj, idx);
                    }
                });
                boolean shareEnabled = BrandingConfig.getInstance().isResourceShareEnabled();
                ChatConfig config = cardHolder;
                if (config != null) {
                    if (shareEnabled && config.isShareFileEnabled()) {
                        shareEnabled = true;
                    } else {
                        shareEnabled = false;
                    }
                }
                if (!shareEnabled) {
                    actionView.setVisibility(View.GONE);
                }
            }
            container.addView(view);
        }
    }

    /**
     * Flow whose base object is a file or a page. The name becomes the description, the owner
     * comes from the page's creator or else the file's original resource, and the preview loads in
     * full. Other base objects give an empty name and no page, which hides the image area.
     */
    private void bindFlowInfo(ViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (itemObj == null) {
            return;
        }

        Task flow = itemObj.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        BinderEntity repo = flow.getBaseObject();
        UserProfile owner = null;
        BinderItem binder3;
        Page page;
        String name;
        if (repo instanceof BinderItem) {
            binder3 = (BinderItem) repo;
            page = binder3.getFirstPage();
            name = binder3.getName();
        } else if (repo instanceof Page) {
            page = (Page) repo;
            binder3 = page.getFile();
            name = binder3.getName();
        } else {
            name = "";
            binder3 = null;
            page = null;
        }

        if (page != null)
            owner = page.getCreator();

        // When the page had no creator, the file's original resource supplies one; a missing file
        // is logged.
        if (owner == null && binder3 != null) {
            Resource file = binder3.getOriginalResource();
            if (file != null) {
                owner = file.getResource();
            }
        } else if (binder3 == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }

        bindDescription(holder, name, true);
        if (holder.previewText != null) {
            String title = ActorNameUtils.getFallbackName(owner);
            holder.previewText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                holder.previewText.setText(ApplicationDelegate.getFormattedString(StringRes.ownerFormat, title));
            }
        }

        bindImageContent(holder, binder3, page, true);
    }

    private void bindWorkflowInfo(ViewHolder holder, DecoratedFeed itemObj, Context context) {
        Feed feedItem = itemObj.getFeed();

        if (holder.timestampText != null) {
            holder.timestampText.setText(DateFormatter.formatDateTimeLocal(feedItem.getTimestamp()));
        }

        int feedType = itemObj.getFeedType();
        String status = "";
        switch (feedType) {
            case 604: {
                WorkflowTask todo = feedItem.getTodo();
                if (todo != null) {
                    GroupMembership actor = feedItem.getFirstEffectedUser();
                    if (actor != null) {
                        if (actor.isHost()) {
                            status = ApplicationDelegate.getStringResource(StringRes.todoAssigneeYou);
                        } else {
                            status = ApplicationDelegate.getFormattedString(StringRes.todoAssigneeFormat,
                                    ActorNameUtils.getUserFallbackName(actor));
                        }
                    }
                    if (holder.subjectText != null) {
                        holder.subjectText.setText(todo.getName());
                        holder.subjectText.setEnabled(true);
                    }
                    if (holder.subjectIcon != null) {
                        holder.subjectIcon.setEnabled(true);
                    }
                }
                if (holder.footnoteText != null) {
                    holder.footnoteText.setText(status);
                }
            }
            break;
            case 1220: {
                BinderTransaction transaction = feedItem.getTransaction();
                if (holder.subjectText != null) {
                    if (transaction != null) {
                        holder.subjectText.setText(transaction.getTitle());
                    }

                    holder.subjectText.setEnabled(true);
                }

                if (holder.subjectIcon != null) {
                    holder.subjectIcon.setEnabled(true);
                }

                String transactionAssignee;
                // The first step of the activity transaction gives the assignee. With no steps the
                // name is empty and the host wording is not used.
                List<BinderTransaction.Step> activitySteps = feedItem.getActivityTransaction().fetchSteps();
                GroupMembership stepActor = null;
                if (activitySteps != null && !activitySteps.isEmpty()) {
                    stepActor = activitySteps.get(0).getAssignee();
                }

                boolean assigneeIsHost;
                if (stepActor != null) {
                    transactionAssignee = ActorNameUtils.getUserFallbackName(stepActor);
                    assigneeIsHost = stepActor.isHost();
                } else {
                    transactionAssignee = "";
                    assigneeIsHost = false;
                }

                if (transaction != null) {
                    int type = transaction.getType();
                    switch (type) {
                        case 10:
                        case 20:
                        case 75:
                            status = StatusMessages.getParticipantSummary(feedItem, StatusMessages.MODE_SHORT);
                            break;
                        case 30:
                            if (assigneeIsHost)
                                status = ApplicationDelegate.getStringResource(StringRes.transactionType30You);
                            else
                                status = ApplicationDelegate.getFormattedString(StringRes.transactionType30Format, transactionAssignee);
                            break;
                        case 50:
                            if (assigneeIsHost)
                                status = ApplicationDelegate.getStringResource(StringRes.transactionType50You);
                            else
                                status = ApplicationDelegate.getFormattedString(StringRes.transactionType50Format, transactionAssignee);
                            break;
                        case 77:
                            if (assigneeIsHost)
                                status = ApplicationDelegate.getStringResource(StringRes.transactionType77You);
                            else
                                status = ApplicationDelegate.getFormattedString(StringRes.transactionType77Format, transactionAssignee);
                            break;
                        default:
                            // Transaction types other than 10, 20, 30, 50, 75 and 77 get their
                            // status text from ActionFactories.
                            status = ActionFactories.INSTANCE.forType(type).forFeedStatus(this.context, feedItem).getText();
                            break;
                    }
                } else {
                    Log.w("ChatListViewAdapter", "setWorkflowInfo: invalid transaction feed!!");
                }

                if (holder.footnoteText != null) {
                    holder.footnoteText.setText(status);
                }
            }
            break;
            case 1310:
            case 1320:
            case 1321: {
                if (feedItem.getWorkflow() != null) {
                    if (holder.subjectText != null) {
                        String name = BoardMeetUtil.getConversationTitle(feedItem);
                        if (!TextUtils.isEmpty(name)) {
                            holder.subjectText.setText(name);
                        } else {
                            holder.subjectText.setText("");
                        }

                        holder.subjectText.setEnabled(true);
                    }

                    int type = itemObj.getFeedType();
                    if (type == 1310) {
                        if (holder.footnoteText != null) {
                            holder.footnoteText.setText(this.context.getString(StringRes.workflowFeed1310));
                        }
                    } else if (type == 1320) {
                        if (holder.footnoteText != null) {
                            holder.footnoteText.setText(this.context.getString(StringRes.workflowFeed1320));
                        }
                    } else if (type == 1321) {
                        if (holder.footnoteText != null) {
                            holder.footnoteText.setText(this.context.getString(StringRes.workflowFeed1321));
                        }
                    }

                    if (holder.subjectIcon != null) {
                        holder.subjectIcon.setEnabled(true);
                    }
                }
            }
            break;
            case 1331: {
                GroupMembership actor = feedItem.getActor2();
                String name;
                if (actor.isHost()) {
                    name = context.getString(StringRes.actorYou);
                } else {
                    name = ActorNameUtils.getFallbackName(actor);
                }

                WorkflowStep workflowStep = feedItem.getWorkflowStep();
                String stepName;
                boolean enabled = true;
                boolean showStepName;
                // Any deletion leaves the subject and icon disabled; deleting more than one step
                // also hides the step name.
                if (TextUtils.equals(feedItem.getWorkflowUpdateAction(), "DELETE_STEP")) {
                    int count = feedItem.getDeletedWorkflowStepsCount();
                    if (count > 1) {
                        status = ApplicationDelegate.getFormattedString(StringRes.stepsDeletedFormat, name, count);
                        enabled = false;
                    } else {
                        String actorLabel = StatusMessages.getActorLabel(feedItem);
                        status = ApplicationDelegate.getFormattedString(StringRes.stepDeletedFormat, actorLabel,
                                name);
                    }
                    stepName = workflowStep.getName();
                    // a single deleted step keeps its name visible, shown as disabled
                    showStepName = enabled;
                    enabled = false;
                } else {
                    // Added steps pick their status text by step type (60 and 74 share one string)
                    // and show the step title, or its name when the title is empty. Other update
                    // actions show an empty step name.
                    if (TextUtils.equals(feedItem.getWorkflowUpdateAction(), "ADD_STEP")) {
                        int type = feedItem.getWorkflowStep().getType();
                        switch (type) {
                            case 60:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType60, name);
                                break;
                            case 74:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType60, name);
                                break;
                            case 30:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType30, name);
                                break;
                            case 31:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType31, name);
                                break;
                            case 20:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType20, name);
                                break;
                            case 40:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType40, name);
                                break;
                            case 41:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType41, name);
                                break;
                            case 50:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType50, name);
                                break;
                            case 70:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType70, name);
                                break;
                            case 72:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType72, name, context.getString(StringRes.stepType72Label));
                                break;
                            default:
                                status = ActionFactories.INSTANCE.forFeedType(FeedItemType.fromCode(type))
                                        .forFeedStatus(this.context, feedItem).getText();
                                break;
                        }
                        stepName = workflowStep.getTitle();
                        if (TextUtils.isEmpty(stepName)) {
                            stepName = workflowStep.getName();
                        }
                    } else {
                        TextUtils.equals(feedItem.getWorkflowUpdateAction(), "UPDATE_STEP");
                        stepName = "";
                    }
                    showStepName = true;
                }

                if (holder.footnoteText != null)
                    holder.footnoteText.setText(status);
                if (holder.subjectText != null) {
                    holder.subjectText.setText(stepName);
                    holder.subjectText.setEnabled(enabled);
                    if (showStepName) {
                        holder.subjectText.setVisibility(View.VISIBLE);
                    } else {
                        holder.subjectText.setVisibility(View.GONE);
                    }
                }
                if (holder.subjectIcon != null) {
                    holder.subjectIcon.setEnabled(enabled);
                }
            }
            break;
            case 1200: {
                SignDocument document2 = feedItem.getFeedSignatureFile();
                SignDocument signer = feedItem.getOriginalSignatureFile();

                if (holder.subjectText != null) {
                    if (document2 != null) {
                        holder.subjectText.setText(signer.getName());
                    }

                    holder.subjectText.setEnabled(true);
                }

                if (holder.subjectIcon != null) {
                    holder.subjectIcon.setEnabled(true);
                }

                // Ordered signing names the first signee. Otherwise the name is "you" when the
                // host is among the signees, else the first signee, in the one-, two- or
                // many-signer form, the last with the signee count minus one.
                if (document2 != null) {
                    if (document2.isSignByOrder()) {
                        UserProfile actor = document2.getSignees().get(0).getActor();
                        String name = actor.isHost() ? ApplicationDelegate.getStringResource(StringRes.signerYou) : ActorNameUtils.getFallbackName(actor);
                        status = ApplicationDelegate.getFormattedString(StringRes.oneSignerFormat, name);
                    } else {
                        List<SignatureRequest> signees = document2.getSignees();
                        List<UserProfile> signers = new ArrayList<>();
                        boolean containsHost = false;
                        for (SignatureRequest signee : signees) {
                            UserProfile aSigner = signee.getActor();
                            signers.add(aSigner);
                            if (aSigner.isHost()) {
                                containsHost = true;
                            }
                        }

                        UserProfile first = signers.get(0);
                        String name;
                        if (containsHost) {
                            name = context.getString(StringRes.signerYou);
                        } else {
                            name = ActorNameUtils.getFallbackName(first);
                        }
                        if (signers.size() == 1) {
                            status = ApplicationDelegate.getFormattedString(StringRes.oneSignerFormat, name);
                        } else if (signers.size() == 2) {
                            status = ApplicationDelegate.getFormattedString(StringRes.twoSignersFormat, name);
                        } else {
                            status = ApplicationDelegate.getFormattedString(StringRes.moreSignersFormat, name, signers.size() - 1);
                        }
                    }
                }

                if (holder.footnoteText != null)
                    holder.footnoteText.setText(status);
            }
            break;
            default:
                break;
        }
    }

    /**
     * When the flow's base object is a PositionComment, its name becomes the description, and the
     * page preview shows when the page exists and is not deleted; a deleted page is logged.
     */
    private void bindCommentInfo(ViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (itemObj == null) {
            return;
        }

        Task flow = itemObj.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        BinderEntity repo = flow.getBaseObject();
        if (repo instanceof PositionComment) {
            PositionComment cno = (PositionComment) repo;
            Page page = cno.getPage();

            String desc = BinderUtil.getName(cno);
            if (!TextUtils.isEmpty(desc)) {
                bindDescription(holder, desc, true);
            }

            if (page != null && !page.isDeleted()) {
                bindFileContent(holder, page, cno, itemObj);
            } else {
                Log.w("ChatListViewAdapter", "setFlowBaseFile: the page that position comment based on is deleted!");
            }
        }
    }

    /**
     * Rebuilds the resource rows: the previous ones are cleared, the item's actions are marked
     * shown, a row is added for each resource with its index, and the first separator is shown. A
     * null or empty list leaves the container as it is.
     */
    private void bindResourceViews(DecoratedFeed itemObj, ViewHolder holder) {
        if (itemObj == null) {
            return;
        }

        List<Resource> resources = itemObj.getFeed().getResources();
        if (resources != null && resources.size() > 0) {
            recycleViews(holder);
            itemObj.setActionsShown(true);
            for (int i = 0; i < resources.size(); i++) {
                addActionViews(holder.resourceContainer, resources.get(i), itemObj, i);
            }
            if (holder != null) {
                View[] separators = holder.separatorViews;
                if (separators != null && separators.length > 0) {
                    separators[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Decodes the resource into a BitmapDrawable for a text span and widens its bounds by 3dp; at
     * a density of 3, a 24px icon gets bounds 33px wide. With Gravity.RIGHT the bitmap is drawn
     * against the right edge of those bounds. A size of zero or less gives empty bounds.
     */
    private BitmapDrawable createScaledIcon(int resId) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeResource(context.getResources(), resId));
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // extra room to the right of the icon
        int spacing = UiUtils.dipToPixels(context, 3.0F);
        drawable.setBounds(0, 0, w > 0 ? w + spacing : 0,
                h <= 0 ? 0 : h);
        drawable.setGravity(Gravity.RIGHT);
        return drawable;
    }

    /**
     * Type 1206 rows: the user binder's display name, with newlines removed, after a meet icon,
     * shown in dateText. Other base objects or an empty name leave the row as it was.
     */
    private void setIconTagText(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Task flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        UserBinder currentUserBinder = null;
        BinderEntity baseObject = flow.getBaseObject();
        if ((baseObject instanceof UserBinder)) {
            currentUserBinder = (UserBinder) baseObject;
        }
        if (currentUserBinder == null) {
            return;
        }
        String str = currentUserBinder.getDisplayName();
        if (!TextUtils.isEmpty(str)) {
            str = "[ICONTAG] " + str.replaceAll("\n", "");

            Spannable spannable = new SpannableString(str);

            // the meet icon takes the place of the "[ICONTAG]" placeholder
            spannable.setSpan(getIconSpan(item, IconType.MEET), str.indexOf("[ICONTAG]"), str.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (null != holder.dateText) {
                if (!TextUtils.isEmpty(spannable)) {
                    holder.dateText.setText(spannable);
                } else {
                    holder.dateText.setText("");
                }
            }
        }
    }

    /**
     * Draws the page with the comment marker at its position and rotation. Without a thumbnail a
     * placeholder bitmap is drawn instead. Both paths run through post, so drawing happens after
     * the current bind; null or deleted pages are logged and skipped.
     */
    private void showPositionPreview(final ViewHolder holder, final Page page, final PositionComment comment) {
        if(page == null || page.isDeleted()) {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
            return;
        }

        String thumbPath = page.getThumbnailPath();
        if (TextUtils.isEmpty(thumbPath)) {
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    Drawable placeHolder = PageDrawUtils.createPlaceholderDrawable(page);
                    holder.commentPreview.showPositionComment(AndroidUtils.drawableToBitmap(placeHolder), comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
                }
            });
        } else {
            final String path = thumbPath;
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    holder.commentPreview.showPositionCommentFromFile(path, comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
                }
            });
        }

    }

    /**
     * Binds a file row: the document name as description, a "by user" footer naming the creator,
     * and the file icon. Nothing is bound unless the flow's base object is a SignDocument.
     */
    private void bindFileMessage2(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Task flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        SignDocument currentDocument = null;
        BinderEntity baseObject = flow.getBaseObject();
        if ((baseObject instanceof SignDocument)) {
            currentDocument = (SignDocument) baseObject;
        }
        if (currentDocument == null) {
            return;
        }
        // The description is set only for a non-empty document name; an empty name leaves the
        // previous text.
        String documentName = currentDocument.getName();
        if (!TextUtils.isEmpty(documentName)) {

            bindDescription(holder, documentName, true);

        }
        ((BinderItem) baseObject).getFirstPage();
        GroupMembership uploader = currentDocument.getCreator();

        if (null != holder.footerText) {
            holder.footerText.setVisibility(View.VISIBLE);
            String name = ActorNameUtils.getFallbackName(uploader);
            holder.footerText.setText(ApplicationDelegate.getFormattedString(StringRes.byUserFormat, name));
        }

        if (null != holder.toolbarContainer) {
            holder.toolbarContainer.setVisibility(View.VISIBLE);
            holder.toolbarContainer.setBackground(null);
        }

        if (null != holder.editIcon) {
            holder.editIcon.setImageResource(DrawableResources.fileMessageIcon);
            holder.editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flow whose base object is a transaction: the title in dateText, an integration logo or type
     * icon in a visible toolbar, and the creator line.
     */
    private void bindActionMessage(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Task flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        BinderTransaction currentAction = null;
        BinderEntity baseObject = flow.getBaseObject();
        if ((baseObject instanceof BinderTransaction)) {
            currentAction = (BinderTransaction) baseObject;
        }
        if (currentAction == null) {
            return;
        }
        String actionName = currentAction.getTitle();
        if (null != holder.dateText) {

            if (!TextUtils.isEmpty(actionName)) {
                holder.dateText.setText(actionName);
            } else {
                holder.dateText.setText("");
            }
        }

        if (null != holder.toolbarContainer) {
            holder.toolbarContainer.setVisibility(View.VISIBLE);
            holder.toolbarContainer.setBackground(null);
        }

        if (null != holder.editIcon) {
            if (ActivityTextFactory.isIntegration(currentAction)) {
                ActivityTextFactory.loadLogo(this.context, currentAction, holder.editIcon, IconKind.ACTION_ICON);
            } else {
                holder.editIcon.setImageResource(BinderActionUtil.getTransactionTypeIconRes(currentAction));
            }
            holder.editIcon.setVisibility(View.VISIBLE);
        }

        if (null != holder.footerText) {

            holder.footerText.setVisibility(View.VISIBLE);
            String name = ActorNameUtils.getUserFallbackName(currentAction.getCreator());
            holder.footerText.setText(ApplicationDelegate.getFormattedString(StringRes.byUserFormat, name));
        }

    }

    /**
     * Quotes the flow comment, or the board comment when the flow has none.
     */
    private void bindMessage(ViewHolder holder, DecoratedFeed item) {

        if (item == null) {
            return;
        }
        Feed feed = item.getFeed();
        MessageEntity baseObject = feed.getFlowComment();
        if (null == baseObject) {
            baseObject = feed.getBoardComment();
        }
        bindQuote(holder, item, baseObject);
    }

    /**
     * Type 31 transaction notices: the title and timestamp, then the footnote by feed type. 1221
     * reports creation and disables the title; 1222 shows the pending, assignee or status text by
     * transaction type; 1225 the names or action summary; 1227 the expiry; 1229 the change; 1232
     * the assignee. Types other than 10, 20, 30, 50, 75 and 77 take their text from the action
     * factory.
     */
    private void bindStatusText(ViewHolder holder, DecoratedFeed item) {

        BinderTransaction currentAction = item.getFeed().getTransaction();

        Feed currentFeed = item.getFeed();

        if (null != holder.counterText) {

            if (null != currentAction)
                holder.counterText.setText(currentAction.getTitle());

            holder.counterText.setEnabled(true);
        }

        if (null != holder.volumeIcon) {
            holder.volumeIcon.setEnabled(true);
        }

        if (null != holder.errorText) {
            String timestamp = DateFormatter.formatDateTimeLocal(currentFeed.getTimestamp());
            holder.errorText.setText(timestamp);
        }

        switch (currentFeed.getType()) {
            case 1221: {
                if (null != holder.counterText) {
                    holder.counterText.setText(currentFeed.getTitle());
                    holder.counterText.setEnabled(false);
                }

                if (null != holder.volumeIcon) {
                    holder.volumeIcon.setEnabled(false);
                }
                String actor;
                if (currentFeed.isActorAvailable()) {
                    actor = context.getString(StringRes.selfActorName);
                } else {
                    actor = StatusMessages.getFallbackName(currentFeed);
                }

                final int type = currentFeed.getTransactionType();
                String text = type == 10
                        ? ApplicationDelegate.getFormattedString(StringRes.type10ActorFormat, actor) : type == 20
                        ? ApplicationDelegate.getFormattedString(StringRes.type20ActorFormat, actor) : type == 30
                        ? ApplicationDelegate.getFormattedString(StringRes.type30ActorFormat, actor) : type == 50
                        ? ApplicationDelegate.getFormattedString(StringRes.type50ActorFormat, actor) : type == 75
                        ? ApplicationDelegate.getFormattedString(StringRes.type75ActorFormat, actor) : type == 77
                        ? ApplicationDelegate.getFormattedString(StringRes.type77ActorFormat, actor) :
                        // other types take their text from the action factory
                        ActionFactories.INSTANCE.forType(type).forFeedDetails(context, currentFeed).getText();
                if (null != holder.footnoteText) {
                    holder.footnoteText.setText(text);
                }
                break;
            }

            case 1222:
                if (null != currentAction) {
                    // A pending transaction reports who rescheduled it; otherwise, by transaction
                    // type, the first activity step's assignee or the status text is shown.
                    boolean reschedule = currentFeed.isTransactionPending();

                    String changedBy;
                    if (currentFeed.isActorAvailable()) {
                        changedBy = ApplicationDelegate.getStringResource(StringRes.selfActorName);
                    } else {
                        changedBy = StatusMessages.getFallbackName(currentFeed);
                    }

                    if (null != holder.footnoteText) {
                        int flowType = currentAction.getType();
                        if (flowType == 10) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type10PendingFormat, changedBy));
                            } else if (currentFeed.getActivityTransactionSteps() != null && !currentFeed.getActivityTransactionSteps().isEmpty()) {
                                UserProfile asignee = currentFeed.getActivityTransactionSteps().get(0).getAssignee();
                                String asigneeName = "";
                                if (asignee.isHost()) {
                                    asigneeName = ApplicationDelegate.getStringResource(StringRes.selfAssigneeName);
                                } else {
                                    asigneeName = ActorNameUtils.getFallbackName(asignee);
                                }

                                holder.footnoteText.setText(context.getString(StringRes.type10AssigneeFormat, asigneeName));
                            } else if (currentFeed.getTransactionStatus() == 30) {
                                holder.footnoteText.setText(context.getString(StringRes.type10Status30));
                            } else if (currentFeed.getTransactionStatus() == 40) {
                                holder.footnoteText.setText(context.getString(StringRes.type10Status40));
                            }
                        } else if (flowType == 20) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type20PendingFormat, changedBy));
                            } else if (currentFeed.getActivityTransactionSteps() != null && !currentFeed.getActivityTransactionSteps().isEmpty()) {
                                UserProfile asignee = currentFeed.getActivityTransactionSteps().get(0).getAssignee();
                                String asigneeName = "";
                                if (asignee.isHost()) {
                                    asigneeName = ApplicationDelegate.getStringResource(StringRes.selfAssigneeName);
                                } else {
                                    asigneeName = ActorNameUtils.getFallbackName(asignee);
                                }

                                holder.footnoteText.setText(context.getString(StringRes.type20AssigneeFormat, asigneeName));

                            } else {
                                holder.footnoteText.setText(context.getString(StringRes.type20NoSteps));
                            }
                        } else if (flowType == 30) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type30PendingFormat, changedBy));

                            } else if (currentFeed.getActivityTransactionSteps() != null && !currentFeed.getActivityTransactionSteps().isEmpty()) {
                                holder.footnoteText.setText(context.getString(StringRes.type30WithSteps));
                            } else {
                                holder.footnoteText.setText(context.getString(StringRes.type30NoSteps));
                            }

                        } else if (flowType == 50) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type50PendingFormat, changedBy));
                            } else {
                                holder.footnoteText.setText(context.getString(StringRes.type50Text));
                            }
                        } else if (flowType == 75) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type75PendingFormat, changedBy));
                            } else if (currentFeed.getActivityTransactionSteps() != null && !currentFeed.getActivityTransactionSteps().isEmpty()) {
                                UserProfile asignee = currentFeed.getActivityTransactionSteps().get(0).getAssignee();
                                String asigneeName = "";
                                if (asignee.isHost()) {
                                    asigneeName = ApplicationDelegate.getStringResource(StringRes.selfAssigneeName);
                                } else {
                                    asigneeName = ActorNameUtils.getFallbackName(asignee);
                                }

                                holder.footnoteText.setText(context.getString(StringRes.type75AssigneeFormat, asigneeName));
                            } else if (currentFeed.getTransactionStatus() == 30) {
                                holder.footnoteText.setText(context.getString(StringRes.type75Status30));
                            } else if (currentFeed.getTransactionStatus() == 40) {
                                holder.footnoteText.setText(context.getString(StringRes.type75Status40));
                            }
                        } else if (flowType == 77) {
                            if (reschedule) {
                                holder.footnoteText.setText(context.getString(StringRes.type77PendingFormat, changedBy));
                            } else if (currentFeed.getActivityTransactionSteps() != null && !currentFeed.getActivityTransactionSteps().isEmpty()) {
                                holder.footnoteText.setText(context.getString(StringRes.type77WithSteps));
                            } else {
                                holder.footnoteText.setText(context.getString(StringRes.type77NoSteps));
                            }
                        } else {
                            holder.footnoteText.setText(ActionFactories.INSTANCE.forType(flowType).forFeedDetails(context, currentFeed).getText());
                        }
                    }
                }
                break;
            case 1225:
                if (null != currentAction) {
                    // Type 0 lists the names joined with ", " after the actor; other types use the
                    // short action summary.
                    if (currentAction.getType() == 0) {
                        String from = String.join(", ", StatusMessages.getNames(currentFeed));
                        if (null != holder.footnoteText) {
                            holder.footnoteText.setText(String.format("%1$s %2$s", currentFeed.isActorAvailable() ? context.getString(StringRes.selfActorName) : StatusMessages
                                    .getFallbackName(currentFeed), from));
                        }
                    } else {
                        String from = StatusMessages.formatAction(currentFeed, StatusMessages.MODE_SHORT);
                        if (null != holder.footnoteText) {
                            holder.footnoteText.setText(from);
                        }
                    }
                }
                break;
            case 1227:
                if (null != currentAction) {
                    int flowType = currentAction.getType();

                    long expireDate = currentFeed.getTransactionExpirationDate();
                    // An expiry today uses the today text, and other dates are formatted without
                    // time, by transaction type.
                    boolean isToday = DateFormatter.isToday(expireDate);
                    String expireDateStr = "";
                    if (!isToday) {
                        expireDateStr = DateTimeUtils.formatDateOrTime(expireDate, false);
                    }
                    String text = flowType == 10 ? isToday ? ApplicationDelegate.getStringResource(StringRes.type10ExpiresToday) : ApplicationDelegate
                            .getFormattedString(StringRes.type10ExpiresFormat, expireDateStr) : flowType == 20 ? isToday ? ApplicationDelegate
                            .getStringResource(StringRes.type20ExpiresToday) : ApplicationDelegate.getFormattedString(StringRes.type20ExpiresFormat, expireDateStr)
                            : flowType == 30 ? isToday ? ApplicationDelegate.getStringResource(StringRes.type30ExpiresToday) : ApplicationDelegate
                            .getFormattedString(StringRes.type30ExpiresFormat, expireDateStr) : flowType == 50 ? isToday ? ApplicationDelegate
                            .getStringResource(StringRes.type50ExpiresToday) : ApplicationDelegate.getFormattedString(StringRes.type50ExpiresFormat, expireDateStr)
                            : flowType == 75 ? isToday ? ApplicationDelegate.getStringResource(StringRes.type75ExpiresToday) : ApplicationDelegate
                            .getFormattedString(StringRes.type75ExpiresFormat, expireDateStr) : flowType == 77 ? isToday ? ApplicationDelegate
                            .getStringResource(StringRes.type77ExpiresToday) : ApplicationDelegate.getFormattedString(StringRes.type77ExpiresFormat, expireDateStr)
                            : ActionFactories.INSTANCE.forType(flowType).forFeedDetails(context, currentFeed).getText();

                    if (null != holder.footnoteText) {
                        holder.footnoteText.setText(text);
                    }

                }
                break;
            case 1229:
                if (null != currentAction) {
                    if (null != holder.footnoteText) {
                        holder.footnoteText.setText(context.getString(StringRes.actorChangedFormat, currentFeed.isActorAvailable() ? context.getString(StringRes.selfActorName)
                                : StatusMessages.getFallbackName(currentFeed)));
                    }
                }
                break;
            case 1232:
                if (null != currentAction) {


                    // Here the assignee comes from the transaction's own first step rather than
                    // the activity steps.
                    final List<BinderTransaction.Step> activityTransactionSteps = currentFeed.getTransaction().fetchSteps();
                    GroupMembership assignee = (null != activityTransactionSteps) && !activityTransactionSteps.isEmpty() ? activityTransactionSteps.get(0).getAssignee() : null;
                    String asigneeName = "";
                    boolean isMe = false;

                    if (assignee != null) {
                        asigneeName = ActorNameUtils.getUserFallbackName(assignee);
                        isMe = assignee.isHost();

                    }

                    int flowType = currentAction.getType();
                    String text;
                    if (flowType == 10 || flowType == 20 || flowType == 75) {
                        text = StatusMessages.formatStatusSummary(currentFeed, StatusMessages.MODE_SHORT);
                    } else if (flowType == 30) {
                        if (isMe) {
                            text = ApplicationDelegate.getStringResource(StringRes.type30SelfAssigned);
                        } else {
                            text = ApplicationDelegate.getFormattedString(StringRes.type30AssignedFormat, asigneeName);
                        }
                    } else if (flowType == 50) {
                        if (isMe) {
                            text = ApplicationDelegate.getStringResource(StringRes.type50SelfAssigned);
                        } else {
                            text = ApplicationDelegate.getFormattedString(StringRes.type50AssignedFormat, asigneeName);
                        }

                    } else if (flowType == 77) {
                        if (isMe) {
                            text = ApplicationDelegate.getStringResource(StringRes.type77SelfAssigned);
                        } else {
                            text = ApplicationDelegate.getFormattedString(StringRes.type77AssignedFormat, asigneeName);
                        }
                    } else {
                        // other types take their text from the action factory
                        text = ActionFactories.INSTANCE.forType(flowType).forFeedDetails(context, currentFeed).getText();
                    }
                    if (null != holder.footnoteText) {
                        holder.footnoteText.setText(text);
                    }

                }
                break;
        }

    }

    /**
     * Returns an ImageSpan for the icon type. The tint depends on the item type: types 3, 20, 21
     * and 23 use the time color; 2, 24 and 25 use the quote accents for quotes and the side
     * accents otherwise; all other types use the side accents. Drawables are cached per kind and
     * side, and the filter is set on the shared instance only when the color is non-zero.
     */
    private ImageSpan getIconSpan(DecoratedFeed item, IconType type) {

        int color = 0;
        switch (item.getType()) {
            case 3:
            case 20:
            case 21:
            case 23:
                color = timeTextColor;
                break;
            case 2:
            case 24:
            case 25:
                if (type == IconType.QUOTE) {
                    if (item.isRestricted()) {
                        color = ownQuoteAccentColor;
                    } else {
                        color = quoteAccentColor;
                    }
                } else if (item.isRestricted()) {
                    color = ownAccentColor;
                } else {
                    color = bubbleMinWidth;
                }
                break;

            case 9:
            case 11:
            case 22:
            case 26:
            case 29:
            case 35:
            default:
                if (item.isRestricted()) {
                    color = ownAccentColor;
                } else {
                    color = bubbleMinWidth;
                }
                break;
        }

        // Quotes switch to ALIGN_BOTTOM; other icons sit on the text baseline.
        int align = DynamicDrawableSpan.ALIGN_BASELINE;

        BitmapDrawable avatarDrawable = null;
        switch (type) {
            case QUOTE: {
                if (item.isRestricted()) {
                    if (iconDrawable == null) {
                        iconDrawable = createScaledIcon(DrawableResources.quoteTagIcon);
                    }
                    if (color != 0) {
                        iconDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = iconDrawable;
                } else {
                    if (quoteDrawable == null) {
                        quoteDrawable = createScaledIcon(DrawableResources.quoteTagIcon);
                    }
                    if (color != 0) {
                        quoteDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = quoteDrawable;
                }
                align = DynamicDrawableSpan.ALIGN_BOTTOM;
                break;
            }

            case FILE: {
                Feed feed = item.getFeed();
                SignDocument signDoc = feed.getFeedSignatureFile();
                // Feed type 1200 with document status 30 that the user did not sign gets a fresh
                // gray icon, so the shared file icon keeps its tint.
                if (feed.getType() == 1200 && signDoc != null && signDoc.getStatus2() == 30 && !feed.isFeedSelfSign()) {
                    avatarDrawable = createScaledIcon(DrawableResources.fileTagIcon);

                  avatarDrawable.setColorFilter(grayFilter);
                } else {
                    if (item.isRestricted()) {
                    if (defaultAvatarDrawable == null) {
                        defaultAvatarDrawable = createScaledIcon(DrawableResources.fileTagIcon);
                    }
                    if (color != 0) {
                        defaultAvatarDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = defaultAvatarDrawable;
                } else {
                    if (this.badgeDrawable == null) {
                        this.badgeDrawable = createScaledIcon(DrawableResources.fileTagIcon);
                    }
                    if (color != 0) {
                        this.badgeDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = this.badgeDrawable;
                }
            }
                break;
            }

            case MEET: {
                if (item.isRestricted()) {
                    if (fileDrawable2 == null) {
                        fileDrawable2 = createScaledIcon(DrawableResources.meetTagIcon);
                    }
                    if (color != 0) {
                        fileDrawable2.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = fileDrawable2;
                } else {
                    if (fileDrawable == null) {
                        fileDrawable = createScaledIcon(DrawableResources.meetTagIcon);
                    }
                    if (color != 0) {
                        fileDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = fileDrawable;
                }
                break;
            }
            case TODO: {
                if (item.isRestricted()) {
                    if (outgoingStatusIcon == null) {
                        outgoingStatusIcon = createScaledIcon(DrawableResources.todoTagIcon);
                    }
                    if (color != 0) {
                        outgoingStatusIcon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = outgoingStatusIcon;
                } else {
                    if (audioDrawable == null) {
                        audioDrawable = createScaledIcon(DrawableResources.todoTagIcon);
                    }
                    if (color != 0) {
                        audioDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = audioDrawable;
                }
                break;
            }

            case TRANSACTION: {
                if (item.isRestricted()) {
                    if (ownTransactionIcon == null) {
                        ownTransactionIcon = createScaledIcon(DrawableResources.fileTagIcon);
                    }
                    if (color != 0) {
                        ownTransactionIcon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = ownTransactionIcon;
                } else {
                    if (transactionIcon == null) {
                        transactionIcon = createScaledIcon(DrawableResources.fileTagIcon);
                    }
                    if (color != 0) {
                        transactionIcon.setColorFilter(new LightingColorFilter(Color.BLACK, color));
                    }
                    avatarDrawable = transactionIcon;
                }
                break;
            }
        }

        if (avatarDrawable == null) {
            return null;
        }

        ImageSpan span = new ImageSpan(avatarDrawable, align);
        return span;
    }

    /**
     * Types 24 and 25: the optional parts are hidden and the upload spinner shows until the feed
     * is on the server, then binding continues by feed type. Feed 102 chooses by task status (10,
     * 20, 50, 60, 70, 80), and any other status binds nothing more.
     */
    private void bindStatusItem(ViewHolder viewHolder, DecoratedFeed feedItem, Context context) {
        viewHolder.infoLayout.setVisibility(View.GONE);
        viewHolder.rootContainer.setVisibility(View.GONE);
        viewHolder.messageText.setVisibility(View.GONE);
        viewHolder.messageText.setTag(feedItem);
        if (viewHolder.uploadProgress != null) {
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
                Task task = feed.getFlow();
                if (task == null) {
                    break;
                }

                switch (task.getStatus()) {
                    case 10:
                        this.bindNoteContent(viewHolder, feedItem, context);
                        break;
                    case 20:
                        this.bindContent4(viewHolder, feedItem, context);
                        break;
                    case 50:
                        this.bindFileMessage(viewHolder, feedItem, context);
                        break;
                    case 60:
                        this.bindSimpleContent(viewHolder, feedItem, context);
                        break;
                    case 70:
                        this.bindContent4(viewHolder, feedItem, context);
                        break;
                    case 80:
                        this.bindBasicInfo(viewHolder, feedItem, context);
                        break;
                }
                break;
            case 605:
            case 606:
                this.bindContent2(viewHolder, feedItem, context);
                break;
            case 1206:
                this.setIconTagText(viewHolder, feedItem, context);
                break;
            case 1231:
                this.bindActionMessage(viewHolder, feedItem, context);
                break;
            case 260:
                if (feed.hasPages()) {
                    this.bindFileMessage2(viewHolder, feedItem, context);
                }
        }

    }

    /**
     * Finds the item by identity and returns the one after it. The last item, or an item not in
     * the list, gives null.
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

    /**
     * The "chat" filter keeps only chat items; any other filter keeps everything.
     */
    @Override
    public boolean matchesFilter(DecoratedFeed item, String filter) {
        boolean result = true;
        if (filter.equals("chat")) {
            result = item.isChatItem();
        }

        return result;
    }

    /**
     * A user entering the binder refreshes read receipts. When receipts are enabled and the
     * entered id equals the chosen member's id, the member is chosen again and the list refreshed.
     */
    public void onUserEntered(ApiClient.ItemRecord event) {
        Log.d("ChatListViewAdapter", "onUserEnterBinder email = {} ", event.item.getEmail());
        if (!this.isChatEnabled()) {
            return;
        }

        if (this.binder != null && this.binder.getId().equals(event.item.getId())) {
            this.updateNextItem();
            this.notifyDataSetChanged();
        }

    }

    /**
     * Binds a row created by newView; the holder and bubble drawable come from the row's tags.
     * Clickable parts are tagged with the item so onClick and onLongClick can read it. The shared
     * binders run in order, the item type picks the specific binder, the bubble corners follow the
     * sender group, and the selected feed is highlighted.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag(IdRes.tag_holder);
        // Set by the image-like types 5, 7, 8, 10, 12 and 28, so the toolbar and edit icon follow
        // the bubble's top corners.
        boolean roundTopCorners = false;
        // Null for layouts without a content container background, which skips the corner step
        // below.
        GradientDrawable gradientDrawable = (GradientDrawable) view.getTag(IdRes.tag_background);
        DecoratedFeed feedItem = this.getItem(position);
        if (feedItem == null) {
            return;
        }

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

        // The shared binders run for every type before the switch. Each tests its own views, so
        // they do nothing on layouts that lack them.
        this.bindTimestamp(viewHolder, position, feedItem.getFeed());
        this.bindAvatar(viewHolder, feedItem);
        this.bindNewMarker(viewHolder, feedItem);
        this.bindNameAndTime(viewHolder, feedItem);
        this.bindFlagIcon(viewHolder, feedItem);
        this.bindBookmarkIcon(viewHolder, feedItem);
        switch (feedItem.getType()) {
            case 0: {
                // The voice-message row keeps its progress bar, tagged with its item, for the
                // chat screen's progress updates.
                ApiHelper.AudioHolder audioHolder = new ApiHelper.AudioHolder();
                audioHolder.progressBar = viewHolder.uploadProgress;
                if (audioHolder.progressBar != null) {
                    audioHolder.progressBar.setTag(feedItem);
                }
                view.setTag(Ids.tag_audio_holder, audioHolder);
                this.bindStatusView(viewHolder, feedItem);
                break;
            }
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
                this.bindReply(viewHolder, feedItem);
                break;
            case 15:
                this.bindPositionComment(viewHolder, feedItem);
                break;
            case 18:
                this.bindContent(viewHolder, feedItem, context);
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
                this.bindAmountInfo(viewHolder, feedItem, context);
                break;
            case 35:
                this.bindSignInfo(viewHolder, feedItem);
                break;
            default:
                this.setPlaceholderText(viewHolder);
        }

        // Bubble corners depend on the item's position within its group of consecutive messages
        float cornerRadius = this.context.getResources().getDimension(DimenIds.bubbleCornerRadius);
        float topRightRadius;
        if (gradientDrawable != null) {
            float[] radii;
            // Corner radii go top-left, top-right, bottom-right, bottom-left as x,y pairs.
            // Restricted rows keep the top-left round. A middle row flattens the right side, a
            // single row or group start flattens the bottom-right, and a group end flattens the
            // top-right.
            if (feedItem.isRestricted()) {
                gradientDrawable.setColor(this.outgoingBubbleColor);
                if (!isFirstInGroup(position) || isLastInGroup(position)) {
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
                // Incoming rows mirror this on the left: a middle row flattens the left side,
                // single and start rows the bottom-left, and end rows the top-left. Where the
                // top-left is flat, cornerRadius becomes 0 so the toolbar and edit icon stay
                // square there too.
                if (this.incomingBubbleColor != 0) {
                    gradientDrawable.setColor(this.incomingBubbleColor);
                }

                if (!isFirstInGroup(position) || isLastInGroup(position)) {
                    if (!isFirstInGroup(position) && !isLastInGroup(position)) {
                        radii = new float[]{0.0F, 0.0F, cornerRadius, cornerRadius, cornerRadius,
                                cornerRadius, 0.0F, 0.0F};
                        topRightRadius = cornerRadius;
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
            // Without a bubble drawable the top corners of the toolbar and edit icon stay square.
            cornerRadius = 0.0F;
            topRightRadius = 0.0F;
        }

        if (roundTopCorners) {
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

        // Type 29 titles get a new background drawable in titleBackgroundColor carrying the same
        // top corners as the bubble.
        if (feedItem.getType() == 29 && viewHolder.titleText != null &&
                viewHolder.titleText.getBackground() != null) {
            GradientDrawable titleBackground = new GradientDrawable();
            titleBackground.setColor(this.titleBackgroundColor);
            titleBackground.setCornerRadii(new float[]{cornerRadius, cornerRadius, topRightRadius, topRightRadius,
                    0.0F, 0.0F, 0.0F, 0.0F});
            viewHolder.titleText.setBackground(titleBackground);
        }

        // The selected feed gets the highlight color, using the dark variant on API 29 and above
        // in dark mode. Every other row is reset to transparent, so reused rows lose an old
        // highlight.
        if (this.currentSelection != null && this.currentSelection instanceof Feed &&
                this.currentSelection.getId().equals(feedItem.getFeed().getId())) {
            if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(context)) {
                view.setBackgroundColor(
                        ResourcesCompat.getColor(context.getResources(), ColorResources.highlightColorDark, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(ColorResources.highlightColor));
            }
        } else {
            view.setBackgroundColor(0);
        }

    }

    // Two view types per item type: even for outgoing (or single-sided) layouts, odd for incoming ones
    @Override
    public int getItemViewType(int position) {
        // Example: a type 5 item that is not restricted gives 11, and a restricted one 10. Type 30
        // gives 60 for joinable invites and 61 otherwise, matching the layout newView inflates. -1
        // for a null item is AdapterView.ITEM_VIEW_TYPE_IGNORE, so such views are not recycled.
        // Values must stay below getViewTypeCount.
        DecoratedFeed item = getItem(position);
        boolean outgoing = false;
        if (item == null) {
            return -1;
        } else if (item.getType() != 16) {
            if (item.getType() == 30) {
                return (!isJoinableEmailInvite(item) ? 1 : 0) + (item.getType() << 1);
            }

            if (item.isRestricted()) {
                outgoing = true;
            }

            return item.getType() * 2 + (outgoing ? 0 : 1);
        } else {
            return item.getType() * 2;
        }
    }

    /**
     * Passed to setMode to pick the list filter.
     */
    public enum ChatMode {
        NONE,
        CHAT
    }

    /**
     * Inflates the row for the item at position. Most types pick a restricted or normal layout,
     * look up their views, attach this adapter as click and long-click listener, and take the
     * content container's background as the bubble drawable. The holder and drawable are stored on
     * the row for bindView.
     */
    @Override
    protected View newView(Context parent, final int position, ViewGroup inflater, int itemType) {
        DecoratedFeed item = getItem(position);
        // consumeTouch returns true, so touches that no child takes stop at the row itself and do
        // not reach the list's own item handling.
        View.OnTouchListener touchListener = (view, event) -> consumeTouch(view, event);
        View contentView = null;
        final ViewHolder holder = new ViewHolder();
        int type = item.getType();
        GradientDrawable bg = null;
        switch (type) {
            case 0:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_audio_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_audio, null);
                }
                contentView.findViewById(IdRes.avatar).setOnClickListener(this);
                holder.detailsPanel = new AudioItemHolder(contentView);
                recycleItemView(item, holder, contentView);
                holder.detailsPanel.bind(item);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 1:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_text_message_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_text_message, null);
                }
                holder.bodyText = contentView.findViewById(IdRes.text);
                // Text bubbles are capped at the inline bubble max width and start in the own-text
                // theme color; applyTextColor then applies the configured side color.
                holder.bodyText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max));
                holder.bodyText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));

                // Each handler reads the item from the text view's tag at click time, so it
                // follows whichever item the row is bound to. Taps open the keyboard flow unless
                // the room is a channel or the item is disabled; long taps send CONTAINER_LONG,
                // and taps on buttons send MXBUTTON.
                FlexibleRichTextView.OnViewClickListener itemClickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.bodyText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        if(tag == null){
                            return;
                        }

                        if( BoardMeetUtil.isChannelType( tag.getFeed().getRoom() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                        if (actionListener != null){
                            actionListener.onItemAction(actionType,tag,view , null);
                        }
                    }

                    // Click Button event
                    @Override
                    public void onTextClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        if(actionListener != null && tag != null){
                            actionListener.onItemAction(ActionType.MXBUTTON, tag, view, 0);
                        }

                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(itemClickListener);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);

                applyTextColor(item, holder.bodyText);
                recycleItemView(item, holder, contentView);

                holder.mainLayout = contentView.findViewById(IdRes.text_layout);
                holder.signLayout = contentView.findViewById(IdRes.sign_layout);
                holder.todoLayout = contentView.findViewById(IdRes.todo_layout);
                holder.dateLabel = contentView.findViewById(IdRes.text_date);
                holder.timeLabel = contentView.findViewById(IdRes.text_time);
                holder.statusLabel = contentView.findViewById(IdRes.text_status);
                holder.avatarBadge = contentView.findViewById(IdRes.avatar_badge);
                holder.favoriteIcon = contentView.findViewById(IdRes.favorite);
                holder.pinIcon = contentView.findViewById(IdRes.pin);
                holder.syncProgress = contentView.findViewById(IdRes.sync_progress);
                // The link preview under the text.
                holder.linkContainer = contentView.findViewById(IdRes.link_preview);
                holder.placeholderLayout = contentView.findViewById(IdRes.link_preview_status);
                holder.contentLayout = contentView.findViewById(IdRes.link_preview_detail);
                holder.loadingIndicator = contentView.findViewById(IdRes.link_preview_progress);
                holder.fallbackLayout = contentView.findViewById(IdRes.link_preview_more);
                // In text rows titleText is the link preview's host line, which bindLinkPreview
                // colors and fills.
                holder.titleText = contentView.findViewById(IdRes.link_preview_host);
                holder.subtitleText = contentView.findViewById(IdRes.link_preview_title);
                holder.imageContainer = contentView.findViewById(IdRes.link_preview_image);
                holder.noImageLayout = contentView.findViewById(IdRes.link_preview_placeholder);

                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 2:
            case 24:
            case 25:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_file_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_file, null);
                }
                holder.editIcon = contentView.findViewById(IdRes.edit);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);

                holder.dateText = contentView.findViewById(IdRes.date);
                holder.dateText.setOnClickListener(this);
                holder.dateText.setOnLongClickListener(this);

                holder.nameText = contentView.findViewById(IdRes.name);
                holder.messageText = contentView.findViewById(IdRes.message_text);
                // The message text is 25dp narrower than the bubble maximum to leave room for the
                // row's side content.
                holder.messageText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max) - UiUtils.dpToPx(context, 25.0f));
                holder.messageText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));
                FlexibleRichTextView.OnViewClickListener itemClickListener2 = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BoardMeetUtil.isChannelType( tag.getFeed().getRoom() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        if (tag.getFeed().hasTask()) {
                            WorkflowTask task = tag.getFeed().getTodo();

                            if (actionListener != null && task != null && actionListener != null) {
                                actionListener.onItemAction(ActionType.TODO, tag, view, task);
                            }
                        } else {
                            ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                            if (actionListener != null){
                                actionListener.onItemAction(actionType,tag,view , null);
                            }
                        }
                    }

                    // Click Button event
                    @Override
                    public void onTextClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if(actionListener != null && tag != null){
                            actionListener.onItemAction(ActionType.MXBUTTON, tag, view, 0);
                        }

                    }
                };
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(itemClickListener2);
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                holder.previewText = contentView.findViewById(IdRes.preview_text);
                holder.infoLayout = contentView.findViewById(IdRes.info_container);
                View avatarView = contentView.findViewById(IdRes.avatar);
                avatarView.setOnClickListener(this);
                holder.rootContainer = contentView.findViewById(IdRes.root_container);
                holder.rootContainer.setOnClickListener(this);
                holder.rootContainer.setOnLongClickListener(this);
                holder.footerText = contentView.findViewById(IdRes.footer);
                holder.statusText = contentView.findViewById(IdRes.status);
                holder.lockIcon = contentView.findViewById(IdRes.lock);

                holder.detailsPanel = new AudioItemHolder(contentView);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar_container);
                holder.commentPreview = contentView.findViewById(IdRes.comment_container);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);

                applyTextColors2(item, holder);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_date_label, null);
                holder.timeText = contentView.findViewById(IdRes.time);
                holder.locationText = contentView.findViewById(IdRes.location);
                applyTimeTextColor(item, holder);
                break;
            case 5:
            case 8:
            case 12:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_image_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_image, null);
                }
                holder.downloadProgress = contentView.findViewById(IdRes.progress);
                holder.editIcon = contentView.findViewById(IdRes.icon);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.previewImage = contentView.findViewById(IdRes.preview_image);
                holder.previewImage.setOnClickListener(this);
                holder.badgeIcon = contentView.findViewById(IdRes.file_extension);
                if (holder.badgeIcon != null) {
                    holder.badgeIcon.setOnClickListener(this);
                }
                holder.titleText = contentView.findViewById(IdRes.title_text);
                holder.headerText = contentView.findViewById(IdRes.header);
                // The header over the image is drawn at 60% opacity.
                holder.headerText.setAlpha(0.6f);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar);

                recycleItemView(item, holder, contentView);
                applyBubbleColor(item, holder);
                findViews(holder, contentView);
                // The sender's name and time over the picture, which bindNameAndTime and
                // bindImageMessage name headerView.
                holder.headerView = holder.nameTimeText;
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 6:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_link_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_link, null);
                }
                holder.editIcon = contentView.findViewById(IdRes.icon);
                holder.titleText = contentView.findViewById(IdRes.note_text);
                holder.titleText.setOnClickListener(this);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar_container);
                applyTextColor(item, holder.titleText);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 7:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_note_file_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_note_file, null);
                }
                holder.editIcon = contentView.findViewById(IdRes.icon);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar);
                holder.titleText = contentView.findViewById(IdRes.note_title);
                holder.sizeText = contentView.findViewById(IdRes.info_text);
                holder.pageText = contentView.findViewById(IdRes.page_text);
                recycleItemView(item, holder, contentView);
                applyTextColors(item, holder);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 9:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.item_note_file_summary_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.item_note_file_summary, null);
                }
                holder.timeText = contentView.findViewById(IdRes.time);
                holder.titleText = contentView.findViewById(IdRes.comment_text);
                holder.sizeText = contentView.findViewById(IdRes.file_size);
                holder.actionButton = contentView.findViewById(IdRes.btn_preview);
                holder.actionButton.setOnClickListener(this);
                holder.sentText = contentView.findViewById(IdRes.sent_text);
                holder.typeText = contentView.findViewById(IdRes.file_type);
                holder.footerContainer = contentView.findViewById(IdRes.footer_container);
                holder.commentContainer = contentView.findViewById(IdRes.comment_layout);
                holder.shareIcon = contentView.findViewById(IdRes.share);
                holder.actionRow = contentView.findViewById(IdRes.action_row);
                holder.actionRow.setOnClickListener(this);
                holder.bubbleContainer = contentView.findViewById(IdRes.bubble_container);
                holder.emailText = contentView.findViewById(IdRes.email_text);
                holder.noteText = contentView.findViewById(IdRes.note_comment);
                holder.spacer = contentView.findViewById(IdRes.spacer);
                findViews(holder, contentView);
                recycleItemView(item, holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 10:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_task_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_task, null);
                }
                holder.timeText = contentView.findViewById(IdRes.task_title);
                holder.editIcon = contentView.findViewById(IdRes.icon);
                holder.editIcon.setOnClickListener(this);
                holder.editIcon.setOnLongClickListener(this);
                holder.statusIcon = contentView.findViewById(IdRes.status_icon);
                // A one-element array holding the task row's action view.
                holder.actionViews = new View[1];
                holder.actionViews[0] = contentView.findViewById(IdRes.action);
                holder.rootContainer = (LinearLayout) contentView.findViewById(IdRes.task_container);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar);
                recycleItemView(item, holder, contentView);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 11:
            case 22:
            case 32:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_file_summary_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_file_summary, null);
                }
                holder.titleText = contentView.findViewById(IdRes.title_text);
                holder.subjectText = contentView.findViewById(IdRes.subject);
                holder.playIcon = contentView.findViewById(IdRes.play);
                holder.iconImage = contentView.findViewById(IdRes.itemIcon);
                holder.descriptionText = contentView.findViewById(IdRes.description);
                holder.quoteText = contentView.findViewById(IdRes.quote);
                holder.signerText = contentView.findViewById(IdRes.signer);
                holder.signerText.setOnClickListener(this);
                holder.highlightView = contentView.findViewById(IdRes.highlight_indicator);
                holder.separatorView = contentView.findViewById(IdRes.separator);
                holder.transactionProgress = contentView.findViewById(IdRes.transaction_progress);
                holder.linkText = contentView.findViewById(IdRes.link);
                holder.extraText = contentView.findViewById(IdRes.extra);
                holder.flagIcon = contentView.findViewById(IdRes.flag_icon);
                holder.footerText = contentView.findViewById(IdRes.footer_text);
                holder.countText = contentView.findViewById(IdRes.count);
                holder.thumbnailImage = contentView.findViewById(IdRes.thumbnail);
                holder.selectionOverlay = contentView.findViewById(IdRes.selection_overlay);

                recycleItemView(item, holder, contentView);
                // In dark mode on Android 10 and above the play icon's background is removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (AndroidUtils.isDarkMode(context)) {
                        holder.playIcon.setBackground(null);
                    }
                }
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                }

                holder.descriptionText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max) - UiUtils.dpToPx(context, 25.0f));
                holder.descriptionText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));
                FlexibleRichTextView.OnViewClickListener itemClickListener3 = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.descriptionText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.descriptionText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.descriptionText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BoardMeetUtil.isChannelType( tag.getFeed().getRoom() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        if (tag.getFeed().hasTask()) {
                            WorkflowTask task = tag.getFeed().getTodo();

                            if (actionListener != null && task != null && actionListener != null) {
                                actionListener.onItemAction(ActionType.TODO, tag, view, task);
                            }
                        } else {
                            ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                            if (actionListener != null){
                                actionListener.onItemAction(actionType,tag,view , null);
                            }
                        }
                    }

                    // Click Button event
                    @Override
                    public void onTextClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.descriptionText.getTag();
                        if(actionListener != null && tag != null){
                            actionListener.onItemAction(ActionType.MXBUTTON, tag, view, 0);
                        }

                    }
                };
                holder.descriptionText.setNeedHighLightMentionMe(false);
                holder.descriptionText.setLinkClickable(true);
                holder.descriptionText.setOnViewClickListener(itemClickListener3);
                holder.descriptionText.setOnLongClickListener(this);
                holder.descriptionText.setImgClickable(true);
                break;
            case 13:
                // Type 13 rows are a bare ProgressBar with an empty holder, so the null checks in
                // bindView skip every view.
                contentView = new ProgressBar(parent);
                break;
            case 14:
                // Type 14 rows: error, reply, owner and subtitle texts; the owner name is
                // clickable.
                contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_failed, null);
                holder.errorText = contentView.findViewById(IdRes.error);
                holder.replyText = contentView.findViewById(IdRes.reply);
                holder.ownerText = contentView.findViewById(IdRes.owner_name);
                holder.subtitleText = contentView.findViewById(IdRes.subtitle);
                holder.ownerText.setOnClickListener(this);
                holder.divider = contentView.findViewById(IdRes.divider);
                holder.attachmentContainer = contentView.findViewById(IdRes.action_container);
                break;
            case 15:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_position_comment_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_position_comment, null);
                }
                holder.messageText = contentView.findViewById(IdRes.message_text);
                holder.messageText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max) - UiUtils.dpToPx(context, 25.0f));
                holder.messageText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));
                FlexibleRichTextView.OnViewClickListener commentClickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BoardMeetUtil.isChannelType( tag.getFeed().getRoom() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                        if (actionListener != null){
                            actionListener.onItemAction(actionType,tag,view , null);
                        }
                    }

                    // Click Button event
                    @Override
                    public void onTextClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if(actionListener != null && tag != null){
                            actionListener.onItemAction(ActionType.MXBUTTON, tag, view, 0);
                        }

                    }
                };
                holder.messageText.setNeedHighLightMentionMe(false);
                holder.messageText.setLinkClickable(true);
                holder.messageText.setOnViewClickListener(commentClickListener);
                holder.messageText.setOnLongClickListener(this);
                holder.messageText.setImgClickable(true);
                holder.commentPreview = contentView.findViewById(IdRes.position_comment);
                holder.commentPreview.setOnClickListener(this);
                holder.commentPreview.setOnLongClickListener(this);
                recycleItemView(item, holder, contentView);
                bindResourceViews(item, holder);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 16:
                // Type 16 unread marker. The holder stays empty and getItemViewType gives this
                // type a single view type.
                contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_unread_mark, null);
                break;
            case 18:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_txt_reply_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_txt_reply, null);
                }
                holder.timeText = contentView.findViewById(IdRes.time);
                applyTextColor(item, holder.timeText);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 19:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_custom_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_custom, null);
                }
                holder.timeText = contentView.findViewById(IdRes.time);

                findViews(holder, contentView);
                clearItem(item, holder);
                bg = (GradientDrawable)holder.contentContainer.getBackground();
                break;
            case 26:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_note_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_note, null);
                }
                holder.titleText = contentView.findViewById(IdRes.title_text);
                holder.editIcon = contentView.findViewById(IdRes.icon);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar_container);
                recycleItemView(item, holder, contentView);
                applyTextColor(item, holder.titleText);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 28:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_center_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_center, null);
                }
                holder.avatarImage = contentView.findViewById(IdRes.center_avatar);
                holder.todoText = contentView.findViewById(IdRes.todo_text);
                holder.amountText = contentView.findViewById(IdRes.amount_text);
                // The contact card's views, which bindAttachment and loadVCard fill (or, for no card, turn to a file row).
                holder.contactNameText = contentView.findViewById(IdRes.contact_name_text);
                holder.contactAvatar = contentView.findViewById(IdRes.contact_avatar);
                if (holder.amountText != null) {
                    holder.amountText.setOnClickListener(this);
                }

                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar);
                holder.loadingIndicator = contentView.findViewById(IdRes.loading_progress);
                recycleItemView(item, holder, contentView);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 29:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_signed_message_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_signed_message, null);
                }
                holder.bodyText = contentView.findViewById(IdRes.text);
                holder.bodyText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max));
                holder.bodyText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));
                // Taps send FLOW for enabled items, buttons send MXBUTTON, and long taps send
                // CONTAINER_LONG.
                FlexibleRichTextView.OnViewClickListener clickListener4 = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onViewLongClick(View view) {

                        if (actionListener != null) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, item, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onViewClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        if( tag != null && !tag.isEnabled() ) {
                            return;
                        }

                        ActionType actionType = ActionType.FLOW;
                        if (actionListener != null && tag != null && actionType != null) {
                            actionListener.onItemAction(actionType, tag, view, null);
                        }
                    }

                    // Click Button event
                    @Override
                    public void onTextClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        if(actionListener != null && tag != null){
                            actionListener.onItemAction(ActionType.MXBUTTON, tag, view, 0);
                        }
                    }
                };
                holder.bodyText.setNeedHighLightMentionMe(false);
                holder.bodyText.setLinkClickable(true);
                holder.bodyText.setOnViewClickListener(clickListener4);
                holder.bodyText.setOnLongClickListener(this);
                holder.bodyText.setImgClickable(true);

                applyTextColor(item, holder.bodyText);
                holder.titleText = contentView.findViewById(IdRes.title_text);
                holder.sizeText = contentView.findViewById(IdRes.description);
                holder.quoteText = contentView.findViewById(IdRes.quote);
                holder.signerText = contentView.findViewById(IdRes.signer);
                holder.signerText.setOnClickListener(this);
                holder.highlightView = contentView.findViewById(IdRes.highlight_indicator);
                holder.separatorView = contentView.findViewById(IdRes.separator);
                holder.transactionProgress = contentView.findViewById(IdRes.transaction_progress);
                holder.linkText = contentView.findViewById(IdRes.link);
                holder.extraText = contentView.findViewById(IdRes.extra);
                holder.footerLayout = contentView.findViewById(IdRes.footer_layout);
                holder.flagIcon = contentView.findViewById(IdRes.flag_icon);
                holder.footerLayout = contentView.findViewById(IdRes.footer_layout);
                holder.transactionStatus = contentView.findViewById(IdRes.transaction_status);

                recycleItemView(item, holder, contentView);
                findViews(holder, contentView);

                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                }
                break;
            case 30:
                // Chosen by the same check getItemViewType uses, so a recycled invite row carries
                // the matching layout.
                if (isJoinableEmailInvite(item)) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_email_invite_joined, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_email_invite_not_joined, null);
                }
                holder.contentView = contentView.findViewById(IdRes.invite_container);
                holder.dueText = contentView.findViewById(IdRes.notes);
                findViews(holder, contentView);
                break;
            case 31:
            case 33:
            case 34:
            case 35:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_notification_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_notification, null);
                }
                holder.counterText = contentView.findViewById(IdRes.notification_title);
                holder.volumeIcon = contentView.findViewById(IdRes.volume_icon);
                holder.footnoteText = contentView.findViewById(IdRes.notification_subtitle);
                holder.commentText = contentView.findViewById(IdRes.notification_comment);
                // The same title, icon and line under it, as the workflow (33) and signature (35)
                // binds name them.
                holder.subjectText = holder.signTitleText = holder.counterText;
                holder.subjectIcon = holder.signIcon = holder.volumeIcon;
                holder.signInfoText = holder.footnoteText;

                holder.contentContainer = contentView.findViewById(IdRes.notification_bubble);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                }

                findViews(holder, contentView);
                break;
            // Any other type gets the inline text layout; its container handles long taps only.
            default:
                if (item.isRestricted()) {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_text_message_inline_restricted, null);
                } else {
                    contentView = View.inflate(inflater.getContext(), LayoutRes.chat_item_text_message_inline, null);
                }
                holder.bodyText = contentView.findViewById(IdRes.text);
                holder.bodyText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max));
                holder.bodyText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
        }
        // bindView reads these two tags. bg stays null where no container background was taken.
        contentView.setTag(IdRes.tag_background, bg);
        contentView.setTag(IdRes.tag_holder, holder);
        contentView.setOnTouchListener(touchListener);

        // Registers the row with ImageRecycler under this adapter.
        ImageRecycler.addViewForKey(this, contentView);

        return contentView;
    }

    /**
     * Kinds of user action passed to OnItemActionListener.onItemAction.
     */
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

    /**
     * Union of the views of every row layout. Each layout fills only its own subset and the rest
     * stay null, which is why the binders test each field. Some fields alias others: imageView is
     * pageImage, headerView is nameTimeText, and the notification rows share counterText,
     * volumeIcon and footnoteText.
     */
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
        public ImageView editIcon;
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
        public TextView accentText, activityText, binderCountText, binderNameText, commentText, contactCardText,
                contactNameText, counterText, detailText, dueDateText, eventTimeText, fileNameText, imageCaption,
                pinButton, pinText, previewText, progressText, relatedTextView, senderText, signButton, signInfoText,
                signTimeText, signTitleText, subjectText, summaryText, timestampText, todoNameText, typeLabel;
        public ImageView fallbackLayout, noImageLayout, iconImage, imageContainer, imageView, pagePreview,
                readReceiptIcon, typeIcon;
        public MXAvatarImageView avatarView, contactAvatar, senderAvatar;
        public NameAndTimeTextView headerView, nameAndTime;
        public FlexibleRichTextView messageText;
        public TransactionProgressView progressView;
        public ViewGroup relatedContainer, resourceContainer;
        public View[] attachmentViews, separatorViews;
        public View actionRow, actionsLayout, audioContainer, audioIndicator, avatarBadge, contactProgress,
                contentLayout, downloadButton, fileContainer, footerButton, footerDivider, joinButton, joinContainer,
                linkContainer, pinContainer, placeholderLayout, quoteAudioLayout, sendingProgress, signIcon,
                statusContainer, statusView, subjectIcon, transactionInfoView;
    }

    /**
     * Sets the entity whose row bindView highlights; only a Feed with a matching id is
     * highlighted.
     */
    public void setFeedInfo(BinderEntity feed) {
        currentSelection = feed;
    }

    /**
     * Removes every pending handler callback, including the delayed link preview re-checks, before
     * refreshing; rows still loading post a new re-check when rebound. Afterwards the configured
     * outgoing and incoming text colors, when set, replace the branding defaults in
     * bubbleTextColor and mediaHeight.
     */
    @Override
    public void notifyDataSetChanged() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        super.notifyDataSetChanged();

        if (0 != bubbleStyle) {
            bubbleTextColor = bubbleStyle;
        }
        if (0 != failedCount) {
            mediaHeight = failedCount;
        }
    }

    /**
     * The id is the position, so an item's id changes when items are inserted above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 72 view types: two for each item type from 0 to 35, the highest value being 35*2+1 = 71.
     */
    @Override
    public int getViewTypeCount() {
        return 72;
    }

    /**
     * Routes taps on row parts to actions. Only views tagged with a DecoratedFeed are handled.
     * Cancel-upload is sent before the enabled check, and disabled items stop there. The view id,
     * together with the item type or feed type, picks the action, which is sent with a null tag
     * unless the branch sent its own.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (!(v.getTag() instanceof DecoratedFeed)) {
            return;
        }

        ActionType action = null;
        DecoratedFeed viewItem = (DecoratedFeed) v.getTag();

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
        } else if (id == IdRes.pageImage || id == IdRes.file_preview || id == IdRes.image_preview || id == IdRes.page_preview) {
            if (feed.getType() == 250) {
                return;
            }

            if (viewItem.getType() == 22 || viewItem.getType() == 35) {
                action = ActionType.SIGN;
            } else {
                action = ActionType.PAGE;
            }
        } else if (id == IdRes.item_container || id == IdRes.bubble_container || id == IdRes.contentContainer) {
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
                if (!BoardMeetUtil.isChannelType(feed.getRoom())) {
                    action = ActionType.FLOW_SHOW_KEYBOARD;
                } else {
                    action = null;
                }
            } else {
                action = ActionType.PAGE;
            }
        } else if (id == IdRes.avatar) {
            action = ActionType.AVATAR;
        } else if (id == IdRes.add_members) {
            if (actionListener != null) {
                // Sent with a null item; the listener does not need the row.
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
            Page page = (Page) v.getTag(IdRes.tag_page);
            ImageView imageView = (ImageView) v.getTag(IdRes.tag_image_view);
            // A video whose page still needs a thumbnail loads it into the tagged image view and
            // hides the button instead of playing.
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
            // Opens ChatFeedFragment in a stack activity, with the feed copied into a BinderFeedVO
            // and wrapped for the bundle with Parcels.
            DecoratedFeed tagItem = (DecoratedFeed) v.getTag();
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(tagItem.getFeed());
            Bundle bundle = new Bundle();
            bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
            UiUtils.startStackActivityWithFragmentName(getContext(), Navigator.getActivityClass(8),
                    ChatFeedFragment.class.getName(), bundle);
            action = null;
        } else if (id == IdRes.save_contact) {
            action = ActionType.SAVE_CONTACT;
        } else if (id == IdRes.audio_call) {
            action = ActionType.INITIATE_AUDIO_CALL;
        } else if (id == IdRes.flow_button) {
            action = ActionType.FLOW;
        }
        if (actionListener != null && action != null) {
            actionListener.onItemAction(action, viewItem, v, null);
        }
    }

    /**
     * Avatar long taps send AVATAR_LONG and container-like views CONTAINER_LONG. The long tap is
     * consumed in every case, so no click follows it. The tag is cast without a type check, so
     * every view wired here must carry a DecoratedFeed or null.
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
     * Recycles the held bitmaps, cancels the pending tasks and drops the cached span icons.
     * pendingTasks becomes null only when it held tasks, and getIconSpan recreates icons on the
     * next bind.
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

    public void clearActionListener() {
        this.actionListener = null;
    }

    public void setActionListener(OnItemActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * CHAT passes "chat" to the base adapter's item holder, the filter value that matchesFilter
     * recognizes. NONE, or any other mode, passes an empty string.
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
     * Rebuilds selectionStates from the end of the list backwards, inserting each flag at the
     * front. lastTime starts at the last item's time. A row before it whose day differs sets the
     * flag of the row after it and becomes the new reference, and types 16 and 14 set that flag
     * too. A final true marks the first row. Example: days D1, D1, D2 give [true, false, true].
     */
    public void updateTimeFlags() {
        selectionStates.clear();
        if (getCount() > 0) {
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
                // Items without a feed add a false flag; null items add none, which shifts the
                // flags after them.
                if (feed == null) {
                    selectionStates.add(0, false);
                    continue;
                }
                if (vi.getType() == 16) {
                    selectionStates.add(0, true);
                    continue;
                }

                else if (vi.getType() == 14) {
                    selectionStates.add(0, true);
                    continue;
                }

                long curTime = feed.getTimestamp();

                if (DateFormatter.isSameDay(lastTime, curTime)) {
                    selectionStates.add(0, false);
                } else {
                    selectionStates.add(0, true);
                    lastTime = curTime;
                }
            }
            selectionStates.add(0, true); // The first is always need.
        }
    }

    /**
     * Picks a member of the board named by the formatter's summary. It takes the first member that
     * is not host, member or disabled, then the one among those with the smallest last accessed
     * time. With no candidate the previous choice stays.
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
            if (this.binder.getLastAccessedTime() > member.getLastAccessedTime()) {
                this.binder = member;
            }
        }
    }

    /**
     * Binds the image area with autoDownload off, so pages show as thumbnails of the computed
     * size.
     */
    private void onItemTap(final ViewHolder holder, final DecoratedFeed item) {
        bindImageMessage(holder, item, false);
    }

    private void refreshItem(final ViewHolder holder, final DecoratedFeed item) {
        item.getFeed();
    }

    private void dispatchAttachment(final ViewHolder holder, final DecoratedFeed item, final MessageEntity attachment) {
        bindAttachment(holder, item, this.context);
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

    /**
     * Invite title from the formatter, used when the room has no name; a null item gives null.
     */
    private String getItemText(DecoratedFeed item) {
        if (item == null) {
            return null;
        }

        final Feed feed = item.getFeed();
        String text = chatListener.getInviteTitle(feed);
        return text;
    }

}
