package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.TransactionProgressView.ProgressState;
import com.belrazo.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.ui.base.BaseListAdapter;
import app.cards.view.CardViewFactory;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.model.BinderTransaction.Step;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import model.PositionComment;
import res.AttrRes;
import app.res.ColorRes;
import res.DimenRes;
import app.res.DrawableResources;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.BinderUtil;
import app.util4.DateFormatter;
import app.util4.ImageLoadUtil;
import app.util4.LinkPreviewUtil;
import app.util4.LinkPreviewUtil.Preview;
import app.util4.StatusMessages;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Matches the custom scheme followed by "://" and then any run of non-whitespace characters,
     * so a deep link ends at the first space or line break.
     */
    public static final Pattern DEEP_LINK_PATTERN = Pattern.compile(String.format("%s://\\S*", "examplechat"));

    /**
     * Builds the spannable message text used by bindMessageText.
     */
    protected ChatItemFormatter chatListener;
    private BitmapDrawable avatarDrawable;
    private BitmapDrawable iconDrawable;
    private BitmapDrawable badgeDrawable;
    private BitmapDrawable defaultAvatarDrawable;
    private BitmapDrawable transactionIcon;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileDrawable2;
    private Context context;
    private Bitmap bitmap;

    private int ownTextColor = 0;
    private int leftPadding = 0;
    private int ownAccentColor = 0;
    private int otherTextColor = 0;
    private int bubbleMinWidth = 0;
    private int highlightColor = 0;

    private List<Boolean> selectionStates;
    /**
     * Background tasks kept by a string key, so a second task under the same key replaces the
     * first entry in the map.
     */
    HashMap<String, AsyncTask> pendingTasks = new HashMap<>();
    private ChatConfig cardHolder;

    private int dividerSpacing = 0;
    private Handler handler = new Handler();

    private void bindBasicInfo(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeader(holder, item, context);
        bindPreviewText(holder, item);
    }

    private void bindMessageText(ViewHolder holder, DecoratedFeed item, Context context) {
        // Feeds of type 610 show their first attachment in place of formatted text.
        if (item.getFeed().getType() == 610) {
            bindFirstAttachment(holder, item);
            return;
        }
        SpannableStringBuilder builder = chatListener.buildSpannableMessage(context, item);
        if (holder.timeText != null) {
            // Max lines is reset because a recycled view may carry a lower limit from an earlier
            // item.
            holder.timeText.setMaxLines(Integer.MAX_VALUE);
            holder.timeText.setText(builder);
            // LinkMovementMethod makes the clickable spans in the built text respond to taps.
            holder.timeText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void bindAmountInfo(ViewHolder holder, DecoratedFeed item, Context context) {
        bindHeader(holder, item, context);
        bindItemView(holder, item);
    }

    /**
     * bind the process state layout
     */
    private void bindProgressState(ViewHolder holder, DecoratedFeed item, Context context) {
        Feed feed = item.getFeed();
        // A visible placeholder feed switches its item to type 28. The change and the refresh are
        // posted to the progress view, so they run after the current bind returns rather than
        // inside it. The rest of the binding is skipped because the item will be bound again as
        // the new type.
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

        // Enabled items hide the upload spinner. Others keep it visible while they are pending.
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
        bindAvatar(holder, item, context);
        bindFeedState(holder, feed);
    }

    /**
     * bind Attachment layout
     */
    private void bindAttachmentView(ViewHolder holder, DecoratedFeed item, Context context) {
        bindMedia(holder, item, context);
        Feed feed = item.getFeed();
        BinderTransaction transaction = feed.getTransaction();
        // Only transaction feeds get the card, progress and due-date bindings. A feed without a
        // transaction gets just the media.
        if (transaction != null) {
            //content
            String content = transaction.getContent();
            // Non-empty content renders as a card in the footer and uses step-based progress.
            // Without content the title is shown in the body and request-style progress is used.
            if (!TextUtils.isEmpty(content)) {
                bindTransactionProgress(holder, item);
                holder.bodyText.setVisibility(View.GONE);
                // The spacing is set on the factory before createFeedView, so it applies to the
                // card built next.
                CardViewFactory.setDividerSpacing(dividerSpacing);
                View cardView = CardViewFactory.createFeedView(context, content, true, null);
                // Old cards are removed first, so a recycled footer never holds more than one
                // card.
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
            int action = transaction.getStatus();
            long expDate = transaction.getExpirationDate();
            if (holder.quoteText != null) {
                // The due date shows only when an expiration is set and the status is below 30.
                holder.quoteText.setVisibility((expDate > 0 && action < 30) ? View.VISIBLE : View.GONE);
            }
            if (expDate > 0 && holder.quoteText != null) {
                holder.quoteText.setText(ApplicationDelegate.formatString(StringRes.due_date_format,
                        DateFormatter.formatDateTimeWith(expDate, false)));
            }
        }
    }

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
        // Sent info is skipped for a page of type 60 unless that page has a thumbnail.
        if (page != null && (page.getPageType() != 60 || page.hasThumbnail())) {
            bindSentInfo(holder, item, true);
        }
        bindDescription(holder, StatusMessages.getSourceName(item.getFeed()), true);
        //quote layout
        bindQuote(holder, item, quote);
    }

    private void bindTransactionProgress(ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        BinderTransaction trans = feed.getTransaction();
        int transactionStatus = trans.getStatus();
        BinderTransaction.DisplayStatus displayStatus = trans.getDisplayStatus();
        String linkText;
        String extraText;
        // A display status from the transaction takes over from the step ring. Status 50 shows as
        // canceled. Statuses 30 and 40 show a flag icon. Any other status draws the step-progress
        // ring.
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
                List<Step> list = trans.getStepGroups();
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
                        if (resumeMin == Integer.MIN_VALUE) {
                            resumeMin = step.getOrderNumber();
                        } else {
                            // resumeIdx counts from 1 and is always set once resumeMin is set, so
                            // the minus one is a valid list index.
                            int status2 = list.get(resumeIdx - 1).getStatus();
                            if (status2 != 20 && status2 != 30 && status2 != 40) {
                                continue;
                            }
                            resumeMin = step.getOrderNumber();
                        }
                        resumeIdx = idx;
                    }
                }

                ProgressState progressState;
                // No open step means done. Open steps with no host step mean disabled. Otherwise
                // the transaction is in progress.
                if (activeMin == Integer.MIN_VALUE) {
                    progressState = ProgressState.DONE;
                } else if (resumeMin == Integer.MIN_VALUE) {
                    progressState = ProgressState.DISABLE;
                } else {
                    progressState = ProgressState.PROGRESS;
                }

                // count is the number of steps whose status is not 0, 10 or 50. progressNum2
                // counts open steps ordered before the host's step. For example, with open steps
                // at orders 1, 2 and 3 and the host at 3, progressNum2 is 2.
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
                // When no step is open, every step is treated as finished and the count is
                // replaced by the list size.
                int progressNum = (activeMin == Integer.MIN_VALUE) ? list.size() : count;

                if (resumeMin == Integer.MIN_VALUE) {
                    // Without a host step the label is a fraction; for example, 2 of 5 steps past
                    // the open states gives "2/5".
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
                            // For type 30, when the active step is the second in the list, the
                            // button reads "continue" instead of "take action".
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
                // The ring fills to the list size when nothing is open, otherwise to count. For
                // example, count 2 of 5 fills two fifths.
                holder.transactionProgress.setProgressNum(activeMin == Integer.MIN_VALUE ? (float) list.size() : count);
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
        // A null text leaves the view as it is; it is not cleared.
        if (linkText != null && holder.linkText != null) {
            holder.linkText.setText(linkText);
        }
        if (extraText != null && holder.extraText != null) {
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText(extraText);
        }
    }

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

        holder.timeLabel.setVisibility(View.VISIBLE);
        holder.timeLabel.setTag(item);

        showPositionPreview(holder, page, comment);

        // Page Title
        String title = BinderUtil.getTitle(comment);
        if (holder.messageText != null) {
            holder.messageText.setTag(item);
            holder.messageText.setVisibility(View.VISIBLE);
            if (comment.isEdited()) {
                // The suffix is appended to the title text to flag the comment as edited.
                holder.messageText.setText(title + "~!@#_EDIT_TAG_~!@#");
            } else {
                holder.messageText.setText(title);
            }
        }
    }

    private void bindRequestProgress(ViewHolder holder, DecoratedFeed item) {
        Feed feed = item.getFeed();
        BinderTransaction trans = feed.getTransaction();
        int transactionStatus = trans.getStatus();

        String linkText;
        String extraText;
        // Statuses of 30 and above are final. 30 means completed, 40 voided and 50 canceled, each
        // shown with a flag icon instead of the ring.
        if (transactionStatus >= 30) {
            BinderTransaction.DisplayStatus displayStatus = trans.getDisplayStatus();
            if (displayStatus != null) {
                // transactionStatus is used without a null check throughout this method, so every
                // layout bound here must contain it.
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
            List<Step> list = trans.getStepGroups();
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
                    // Only whether a latest log exists matters; its contents are not read.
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

            ProgressState progressState;
            if (activeMin == Integer.MIN_VALUE) {
                progressState = ProgressState.DONE;
            } else if (resumeMin == Integer.MIN_VALUE) {
                progressState = ProgressState.DISABLE;
            } else {
                progressState = ProgressState.PROGRESS;
            }

            // progressNum2 counts steps without logs that come before the host's step. It feeds
            // the "steps ahead" label.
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

            if (activeMin == Integer.MIN_VALUE) {
                linkText = ApplicationDelegate.getString(StringRes.request_completed);
                extraText = ApplicationDelegate.getString(StringRes.request_completed_detail);
            } else if (resumeMin == Integer.MIN_VALUE) {
                linkText = ApplicationDelegate.getString(StringRes.request_in_progress);
                // Remaining steps is list size minus logged steps. For example, 5 steps with 3
                // logged gives 2.
                extraText = ApplicationDelegate.formatString(StringRes.remaining_steps_format, list.size() - count);
            } else if (resumeMin == activeMin) {
                // resumeIdx counts from 1, so one is subtracted to get the host step's list index.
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
            holder.transactionProgress.setProgressNum(activeMin == Integer.MIN_VALUE ? (float) list.size() : count);
            holder.transactionProgress.setStartAngle(-90f);
            holder.transactionProgress.setStatus(progressState);
        }
        // An empty or null text leaves the current label unchanged.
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

    private void applyTextColor(DecoratedFeed item, View view) {
        if (item == null || view == null) {
            return;
        }
        // Restricted items use the own text color, others use the other color. A color of 0 means
        // unset and keeps the view's current color.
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

    private void bindLinkPreview(ViewHolder holder, final MessageEntity message, final DecoratedFeed item) {
        int status = LinkPreviewUtil.getCacheStatus(message);
        // Status 4 hides the preview. For host messages the body width is put back to
        // wrap_content, undoing the fixed preview width set below.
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
        // No cached preview leaves the container exactly as it was.
        if (preview == null) {
            return;
        }
        // Host messages widen the body to the preview width so the bubble lines up with the
        // preview card.
        if (message.getActor().isHost()) {
            if (holder.bodyText != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyText.getLayoutParams();
                params.width = ApplicationDelegate.getDimensionPixelSize(DimenRes.link_preview_width);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.bodyText.setLayoutParams(params);
            }
        }
        holder.linkContainer.setVisibility(View.VISIBLE);
        // A tap opens the preview URL. A malformed URL is only logged, and nothing opens.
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
        // Status 1 is loading. It shows the host as a placeholder title and binds again after 10
        // seconds. This repeats until the cache leaves the loading state.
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
                    ChatListViewAdapter.this.bindLinkPreview(holder, message, item);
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
            // Without an image URL, the no-image layout replaces the image container.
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
        // The dark colors are applied only in dark mode on Android Q and above. The cast requires
        // the container background to be a GradientDrawable. Text colors set here override the
        // theme colors set above.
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

}
