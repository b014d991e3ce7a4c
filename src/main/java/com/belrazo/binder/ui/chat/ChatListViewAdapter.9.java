package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import app.actionobject.AudioItemHolder;
import app.ui.base.BaseListAdapter;
import app.branding.OrgBranding;
import app.chat.item.DecoratedFeed;
import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.WorkflowTask;
import app.res.ColorRes;
import app.res.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.richtext.ContentItem;
import theme.ThemeUtils;
import app.util4.BinderUtil2;
import app.util4.ImageRecycler;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * List adapter for chat feed items. It picks a layout per item type, wires the views' click and
 * long-click events back to this adapter or to the ChatActionListener, and caches the view holder
 * and bubble background on each row view.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    public static final Pattern APP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "exampleapp"));
    private ColorFilter iconFilter;
    private ColorFilter highlightFilter;
    private BinderEntity currentSelection;
    private GroupMembership binder;
    private Bitmap bitmap;
    private Bitmap attachBitmap;
    private ChatActionListener actionListener;
    private Bitmap checkedBitmap;
    private Bitmap placeholderBitmap;
    private BitmapDrawable defaultAvatarDrawable;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable transactionIcon;
    private BitmapDrawable fileDrawable2;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable iconDrawable;
    private BitmapDrawable placeholderDrawable;
    private int bubbleTextColor = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int otherBackgroundColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int ownAccentColor = 0;
    private int selfLinkColor = 0;
    private int avatarSize = 0;
    private int avatarMargin = 0;
    private int bubbleStyle = 0;
    private int otherTextColor = 0;
    private int footerHeight = 0;
    private int bubbleBackgroundColor = 0;
    private int leftPadding = 0;
    private int bottomMargin = 0;
    private int bubbleMinWidth = 0;
    private int extraSpacing = 0;
    private int failedCount = 0;
    private int timeTextColor = 0;
    private int highlightColor = 0;
    private int linkColor = 0;
    private int dividerColor = 0;
    /**
     * Running AsyncTasks, keyed by a string, so work already started for a key can be found again.
     */
    HashMap<String,AsyncTask> pendingTasks = new HashMap<>();
    private boolean chatDisabled = false;
    private int currentUnitCount = 0;
    private Handler handler = new Handler();
    private Context context;
    private List<Boolean> selectionStates;
    protected ChatController chatController;
    private ChatConfig chatConfig;

    /**
     * Display mode of the chat list.
     */
    public enum ChatMode {
        NONE,
        CHAT
    }

    /**
     * Builds the row view for the item at the position. Each branch picks the restricted layout
     * variant when the item is restricted. The view holder and the bubble background, which may be
     * null, are stored as view tags at the end. Every branch must assign contentView, because it
     * is used unguarded after the switch.
     */
    @Override
    protected View createView(Context parent, final int position, ViewGroup inflater, int itemType) {
        DecoratedFeed item = getItem(position);
        // Every row gets this touch listener, so consumeTouch sees touches on the whole row before
        // any child handles them.
        View.OnTouchListener touchListener = (view, event) -> consumeTouch(view, event);
        View contentView = null;
        final ViewHolder holder = new ViewHolder();
        int type = item.getItemType();
        // Only branches with a bubble container fill this in. The date label, progress, failed,
        // unread mark, email invite, notification, file summary and signed message rows leave it
        // null, so the tag_background tag is null for them.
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
                // Runs after the AudioItemHolder is created, because recycleItemView receives the
                // holder and the audio panel must already be attached to it.
                recycleItemView(item, holder, contentView);
                bindAudioItem(item, holder.detailsPanel);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    // The bubble background is cast to GradientDrawable, so the layout's bubble
                    // background has to be a shape drawable or this cast throws.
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
                // Caps the bubble text width at the inline bubble maximum so long messages wrap
                // inside the bubble.
                holder.bodyText.setMaxWidth(context.getResources().getDimensionPixelSize(DimenIds.chat_inline_bubble_width_max));
                holder.bodyText.setTextColor(ThemeUtils.getColor(context, ColorRes.chatOwnTextColor1, 0));

                FlexibleRichTextView.OnViewClickListener itemClickListener = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onContentLongClick(View view) {
                        // The tag is read when the event fires, not captured when the view is
                        // built, so a reused row reports whichever item is bound to it now.
                        Object tag = holder.bodyText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.bodyText, null);
                        }
                        // Returns true even when nothing was reported, so the long press is always
                        // consumed and never reaches parent views.
                        return true;
                    }

                    @Override
                    public void onContentClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        // An unbound view ignores the click. Clicks in channel binders and on
                        // disabled items are also dropped before any action is sent.
                        if(tag == null){
                            return;
                        }

                        if( BinderUtil2.isChannelType( tag.getFeed().getBinder() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        // A plain click on message text asks the listener to show the keyboard.
                        ActionType actionType = ActionType.FLOW_SHOW_KEYBOARD;
                        if (actionListener != null){
                            actionListener.onItemAction(actionType,tag,view , null);
                        }
                    }

                    // Click Button event
                    @Override
                    public void onButtonClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        if(actionListener != null && tag != null){
                            // The trailing 0 is the extra argument passed with button actions. The
                            // other actions pass null or a task in that slot.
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
                // Called after the text view is configured and its colour applied, so recycling
                // works on a fully set-up text view.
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

                // findViews runs after the type-specific lookups. The contentContainer it fills is
                // what the click wiring below depends on.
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
                // The width is reduced by 25dp compared with plain text bubbles. For example, with
                // a 280px maximum and 25dp equal to 50px at a 2.0 density, the limit is 230px.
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
                    public boolean onContentLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onContentClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BinderUtil2.isChannelType( tag.getFeed().getBinder() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        if (tag.getFeed().hasTask()) {
                            WorkflowTask task = tag.getFeed().getTask();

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
                    public void onButtonClick(View view) {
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

                // Runs after every holder field used by file rows is set, including the comment
                // preview and the toolbar.
                setupFileItem(item, holder);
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
                // Date label rows get no click listeners and no bubble background.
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
                // Not every image layout variant has the extension badge, so it is optional here.
                if (holder.badgeIcon != null) {
                    holder.badgeIcon.setOnClickListener(this);
                }
                holder.titleText = contentView.findViewById(IdRes.title_text);
                holder.headerText = contentView.findViewById(IdRes.header);
                // The header is drawn at 60% opacity.
                holder.headerText.setAlpha(0.6f);
                holder.toolbarContainer = contentView.findViewById(IdRes.toolbar);

                recycleItemView(item, holder, contentView);
                // Applied after recycling so the bubble colour reflects this item rather than
                // state left from recycling.
                applyBubbleColor(item, holder);
                findViews(holder, contentView);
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
                // In this branch findViews runs before recycleItemView, the reverse of most other
                // branches.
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
                // Holds exactly one action view for task rows.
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
                // On Android 10 and later in dark mode, the play icon's background is removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (AndroidUtils.isDarkMode(context)) {
                        holder.playIcon.setBackground(null);
                    }
                }
                findViews(holder, contentView);
                // File summary rows wire listeners but store no bubble background, so
                // tag_background stays null for them.
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                }

                // The width limit is set after findViews, on the description text found earlier in
                // this branch.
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
                    public boolean onContentLongClick(View view) {
                        Object tag = holder.descriptionText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.descriptionText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onContentClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.descriptionText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BinderUtil2.isChannelType( tag.getFeed().getBinder() ) ) {
                            return;
                        }

                        if( !tag.isEnabled() ) {
                            return;
                        }

                        if (tag.getFeed().hasTask()) {
                            WorkflowTask task = tag.getFeed().getTask();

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
                    public void onButtonClick(View view) {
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
                // A loading row is a bare ProgressBar built in code from the Context parameter,
                // with no holder fields set.
                contentView = new ProgressBar(parent);
                break;
            case 14:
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
                    public boolean onContentLongClick(View view) {
                        Object tag = holder.messageText.getTag();
                        if (actionListener != null && tag != null && tag instanceof DecoratedFeed) {
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, (DecoratedFeed) tag, holder.messageText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onContentClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.messageText.getTag();
                        if( tag == null ) {
                            return;
                        }

                        if( BinderUtil2.isChannelType( tag.getFeed().getBinder() ) ) {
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
                    public void onButtonClick(View view) {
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
                // Runs after recycling so position-comment setup is not overwritten by
                // recycleItemView.
                setupPositionComment(item, holder);
                findViews(holder, contentView);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
            case 16:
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
                // The background comes from the contentContainer that findViews found, so
                // findViews must run before this line. This branch has no null check on the
                // container, so the custom layout must provide one.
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
                FlexibleRichTextView.OnViewClickListener clickListener4 = new FlexibleRichTextView.OnViewClickListener() {
                    @Override
                    public void onImageClick(ImageView imageView) {
                        UiUtils.openImageTag(getContext(), imageView);
                    }

                    @Override
                    public void onContentItemClick(ContentItem contentItem) {

                    }

                    @Override
                    public boolean onContentLongClick(View view) {

                        if (actionListener != null) {
                            // Unlike the other text rows, this reports the item captured when the
                            // view was built, not the view's current tag.
                            actionListener.onItemAction(ActionType.CONTAINER_LONG, item, holder.bodyText, null);
                        }
                        return true;
                    }

                    @Override
                    public void onContentClick(View view) {
                        DecoratedFeed tag = (DecoratedFeed)holder.bodyText.getTag();
                        // A disabled item is ignored. A null tag falls through, but the tag check
                        // below still stops it.
                        if( tag != null && !tag.isEnabled() ) {
                            return;
                        }

                        // Signed messages send the FLOW action rather than showing the keyboard,
                        // and skip the channel check.
                        ActionType actionType = ActionType.FLOW;
                        if (actionListener != null && tag != null && actionType != null) {
                            actionListener.onItemAction(actionType, tag, view, null);
                        }
                    }

                    // Click Button event
                    @Override
                    public void onButtonClick(View view) {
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
                // footerLayout is looked up twice with the same id, and the result is the same
                // view both times.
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
                // The email invite layout depends on whether the invite can be joined, not on the
                // restricted flag.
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

                // The notification bubble is assigned here so the listeners can be attached before
                // findViews runs.
                holder.contentContainer = contentView.findViewById(IdRes.notification_bubble);
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnClickListener(this);
                    holder.contentContainer.setOnLongClickListener(this);
                }

                findViews(holder, contentView);
                break;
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
                // Inline text rows get only a long-click listener, so a tap on the bubble itself
                // is not handled here.
                if (holder.contentContainer != null) {
                    holder.contentContainer.setOnLongClickListener(this);
                    bg = (GradientDrawable)holder.contentContainer.getBackground();
                }
                break;
        }
        // Stores the background for later recolouring. The holder tag lets later binding reuse the
        // looked-up views without searching again.
        contentView.setTag(IdRes.tag_background, bg);
        contentView.setTag(IdRes.tag_holder, holder);
        contentView.setOnTouchListener(touchListener);

        // Registers the view with ImageRecycler under this adapter as the key, so images held by
        // the view can be released with the adapter.
        ImageRecycler.addViewForKey(this, contentView);

        return contentView;
    }

}
