package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import app.ui.base.BaseListAdapter;
import app.chatconfig.ChatConfig;
import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import config.BrandingConfig;
import app.chat3.ChatController;
import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.SimpleProperty;
import ezvcard.property.StructuredName;
import app.feed.message.ActionFactories;
import app.feed.message.FeedItemType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import app.kit.ApplicationDelegate;
import app.model.Binder3;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Document2;
import model.FeedItem;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.Page;
import model.PositionComment;
import app.model.Resource;
import app.model.SignatureRequest;
import app.model.Task;
import model.TodoItem;
import app.model.UserProfile;
import app.model.WorkflowStep;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import app.util4.BinderUtil2;
import app.util4.DateFormatter;
import app.util4.StatusMessages;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed>
        implements View.OnClickListener, View.OnLongClickListener {

    public static final Pattern BELRAZO_LINK_PATTERN =
            Pattern.compile(String.format("%s://\\S*", "belrazo"));

    private GroupMembership currentMember;
    private BinderEntity currentSelection;
    private Bitmap bitmap;
    private Bitmap secondaryBitmap;
    private BitmapDrawable fileDrawable;
    private BitmapDrawable fileDrawable2;
    private BitmapDrawable audioDrawable;
    private BitmapDrawable outgoingStatusIcon;
    private BitmapDrawable transactionIcon;
    private int ownTextColor = 0;
    private int ownAccentColor = 0;
    private int selfLinkColor = 0;
    private int avatarMargin = 0;
    private int otherTextColor = 0;
    private int otherAccentColor = 0;
    private int timeTextColor = 0;
    private boolean chatDisabled = false;
    private int currentUnitCount = 0;
    private Handler handler = new Handler();
    private Context context;
    private List<Boolean> selectionStates;
    protected ChatController chatController;
    private ChatConfig chatConfig;

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    /**
     * Binds a media bubble: tap handling and name first, then the preview, upload state, deferred
     * badge and download progress.
     */
    private void bindMedia(ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
        onItemTap(holder, itemObj);
        bindName(holder, itemObj, context);

        ImageView previewImage = holder.previewImage;
        if (previewImage != null) {
            // Deferred items hide the preview and show the badge and download progress instead;
            // these three visibilities must stay in step.
            previewImage.setVisibility(itemObj.isDeferred() ? View.GONE : View.VISIBLE);
            previewImage.setTag(itemObj);
        }

        Object payload = itemObj.getPayload();
        // Only a MediaState payload switches the preview between the playing and idle audio icons;
        // any other payload leaves the image as it was.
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
            // The feed progress is truncated to int for the progress bar.
            downloadProgress.setProgress((int) itemObj.getFeed().getProgress());
        }
    }

    private void bindTagText(final ChatViewHolder holder, DecoratedFeed itemObj) {
        // Newlines are stripped from the source name so the single-line title stays on one line;
        // "[TAGICON]" is a placeholder that the icon span replaces below.
        String collabTitle = "[TAGICON] " + StatusMessages.getSourceName(itemObj.getFeed()).replaceAll("\n", "");
        String body = ApplicationDelegate.getFormattedString(StringRes.fileTagFormat, collabTitle);

        int accentColor, context_text_color;

        // Restricted items take the own-side colours, all others the other-side colours; both sets
        // default to 0 until assigned.
        if (itemObj.isRestricted()) {
            accentColor = ownAccentColor;
            context_text_color = ownTextColor;
        } else {
            accentColor = otherAccentColor;
            context_text_color = otherTextColor;
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(body);
        ImageSpan tagIcon = getIconSpan(itemObj, IconType.FILE);
        // The icon span replaces exactly the "[TAGICON]" placeholder; if the format string drops
        // the placeholder, indexOf returns -1 and setSpan throws.
        sb.setSpan(tagIcon,
                body.indexOf("[TAGICON]"),
                body.indexOf("[TAGICON]") + "[TAGICON]".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The accent colour covers everything before the source name, so the title itself keeps
        // the plain text colour. A stored colour of 0 means "unset" and falls back to the theme
        // accent.
        sb.setSpan(new ForegroundColorSpan(accentColor == 0 ? ThemeUtils.getColor(
                context, ColorRes.accentColor, 0) : accentColor), 0,
                body.length() - collabTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.titleText.setText(sb);
        holder.titleText.setTextColor(context_text_color == 0 ?
                ThemeUtils.getColor(context, ColorRes.textColor, 0) :
                context_text_color);
    }

    private void bindContent4(ChatViewHolder holder, DecoratedFeed itemObj,
                              Context context) {
        bindFlowInfo(holder, itemObj, context);
        bindItemView(holder, itemObj);
    }

    /**
     * Clears the contact views before binding, so a recycled row never shows the previous item's
     * card while the new one loads.
     */
    private void bindAttachment(ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (holder.contactNameText != null) {
            holder.contactNameText.setText("");
            holder.contactNameText.setVisibility(View.GONE);
        }

        if (holder.contactAvatar != null)
            holder.contactAvatar.setVisibility(View.GONE);

        if (holder.contactCardText != null) {
            holder.contactCardText.setTag(itemObj);
        }

        // A contact card already parsed for this item is reused; otherwise the resource content is
        // fetched and parsed asynchronously.
        if (itemObj.getContact() != null) {
            loadVCard(holder, itemObj, itemObj.getContact());

            if (holder.contactCardText != null)
                holder.contactCardText.setTag(IdRes.vcardTag, itemObj.getContact());
            return;
        }

        // the contact card is parsed once the resource content is available
        Resource resource = itemObj.getFeed().getResource();
        // The listener fills the holder later; the row may have been recycled for another item by
        // then.
        resource.updateContentPath(new ContactTaskListener(resource, itemObj, holder));
    }

    /**
     * Only message-based flows get a description; media messages show a generic label instead of
     * their text.
     */
    private void bindCommentText(final ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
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
     * Fills the contact views from a parsed vCard. A null card or any failure while reading it
     * switches the item to uiType 8 and refreshes the list, so it renders as a plain file.
     */
    final void loadVCard(ChatViewHolder holder, DecoratedFeed itemObj, VCard card) {
        if (card == null) {
            if (holder.contactNameText != null) {
                // Posted to the view so the type change and refresh run on the UI thread after the
                // current bind pass.
                holder.contactNameText.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
                        itemObj.uiType = 8;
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
            // A missing formatted name shows as an empty string; given and family default to empty
            // for the initials.
            String displayName = formattedName != null ? (String) formattedName.getValue() : "";
            StructuredName structuredName = card.getStructuredName();
            String family;
            if (structuredName != null) {
                given = structuredName.getGiven();
                family = structuredName.getFamily();
            } else {
                family = "";
            }
            List<Photo> photos = card.getPhotos();
            // Only the first photo is used; without photos the avatar shows initials only.
            if (photos != null && !photos.isEmpty()) {
                byte[] data = photos.get(0).getData();
                if (holder.contactAvatar != null) {
                    holder.contactAvatar.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setAvatarBytes(data, ActorNameUtils.getInitials(given, family));
                }
            } else {
                if (holder.contactAvatar != null) {
                    holder.contactAvatar.setVisibility(View.VISIBLE);
                    holder.contactAvatar.setAvatarPath(null, ActorNameUtils.getInitials(given, family));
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
                        itemObj.uiType = 8;
                        ChatListViewAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Inflates one resource row into the container; idx is the resource's position, passed back to
     * the email callbacks.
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
                // The share action stays visible only when branding allows it; a chat config that
                // enables sharing does not override a branding "off".
                boolean shareEnabled = BrandingConfig.getInstance().isResourceShareEnabled();
                ChatConfig config = chatConfig;
                if (config != null && config.isResourceShareEnabled()) {
                    if (shareEnabled && chatConfig.isResourceShareEnabled()) {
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
            // A data-set refresh follows each added row, so n resources trigger n refreshes.
            notifyDataSetChanged();
        }
    }

    /**
     * Shows a flow's base file: name, owner line and preview image. The base object may be a whole
     * binder or a single page; anything else gives an empty name and no image.
     */
    private void bindFlowInfo(ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
        if (itemObj == null) {
            return;
        }

        Task flow = itemObj.getFeed().getFlow();
        if (flow == null) {
            return;
        }

        BinderEntity repo = flow.getBaseObject();
        UserProfile owner = null;
        Binder3 binder3;
        Page page;
        String name;
        if (repo instanceof Binder3) {
            binder3 = (Binder3) repo;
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

        // The page creator is preferred; the original resource owner is used only when the page
        // gives none.
        if (owner == null && binder3 != null) {
            Resource file = binder3.getOriginalResource();
            if (file != null) {
                owner = file.getOwner();
            }
        } else if (binder3 == null) {
            Log.w("ChatListViewAdapter", "setFlowBaseFile: file not exist!");
        }

        bindDescription(holder, name, true);
        if (holder.previewText != null) {
            String title = ActorNameUtils.getFallbackName(owner);
            // The owner line is hidden when no fallback name can be built.
            holder.previewText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(title)) {
                holder.previewText.setText(ApplicationDelegate.getFormattedString(StringRes.ownerFormat, title));
            }
        }

        bindImageContent(holder, binder3, page, true);
    }

    /**
     * Binds the workflow-style card; the footnote status and subject text depend on the feed type,
     * and unknown types leave only the timestamp set.
     */
    private void bindWorkflowInfo(ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
        FeedItem feedItem = itemObj.getFeed();

        if (holder.timestampText != null) {
            holder.timestampText.setText(DateFormatter.formatDateTimeLocal(feedItem.getTimestamp()));
        }

        int feedType = itemObj.getFeedType();
        String status = "";
        switch (feedType) {
            case 604: {
                TodoItem todo = feedItem.getTodo();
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
                        holder.subjectText.setText(todo.getTitle());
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
                // Only the first activity step's assignee is named; no steps give an empty
                // assignee that is not the host.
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
                    // Types 10, 20 and 75 show a participant summary; 30, 50 and 77 name the
                    // assignee or "you"; any other type takes its text from the action factory.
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
                            status = ActionFactories.INSTANCE.forType(type).create(this.context, feedItem).getText();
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
                        String name = BinderUtil2.getConversationTitle(feedItem);
                        if (!TextUtils.isEmpty(name)) {
                            holder.subjectText.setText(name);
                        } else {
                            holder.subjectText.setText("");
                        }

                        holder.subjectText.setEnabled(true);
                    }

                    // 1310, 1320 and 1321 differ only in the footnote string.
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
                // The acting member must be present here; the host is shown as "you".
                if (actor.isHost()) {
                    name = context.getString(StringRes.actorYou);
                } else {
                    name = ActorNameUtils.getFallbackName(actor);
                }

                WorkflowStep workflowStep = feedItem.getWorkflowStep();
                String stepName;
                boolean enabled = true;
                boolean showStepName;
                if (TextUtils.equals(feedItem.getWorkflowUpdateAction(), "DELETE_STEP")) {
                    int count = feedItem.getDeletedWorkflowStepsCount();
                    // Deleting several steps shows a count and hides the step name; deleting one
                    // keeps the name but shows it disabled.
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
                    // Deleted steps always leave the subject and icon disabled.
                    enabled = false;
                } else {
                    if (TextUtils.equals(feedItem.getWorkflowUpdateAction(), "ADD_STEP")) {
                        int type = feedItem.getWorkflowStep().getType();
                        switch (type) {
                            case 60:
                                status = ApplicationDelegate.getFormattedString(StringRes.stepAddedType60, name);
                                break;
                            // Type 74 reuses the type 60 wording.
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
                                        .create(this.context, feedItem).getText();
                                break;
                        }
                        // The step title is preferred, with the step name as fallback when the
                        // title is empty.
                        stepName = workflowStep.getTitle();
                        if (TextUtils.isEmpty(stepName)) {
                            stepName = workflowStep.getName();
                        }
                    } else {
                        TextUtils.equals(feedItem.getWorkflowUpdateAction(), "UPDATE_STEP");
                        // Other update actions show a blank subject that stays visible.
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
                Document2 document2 = feedItem.getFeedSignatureFile();
                Document2 signer = feedItem.getOriginalSignatureFile();

                if (holder.subjectText != null) {
                    if (document2 != null) {
                        holder.subjectText.setText(signer.getName());
                    }

                    holder.subjectText.setEnabled(true);
                }

                if (holder.subjectIcon != null) {
                    holder.subjectIcon.setEnabled(true);
                }

                if (document2 != null) {
                    // Ordered signing names only the first signee; otherwise "you" is used
                    // whenever the host is among the signees, else the first signee.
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
                            // The count excludes the named signer, e.g. four signers give the
                            // named one plus 3.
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
     * Shows a position comment's text and its page; a deleted or missing page only logs.
     */
    private void bindCommentInfo(ChatViewHolder holder, DecoratedFeed itemObj, Context context) {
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
     * Rebuilds the resource rows: old views are recycled first so rows do not pile up when the
     * holder is reused.
     */
    private void bindResourceViews(DecoratedFeed itemObj, ChatViewHolder holder) {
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
                    // Only the first separator is made visible, and only when at least one
                    // resource exists.
                    separators[0].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Decodes an icon for use in a span and widens its bounds by 3dp so text after it is not
     * flush; zero or negative sizes give zero bounds.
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
        // Right gravity keeps the bitmap at the right edge of the widened bounds.
        drawable.setGravity(Gravity.RIGHT);
        return drawable;
    }
}
