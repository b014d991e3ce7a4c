/*
 * Binds one feed row's data to its child views, which may be missing from a given layout, so
 * nearly every use is guarded by a null check. The constructor looks up the views once and wires
 * click and long-click handlers. bind(i) takes the adapter's DecoratedFeed, sets the time and
 * name, resets views a previous row may have shown, and dispatches on
 * FeedAdapter.getViewType(feed) to one per-layout binder. Most binders share bindHeader for
 * avatar, badge and subtitle, and the content binders share the maxLines and ellipsize values set
 * from outside. Clicks on the title and action icon go to the ItemActionListener; an attachment
 * container click opens the feed's session recording.
 */
package app.actionobject;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.FeedUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import app.kit.ApplicationDelegate;

import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.BinderUtil;
import app.util4.DateTimeUtils;
import app.util4.MeetPolicy;
import app.util4.PageListUtils;
import app.util4.StatusMessages;

import app.model.BinderEntity;
import app.model.ReferenceEntry;
import app.model.SignDocument;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.SignatureRequest;

import app.chat.item.DecoratedFeed;

import app.richtext.ContentItem;

import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;

import theme.ThemeUtils;

public class FeedRowViewHolder extends BaseViewHolder implements View.OnClickListener {

    private static final String TAG = FeedRowViewHolder.class.getSimpleName();

    private int viewType = 0;

    private MXAvatarImageView avatar;
    /**
     * Actor set by the latest bindHeader call. Asynchronous avatar callbacks compare their own
     * actor against it by identity, so a result that arrives after the holder has been reused for
     * another row is dropped.
     */
    private GroupMembership boundActor;
    private ImageView badge;
    private TextView subtitle;
    private TextView timeText;

    private NameAndTimeTextView nameAndTime;

    private FlexibleRichTextView contentText;

    private ItemActionListener listener;

    /**
     * Null means the content view keeps its current ellipsize mode. The value is never reset here,
     * so once applied it stays on the view for later rows.
     */
    private TextUtils.TruncateAt ellipsize;

    /**
     * Zero means the content view's own line limit is left as it is; any other value is applied on
     * each content bind.
     */
    private int maxLines;

    private FeedAdapter adapter;
    private ImageView actionIcon;
    private ProgressBar progress;

    /**
     * Built over the same item view; bindFile hands the whole DecoratedFeed to it.
     */
    public AudioItemHolder attachmentView;

    private TextView dateText;

    private ImageView typeIcon;
    private TextView summaryText;

    private TextView statusLabel;
    private ImageView statusIcon;
    private TextView titleText;

    private TextView attachmentText;
    private TextView quoteText;

    private LinearLayout attachmentContainer;

