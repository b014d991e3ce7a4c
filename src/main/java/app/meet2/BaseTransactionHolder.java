/*
 * Binds a transaction feed item into a card. The constructor looks up optional child views once,
 * and each bindInfo either hides the card or fills in the date, title, subtitle, description or
 * card detail, and status, then hands off to the subclass's bindSpecific. bindProgress counts
 * logged steps, draws the progress ring and participant rows, and may show the action buttons of
 * the host-assigned step. A button tap goes through handleActionButton, which either opens another
 * screen or submits through submitAction, guarded by requestInFlight. openStepDetail stores the
 * chosen step, action and view so that retrySubmit can submit them again.
 */
package app.meet2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.form.FormActivity;
import com.belrazo.binder.ui.form.FormViewType;
import com.belrazo.binder.ui.util.FeedUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;
import com.belrazo.cards.Util.CardsDef;
import com.belrazo.mepsdk.browser.BrowserActivity;

import app.actions.ActionLink;
import app.actionobject.FeedItemViewHolder;
import app.cards.view.CardViewFactory;
import app.chat3.ChatController;
import app.core.KeyValueCache;
import app.data.HttpRequest;
import app.filerequest.FileRequestUploadFilesFragment;
import app.kit.ApplicationDelegate;
import app.meet3.ResultListener;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.BinderTransaction;
import app.model.BinderTransaction.ActionLog;
import app.model.BinderTransaction.ReadAttachment;
import app.model.BinderTransaction.Step;
import app.model.BinderTransaction.StepAction;
import app.model.GroupMembership;
import app.model.Page;
import org.parceler.Parcels;
import app.process.TransactionProcessor;
import app.richtext.ContentItem;
import theme.ThemeUtils;
import com.talmelor.pestdaily.R;
import app.util4.ChatFileUtils;
import app.util4.DateFormatter;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;
import app.util4.PostActivityUtil;
import app.util6.CollectionUtils;
import app.util6.FileHelper;

import java.util.List;

/**
 * Nothing in this class calls bindProgress or bindAttachments, so a subclass that shows progress
 * or attachments has to call them itself, typically from bindSpecific.
 */
public abstract class BaseTransactionHolder extends FeedItemViewHolder<BinderTransaction> {

    /**
     * The view fields are looked up by id in the constructor and are null when the layout lacks
     * that id. Most bind methods check for null, but bindAttachments, bindProgress,
     * bindActionButtons and showProcessing use their views without checking, so layouts used with
     * those methods must contain them.
     */
    protected ViewGroup attachmentsContainer;
    protected LinearLayout itemsContainer;
    protected TextView dateView;

    private final FlexibleRichTextView descriptionView;
    protected LinearLayout stepsContainer;

    protected TextView titleView2;
    protected TextView subtitleView;
    protected FlexibleRichTextView noteView;
    protected TransactionStatusView2 statusView;
    protected TextView progressLabel;
    protected TransactionProgressView progressView;
    protected LinearLayout optionsContainer;
    protected LinearLayout buttonsContainer;
    /**
     * Receives the card detail view built from the item's card string in bindDescription,
     * replacing any previous one.
     */
    private LinearLayout fileContainer;
    protected ProcessingView processingView;
    protected TextView footerView;

    /**
     * Re-read from KeyValueCache on every bindInfo, keyed by the item's binder id, so a recycled
     * holder picks up the controller of its current binder.
     */
    protected ChatController chatController;

    /**
     * handleActionButton sets this to true just before submitting and drops further submitting
     * taps while it stays true. This class never sets it back to false; it is public, so other
     * code can clear it.
     */
    public boolean requestInFlight = false;

    /**
     * These three are stored only by openStepDetail, and retrySubmit reads them back to resubmit
     * the same step and action. Before any openStepDetail call they are null.
     */
    protected StepAction selectedAction;
    protected Step selectedStep;
    protected View actionView;

    protected boolean isPending = false;

    /**
     * Forwarded to the step detail screen as the extra_is_from_transaction_overview argument.
     */
    protected boolean isFromOverview;

    /**
     * Used only in submitAction. When it is null, a permission-level-200 action takes the
     * processV2 path even without a callback URL.
     */
    protected TransactionActionListener listener;

    /**
     * Stays null until setUpdateCallback is called, and is passed straight to processV2.
     */
    private TransactionProcessor.ProgressListener updateCallback;

