package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import app.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import app.chat.item.DecoratedFeed;
import java.util.List;
import java.util.regex.Pattern;
import app.kit.ApplicationDelegate;
import app.feed.message.ActionFactories;
import app.feed.message.ActivityTextFactory;
import app.feed.message.IconKind;
import app.model.Binder3;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Document2;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import model.PositionComment;
import app.model.Task;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.DrawableResources;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;
import app.util4.BinderActionUtil;

/**
 * Adapter that binds chat feed items into list rows and builds the small inline icons shown in
 * front of row text. It also receives click and long-click events for those rows.
 */
public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed>

        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Selects which tag icon getIconSpan draws. Each value other than FILE keeps its own pair of
     * cached drawables, one for restricted items and one for the rest.
     */
    enum IconType {
        QUOTE, FILE, MEET, TODO, TRANSACTION;
    }

    public static final Pattern BELRAZO_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "belrazo"));

    private ColorFilter highlightFilter;
    /**
     * The color fields start at 0, and getIconSpan treats 0 as "apply no tint". An icon therefore
     * keeps whatever filter it already had until a non-zero color is set.
     */
    private int ownAccentColor = 0;
    private int ownQuoteAccentColor = 0;
    private int bubbleMinWidth = 0;
    private int quoteAccentColor = 0;
    private int timeTextColor = 0;
    private int highlightColor = 0;
    private Handler handler = new Handler();
    private Context context;
    private Bitmap bitmap;
    private BitmapDrawable quoteDrawable;
    private BitmapDrawable iconDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable defaultAvatarDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileDrawable2;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable outgoingStatusIcon;
    private BitmapDrawable transactionIcon;
    private BitmapDrawable ownTransactionIcon;

    private ColorFilter grayFilter;

    /**
     * Writes the binder's display name, with the meet icon in front of it, into dateText. It
     * returns without touching the view when the item, its flow, or a UserBinder base object is
     * missing. It also leaves dateText unchanged when the name is empty.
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
            // Newlines are removed so the name stays on one line after the icon. The placeholder
            // is always at index 0. For "Team", the text becomes "[ICONTAG] Team", the span covers
            // 0 to 9, and the following space separates the icon from the name.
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
     * Shows the page thumbnail, or a placeholder when there is none, with the comment's marker at
     * its x/y position. Deleted or null pages are only logged.
     */
    private void showPositionPreview(final ViewHolder holder, final Page page, final PositionComment comment) {
        if(page == null || page.isDeleted()) {
            Log.e("ChatListViewAdapter", "showPositionPreview: the page is invalid!");
            return;
        }

        String thumbPath = page.getThumbnailPath();
        if (TextUtils.isEmpty(thumbPath)) {
            // Both branches post the work to the preview view's message queue instead of drawing
            // it at once. Page width and height are cast to int, so fractional sizes are
            // truncated, for example 612.9 becomes 612.
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    // The placeholder is built from the page inside the posted task, at the moment
                    // it runs. A missing thumbnail path, whether null or empty, takes this route.
                    Drawable placeHolder = PageDrawUtils.createPlaceholderDrawable(page);
                    holder.commentPreview.setPreviewBitmap(AndroidUtils.drawableToBitmap(placeHolder), comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
                }
            });
        } else {
            final String path = thumbPath;
            holder.commentPreview.post(new Runnable() {
                @Override
                public void run() {
                    holder.commentPreview.setPreviewPath(path, comment.getPositionCommentIndex(), (int) page.getWidth(), (int) page.getHeight(), comment.getX(), comment.getY(), page.getRotate());
                }
            });
        }

    }

    /**
     * Binds a file row: the document name as description, a "by user" footer naming the creator,
     * and the file icon. Nothing is bound unless the flow's base object is a Document2.
     */
    private void bindFileMessage2(ViewHolder holder, DecoratedFeed item, Context context) {
        if (item == null) {
            return;
        }
        Task flow = item.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        Document2 currentDocument = null;
        BinderEntity baseObject = flow.getBaseObject();
        if ((baseObject instanceof Document2)) {
            currentDocument = (Document2) baseObject;
        }
        if (currentDocument == null) {
            return;
        }
        String documentName = currentDocument.getName();
        // An empty name skips bindDescription, so the holder keeps its previous description.
        if (!TextUtils.isEmpty(documentName)) {

            bindDescription(holder, documentName, true);

        }
        ((Binder3) baseObject).getFirstPage();
        GroupMembership uploader = currentDocument.getCreator();

        // Every holder view is checked for null because not every row layout contains every view.
        if (null != holder.footerText) {
            holder.footerText.setVisibility(View.VISIBLE);
            String name = ActorNameUtils.getFallbackName(uploader);
            holder.footerText.setText(ApplicationDelegate.getFormattedString(StringRes.byUserFormat, name));
        }

        if (null != holder.toolbarContainer) {
            holder.toolbarContainer.setVisibility(View.VISIBLE);
            // The toolbar background is cleared so the toolbar shows no background of its own.
            holder.toolbarContainer.setBackground(null);
        }

        if (null != holder.editIcon) {
            holder.editIcon.setImageResource(DrawableResources.fileMessageIcon);
            holder.editIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds an action row: the title goes into dateText and the creator into the footer.
     * Integration actions load their logo through ActivityTextFactory. Other actions use the icon
     * resource for their transaction type.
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

            // An empty title is written as "" rather than skipped, so text from an earlier binding
            // of this holder never remains.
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
     * Quotes the flow comment when there is one and otherwise the board comment. Either one may be
     * null when it reaches bindQuote.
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

    private void bindStatusText(ViewHolder holder, DecoratedFeed item) {

        BinderTransaction currentAction = item.getFeed().getTodoComment();

        Feed currentFeed = item.getFeed();

        if (null != holder.counterText) {

            if (null != currentAction)
                holder.counterText.setText(currentAction.getTitle());

            // These are re-enabled on every bind because case 1221 disables them. Without this
            // reset, a holder that last showed a 1221 row would stay disabled.
            holder.counterText.setEnabled(true);
        }

        if (null != holder.volumeIcon) {
            holder.volumeIcon.setEnabled(true);
        }

        if (null != holder.errorText) {
            // The timestamp is written for every feed type, including types the switch does not
            // handle.
            String timestamp = DateFormatter.formatDateTimeLocal(currentFeed.getTimestamp());
            holder.errorText.setText(timestamp);
        }

        switch (currentFeed.getType()) {
            // For 1221 the counter shows the feed title instead of the action title, and the
            // counter and volume controls are disabled.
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
                // Types 10, 20, 30, 50, 75 and 77 use fixed format strings with the actor name
                // inserted.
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
                    // For every flow type, a pending transaction takes precedence over step
                    // details. Step details in turn take precedence over the status value.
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
                                // Only the first step's assignee is named, even when the list
                                // contains several steps.
                                UserProfile asignee = ((BinderTransaction.Step) currentFeed.getActivityTransactionSteps().get(0)).getAssignee();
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
                                UserProfile asignee = ((BinderTransaction.Step) currentFeed.getActivityTransactionSteps().get(0)).getAssignee();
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
                                UserProfile asignee = ((BinderTransaction.Step) currentFeed.getActivityTransactionSteps().get(0)).getAssignee();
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
                            // Any flow type without a branch above takes its footnote text from
                            // the action factory.
                            holder.footnoteText.setText(ActionFactories.INSTANCE.forType(flowType).forFeedDetails(context, currentFeed).getText());
                        }
                    }
                }
                break;
            case 1225:
                if (null != currentAction) {
                    // Type 0 joins the actor, or "self", with the names from the feed into "actor
                    // names". Every other type uses the short summary format.
                    if (currentAction.getType() == 0) {
                        String from = StatusMessages.getNames(currentFeed);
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

                    // The expiry date is formatted only when it is not today. Rows that expire
                    // today use a fixed "today" string instead of a date.
                    long expireDate = currentFeed.getTransactionExpirationDate();
                    boolean isToday = DateFormatter.isToday(expireDate);
                    String expireDateStr = "";
                    if (!isToday) {
                        expireDateStr = DateTimeUtils.formatDateOrTime(expireDate, false);
                    }
                    // This chain applies the same set of types as case 1221 (10, 20, 30, 50, 75
                    // and 77). For each type it chooses between the "today" string and the
                    // formatted date, and every other type falls back to the action factory.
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


                    // Steps here come from the feed's transaction, not from
                    // getActivityTransactionSteps as in case 1222.
                    final List<BinderTransaction.Step> activityTransactionSteps = currentFeed.getTransaction().getSteps();
                    // With no steps, or an empty list, the assignee is null. The name then stays
                    // "" and isMe stays false, so the "assigned to" format receives an empty name.
                    GroupMembership assignee = (null != activityTransactionSteps) && !activityTransactionSteps.isEmpty() ? activityTransactionSteps.get(0).getAssignee() : null;
                    String asigneeName = "";
                    boolean isMe = false;

                    if (assignee != null) {
                        asigneeName = ActorNameUtils.getUserFallbackName(assignee);
                        isMe = assignee.isHost();

                    }

                    int flowType = currentAction.getType();
                    String text;
                    // Types 10, 20 and 75 ignore the assignee and use the short status summary.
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
     * Builds an ImageSpan for a tag icon, with its tint chosen from the item's row type and its
     * restricted flag.
     */
    private ImageSpan getIconSpan(DecoratedFeed item, IconType type) {

        int color = 0;
        // Row types 3, 20, 21 and 23 use the time text color. Types 2, 24 and 25 use a separate
        // quote color for QUOTE icons. All other row types share the default branch.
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

        // Icons sit on the text baseline, except quote icons, which are set to ALIGN_BOTTOM.
        int align = DynamicDrawableSpan.ALIGN_BASELINE;

        BitmapDrawable avatarDrawable = null;
        switch (type) {
            case QUOTE: {
                if (item.isRestricted()) {
                    // Icons are created once and reused for every span of the same kind and
                    // restriction state. A color filter set here therefore changes every span that
                    // already holds this drawable. Keeping separate restricted and unrestricted
                    // instances stops the two tints from overwriting each other.
                    if (iconDrawable == null) {
                        iconDrawable = createScaledIcon(DrawableResources.quoteTagIcon);
                    }
                    if (color != 0) {
                        // A LightingColorFilter with multiply set to BLACK zeroes the icon's own
                        // RGB and then adds the given color. The result is a solid tint in that
                        // color, while the icon's alpha shape is kept.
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
                Document2 signDoc = feed.getFeedSignatureFile();
                // A signature file on a type 1200 feed with status 30, not self-signed, gets a new
                // grayed icon. This icon is not cached, so it never shares a filter with the other
                // file icons.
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

        // The caller passes the result straight to setSpan.
        if (avatarDrawable == null) {
            return null;
        }

        ImageSpan span = new ImageSpan(avatarDrawable, align);
        return span;
    }

}
