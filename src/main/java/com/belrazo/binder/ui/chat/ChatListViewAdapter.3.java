package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.ui.base.BaseListAdapter;
import androidx.appcompat.widget.AppCompatImageView;
import app.chat.item.DecoratedFeed;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;
import feature.FeatureToggles;
import java.util.HashMap;
import java.util.List;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Base;
import app.model.Binder3;
import app.model.Binder4;
import app.model.BinderEntity;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import app.model.WorkflowTask;
import app.res.ColorRes;
import app.res.ColorRes2;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BitmapUtils;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;

/**
 * List adapter for chat feed rows. Each bind method fills only the views its row layout provides,
 * so most view fields are null-checked before use; a colour field left at 0 means "keep the
 * layout's colour" and is never applied.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements
    View.OnClickListener, View.OnLongClickListener {
    private ColorFilter grayFilter;
    private ColorFilter accentFilter;
    private GroupMembership currentMember;

    private BinderEntity currentSelection;

    private Bitmap cachedBitmap;
    private BitmapDrawable cachedDrawable;

    private int ownTextColor = 0;
    private int leftPadding = 0;
    private int ownAccentColor = 0;
    private int otherTextColor = 0;
    private int bubbleMinWidth = 0;
    private int otherAccentColor = 0;
    private int timeTextColor = 0;
    /**
     * Keyed by a string; the shown code never reads or writes it.
     */
    HashMap<String, AsyncTask> loadingTasks = new HashMap<>();
    private boolean busy = false;
    private int currentIndex = 0;
    private Context mContext;
    private ColorFilter tintFilter;
    protected ChatListCallback callback;
    private List<Boolean> selectionStates;


    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Colours the name, date, preview and status views from restricted or non-restricted values.
     * The restricted branch takes its text colour from leftPadding and the other branch from
     * bubbleMinWidth, not from the text colour fields. A value of 0 leaves the view's colour
     * unchanged. Returns early when item or vh is null.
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

        // Called even when messageText is null, so applyTextColor has to accept a null view.
        applyTextColor(item, vh.messageText);
    }

    /**
     * Shows the formatted feed time only when the flag for this position in selectionStates is
     * true, otherwise hides the view. A position at or beyond the list size leaves the view
     * untouched, so a recycled row keeps its previous state.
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
     * Looks up the shared row views once per inflated row. Click and long-click both go to this
     * adapter, so onClick and onLongClick have to tell the avatar and page image apart by the view
     * passed in.
     */
    private void findViews(ViewHolder holder, View convertView) {
        holder.warningIcon = convertView.findViewById(IdRes.warningIcon);
        holder.uploadProgress = convertView.findViewById(IdRes.uploadProgress);
        holder.contentContainer = convertView.findViewById(IdRes.contentContainer);
        holder.senderAvatar = convertView.findViewById(IdRes.senderAvatar);
        if (holder.senderAvatar != null) {
            // Sets a border of width 2 on the avatar, using the avatarBorder colour.
            holder.senderAvatar.setBorderColor(2, getContext().getResources().getColor(ColorRes2.avatarBorder));
            holder.senderAvatar.setOnClickListener(this);
            holder.senderAvatar.setOnLongClickListener(this);
        }
        holder.locationText = convertView.findViewById(IdRes.locationText);
        holder.nameTimeText = convertView.findViewById(IdRes.nameTimeText);
        holder.pageImage = convertView.findViewById(IdRes.pageImage);
        if (holder.pageImage != null) {
            holder.pageImage.setOnClickListener(this);
        }
        holder.checkIcon = convertView.findViewById(IdRes.checkIcon);
    }

    private void bindName(ViewHolder vh, DecoratedFeed item, Context context) {
        if (vh.titleText != null) {
            if (item != null) {
                vh.titleText.setText(StatusMessages.getSourceName(item.getFeed()));
            }
        }
    }

    /**
     * Builds the due-date line: a "due" prefix, then " [ICONTAG] " and the to-do or flow name. The
     * tag text is replaced by an icon span, the prefix is greyed, and a completed name is struck
     * through. Type 610 reads the activity to-do. Other types read the flow and, when there is
     * none, show the prefix alone.
     */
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
            // nameLength counts only the name, not the " [ICONTAG] " lead. The strikethrough then
            // covers only the name, for example the last 5 characters for "Draft".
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

        // The deadline goes through formatFileSize, not a date formatter.
        String messageText = mContext.getString(StringRes.duePrefixFormat, AndroidUtils.formatFileSize(deadline));

        messageText += name;

        SpannableString feedDesc = new SpannableString(messageText);
        if (type != null) {
            // The span starts at the first "[ICONTAG]" in the whole string, so it must not appear
            // in the prefix text. Otherwise the icon lands in the wrong place.
            feedDesc.setSpan(getIconSpan(item, type), messageText.indexOf("[ICONTAG]"), messageText.indexOf("[ICONTAG]") + "[ICONTAG]".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Greys everything before the name part. With an empty name (no to-do and no flow) the
        // whole string is greyed.
        feedDesc.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeColor(mContext, ColorRes.secondaryTextColor, 0)), 0, messageText.length() - name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (completed) {
            feedDesc.setSpan(new StrikethroughSpan(), messageText.length() - nameLength, messageText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (holder.timeText != null) {
            holder.timeText.setMaxLines(2);
            holder.timeText.setText(feedDesc);
        }
    }

    /**
     * Binds a workflow task row. It first hides every optional part, because rows are recycled and
     * a reused view may still show parts from another item, then shows only what this task needs.
     * Does nothing further when the feed has no task.
     */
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
            vh.subjectText.setText(mContext.getString(StringRes.workflowSubject));
            if (vh.titleText != null) {
                vh.titleText.setText(workflowTask.getName());
            }

            String description = workflowTask.getDescription();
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
            List<Binder4> references = workflowTask.getTodoReferences();
            // With no references the thumbnail, footer, count and overlay are hidden. Otherwise
            // only the first file of the first reference is previewed.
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
                    if (fileOrPage instanceof Binder3) {
                        Binder3 file = (Binder3) fileOrPage;
                        page = file.getFirstPage();
                        fileName = file.getName();
                    } else if (fileOrPage instanceof Page) {
                        page = (Page) fileOrPage;
                        fileName = page.getName();
                    }
                    // With no stored name, a web page (page type 60) shows the URL's host and
                    // other pages show a type label. page is dereferenced here, so fileOrPage must
                    // be a Binder3 or a Page.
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
                // The badge counts the extra references beyond the first. For example, 4
                // references show "+3". Above 10 it shows "9+", but exactly 10 still shows "+9".
                int files_count = references.size();
                if (files_count > 1) {
                    vh.countText.setVisibility(View.VISIBLE);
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
                // A task assigned to the host shows the assignee label instead of a progress ring.
                // The label view carries the item as its tag, presumably for the click handler.
                if (workflowTask.getAssignee() != null && workflowTask.getAssignee().isHost()) {
                    if (vh.signerText != null) {
                        vh.signerText.setVisibility(View.VISIBLE);
                        vh.signerText.setTag(item);
                        vh.signerText.setText(mContext.getString(StringRes.assigneeLabel));
                    }
                } else {
                    vh.transactionProgress.setVisibility(View.VISIBLE);
                    vh.flagIcon.setVisibility(View.GONE);
                    vh.highlightView.setVisibility(View.VISIBLE);
                    // A single-step ring at 0 of 1, drawn from the top (-90 degrees), with the
                    // matching "0/1" counter.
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
                // The due date stays hidden when it is unset (0 or less) or the task is completed.
                // Its text is still refreshed whenever a date exists.
                vh.quoteText.setVisibility(dueDate <= 0 || workflowTask.isCompleted() ? View.GONE : View.VISIBLE);
            }
            if (dueDate > 0) {
                if (vh.quoteText != null) {
                    vh.quoteText.setTextColor(ThemeUtils.getViewColor(vh.quoteText, ColorRes.secondaryTextColor));
                    vh.quoteText.setText(DateTimeUtils.formatLastSeen(mContext, dueDate,
                        workflowTask.isCompleted()));
                }
            }
        }
    }

    /**
     * Binds the related-item text for the signature reference; nothing happens when there is none.
     */
    private void bindFirstAttachment(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        Binder4 singer = feed.getFeed().getSignatureReference();
        if (singer != null) {
            bindRelatedText(vh, singer, singer.isDeleted(), feed.isRestricted());
        }
    }

    /**
     * Same as bindFirstAttachment, but for the to-do reference.
     */
    private void bindMeetAttachment(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }
        Binder4 todo = feed.getFeed().getTodoReference();
        if (todo != null) {
            bindRelatedText(vh, todo, todo.isDeleted(), feed.isRestricted());
        }
    }

    /**
     * Applies the restricted or non-restricted text and accent colours. Icons are tinted with
     * LightingColorFilter(0xFF000000, accent): multiplying by black drops the original RGB, so
     * each icon becomes a flat accent colour.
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
                // Every child of rootContainer is cast to ViewGroup, so only ViewGroups may be
                // added there.
                ViewGroup child = (ViewGroup) vh.rootContainer.getChildAt(i);
                AppCompatImageView icon = child.findViewById(IdRes.itemIcon);
                if (icon != null) {
                    icon.setColorFilter(new LightingColorFilter(0xFF000000, mAccentColor));
                }
            }
        }
    }

    private void bindNewMarker(ViewHolder viewHolder, DecoratedFeed feed) {
        if (viewHolder.warningIcon != null) {
            // the "!" marker is never shown for own feeds or feeds of type 10
            if (feed.isRestricted() || (feed.getType() == 10)) {
                viewHolder.warningIcon.setVisibility(View.GONE);
                return;
            }

            GroupMembership actor = feed.getFeed().getActor2();
            // Shows the marker only on the last row of a group, with the flag enabled and the
            // profile ready, when the actor's user group differs from the profile's value. Every
            // other path hides it, so a recycled row is reset.
            if (isLastInGroup(getPosition(feed)) && FeatureToggles.getInstance().isEnabled(FeatureFlags.newMarkerEnabled)
                && MyProfileInteractorImpl.getInstance().isReady()) {
                if (!actor.getUserGroupId().equals(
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
                // Cleared explicitly so a recycled row does not keep the previous item's name.
                vh.dateText.setText("");
            }
        }

        // image thumbnail
        if (vh.toolbarContainer != null) {
            vh.toolbarContainer.setVisibility(View.VISIBLE);
            // Clears any background a reused row may have set.
            vh.toolbarContainer.setBackground(null);
        }

        if (vh.editIcon != null) {
            vh.editIcon.setImageResource(DrawableResources.todoIcon);
            vh.editIcon.setVisibility(View.VISIBLE);
        }

        // Previews Text :
        if (vh.previewText != null) {
            vh.previewText.setVisibility(View.VISIBLE);
            String actorName = ActorNameUtils.getUserFallbackName(file.getMembership());
            String previewsText = ApplicationDelegate.getFormattedString(StringRes.actorPreviewFormat, actorName);
            vh.previewText.setText(previewsText);
        }

    }

    private void bindBookmarkIcon(final ViewHolder vh, DecoratedFeed feed) {
        if (feed == null) {
            return;
        }

        // The bookmark check icon is tinted with the text colour, not the accent colour.
        int mTextColor = feed.isRestricted() ? ownTextColor : otherTextColor;

        if (vh.checkIcon != null) {
            vh.checkIcon.setVisibility(feed.getFeed().isFavorite() ? View.VISIBLE : View.GONE);
            if (mTextColor != 0) {
                vh.checkIcon.setColorFilter(mTextColor);
            }
        }
    }

    /**
     * Always binds the file section. Type 605 also dispatches the message attachment and type 606
     * binds the to-do reference.
     */
    private void bindContent2(final ViewHolder vh, DecoratedFeed item, Context context) {
        WorkflowTask workflow = item.getFeed().getTodo();
        MessageEntity iceMessage = item.getFeed().getMessage();

        bindFileItem(item, vh);

        if (item.getFeed().getType() == 605) {
            dispatchAttachment(vh, item, iceMessage);
        } else if (item.getFeed().getType() == 606) {
            bindMeetAttachment(vh, item);
        }
    }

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

    /**
     * Sets the time and to-do name, then picks an activity sentence from the feed type. Views are
     * re-enabled first, because type 603 (removed) greys them and recycled rows would otherwise
     * stay greyed. Unknown types clear the text.
     */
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
        // The host is shown with the self label rather than a name.
        if (feed.getActor2().isHost()) {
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
                // A missing membership or an empty name falls back to the "no assignee" text.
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
     * Binds a web bookmark row, which must have a first page of type 60. Other cases are logged
     * and left unbound. hasAnyContent records whether a cover, title or description is shown, and
     * that decides how the URL is laid out.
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
        Binder3 binder3 = page.getFile();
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

            // editIcon is used here before its null check below, so bookmark layouts must include
            // it.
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
}