    /**
     * The row is created as clickable only when not read-only. In read-only mode the title
     * long-click and the attachment container click are not wired, but title and action icon
     * clicks still reach onClick.
     */
    public FeedRowViewHolder(View itemView, ItemActionListener listener, FeedAdapter adapter, int position, int viewType, boolean isReadOnly) {
        super(itemView, !isReadOnly);
        this.listener = listener;
        this.adapter = adapter;
        nameAndTime = (NameAndTimeTextView) itemView.findViewById(IdRes.nameAndTimeView);
        avatar = (MXAvatarImageView) itemView.findViewById(IdRes.avatarView);
        badge = (ImageView) itemView.findViewById(IdRes.badgeView);
        subtitle = (TextView) itemView.findViewById(IdRes.subtitleView);
        timeText = itemView.findViewById(IdRes.timeView);
        contentText = (FlexibleRichTextView) itemView.findViewById(IdRes.contentView);
        actionIcon = (ImageView) itemView.findViewById(IdRes.actionIconView);
        progress = (ProgressBar) itemView.findViewById(IdRes.progressView);

        attachmentView = new AudioItemHolder(itemView);

        dateText = itemView.findViewById(IdRes.dateView);
        typeIcon = itemView.findViewById(IdRes.typeIconView);
        summaryText = itemView.findViewById(IdRes.summaryView);
        attachmentText = itemView.findViewById(IdRes.attachmentTextView);
        quoteText = itemView.findViewById(IdRes.quoteView);

        statusLabel = itemView.findViewById(IdRes.statusLabelView);
        statusIcon = itemView.findViewById(IdRes.statusIconView);

        titleText = itemView.findViewById(IdRes.titleView);
        // Registered regardless of read-only mode; onClick routes it to the listener's
        // onNameClick.
        if (titleText != null) {
            titleText.setOnClickListener(this);
        }
        attachmentContainer = itemView.findViewById(IdRes.attachmentContainerView);

        this.viewType = viewType;
        if (actionIcon != null) {
            actionIcon.setOnClickListener(this);
        }

        if (!isReadOnly) {
            if (titleText != null) {
                titleText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Forwards a long-press on the title to the whole row, so the row's own
                        // long-click handling runs instead of the text view's.
                        itemView.performLongClick();
                        return true;
                    }
                });
            }

            if (attachmentContainer != null) {
                attachmentContainer.setOnClickListener(this);
            }
        }

        if (contentText != null) {
            // The content colour is resolved from the theme once, at construction, not on each
            // bind.
            contentText.setTextColor(ThemeUtils.resolveColor(contentText, ColorRes.contentTextColor));
            contentText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onViewClick(View view) {

                }

                @Override
                public void onImageClick(ImageView imageView) {
                    // The image's tag holds its link as a string; an empty or absent tag opens
                    // nothing.
                    String clickableUrl = (String) imageView.getTag();
                    if (!TextUtils.isEmpty(clickableUrl)) {
                        URL url = null;
                        try {
                            url = new URL(clickableUrl);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        UiUtils.openUrl(ApplicationDelegate.getContext(), url);
                    }
                }

                @Override
                public void onContentItemClick(ContentItem contentItem) {

                }

                @Override
                public boolean onViewLongClick(View view) {
                    // Rich-text long-presses are forwarded to the row, the same as the plain
                    // long-click listener below.
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onTextClick(View view) {

                }

            });

            contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
        }
    }

    /**
     * Viewtype == 103
     */
    private void bindFile(DecoratedFeed item) {
        // Header first, then the attachment holder renders the file part of the item.
        bindHeader(item.getFeed());
        if (attachmentView != null) {
            attachmentView.bind(item);
        }
    }

    /**
     * Opens the feed's session recording URL through openUrlCheckingMov. A null feed or a null URL
     * only logs an error and opens nothing.
     */
    private void playMeetingRecording(Feed binderFeed) {
        if (binderFeed != null) {
            String recordUrl = binderFeed.getSessionRecordingUrl();
            if (recordUrl != null) {
                Log.d(TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
                UiUtils.openUrlCheckingMov(ApplicationDelegate.getContext(),
                        recordUrl);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, binderFeed is null");
        }
    }

    /**
     * viewType == 104, 106
     */
    private void bindStatus(Feed feed) {
        // Also binds the header, so callers do not need to call bindHeader separately.
        bindHeader(feed);

        ReferenceEntry entity = null;
        // Only feed types 606, 1206 and 1231 carry a referenced item; for any other type entity
        // stays null, the title text is cleared and the item is treated as not
        // deleted.
        if (feed.getType() == 606) {
            //Todo reference
            entity = feed.getTodoReference();
        } else if (feed.getType() == 1206) {
            entity = feed.getSignatureReference();
        } else if (feed.getType() == 1231) {
            entity = feed.getTransactionReference();
        }

        // Defaults to false, so rows without a referenced item get the normal title colour and a
        // hidden status label.
        boolean isDeleted = false;
        if (titleText != null) {
            // Cleared first because the holder is reused; without this, a row whose reference has
            // no title would show the previous row's title.
            titleText.setText("");
        }
        if (entity != null) {
            //bind title text and check whether the referenced item is deleted
            isDeleted = entity.isDeleted();
            String title = PageListUtils.getFirstPageText(entity);
            // An empty first-page text leaves the title cleared.
            if (titleText != null && !TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }
        }

        // A feed that isServerFeed reports true for shows the status icon and hides the spinner;
        // any other feed shows the spinner instead.
        if (feed.isServerFeed()) {
            if (statusIcon != null) {
                statusIcon.setVisibility(View.VISIBLE);
            }
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

        } else {
            if (statusIcon != null) {
                statusIcon.setVisibility(View.GONE);
            }
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        // Chooses the status label's visibility and the title colour together, so both are reset
        // on every bind of this layout.
        if (isDeleted) {
            if (statusLabel != null) {
                statusLabel.setVisibility(View.VISIBLE);
            }
            titleText.setTextColor(ThemeUtils.resolveColor(titleText, ColorRes.deletedTextColor));
        } else {
            if (statusLabel != null) {
                statusLabel.setVisibility(View.GONE);
            }
            titleText.setTextColor(ThemeUtils.resolveColor(titleText, ColorRes.defaultTextColor));
            // On Android 10 (API 29) and later, this stops the system from recolouring the title
            // in dark mode. The flag is set only in this branch and is never turned back on here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                titleText.setForceDarkAllowed(false);
            }
        }
    }

    /**
     * viewType == 102, 103, 104, 106
     */
    private void bindHeader(Feed feed) {
        // boundActor is assigned before any asynchronous load starts, so callbacks from earlier
        // binds no longer match it.
        GroupMembership user = feed.getActor();
        boundActor = user;
        String imgPath = null;
        if (user != null) {
            imgPath = AvatarUtil.getAvatarName(user);
        }

        if (badge != null) {
            // The badge is shown only when MeetPolicy.canJoinMeet allows it for this actor, and
            // hidden otherwise.
            badge.setVisibility(MeetPolicy.canJoinMeet(user) ? View.VISIBLE : View.GONE);
        }

        if (avatar != null) {
            // An actor with no avatar name is loaded asynchronously. Otherwise the path, which is
            // null when there is no actor, is shown at once with the actor's initials.
            if (TextUtils.isEmpty(imgPath) && user != null) {
                final GroupMembership self = user;
                AvatarUtil.loadAvatar(user, new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String arg0, String imgPath) {
                        // The callback may arrive after this holder has been recycled for another
                        // row, so it writes only while the same actor is still bound.
                        if (boundActor == self) {
                            avatar.showAvatarImage(imgPath, ActorNameUtils.getAvatarInitials(self));
                        }
                    }

                    @Override
                    public void onLongProperty(String arg0, long arg1, long arg2) {

                    }

                    @Override
                    public void onIntProperty(String arg0, int arg1, String arg2) {
                        // The integer callback shows initials with an empty image path in place of
                        // a picture.
                        if (boundActor == self) {
                            avatar.showAvatarImage("", ActorNameUtils.getAvatarInitials(self));
                        }
                    }
                });
            } else {
                avatar.showAvatarImage(imgPath, ActorNameUtils.getAvatarInitials(user));
            }
        }

        if (subtitle != null) {
            // The subtitle uses the same fallback name that bind passes to nameAndTime.
            String feedName = StatusMessages.getFallbackName(feed);
            subtitle.setText(feedName);
        }
    }

    /**
     * viewType == 106
     */
    private void bindSummary(Feed feed) {
        // A null feed returns before any view is touched, so the views keep the previous row's
        // content.
        if (feed == null) {
            return;
        }
        String message = FeedUtil.getFeedMessage(feed);
        if (summaryText != null) {
            summaryText.setText(message);
        }
        // bindStatus runs after the summary text is set and also binds the header and status
        // views.
        bindStatus(feed);
    }

    /**
     * Formats with DateTimeUtils.formatTimeOrDate, the same formatter bind uses for nameAndTime.
     */
    private void bindTime(long time) {
        if (timeText != null) {
            timeText.setText(DateTimeUtils.formatTimeOrDate(time));
        }
    }

    /**
     * viewType == 109
     */
    private void bindRichContent(Feed feed) {
        // Date, then content text with the shared line and ellipsize settings, then for type 1200
        // the optional quote.
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }

        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }

            String content = FeedUtil.getFeedMessage(feed);
            // A null or empty message is set as "" so the content view is always given a string.
            if (TextUtils.isEmpty(content)) {
                content = "";
            }
            contentText.setText(content);
        }

        if (feed.getType() == 1200) {
            SignDocument document = feed.getFeedSignatureFile();
            // A missing document or request shows no quote;
            // status 40 with at least one signee is the only case that shows the request message
            // in quotes.
            if (document != null && document.getStatus2() == 40
                    && document.getSignees() != null && !document.getSignees().isEmpty()) {
                SignatureRequest request = feed.getFeedSignatureSignee();
                String sigReqMessage = request != null ? request.getMessage() : null;

                if (quoteText != null && !TextUtils.isEmpty(sigReqMessage)) {
                    quoteText.setVisibility(View.VISIBLE);
                    // Wraps the message in curly quotes; for example, the message Please sign is
                    // shown as “Please sign”. The quote view was hidden at the start of bind, so
                    // only this path makes it visible.
                    quoteText.setText(String.format("“%s”", sigReqMessage));
                }
            }
        }
    }

    /**
     * viewType == 110
     */
    private void bindPlainContent(Feed feed) {
        // Same steps as bindRichContent, without the empty-message check and without the signature
        // quote.
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }

        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }

            String content = FeedUtil.getFeedMessage(feed);
            contentText.setText(content);
        }
    }

    /**
     * viewType == 105
     */
    private void bindTypeIcon(Feed feed) {
        // resId 0 means no icon for this type; the image view is then cleared.
        int resId = 0;
        // Starts as true, but every case except 240/270, 800/802, 801 and 803 to 806 turns it off.
        // For example, type 805 gets icFeed805 tinted with the default text colour, while type 104
        // gets icFeed104 untinted.
        boolean applyTint = true;
        switch (feed.getType()) {
            case 104:
            case 262:
            case 611:
                resId = DrawableResources.icFeed104;
                applyTint = false;
                break;
            case 230:
            case 271:
                resId = DrawableResources.icFeed230;
                applyTint = false;
                break;
            case 240:
            case 270:
                resId = DrawableResources.icFeed240;
                break;
            case 606:
            case 1206:
            case 1231:
                resId = DrawableResources.icFeedActionItem;
                applyTint = false;
                break;
            case 800:
            case 802:
                resId = DrawableResources.icFeed800;
                break;
            case 801:
                resId = DrawableResources.icFeed801;
                break;
            case 803:
                resId = DrawableResources.icFeed803;
                break;
            case 804:
                resId = DrawableResources.icFeedMeetRecording;
                break;
            case 805:
                resId = DrawableResources.icFeed805;
                break;
            case 806:
                resId = DrawableResources.icFeed806;
                break;
            default:
                applyTint = false;
                break;
        }

        if (typeIcon != null) {
            // A resId of 0 clears any image left from a previous row.
            typeIcon.setImageResource(resId);
            // A tint set for an earlier row is cleared for untinted types.
            if (applyTint) {
                typeIcon.setColorFilter(ThemeUtils.resolveColor(typeIcon, ColorRes.defaultTextColor));
            } else {
                typeIcon.clearColorFilter();
            }
        }
    }

    /**
     * viewType == 105
     */
    private void bindAttachmentItem(Feed feed) {
        // Sets the type icon, then applies the type-specific changes, then the summary message.
        // The early returns skip the summary step.
        if (feed == null) {
            return;
        }
        bindTypeIcon(feed);

        int type = feed.getType();
        if (type == 610) {
            if (summaryText != null) {
                // Type 610 shows its summary in the highlight colour.
                summaryText.setTextColor(ThemeUtils.resolveColor(summaryText, ColorRes.highlightTextColor));
            }
        } else if (type == 1200) {
            SignDocument document = feed.getFeedSignatureFile();
            if (document == null) {
                // A signature feed without a document returns here, before the summary message is
                // set.
                return;
            }

            if (document.getStatus2() == 40) {
                SignatureRequest request = feed.getFeedSignatureSignee();
                // bind hides attachmentText before calling this method, so it stays hidden unless
                // there is a request with a non-empty message.
                if (attachmentText != null && request != null) {
                    String sigReqMessage = request.getMessage();
                    if (!TextUtils.isEmpty(sigReqMessage)) {
                        // The request message is put into the requestMessageFormat string resource
                        // before it is shown.
                        attachmentText.setText(ApplicationDelegate.getFormattedString(StringRes.requestMessageFormat, sigReqMessage));
                        attachmentText.setVisibility(View.VISIBLE);
                    } else {
                        attachmentText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (type == 804) {
            // bind hides the container and tags it with the item before calling this method, so
            // for type 804 it becomes visible and a click plays the recording.
            if (attachmentContainer != null) {
                attachmentContainer.setVisibility(View.VISIBLE);
            }
        }

        String message = FeedUtil.getFeedMessage(feed);
        if (summaryText != null) {
            summaryText.setText(message);
        }
    }

    /**
     * viewType == 102
     */
    private void bindEditableContent(Feed feed, MessageEntity chatMessage) {
        // Binds the header, then content taken from the chat message title instead of the feed
        // message. Nothing is set when there is no chat message or no content view.
        bindHeader(feed);

        if (contentText != null && chatMessage != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }

            String content = BinderUtil.getTitle(chatMessage);
            if (chatMessage.isModified()) {
                // A modified message gets this fixed marker appended before the text is passed to
                // the rich-text view.
                content += "~!@#_EDIT_TAG_~!@#";
            }
            contentText.setText(content);
        }
    }

    /**
     * viewType == 108
     */
    private void bindTextContent(Feed feed) {
        // Same as bindPlainContent: date, then the feed message with the shared line and ellipsize
        // settings.
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }

        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }

            String content = FeedUtil.getFeedMessage(feed);
            contentText.setText(content);
        }
    }

    /**
     * viewType == 107
     */
    private void bindCompactContent(Feed feed) {
        // Differs from the other content binders only in taking its text from
        // FeedUtil.getTransactionContent.
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }

        if (contentText != null) {
            if (maxLines != 0) {
                contentText.setMaxLines(maxLines);
            }

            if (ellipsize != null) {
                contentText.setEllipsize(ellipsize);
            }

            String content = FeedUtil.getTransactionContent(feed);
            contentText.setText(content);
        }
    }

    @Override
    public void bind(int i) {
        // The title tag is set before the null-feed check, so onClick can still recover the item
        // when the row has no feed.
        DecoratedFeed item = adapter.getItem(i);
        if (titleText != null) {
            titleText.setTag(item);
        }

        Feed feed = item.getFeed();
        // With no feed, time, name and layout-specific views keep the previous row's values.
        if (feed == null) {
            return;
        }

        bindTime(feed.getTimestamp());

        if (nameAndTime != null) {
            String feedName = StatusMessages.getFallbackName(feed);
            nameAndTime.setNameAndTime(feedName, DateTimeUtils.formatTimeOrDate(feed.getTimestamp()));
        }

        if (quoteText != null) {
            // Hidden on every bind; only bindRichContent makes it visible again.
            quoteText.setVisibility(View.GONE);
        }

        // The layout type is recomputed from the feed on each bind. A type outside 102 to 110 gets
        // only the time and name set above.
        int viewType = FeedAdapter.getViewType(feed);

        switch (viewType) {
            case 102:
                MessageEntity chatMessage = StatusMessages.getDetail(feed);
                bindEditableContent(feed, chatMessage);
                break;
            case 103:
                bindFile(item);
                break;
            case 104:
                bindStatus(feed);
                break;
            case 105:
                // Resets the views that bindAttachmentItem may show, and tags the container so
                // onClick can find the feed to play.
                if (attachmentContainer != null) {
                    attachmentContainer.setVisibility(View.GONE);
                    attachmentContainer.setTag(item);
                }
                if (attachmentText != null) {
                    attachmentText.setVisibility(View.GONE);
                }
                bindAttachmentItem(feed);
                break;
            case 106:
                bindSummary(feed);
                break;
            case 107:
                bindCompactContent(feed);
                break;
            case 108:
                bindTextContent(feed);
                break;
            case 109:
                bindRichContent(feed);
                break;
            case 110:
                bindPlainContent(feed);
                break;
        }
    }

    @Override
    public void onItemClick(View iv, int i) {

    }

    @Override
    public void onClick(View view) {
        // The item is null when the clicked view's tag is not a DecoratedFeed, and that null is
        // passed on to the listener.
        final Object tag = view.getTag();
        DecoratedFeed item = null;
        if (tag instanceof DecoratedFeed) {
            item = (DecoratedFeed) tag;
        }
        int viewId = view.getId();
        if (viewId == IdRes.actionIconView) {
            if (listener != null) {
                listener.onIconClick(view, item);
            }
        } else if (viewId == IdRes.titleView) {
            if (listener != null) {
                listener.onNameClick(view, item);
            }
        } else if (viewId == IdRes.attachmentContainerView) {
            // A null item, such as an untagged container, plays nothing.
            if (item != null) {
                playMeetingRecording(item.getFeed());
            }
        }
    }

    /**
     * Takes effect at the next bind. Null leaves the content view's mode unchanged.
     */
    public void setEllipsizeMode(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
    }

    /**
     * Takes effect at the next bind. Zero leaves the content view's line limit unchanged.
     */
    public void setMaxTextLines(int maxTextLines) {
        this.maxLines = maxTextLines;
    }

    /**
     * Receives action icon and title clicks with the row's item, which may be null.
     */
    public interface ItemActionListener {
        void onIconClick(View v, DecoratedFeed item);

        void onNameClick(View v, DecoratedFeed item);
    }
}
