package com.belrazo.binder.ui.chat;

import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.util.Log;
import java.util.List;

import app.actionobject.AudioMessagePlayer;
import app.ui.base.PresenterFragment;
import app.chatconfig.ChatConfig;
import controller.ChatController;
import input.InputHelper;
import input.MentionHelper;
import app.meet3.MyProfileInteractorImpl;
import app.chat.item.DecoratedFeed;
import app.model.Binder3;
import app.model.Binder4;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Document2;
import app.model.Feed;
import model.ModelObject;
import app.model.Page;
import app.model.Task;
import app.model.UserBinder;
import app.model.WorkflowTask;
import panel.ChatPanel;
import app.res.FeatureFlags;
import app.res.StringRes;
import app.sync.SessionManager;
import feature.FeatureToggles;
import app.util4.BinderUtil2;
import app.util4.ChatFileUtils;
import util.FeedPermissionChecker;
import util.FeedUtil;
import util.ObjectUtil;
import app.util4.PageDrawUtils;
import app.util4.PageListUtils;
import util.PermissionUtil;
import app.util4.WorkflowUtil;

public class ChatFragment extends PresenterFragment<ChatPresenter> implements ChatView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.OnItemActionListener, View.OnTouchListener, AudioMessagePlayer.PlaybackListener, MentionHelper.MentionListener,
        InputHelper.InputListener, InputHelperView.InputHelperListener, AppSession.DialogListener {

    private ChatConfig chatStyle;
    private LinearLayout selectionLayout;
    private View dimView;
    private View headerView;
    private View footerView;
    private View emptyView;
    private FlexibleRichTextView richTextView;
    private View inputContainer;
    private MaterialButton sendButton;
    private LinearLayout actionLayout;
    private UserBinder binder;
    private EmojiconAutoMentionedTextView inputEditField;
    private ChatController chatController;
    ListView chatListView;
    private Handler uiHandler;
    private String binderId;
    private DecoratedFeed pendingItem;
    private TextView recordingMessageTextView;
    private LinearLayout bottomLayout;
    private ChatPanel chatPanel;
    private TextView titleTextView;
    private RelativeLayout bannerLayout;
    private TextView recordingDurationTextView;
    private boolean autoScroll;
    private ImageView iconImageView;
    private AlphaAnimation fadeAnimation;
    private RelativeLayout recordingDurationLayout;
    private boolean isViewCreated;
    private Button actionButton;
    private ImageView arrowImageView;
    private ProgressBar progressBar;
    private MXBinderArchiveBanner archiveBanner;
    private View replyView;
    private int inputMode = 2;
    private long lastRefreshTime = 0L;
    private Binder3 pendingFile = null;
    private boolean isLoadingMore = false;
    private boolean isKeyboardShown = false;

    /**
     * Builds and shows the long-press popup for one chat row. The menu items depend on the row's
     * item type, its feed type and the permissions in FeedPermissionChecker. Every item id is
     * handled by onMenuItemClicked. Any early return below skips popup.show(), so the user sees
     * nothing, not an empty menu.
     */
    private void showChatItemMenu(View anchor, DecoratedFeed item) {
        if (autoScroll) {
            return; // Means is auto scrolling to specific item, don't show menu
        }
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        // The listener captures this row's item, so a click is always handled against the row that
        // opened the menu, even if the list changes while it is open.
        popup.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(item, menuItem));
        Menu menu = popup.getMenu();
        // This runs before any early return, so the current selection is cleared even when no menu
        // ends up being shown.
        clearSelection();
        int type = item.getItemType();
        Feed feed = item.getFeed();
        int feedType = feed.getFeedType();
        Task pTask = feed.getTask();
        // Without a task this is false, so the pin branches below add the favorite entry rather
        // than the unfavorite one.
        boolean isProcessing = pTask != null ? pTask.isProcessing() : false;
        boolean bFavorite = feed.isFavorite();
        FeedPermissionChecker acl = new FeedPermissionChecker(feed.getBinderObject(), presenter.getUserBinder());
        // The three time-limit flags are computed once here and reused by the branches below. A
        // branch that needs a different limit reads it itself, as the page-group loops do.
        boolean canEditReminder = FeedUtil.isWithinTimeLimit(feed, BinderUtil2.getReminderTimeLimit(chatStyle));
        boolean canPin = FeedUtil.isWithinTimeLimit(feed, BinderUtil2.getPinTimeLimit(chatStyle));
        boolean canChangeState = FeedUtil.isWithinTimeLimit(feed, BinderUtil2.getStateTimeLimit(chatStyle));
        // The feature toggle is only a fallback. When a chat style is present, its own setting
        // replaces the toggle, even when the two disagree.
        boolean isMarkdownEnabled = FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_markdown);
        if (chatStyle != null) {
            isMarkdownEnabled = chatStyle.isMarkdownEnabled();
        }
        boolean showBinderOptions = canShowBinderOptions();

        // Text rows. With markdown disabled this returns before show(), so text rows get no menu
        // at all.
        if (type == 1) {
            if (!isMarkdownEnabled)
                return;
            // The resend and pin entries only make sense for a row that still has a pending task
            // behind it.
            if (pTask != null) {
                if (acl.canResendMessage()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canPin()) {
                    if (isProcessing) {
                        // Item 116 is added while the task is processing and item 112 otherwise,
                        // so at most one of the two appears.
                        menu.add(1, 116, 0, getString(StringRes.unfavorite));
                    } else
                        menu.add(1, 112, 0, getString(StringRes.favorite));
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }

            if (acl.canCopyText()) {
                menu.add(1, 103, 0, getString(StringRes.copy));
            }

            if (acl.canDelete()) {
                menu.add(1, 100, 0, getString(StringRes.delete));
            }

            if (canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                menu.add(1, 111, 0, getString(StringRes.remind_me));
            }

            if (acl.canReference()) {
                menu.add(1, 104, 0, getString(StringRes.reference));
            }

            if (acl.canLinkTasks()) {
                menu.add(1, 147, 0, getString(StringRes.link_to_tasks));
            }

            if (acl.canLinkFiles()) {
                menu.add(1, 148, 0, getString(StringRes.link_to_files));
            }

            if (acl.canEditNote()) {
                menu.add(1, 143, 0, getString(TextUtils.isEmpty(feed.getMessage().getNote()) ? StringRes.add_note : StringRes.edit_note));
            }

            if (acl.canTagUsers(feed.getMessage())) {
                menu.add(1, 144, 0, getString(StringRes.tag_users));
            }

            if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                menu.add(1, 101, 0, getString(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_share_link) ? StringRes.share_link : StringRes.copy_link));
            }

            // Reply is added last on purpose, so it stays at the bottom for every row type that
            // allows it.
            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 0) {
            // Type 0 shares the markdown gate with type 1 but offers a smaller set. Its link entry
            // uses id 105, not 101.
            if (!isMarkdownEnabled)
                return;
            if (pTask != null) {
                if (acl.canResendMessage()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canPin()) {
                    if (isProcessing) {
                        menu.add(1, 116, 0, getString(StringRes.unfavorite));
                    } else
                        menu.add(1, 112, 0, getString(StringRes.favorite));
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }

            if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                menu.add(1, 105, 0, getString(FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_share_link) ? StringRes.share_link : StringRes.copy_link));
            }

            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 24) {
            // Lock state comes from the feed's target. A locked target hides delete and remind but
            // still allows favorite and copy-link.
            boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
            if (feedType == 102) {
                // For feed type 102 the favorite entry is suppressed when the task status is 80.
                if (acl.canFavorite() && pTask.getStatus() != 80) {
                    menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                }
                if (!isLocked && acl.canDelete()) {
                    menu.add(1, 100, 0, getString(StringRes.delete));
                }
                if (!isLocked && canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                    menu.add(1, 121, 0, getString(StringRes.remind_me));
                }
                if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                    menu.add(1, 119, 0, getString(StringRes.copy_link));
                }
            } else if (feedType == 260) {
                // A pending row has no entries in this branch, but it still falls through to the
                // reply check after the feed-type chain.
                if (!item.isPending()) {
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }
                    if (!isLocked && acl.canDelete()) {
                        menu.add(1, 100, 0, getString(StringRes.delete));
                    }
                    if (!isLocked && canEditReminder && FeedUtil.supportsReminder(feed) && acl.canAddReminder()) {
                        menu.add(1, 121, 0, getString(StringRes.remind_me));
                    }
                    if (canPin && FeedUtil.supportsLink(feed) && acl.canCopyLink()) {
                        menu.add(1, 124, 0, getString(StringRes.copy_link));
                    }
                }
            } else if (feedType == 1206) {
                Binder4 page = feed.getPageGroup();
                // A deleted page group gets no menu at all, not even reply.
                if (page.isDeleted())
                    return;

                if (acl.canCopy()) {
                    menu.add(1, 154, 0, getString(StringRes.copy));
                }

                if (acl.canShare()) {
                    menu.add(1, 155, 0, getString(StringRes.share));
                }

                if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                    menu.add(1, 156, 0, getString(StringRes.save));
                }

                // The link is offered only while every attached file is still within the time limit
                boolean allWithinLimit = true;
                List<BinderEntity> pageEntities = page.getEntities();
                // The cutoff here is the state time limit, not the pin limit that canPin uses, so
                // page-group links expire on a different rule from single-feed links.
                long cutoffTime = BinderUtil2.getStateTimeLimit(chatStyle);
                if (pageEntities != null) {
                    for (BinderEntity pageEntity : pageEntities) {
                        Binder3 attachEntity = null;
                        // An entity may be a file itself or a page that wraps a file. Any other
                        // kind is passed on as null to the time check.
                        if (pageEntity instanceof Binder3) {
                            attachEntity = (Binder3) pageEntity;
                        } else if (pageEntity instanceof Page) {
                            attachEntity = ((Page) pageEntity).getFile();
                        }
                        if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                            allWithinLimit = false;
                            break;
                        }
                    }
                }

                if (allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                    menu.add(1, 157, 0, getString(StringRes.copy_link));
                }
            } else if (feedType == 1231) {
                // Same rules as the page-group branch above, applied to the audio page group, with
                // item ids 158 to 161.
                Binder4 page = feed.getAudioPageGroup();
                if (page.isDeleted())
                    return;

                if (acl.canCopy()) {
                    menu.add(1, 158, 0, getString(StringRes.copy));
                }

                if (acl.canShare()) {
                    menu.add(1, 159, 0, getString(StringRes.share));
                }

                if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                    menu.add(1, 160, 0, getString(StringRes.save));
                }

                // The link is offered only while every attached file is still within the time limit
                boolean allWithinLimit = true;
                List<BinderEntity> pageEntities = page.getEntities();
                long cutoffTime = BinderUtil2.getStateTimeLimit(chatStyle);
                if (pageEntities != null) {
                    for (BinderEntity pageEntity : pageEntities) {
                        Binder3 attachEntity = null;
                        if (pageEntity instanceof Binder3) {
                            attachEntity = (Binder3) pageEntity;
                        } else if (pageEntity instanceof Page) {
                            attachEntity = ((Page) pageEntity).getFile();
                        }
                        if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                            allWithinLimit = false;
                            break;
                        }
                    }
                }

                if (allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                    menu.add(1, 161, 0, getString(StringRes.copy_link));
                }
            }
            // Every type-24 feed reaches this reply check, including the pending 260 case that
            // added nothing else.
            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));

        } else if (type == 11) {
            // Pending workflow rows get no entries and no reply.
            if (!item.isPending()) {
                WorkflowTask todo = feed.getWorkflowTask();
                if (todo != null) {
                    if (acl.canResend()) {
                        menu.add(1, 138, 0, getString(StringRes.resend));
                    }
                    boolean canEdit = false;
                    boolean hasTodoPage = todo.getPage() != null;
                    // A to-do with an attached page never offers edit or reminder from this menu.
                    if (canEditTodo(todo) && hasTodoPage == false) {
                        menu.add(1, 151, 0, StringRes.edit);
                        canEdit = true;
                    }

                    // Editing covers the reminder, so item 152 is only offered when edit (151) was
                    // not added. Its label depends on whether a reminder time is already set
                    // (greater than 0).
                    if (canEditTodoRemind(todo) && hasTodoPage == false && !canEdit) {
                        if (todo.getReminderTime() > 0) {
                            menu.add(1, 152, 0, StringRes.edit_reminder);
                        } else {
                            menu.add(1, 152, 0, StringRes.add_reminder);
                        }
                    }
                    if ((feedType == 600 || feedType == 601 || feedType == 604) && acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }

                    if (!todo.isCancelled() && acl.canCopy()) {
                        menu.add(1, 107, 0, getString(StringRes.copy));
                    }

                    if (acl.canEditNote() && (feedType == 600 || feedType == 604)) {
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(todo.getNote()) ? StringRes.add_note : StringRes.edit_note));
                    }

                    // Copy-link for a to-do needs the to-do link toggle and canCopyTodoLink.
                    // Either an active to-do or the general copy-link permission satisfies the
                    // first clause.
                    if ((!todo.isCancelled() || acl.canCopyLink()) && FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_todo_link) && acl.canCopyTodoLink(todo)) {
                        menu.add(1, 108, 0, getString(StringRes.copy_link));
                    }

                    if ((feedType == 600 || feedType == 601 || feedType == 604) && !feed.isReplyDisabled())
                        menu.add(1, 141, 0, getString(StringRes.reply));
                }
            }
        } else if (type != 8 && type != 5 && type != 10 && type != 7 && type != 12 && type != 28) {
            if (type == 9) {
                if (feed.isDeleted())
                    return;

                if (pTask != null && acl.canResend()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                // Feed type 804 never gets a share entry. It is logged instead, yet type 804 is
                // the only one in this branch that can get reply.
                if (feed.getFeedType() == 804) {
                    Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else if (acl.canShareMeetFile()) {
                    menu.add(1, 113, 0, getString(StringRes.share));
                }

                UserBinder userBinder = feed.getUserBinder();
                boolean isDisabledUserMeet = BinderUtil2.isPrivateReplyAllowed(userBinder);
                boolean isDisabledChats = SessionManager.getInstance().getOrgManager().getOrg().isPrivateChatEnabled();
                // The remind entry needs all four checks to hold. Both flags are used exactly as
                // their calls return them.
                if (BinderUtil2.isMeetBinder(userBinder) &&
                        acl.canAddReminder() && isDisabledUserMeet && isDisabledChats) {
                    menu.add(1, 118, 0, getString(StringRes.remind_me));
                }

                if (!feed.isReplyDisabled() && feedType == 804) {
                    menu.add(1, 141, 0, getString(StringRes.reply));
                }
            } else if (type == 22) {
                Document2 sign = feed.getSignFile();
                // A signature row without a sign file gets no menu.
                if (sign == null)
                    return;

                int status = sign.getStatus();
                // Status 40 is not in the set checked below, so the two resend entries can never
                // both be added for one row.
                if (status == 40 && pTask != null && acl.canResendSignature()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }

                // Statuses 0 and 20 always pass this check. Status 30 passes only for the current
                // user's own feed.
                if (status == 0 || status == 20 || (status == 30 && feed.isMyFeed())) {
                    if (pTask != null) {
                        if (acl.canResendSignature()) {
                            menu.add(1, 102, 0, getString(StringRes.resend));
                        }
                        if (acl.canPin()) {
                            if (isProcessing) {
                                menu.add(1, 116, 0, getString(StringRes.unfavorite));
                            } else
                                menu.add(1, 112, 0, getString(StringRes.favorite));
                        }
                    }

                    // Status 0 is excluded from favorite even inside this branch.
                    if (status != 0 && acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }

                    Document2 signCopy = feed.getRelatedSignFile();
                    boolean isIOS = binder.getBinder().isIOS();
                    // Edit needs an unarchived binder, binder options shown, an unlocked related
                    // file, the platform-specific edit check, and the binder owner or an admin
                    // user.
                    if (!binder.isArchived() && canShowBinderOptions() && !signCopy.isLocked() && PermissionUtil.canEditSignFile(isIOS, signCopy)
                            && (binder.isOwner() || SessionManager.getInstance().getCurrentUser().isAdmin())) {
                        menu.add(1, 163, 0, StringRes.edit);
                    }

                    if (acl.canEditNote() && (feed.isMyFeed() || status == 20)) {
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(signCopy.getNote()) ? StringRes.add_note : StringRes.edit_note));
                    }

                    // Copy-link is allowed at status 20 even when binder options are hidden.
                    // Otherwise it needs showBinderOptions.
                    if (!binder.isArchived() && ChatFileUtils.isSignFileLinkSupported(signCopy) && acl.canCopySignLink() && (status == 20 || showBinderOptions)) {
                        menu.add(1, 135, 0, getString(StringRes.copy_link));
                    }
                }

                if ((status == 20 || status == 30) && !feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else if (type == 15) {
                if (acl.canResend()) {
                    menu.add(1, 102, 0, getString(StringRes.resend));
                }
                if (acl.canFavorite()) {
                    menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                }
                // The reminder entry reads the lock state of the task target, so it needs a task,
                // and the task must not be locked.
                if (pTask != null && !ObjectUtil.isLocked((ModelObject) pTask.getTarget()) && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                    menu.add(1, 122, 0, getString(StringRes.remind_me));
                }
                if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                    menu.add(1, 134, 0, getString(StringRes.copy_link));
                }
                if (!feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else if (type == 2) {
                if (!item.isPending()) {
                    boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
                    }
                    if (!isLocked && acl.canDelete()) {
                        menu.add(1, 100, 0, getString(StringRes.delete));
                    }
                    if (!isLocked && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                        menu.add(1, 123, 0, getString(StringRes.remind_me));
                    }
                    if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                        menu.add(1, 124, 0, getString(StringRes.copy_link));
                    }
                    if (!feed.isReplyDisabled())
                        menu.add(1, 141, 0, getString(StringRes.reply));
                }
            } else if (type == 25) {
                if (!item.isPending()) {
                    if (acl.canFavorite()) {
                        menu.add(1, 110, 0, getString(item.getFeed().isFavorite() ? StringRes.unfavorite : StringRes.favorite));
                    }
                    // Inside type 25, feed type 605 is handled as a single item. Every other feed
                    // type is handled as a page group tied to a workflow task.
                    if (feed.getFeedType() == 605) {
                        boolean isLocked = ObjectUtil.isLocked(FeedUtil.getTarget(feed));
                        if (!isLocked && acl.canDelete()) {
                            menu.add(1, 100, 0, getString(StringRes.delete));
                        }
                        if (!isLocked && FeedUtil.supportsReminder(feed) && acl.canAddReminder() && canEditReminder) {
                            menu.add(1, 125, 0, getString(StringRes.remind_me));
                        }
                        if (FeedUtil.supportsLink(feed) && acl.canCopyLink() && canPin) {
                            menu.add(1, 126, 0, getString(StringRes.copy_link));
                        }
                        if (!feed.isReplyDisabled())
                            menu.add(1, 141, 0, getString(StringRes.reply));
                    } else {
                        Binder4 page = feed.getNewPageGroup();
                        if (page.isDeleted())
                            return;

                        if (acl.canCopy()) {
                            menu.add(1, 128, 0, getString(StringRes.copy));
                        }

                        if (acl.canShare()) {
                            menu.add(1, 130, 0, getString(StringRes.share));
                        }

                        if (PageListUtils.isSaveSupported(page) && acl.canSave()) {
                            menu.add(1, 132, 0, getString(StringRes.save));
                        }

                        // The link is offered only while every attached file is still within the time limit
                        boolean allWithinLimit = true;
                        List<BinderEntity> pageEntities = page.getEntities();
                        long cutoffTime = BinderUtil2.getStateTimeLimit(chatStyle);
                        if (pageEntities != null) {
                            for (BinderEntity pageEntity : pageEntities) {
                                Binder3 attachEntity = null;
                                if (pageEntity instanceof Binder3) {
                                    attachEntity = (Binder3) pageEntity;
                                } else if (pageEntity instanceof Page) {
                                    attachEntity = ((Page) pageEntity).getFile();
                                }
                                if (!ChatFileUtils.isWithinTimeLimit(attachEntity, cutoffTime)) {
                                    allWithinLimit = false;
                                    break;
                                }
                            }
                        }

                        // Besides the per-file time check, the link is hidden once the workflow
                        // task is cancelled.
                        if (!feed.getWorkflowTask().isCancelled() && allWithinLimit && PageListUtils.isLinkSupported(page) && acl.canCopyLink()) {
                            menu.add(1, 127, 0, getString(StringRes.copy_link));
                        }
                        if (!feed.isReplyDisabled())
                            menu.add(1, 141, 0, getString(StringRes.reply));
                    }
                }
            } else if (type != 29 && type != 32) {
                if (type == 6 && !feed.isReplyDisabled())
                    menu.add(1, 141, 0, getString(StringRes.reply));
            } else {
                BinderTransaction transaction = feed.getTransaction();
                if (acl.canResend()) {
                    menu.add(1, 102, 0, StringRes.resend);
                }

                // The reminder label depends on whether the transaction already has a reminder
                // time greater than 0.
                if (acl.canSetReminder(transaction)) {
                    if (transaction.getReminderTime() > 0) {
                        menu.add(1, 165, 0, StringRes.edit_reminder);
                    } else {
                        menu.add(1, 165, 0, StringRes.add_reminder);
                    }
                }

                // A null transaction or one of type 0 takes the reduced else branch, which offers
                // only reply and note.
                if (transaction != null && transaction.getType() != 0) {
                    boolean isIOS = binder.getBinder().isIOS();
                    if (canShowBinderOptions() && WorkflowUtil.isEditable(transaction)) {
                        menu.add(1, 162, 0, StringRes.edit);
                    }

                    if (acl.canEditNote()) {
                        menu.add(1, 143, 0, !TextUtils.isEmpty(feed.getTransaction().getNote()) ? StringRes.edit_note : StringRes.add_note);
                    }

                    // Copy-link needs a transaction that has no result yet and is still active.
                    // Restricted transactions also need binder options to be shown.
                    if (transaction.getResult() == null && (!transaction.isRestricted() || showBinderOptions)
                            && PermissionUtil.canCopyTransactionLink(isIOS, transaction) && transaction.isActive()) {
                        menu.add(1, 146, 0, StringRes.copy_link);
                    }
                    // Among transactions, only feed type 1220 offers reply.
                    if (feed.getFeedType() == 1220 && !feed.isReplyDisabled()) {
                        menu.add(1, 141, 0, StringRes.reply);
                    }
                } else {
                    if (feed.getFeedType() == 1220 && !feed.isReplyDisabled()) {
                        menu.add(1, 141, 0, StringRes.reply);
                    }

                    if (acl.canEditNote()) {
                        BinderTransaction noteTransaction = feed.getTransaction();
                        // The transaction is checked for null again here, because this branch is
                        // also reached when it is null.
                        menu.add(1, 143, 0, noteTransaction != null && !TextUtils.isEmpty(noteTransaction.getNote()) ? StringRes.edit_note : StringRes.add_note);
                    }
                }
            }
        } else {
            // file items
            if (!feed.hasFile())
                return;

            boolean isLinkType = PageDrawUtils.isLink(feed.getPage());
            boolean isWhiteBoardType = PageDrawUtils.isWhiteboard(feed.getPage());

            // Local-only items skip the download, send, resend and pin entries. The remaining
            // entries are still checked below.
            if (!item.isLocalOnly()) {
                Page fileEntity = feed.getPage();
                if (showBinderOptions && isLinkType && PageDrawUtils.canDownload(fileEntity)) {
                    menu.add(1, 164, 0, getString(StringRes.download));
                }

                if (showBinderOptions && isLinkType && MyProfileInteractorImpl.getInstance().getCurrentUser().isSendEnabled()) {
                    menu.add(1, 142, 0, getString(StringRes.send));
                }

                if (pTask != null) {
                    // Resend for a file with no page is only allowed when the
                    // resend-non-preview-file toggle is on.
                    boolean isNonPreviewFile = (feed.getPage() == null) ? true : false;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", type, isNonPreviewFile);
                    if ((FeatureToggles.getInstance().isEnabled(FeatureFlags.enable_resend_non_preview_file) || !isNonPreviewFile) && acl.canResend()) {
                        menu.add(1, 102, 0, getString(StringRes.resend));
                    }
                    if (acl.canPin()) {
                        if (isProcessing) {
                            menu.add(1, 116, 0, getString(StringRes.unfavorite));
                        } else
                            menu.add(1, 112, 0, getString(StringRes.favorite));
                    }
                }
            }

            if (acl.canFavorite()) {
                menu.add(1, 110, 0, getString(bFavorite ? StringRes.unfavorite : StringRes.favorite));
            }
            // Only the first page decides recording status. A feed with no pages passes null to
            // isRecording.
            Page fe = null;
            if (feed.getPages().size() > 0) {
                fe = (Page) feed.getPages().get(0);
            }
            if (PageDrawUtils.isRecording(fe) && acl.canViewRecording()) {
                menu.add(1, 115, 0, getString(StringRes.view_recording));
            }
            // Type 7 is the only file-branch type that can offer delete.
            if (type == 7 && acl.canDelete()) {
                menu.add(1, 100, 0, getString(StringRes.delete));
            }
            if (acl.canEditRecording()) {
                menu.add(1, 140, 0, getString(StringRes.edit_recording));
            }
            if (acl.canCopy()) {
                menu.add(1, 117, 0, getString(StringRes.copy));
            }
            if (acl.canShare()) {
                menu.add(1, 113, 0, getString(StringRes.share));
            }
            // Link and whiteboard pages cannot be referenced or linked to tasks or files.
            if (acl.canReference() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 139, 0, getString(StringRes.reference));
            }

            if (acl.canLinkTasks() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 149, 0, getString(StringRes.link_to_tasks));
            }

            if (acl.canLinkFiles() && !isLinkType && !isWhiteBoardType) {
                menu.add(1, 150, 0, getString(StringRes.link_to_files));
            }

            // Recordings get view-recording instead of save.
            if (!PageDrawUtils.isRecording(fe) && acl.canSave()) {
                menu.add(1, 114, 0, getString(StringRes.save));
            }

            if (acl.canEditNote()) {
                menu.add(1, 143, 0, getString(TextUtils.isEmpty(feed.getFile().getNote()) ? StringRes.add_note : StringRes.edit_note));
            }

            // The file link uses the state time limit through canChangeState, not the pin limit.
            if (canChangeState && ChatFileUtils.isFileLinkSupported(feed.getFile()) && acl.canCopyFileLink()) {
                menu.add(1, 136, 0, getString(StringRes.copy_link));
            }

            if (!feed.isReplyDisabled())
                menu.add(1, 141, 0, getString(StringRes.reply));
        }
        popup.show();
    }

}