    public void setUpdateCallback(TransactionProcessor.ProgressListener updateCallback) {
        this.updateCallback = updateCallback;
    }

    /**
     * parent is the item's root view. Long presses on the description and the note are forwarded
     * to it so the card's long-press still fires over rich text, while their taps go to empty
     * handlers and do nothing.
     */
    public BaseTransactionHolder(Context context, View parent, ItemActionListener itemActionListener,
                                 TransactionActionListener listener,
                                 boolean isFromOverview) {
        super(context, parent, itemActionListener);
        this.isFromOverview = isFromOverview;
        this.listener = listener;
        attachmentsContainer = (ViewGroup) parent.findViewById(R.id.id_tran_attachments);
        itemsContainer = (LinearLayout) parent.findViewById(R.id.id_items_container);
        dateView = (TextView) parent.findViewById(R.id.id_transaction_date);
        descriptionView = (FlexibleRichTextView) parent.findViewById(R.id.id_transaction_description);
        if (descriptionView != null) {
            descriptionView.setImgClickable(true);
            descriptionView.setTextColor(ThemeUtils.getColor(descriptionView, R.attr.common_text_secondary_color));
            // The rich text is laid out to the screen width minus 32 dp. For example, a 1080 px
            // wide screen at density 3 gives 1080 - 96 = 984 px.
            descriptionView.setContentWidth((int) UiUtils.getScreenSize(this.context).first - UiUtils.dpToPx(context, 32.0F));// to set Screen width
            descriptionView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onTextClick(View view) {

                }

                @Override
                public void onImageClick(ImageView iv) {

                }

                @Override
                public void onContentItemClick(ContentItem folderSpan) {
                }

                // Returning true consumes the long press, so the rich-text view does not also act
                // on it after the parent has.
                @Override
                public boolean onViewLongClick(View view) {
                    if (parent != null) {
                        parent.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onViewClick(View view) {

                }
            });
            // This plain View listener covers long presses on the view itself, while the callback
            // above covers those on its rendered content.
            descriptionView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (parent != null) {
                        parent.performLongClick();
                    }
                    return true;
                }
            });
        }
        stepsContainer = (LinearLayout) parent.findViewById(R.id.id_steps_container);

        titleView2 = (TextView) parent.findViewById(R.id.id_title_2);
        subtitleView = (TextView) parent.findViewById(R.id.id_transaction_subtitle);

        noteView = (FlexibleRichTextView) parent.findViewById(R.id.id_transaction_note);
        if (noteView != null) {
            noteView.setImgClickable(true);
            noteView.setTextColor(ThemeUtils.getColor(noteView, R.attr.common_text_secondary_color));
            noteView.setContentWidth((int) UiUtils.getScreenSize(this.context).first - UiUtils.dpToPx(context, 32.0F));// to set Screen width
            // The same forwarding as for the description: empty tap handlers, and long presses
            // passed to parent.
            final FlexibleRichTextView.OnViewClickListener onClickListener = new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onTextClick(View view) {

                }

                @Override
                public void onImageClick(ImageView iv) {

                }

                @Override
                public void onContentItemClick(ContentItem folderSpan) {
                }

                @Override
                public boolean onViewLongClick(View view) {
                    if (parent != null) {
                        parent.performLongClick();
                    }
                    return true;
                }

                @Override
                public void onViewClick(View view) {

                }
            };
            noteView.setOnViewClickListener(onClickListener);
            noteView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (parent != null) {
                        parent.performLongClick();
                    }
                    return true;
                }
            });
        }

        statusView = (TransactionStatusView2) parent.findViewById(R.id.id_transaction_status_v2);
        if (statusView != null) {
            // The blue background is set once here. bindStatus only changes the visibility and
            // content of the badge.
            statusView.setBackgroundResource(R.drawable.tran_status_blue_bg);
        }

        progressLabel = (TextView) parent.findViewById(R.id.id_transaction_participants_progress);
        progressView = (TransactionProgressView) parent.findViewById(R.id.id_transaction_progress);
        optionsContainer = (LinearLayout) parent.findViewById(R.id.id_options_container);
        buttonsContainer = (LinearLayout) parent.findViewById(R.id.id_buttons_container);

        fileContainer = (LinearLayout) parent.findViewById(R.id.id_tran_attachments_container);
        processingView = (ProcessingView) parent.findViewById(R.id.id_view_processing);
        footerView = (TextView) parent.findViewById(R.id.id_footer);

        // The card starts hidden, and bindInfo makes it visible only for a present, non-deleted
        // item.
        parent.setVisibility(View.GONE);
    }

    @Override
    public void bindInfo(int position) {
        // For a null or deleted item, nothing is rebound and the card is only hidden, so the views
        // keep their old content. The bind methods below assume item is not null. bindSpecific
        // runs last, so a subclass can overwrite anything the shared steps set.
        super.bindInfo(position);
        if (item != null && !item.isDeleted()) {
            chatController = (ChatController) KeyValueCache.getInstance().get(item.getBinderId(), "ChatController");
            itemView.setVisibility(View.VISIBLE);
            bindNameAndTime();
            bindDate();
            bindTitle();
            bindSubtitle();
            bindDescription();
            bindStatus();
            bindSpecific();
        } else {
            itemView.setVisibility(View.GONE);
        }
    }

    /**
     * A cancelled status takes precedence over the display status. Otherwise the badge shows only
     * when a display status exists and its text is non-empty.
     */
    protected void bindStatus() {
        if (item == null || statusView == null) {
            return;
        }
        BinderTransaction binderTransaction = item;
        // status 50: cancelled
        if (binderTransaction.getStatus() == 50) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setCanceled();
        } else {
            BinderTransaction.DisplayStatus ds = item.getDisplayStatus();
            if (ds != null) {
                if (TextUtils.isEmpty(ds.text)) {
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setStatus(ds);
                }
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    private void bindNameAndTime() {
        if (nameAndTimeView != null) {
            nameAndTimeView.setNameTextBold(true);
        }
        // setTimeInfo is inherited and receives the creator and creation time of the transaction.
        setTimeInfo(item.getCreator(), item.getCreatedTime());
    }

    /**
     * Only type 0 is handled. For other types the description and file container are left as the
     * previous bind set them.
     */
    private void bindDescription() {
        if (item.getType() == 0) {
            String card = item.getCard();
            // A non-empty card string is rendered as a card detail view in place of the plain
            // description. An empty one shows the item's content text and hides the file
            // container.
            if (!TextUtils.isEmpty(card)) {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
                CardViewFactory.CardActionListener cardActionListener = new CardViewFactory.CardActionListener() {
                    @Override
                    public void onItemClick(View view, String value) {

                    }

                    @Override
                    public void onImageClick(ImageView imageView, String value) {

                    }

                    @Override
                    public void onButtonClick(CardsDef.ButtonType buttonType, String value) {

                    }

                    // Only URL clicks are acted on: the URL is wrapped in an ActionLink and opened
                    // in the in-app browser. Other card interactions are ignored.
                    @Override
                    public void onUrlLinkClick(String url) {
                        ActionLink firstLink = new ActionLink();
                        firstLink.setUrl(url);
                        Intent intent = BrowserActivity.createDefaultIntent(context, firstLink);
                        context.startActivity(intent);
                    }
                };
                // The theme's border color, or 0 if the attribute is missing, is passed to the
                // factory before the detail view is built.
                CardViewFactory.setDividerSpacing(ThemeUtils.getColorOrDefault(context, R.attr.common_border_color2, 0));
                View view = CardViewFactory.createDetailView(context, card, true, cardActionListener);
                if (fileContainer != null) {
                    // The container is cleared first so that rebinding a recycled holder does not
                    // stack card views.
                    fileContainer.removeAllViews();
                    fileContainer.addView(view);
                    fileContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(item.getContent());
                }
                if (fileContainer != null) {
                    fileContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private void bindTitle() {
        if (titleView2 != null) {
            titleView2.setText(item.getTitle());
        }
    }

    protected void bindDate() {
        // An expiration date of 0 or less means there is no due date, and the date view is hidden.
        // A positive value is shown through the Due_date string with the formatted date.
        long expDate = item.getExpirationDate();
        if (dateView != null) {
            dateView.setVisibility(expDate > 0 ? View.VISIBLE : View.GONE);
        }
        if (expDate > 0 && dateView != null) {
            dateView.setText(ApplicationDelegate.getFormattedString(R.string.Due_date, DateFormatter.formatDateTimeWith(expDate, false)));
        }
    }

    /**
     * attachments must not be null. The items container is rebuilt from scratch, so an empty list
     * hides the section and clears the old rows.
     */
    public void bindAttachments(List<ReferenceEntry> attachments) {
        if (attachments.size() > 0) {
            attachmentsContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }
        if (itemsContainer != null) {
            itemsContainer.removeAllViews();
        }
        if (!attachments.isEmpty()) {
            for (ReferenceEntry attachment : attachments) {
                addAttachment(attachment);
            }
        }
    }

    /**
     * Only the first reference file of an entry is shown, and entries with no reference files are
     * skipped without adding a row.
     */
    protected void addAttachment(ReferenceEntry item) {
        BinderEntity ref = null;
        if (item != null) {
            List<BinderEntity> refs = item.fetchReferenceFiles();
            if (refs != null && !refs.isEmpty()) {
                ref = refs.get(0);
            }
        }
        if (ref != null) {
            final BinderEntity item2 = ref;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_tran_attachment, null);
            itemsContainer.addView(view);

            BinderFile bf = null;
            Page page = null;
            TextView name = (TextView) view.findViewById(R.id.id_name);
            ImageView iv = (ImageView) view.findViewById(R.id.id_thumbnail);
            String title = null;
            // The title comes from the file name, then the page name, and finally the page's type
            // label when both are empty. For a file, page is its first page, which is used for the
            // thumbnail.
            if (item2 instanceof BinderFile) {
                bf = (BinderFile) item2;
                page = bf.getFirstPage();
                title = bf.getName();
            } else if (item2 instanceof Page) {
                page = ((Page) item2);
                title = page.getName();
            }

            if (TextUtils.isEmpty(title)) {
                title = PageDrawUtils.getTypeLabel(page);
            }

            if (!TextUtils.isEmpty(title)) {
                name.setText(title);
            } else {
                name.setText("");
            }
            final BinderFile bf_ = bf;
            final Page page_ = page;
            // A page gets a loaded thumbnail with a document placeholder; otherwise the icon is
            // picked from the file's display name.
            if (page_ != null) {
                ImageLoadUtil.loadPageThumbnailPlaceholder(page_, iv, R.drawable.binder_thumb_document);
            } else {
                iv.setImageResource(ChatFileUtils.getFileIconRes(FileHelper.getDisplayName(bf_)));
            }

            // A tap opens the referenced entity through the inherited presenter and does nothing
            // when there is none.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        presenter.onOpenItem(item2);
                    }
                }
            });
        }
    }

    /**
     * The action buttons are removed and hidden, and the sweep animation shown, before any request
     * is sent, so no second button is available while it is processed.
     */
    private void showProcessing(View view) {
        buttonsContainer.removeAllViews();
        buttonsContainer.setVisibility(View.GONE);

        processingView.setVisibility(View.VISIBLE);
        processingView.animateSweep();
    }

    private void submitAction(View view, Step step, StepAction action) {
        showProcessing(view);
        // Permission level 200 goes through processV2, which reports progress to updateCallback
        // (possibly null), when the transaction has a callback URL to call; without one (the app's
        // own actions) the screen submits the step. Other levels use processStep. The action is
        // logged in every case, right after the request is issued.
        if (item.getPermissionLevel() == 200 && TextUtils.isEmpty(item.getCallbackUrl()) && listener != null) {
            listener.onActionWithText(step, action, -1, null, null);
        } else if (item.getPermissionLevel() == 200) {
            TransactionProcessor.getInstance().processV2(item, step, action, updateCallback);
        } else {
            TransactionProcessor.getInstance().processStep(item, step, action);
        }
        PostActivityUtil.logTransactionActed(item);
    }

    public void onItemsChanged(List<Long> itemIndexes) {

    }

    /**
     * The index list is ignored; the last step and action stored by openStepDetail are
     * resubmitted. requestInFlight is not set on this path.
     */
    public void retrySubmit(List<Long> itemIndexes) {
        submitAction(actionView, selectedStep, selectedAction);
    }

    /**
     * progressNum counts steps whose log list is non-empty. progressNum2 is the order number of
     * the first step with no log, and hostNumber and hostIndex are the order number and 1-based
     * index of the first step assigned to a host member. Steps with equal adjacent order numbers
     * form one group, and SequenceNumber2 becomes the 1-based group position of the pending order
     * number.
     */
    public void bindProgress() {
        List<Step> steps = item.fetchSteps();
        int progressNum = 0;

        int index = 0;

        int hostNumber = Integer.MIN_VALUE;
        int hostIndex = 0;

        int currentNumber2 = Integer.MIN_VALUE;
        int sequenceNum2 = 0;
        int progressNum2 = Integer.MIN_VALUE;
        int SequenceNumber2 = 0;

        // Find the first step without an action log and the first step assigned to the host
        for (Step s : steps) {
            index++;

            ActionLog logEntry = null;

            List<ActionLog> stepLogs = s.getActionLogs();
            if (!CollectionUtils.isEmpty(stepLogs)) {
                logEntry = stepLogs.get(stepLogs.size() - 1);
            }
            if (logEntry != null) {
                progressNum++;
            } else {
                if (progressNum2 == Integer.MIN_VALUE) {
                    progressNum2 = s.getOrderNumber();
                    // This index is overwritten in the same iteration, because the step's order
                    // number equals progressNum2 just below, so SequenceNumber2 ends up as a group
                    // position, not a step index.
                    SequenceNumber2 = index;
                }
            }
            GroupMembership m = s.getAssignee();
            if (m != null && m.isHost() && hostNumber == Integer.MIN_VALUE) {
                hostNumber = s.getOrderNumber();
                hostIndex = index;
            }
            // A new group starts whenever the order number differs from the previous step's, so
            // equal numbers merge only when they are adjacent. For orders [1,2,2,3] with only the
            // first step logged, the result is progressNum 1, progressNum2 2, SequenceNumber2 2.
            if (s.getOrderNumber() != currentNumber2) {
                sequenceNum2++;
                currentNumber2 = s.getOrderNumber();
            }
            if (s.getOrderNumber() == progressNum2) {
                SequenceNumber2 = sequenceNum2;
            }
        }
        this.progressView.setMaxNum(steps.size());
        this.progressView.setProgressNum(progressNum);
        this.progressView.setStartAngle(-90.0F);

        // A cancelled transaction shows the cancel state and a red label instead of the count.
        // Otherwise all steps logged means done; for example, 4 of 4 logged shows DONE with the
        // label "4/4". An empty step list also counts as done, showing "0/0".
        if (item.getStatus() == 50) {
            this.progressView.setStatus(TransactionProgressView.Status.CANCEL);
            this.progressLabel.setText(context.getString(R.string.Transaction_Cancelled));
            this.progressLabel.setTextColor(context.getResources().getColor(R.color.common_action_delete));
        } else {
            if (progressNum == steps.size()) {
                this.progressView.setStatus(TransactionProgressView.Status.DONE);
            } else {
                this.progressView.setStatus(TransactionProgressView.Status.PROGRESS);
            }

            this.progressLabel.setText(progressNum + "/" + steps.size());
            this.progressLabel.setTextColor(ThemeUtils.getColor(this.progressLabel, R.attr.common_text_primary_color));
        }

        // Buttons appear only when the pending order number matches the first host-assigned step's
        // order number and the status is 10. In the [1,2,2,3] example with the host on step 4, 2
        // differs from 3, so the options stay hidden.
        boolean isHost = progressNum2 != Integer.MIN_VALUE && progressNum2 == hostNumber;
        if (isHost && item.getStatus() == 10) {
            optionsContainer.setVisibility(View.VISIBLE);
            // hostIndex is 1-based, hence the minus one. The enabled argument is always true here,
            // since this branch already requires status 10.
            bindActionButtons(item, steps.get(hostIndex - 1), item.getStatus() == 10);
        } else {
            optionsContainer.setVisibility(View.GONE);
        }
        // Group positions are recounted the same way for each step and passed, together with the
        // pending order number and its group position, to build one participant row per step.
        if (stepsContainer != null) {
            stepsContainer.removeAllViews();
            int currentNumber_ = Integer.MIN_VALUE;
            int sequenceNum_ = 0;
            for (Step s : steps) {
                if (s.getOrderNumber() != currentNumber_) {
                    sequenceNum_++;
                    currentNumber_ = s.getOrderNumber();
                }
                FeedUtil.addParticipantView(context, stepsContainer, item, s, progressNum2, sequenceNum_, SequenceNumber2, true);
            }
        }
    }

    public void bindSubtitle() {
        if (!TextUtils.isEmpty(item.getSubTitle())) {
            if (subtitleView != null) {
                subtitleView.setText(item.getSubTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }
        } else {
            if (subtitleView != null) {
                subtitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The buttons are rebuilt on every call, one per action in list order. An action with style
     * "branding" uses the primary layout and any other uses the secondary one. The container is
     * made visible even when the step has no actions.
     */
    public void bindActionButtons(final BinderTransaction transaction, final Step step, boolean enabled) {
        buttonsContainer.removeAllViews();
        List<StepAction> actions = step.getActions();
        for (final StepAction action : actions) {
            final Button button;
            int layoutId = TextUtils.equals(action.style, "branding") ? R.layout.view_tran_button : R.layout.view_tran_button_secondary;
            View view = LayoutInflater.from(context).inflate(layoutId, null, false);
            button = (Button) view.findViewById(R.id.id_transaction_button);
            button.setText(action.text);
            button.setTag(action);
            button.setEnabled(enabled);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps route through handleActionButton, so a subclass can override how an
                    // action is handled.
                    handleActionButton(button, transaction, step, action);
                }
            });
            buttonsContainer.addView(view);
        }
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A cancelled transaction only shows an alert. Actions with mandatory read attachments go to
     * the step detail screen instead of submitting, and that path skips the in-flight guard. An
     * upload opens the upload screen (which submits the step with its files) and a form opens to
     * be filled, instead of submitting.
     */
    protected void handleActionButton(final Button button, final BinderTransaction transaction, final Step step, final StepAction action) {
        if (transaction.getStatus() == 50) {
            FeedUtil.showAlertDialog(context);
            return;
        }
        List<ReadAttachment> mReadAttachments = transaction.getMandatoryReadAttachments(step, action);
        if (mReadAttachments == null || mReadAttachments.isEmpty()) {
            if ("ACTION_TYPE_UPLOAD".equals(action.type)) {
                BinderTransactionVO vo = new BinderTransactionVO();
                vo.copyFrom(transaction);
                Bundle args = new Bundle();
                args.putParcelable(BinderTransactionVO.NAME, Parcels.wrap(vo));
                args.putString("dest_binder_id", transaction.getBinderId());
                UiUtils.startStackActivityWithFragmentName(context, MXStackActivity.class, FileRequestUploadFilesFragment.class.getName(), args);
                return;
            }
            if ("ACTION_TYPE_FILL_FORM".equals(action.type)) {
                context.startActivity(FormActivity.Companion.newIntent(context, FormViewType.FORM_FILLING, "", transaction, null, false, 100));
                return;
            }
            // This guard sits after the upload and form checks, so those screens still open while
            // a request is in flight.
            if (requestInFlight) {
                return;
            }
            // The flag is set before submitting, so a quick second tap on another button is
            // dropped.
            requestInFlight = true;
            submitAction(button, step, action);
        } else {
            openStepDetail(button, transaction, step, action);
        }
    }

    /**
     * The stored step, action and view are what retrySubmit reuses. The bundle carries a
     * parcel-wrapped copy of the bound item, not of the transaction argument, plus the step and
     * action ids.
     */
    public void openStepDetail(final View actionView, final BinderTransaction transaction, final Step step, final StepAction action) {
        selectedStep = step;
        selectedAction = action;
        this.actionView = actionView;

        Bundle args = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(item);
        args.putParcelable("arg_binder_transaction", Parcels.wrap(vo));
        args.putString("arg_transaction_step_id", step.getId());
        args.putString("arg_transaction_stepaction_id", action.id);
        args.putBoolean("extra_is_from_transaction_overview", isFromOverview);
        UiUtils.startStackActivityWithFragmentName(context, MXStackActivity.class, TransactionStepFragment.class.getName(), args);
    }

    /**
     * Called last in bindInfo, and only for a present, non-deleted item.
     */
    public abstract void bindSpecific();

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * This class only calls onActionWithText, from submitAction, with code -1 and null data and
     * text. The other methods are not invoked here.
     */
    public interface TransactionActionListener {

        void onCompleted2(ResultListener<Void> listener);

        void onActionWithNote(Step step, StepAction action, String text);

        void onActionWithText(Step step, StepAction action, int code, String data, String text);

        void onActionWithData(Step step, StepAction action, int code, HttpRequest data);

        void onStepsAction(List<Step> selections, StepAction action);
    }

}
