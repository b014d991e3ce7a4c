package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import app.ui.base.BaseListAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.util.Log;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import java.util.ArrayList;
import java.util.List;
import app.kit.ApplicationDelegate;
import app.model.Binder3;
import model.Board;
import app.model.Document2;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import model.PositionComment;
import app.model.SignatureRequest;
import app.model.Task;
import app.model.UserProfile;
import app.res.ColorRes;
import app.res.DimenIds;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.PluralRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import app.util4.BinderUtil2;
import app.util4.BitmapUtils;
import app.util4.DateFormatter;
import app.util4.DateTimeUtils;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;
import app.util4.StatusMessages;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements
        View.OnClickListener, View.OnLongClickListener {

    protected ChatItemFormatter chatListener;
    private Context context;

    private int ownTextColor = 0, leftPadding = 0;
    private int otherTextColor = 0, bubbleMinWidth = 0;
    private int rightPadding = 0;
    private int iconSize = 0;
    private int iconMargin = 0;
    private int failedCount = 0;
    private int timeTextColor = 0;
    private int highlightColor = 0;
    private Handler handler = new Handler();
    private BitmapDrawable defaultAvatarDrawable;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable ownTransactionIcon;

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindImageContent(ViewHolder holder, Binder3 binder, Page page,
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
            // An empty error tag marks the preview as having no failed load. The page-type-60 path
            // below sets it the same way.
            holder.pagePreview.setTag(IdRes.iv_error, "");

            if (holder.imageCaption != null) {
                holder.imageCaption.setVisibility(View.GONE);
            }
            return;
        }

        // Type 60 with no content shows an "add content" icon at wrap size and skips the preview
        // load. The visibility of pagePreview is left unchanged on this path.
        if (page.getType() == 60 && !page.hasContent()) {
            ViewGroup.LayoutParams layoutParam = holder.imageContainer.getLayoutParams();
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
        // Rotations of 90 or 270 swap the page's width and height so the placeholder matches the
        // displayed orientation.
        if ((page.getRotation() % 180) == 0) {
            width = (int) page.getWidth();
            height = (int) page.getHeight();
        } else {
            width = (int) page.getHeight();
            height = (int) page.getWidth();
        }
        // A page with no size scales to 0. The default dimensions then apply so the container
        // never collapses.
        float scale = BitmapUtils.getScale(width, height);
        width = (int) (width * scale);
        height = (int) (height * scale);
        if (width == 0 || height == 0) {
            width = context.getResources().getDimensionPixelSize(
                    DimenIds.default_rc_width);
            height = context.getResources().getDimensionPixelSize(
                    DimenIds.default_rc_height);
        }

        // Each side is raised to at least rc_min_width. Only the container is clamped: the
        // placeholder and thumbnail keep the unclamped size.
        if (holder.imageContainer != null) {
            int rcMinWidth = context.getResources().getDimensionPixelSize(DimenIds.rc_min_width);
            ViewGroup.LayoutParams layoutParam = holder.imageContainer.getLayoutParams();
            layoutParam.width = (width < rcMinWidth) ? rcMinWidth : width;
            layoutParam.height = (height < rcMinWidth) ? rcMinWidth : height;
            holder.imageContainer.setLayoutParams(layoutParam);
        }

        Drawable drawable = PageDrawUtils.createPlaceholder(width, height);
        if (loadOriginalImage && page.isImagePage()) {
            // files over 2 MB wait for a manual download
            if (AndroidUtils.canLoadLargeImages() || page.isDownloaded()
                    || page.getFile() == null || page.getFile().getSize() <= 2097152L) {
                if (holder.downloadButton != null) {
                    holder.downloadButton.setVisibility(View.GONE);
                }
                PageDrawUtils.loadOriginal(page, holder.pagePreview, drawable);
            } else {
                if (holder.downloadButton != null) {
                    // The download button carries the page and the target view in tags so its
                    // click handler can load the image into this row later.
                    holder.downloadButton.setVisibility(View.VISIBLE);
                    holder.downloadButton.setTag(IdRes.rc_download_info, page);
                    holder.downloadButton.setTag(IdRes.need_download_image_view, holder.pagePreview);
                }
            }
        } else {
            ImageLoadUtil.loadThumbnail(page, holder.pagePreview, width, height);
        }
    }

    private void setFeedPin(ViewHolder holder, DecoratedFeed feed) {
        if (holder == null || feed == null) {
            Log.e("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = " + feed);
            return;
        }

        // A feed with no board hides the pin area and returns early. The rest of the method can
        // therefore use feedBoard without checks.
        Board feedBoard = feed.getFeed().getBoard();
        if (feedBoard == null) {
            if (holder.pinContainer != null) {
                holder.pinContainer.setVisibility(View.GONE);
            }
            return;
        } else if (holder.pinContainer != null) {
            holder.pinContainer.setVisibility(View.VISIBLE);
        }

        if (holder.pinText != null) {
            holder.pinText.setText(BinderUtil2.getPinText(feed.getFeed()));
        }

        String binderName = feed.getFeed().getBoard().getName();
        if (holder.binderNameText != null) {
            // A board without a name falls back to the feed's item text.
            if (TextUtils.isEmpty(binderName)) {
                binderName = getItemText(feed);
            }
            holder.binderNameText.setText(binderName);
        }

        if (holder.binderCountText != null) {
            holder.binderCountText.setText(ApplicationDelegate.getQuantityString(PluralRes.X_BINDERS_COUNT,
                    feedBoard.getBinderCount(), feedBoard.getBinderCount()).toLowerCase());
            holder.binderCountText.setVisibility(chatListener.isCompactMode() ? View.GONE : View.VISIBLE);
        }
        if (holder.pinButton != null) {
            holder.pinButton.setText(ApplicationDelegate.getFormattedString(StringRes.PIN_TO_X_BINDER,
                    context.getString(StringRes.BINDER).toUpperCase()));
        }
        if (holder.pinButton != null) {
            // Compact mode always hides the pin button. Otherwise the pin_permission_check flag
            // chooses between the permission check and the board's own pinnable flag.
            if (chatListener.isCompactMode()) {
                holder.pinButton.setVisibility(View.GONE);
            } else if (FeatureToggles.getInstance().isEnabled(FeatureFlags.pin_permission_check)) {
                holder.pinButton.setVisibility(BinderUtil2.canPin(feedBoard) ? View.VISIBLE : View.GONE);
            } else {
                holder.pinButton.setVisibility(feedBoard.isPinnable() ? View.VISIBLE : View.GONE);
            }
        }
    }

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

    private void bindMessageText(ViewHolder holder, DecoratedFeed feed) {
        if (holder.messageText == null) {
            return;
        }

        Feed f = feed.getFeed();

        Task task = f.getTask();
        if (task != null && task.isValid()) {
            if (holder.nameAndTime != null) {
                // Task feeds widen the text to at least the name-and-time row plus 20dp so that
                // row is not clipped. Non-task feeds reset it to 0 because holders are reused.
                int minWidth = holder.nameAndTime.getRealWidth()
                        + UiUtils.dpToPx(context, 20f);
                holder.messageText.setMinWidth(minWidth);
            }

        } else {
            holder.messageText.setMinWidth(0);
        }

        MessageEntity me = f.getMessage();

        if (me != null) {
            String content = "";
            if (!TextUtils.isEmpty(me.getRichText())) {
                content = me.getRichText();
            } else {
                content = me.getText();
            }

            // The edit marker is appended to the raw text and is expected to be swapped for an
            // "edited" tag by the text view. Rich text takes precedence over plain text.
            if (me.isEdited()) {

                content += "~!@#_EDIT_TAG_~!@#";
            }
            holder.messageText.setText(content);
        } else {
            holder.messageText.setText("");
        }
        holder.messageText.setTag(feed);

        if (holder.sendingProgress != null) {
            holder.sendingProgress.setVisibility(f.isSent() ? View.GONE : View.VISIBLE);
        }

        if (me != null) {
            bindLinkPreview(holder, me, feed);
        }
    }

    private void bindDescription(ViewHolder holder, String description,
                                 boolean fromCreateNote) {
        if (holder.descriptionText != null) {
            if (!TextUtils.isEmpty(description)) {
                // Line breaks are removed so the description stays on one line. fromCreateNote is
                // not read.
                description = description.replaceAll("\n", "");
                holder.descriptionText.setText(description);
            } else {
                holder.descriptionText.setText("");
            }
        }
    }

    private void applyTextColors(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int leftColor = 0;
        int rightColor = 0;

        if (feed.isOwn()) {
            // Own and other messages read their body color from leftPadding and bubbleMinWidth. A
            // value of 0 means unset and leaves the view's current color alone.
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

    private void bindFeedSection(ViewHolder holder, DecoratedFeed decoratedFeed,
                                 Context context) {
        bindFeedHeader(holder, decoratedFeed, context);

        bindFirstAttachment(holder, decoratedFeed);
    }

    private void bindTransaction(ViewHolder holder, DecoratedFeed decoratedFeed) {

        Document2 transaction = decoratedFeed.getFeed().getTransaction();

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


        // Every optional view is hidden first so a recycled holder does not keep the sign button,
        // status or due date from an earlier transaction. Each branch below then shows only what
        // it needs.
        if (null != transaction) {
            holder.typeIcon.setImageResource(DrawableResources.ic_transaction);
            holder.typeLabel.setText(context.getString(StringRes.Secure_Transaction_Label));

            if (null != holder.titleText) {
                holder.titleText.setText(transaction.getTitle());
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

            holder.footerContainer.setVisibility(View.VISIBLE);
            holder.footerDivider.setVisibility(View.VISIBLE);
            holder.footerText.setVisibility(View.VISIBLE);
            holder.footerText.setText(transaction.getSubtitle());
            holder.footerButton.setVisibility(View.GONE);

            // Status 30 shows as expired and 40 as cancelled. Both skip the progress ring. Any
            // other status falls through to the progress or sign-button logic.
            if (transaction.getStatus() == 30) {
                holder.progressView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(DrawableResources.ic_transaction_expired);
                if (null != holder.statusContainer) {
                    holder.statusContainer.setVisibility(View.VISIBLE);
                }
                if (null != holder.statusLabel) {
                    holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Expired));
                }
            } else if (transaction.getStatus() == 40) {
                holder.progressView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(DrawableResources.ic_transaction_cancelled);
                if (null != holder.statusContainer) {
                    holder.statusContainer.setVisibility(View.VISIBLE);
                }
                if (null != holder.statusLabel) {
                    holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Cancelled));
                }
            } else {

                // The sign button replaces the progress display only when the active request
                // belongs to the current user. An active request whose getAssignee() returns null
                // would throw here.
                if (transaction.getActiveRequest() != null && transaction.getActiveRequest().getAssignee().isMyself()) {
                    if (null != holder.signButton) {
                        holder.signButton.setVisibility(View.VISIBLE);
                        holder.signButton.setTag(decoratedFeed);
                        holder.signButton.setText(context.getString(StringRes.Sign_To_Move_Forward));
                    }
                } else {
                    String mark = null;
                    int startPos = -1;
                    int endPos = -1;
                    List<SignatureRequest> requests = transaction.getRequests();

                    int finished = 0;


                    if (requests != null && !requests.isEmpty()) {
                        // Walks every request once: finished counts signed requests, startPos
                        // becomes the first unsigned index, and endPos follows the current user's
                        // requests. For the current user, endPos moves past a request only when
                        // the earlier one is already signed, so it settles on the user's first
                        // unsigned request. If all of the user's requests are signed, it ends on
                        // the last one.
                        for (int i = 0; i < requests.size(); i++) {
                            SignatureRequest request = requests.get(i);

                            if (request.isSigned()) {
                                finished += 1;
                            } else {
                                if (startPos == -1) {
                                    startPos = i;
                                }
                            }

                            //find next unsigned invitee position
                            if (request.getAssignee().isMyself()) {
                                if (endPos == -1) {
                                    endPos = i;
                                } else {
                                    if (requests.get(endPos).isSigned()) {
                                        endPos = i;
                                    }
                                }
                            }

                        }
                    }
                    if (null != holder.statusLabel) {
                        holder.statusLabel.setText(ApplicationDelegate.getString(StringRes.Status));
                    }
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.statusContainer.setVisibility(View.VISIBLE);

                    // requests is dereferenced here without the null check used above, so this
                    // path needs getRequests() to return a list. An empty list gives a maximum of
                    // 0.
                    holder.progressView.setMaxNum(requests.size());
                    holder.progressView.setProgressNum(finished);
                    holder.progressView.setStartAngle(-90f);
                    holder.progressView.setStatus(TransactionProgressView.Status.PROGRESS);

                    if (transaction.isSequential()) {
                        // Here the current user holds no request, so the label shows a plain
                        // count. Example: 2 of 5 signed gives "2/5".
                        if (endPos == -1) {
                            mark = finished + "/" + requests.size();

                        } else {
                            if (startPos == -1) {
                                mark = ApplicationDelegate.getString(StringRes.Started);
                            } else {
                                // Sequential order: the user's pending request comes after the
                                // first unsigned one, so the gap is the number of people ahead.
                                // Example: startPos 1 and endPos 4 gives "waiting for 3 others".
                                if (endPos > startPos) {
                                    mark = ApplicationDelegate.getFormattedString(StringRes.Waiting_For_X_Others, endPos - startPos);
                                } else if (endPos < startPos) {
                                    mark = ApplicationDelegate.getString(StringRes.Started);
                                } else if (endPos == startPos) {
                                    if (requests.get(endPos).isSigned()) {
                                        mark = ApplicationDelegate.getString(StringRes.Started);
                                    }
                                }
                            }
                        }
                    } else {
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

            // The due date shows only while status is below 30, so expired and cancelled
            // transactions hide it even when a date is set. The text is still refreshed whenever a
            // date exists.
            if (null != holder.dueDateText) {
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

    private void bindStatusView(ViewHolder holder, DecoratedFeed feed) {
        Task task = feed.getFeed().getTask();
        if (task != null && task.isValid()) {
            if (holder.audioContainer != null) {
                // Same widening as in bindMessageText, here with 40dp. Note that the else branch
                // does not check audioContainer for null.
                int minWidth = holder.nameAndTime.getRealWidth()
                        + UiUtils.dpToPx(
                        context, 40f);
                holder.audioContainer.setMinimumWidth(minWidth);
            }
        } else {
            holder.audioContainer.setMinimumWidth(0);
        }

        if (holder.audioHolder != null) {
            holder.audioHolder.bind(feed);
        }

    }

    private void bindNoteContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindSpannableText(holder, decoratedFeed, context);
        bindMessage(holder, decoratedFeed);
    }

    private void bindSignedContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindCommentText(holder, decoratedFeed, context);
        bindSignatureStatus(holder, decoratedFeed);
    }

    private void bindSimpleContent(ViewHolder holder, DecoratedFeed decoratedFeed, Context context) {
        bindSpannableText(holder, decoratedFeed, context);
        bindFirstAttachment(holder, decoratedFeed);
    }

    private void bindQuote(ViewHolder holder, DecoratedFeed feed, MessageEntity messageEntity) {
        if (messageEntity == null) {
            return;
        }
        // Audio quotes reuse audioHolder in quoted mode. The text branch never hides
        // quoteAudioLayout, so reused holders depend on other code to reset it.
        if (messageEntity.isAudio()) {
            if (holder.quoteAudioLayout != null) {
                holder.quoteAudioLayout.setVisibility(View.VISIBLE);
            }
            if (holder.audioHolder != null) {
                holder.audioHolder.setQuoted(true);
                holder.audioHolder.bind(feed);
            }
        } else {
            String quote = BinderUtil.getQuoteText(messageEntity);
            String textMessage = "[QUOTE]" + quote;
            SpannableStringBuilder sp = new SpannableStringBuilder(textMessage);
            // This span covers only the "[QUOTE]" prefix. The builder itself is not set on any
            // view: quoteText gets marker strings instead.
            sp.setSpan(getIconSpan(feed, IconType.QUOTE), textMessage.indexOf("[QUOTE]"), textMessage.indexOf("[QUOTE]") + "[QUOTE]".length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (holder.quoteText != null) {
                holder.quoteText.setVisibility(View.VISIBLE);
                if (messageEntity.isEdited()) {
                    // The quote and edit markers around the quote text are expected to be rendered
                    // by quoteText. The edit marker comes last so it follows the quote.
                    holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + quote + "~!@#_EDIT_TAG_~!@#");
                } else {
                    holder.quoteText.setText("~!@#_QUOTE_TAG_~!@#" + quote);
                }
            }
        }
    }

    private void bindSignInfo(ViewHolder holder, DecoratedFeed signFeed) {
        Feed feed = signFeed.getFeed();

        if (null != holder.signTimeText) {
            holder.signTimeText.setText(DateFormatter.formatTime(feed.getCreatedTime()));
        }

        Document2 signDocument = feed.getSignatureDocument();
        Document2 transaction = feed.getTransaction();
        //target sign doc can be null
        if (null != holder.signTitleText && null != signDocument) {
            holder.signTitleText.setText(transaction.getTitle());
            holder.signTitleText.setEnabled(true);
        }
        if (null != holder.signIcon) {
            holder.signIcon.setEnabled(true);
        }

        String signerName;
        if (feed.getCreator().isMyself()) {
            signerName = context.getString(StringRes.You_Capital);
        } else {
            signerName = StatusMessages.getActorName(feed);
        }
        String signInfoStr = "";
        // Feed types 1200, 1204, 1205, 1208 and 1201 each build their own sentence. Any other type
        // leaves signInfoText empty.
        switch (signFeed.getType()) {
            case 1200:
                if (signDocument == null) {
                    Log.w("ChatListViewAdapter", "setSignInfo: FEED_SIGNATURE_STATUS_UPDATE. Invalid signature file!!");
                } else {
                    // Status 0 gives the "started" text only when the action info is valid. 30
                    // uses the completed flag to choose between started and cancelled.
                    switch (signDocument.getStatus()) {
                        case 0:
                            if (feed.getActionInfo().isValid()) {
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
                            if (signDocument.getRequests() != null && !signDocument.getRequests().isEmpty()) {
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

                    // A due date of 0 means the date was removed. Otherwise today's date reads as
                    // "today" instead of a formatted date.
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

                    if (signDocument.isSequential()) {
                        // For sequential signing only the first request's assignee is named. This
                        // expects at least one request.
                        SignatureRequest signReq = signDocument.getRequests().get(0);
                        UserProfile signUser = signReq.getAssignee();
                        String username;

                        if (signUser.isMyself()) {
                            username = context.getString(StringRes.YOU_STRING);
                        } else {
                            username = ActorNameUtils.getDisplayName(signUser);
                        }

                        signInfoStr = ApplicationDelegate.getFormattedString(StringRes.TO_SIGN_TRANSACTION_SINGLE, username);

                    } else {
                        List<SignatureRequest> signReqs = signDocument.getRequests();

                        List<UserProfile> signUsers = new ArrayList<UserProfile>();
                        boolean isIncludeYou = false;
                        for (SignatureRequest signRequest : signReqs) {
                            UserProfile signUser = signRequest.getAssignee();
                            signUsers.add(signUser);
                            if (signUser.isMyself()) {
                                isIncludeYou = true;
                            }
                        }
                        UserProfile signUser1 = signUsers.get(0);
                        String userName1 = null;
                        // If the current user is among the signers, "You" leads the sentence in
                        // place of the first signer. The remaining count is the total minus one,
                        // for example 4 signers gives "You and 3 others".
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
                // Deleted transactions disable the icon and title and show the feed title, since
                // no document may remain. The other cases re-enable these views because holders
                // are recycled.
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
}
