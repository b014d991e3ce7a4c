/*
 * Binds a SignDocument feed item into a card that shows its name, description, due date,
 * attachments, one row per signee with a status pill, a progress line, and an action button that
 * opens the signing screen. bindInfo calls refreshView, which sets the status label and the button
 * state from the preview mode, readOnly and canSign, and then runs updateTitle, updateDueDate,
 * updateActions and updateProgress. updateProgress clears the signee list and calls bindSignee for
 * each signee; bindSignee picks a display name and then calls addSigneeRow. The constructor reads
 * the preview mode into the inherited position field from its Bundle, along with the role mappings
 * and real signees that later lookups share. A document set through setWorkflow overrides the
 * bound item for most display data, while signing checks still read item.
 */
package app.esign;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.actionobject.FeedItemViewHolder;
import app.util6.CollectionUtils;
import app.util5.SessionDisplayUtil;
import app.kit.ApplicationDelegate;
import app.model.Board;
import app.model.BinderEntity;
import app.model.SignDocument;
import app.model.GroupMembership;
import app.model.SignatureRequest;
import app.model.UserProfile;
import app.model.WorkflowStep;
import org.parceler.Parcels;
import app.process.TransactionViews;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.sync.SessionManager;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.DateTimeUtils;
import app.util4.BinderActionUtil;

import com.belrazo.binder.ui.action.ActionAttachmentUtilsKt;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Feed view holder typed to SignDocument; the inherited item, context, presenter, parent and
 * position fields are read throughout the class.
 */
public class TodoFlowViewHolder extends FeedItemViewHolder<SignDocument> {
    private static final String TAG = TodoFlowViewHolder.class.getSimpleName();

    private ViewGroup container;

    private TextView statusView;

    // title
    private TextView typeTitleView;
    private ImageView typeIconView;

    // content
    private TextView nameView;
    private TextView subtitleView;
    private TextView dueDateView;
    private ViewGroup stepsContainer;
    private LinearLayout attachmentContainer;
    private LinearLayout signeeLayout;
    private TextView progressView;
    private Button actionButton;
    private View actionContainer;
    private TextView helperView;

    /**
     * Optional override for the bound item; while it is null, getWorkflow falls back to item.
     */
    private SignDocument workflow = null;

    private Bundle arguments;

    /**
     * Maps a signee sequence number (the SparseArray key) to a role name string; bindSignee scans
     * it in preview modes 100 and 101. It stays null when the constructor gets no Bundle.
     */
    private SparseArray<String> signeeMapping;
    // 流程模板的角色信息
    private Map<String, String> roleLabels;

    /**
     * Per-sequence signee records that resolveSignee searches for multi-signer documents; filled
     * from the Bundle's real-signee list or through setRealSignees, and null otherwise.
     */
    private List<SignatureRequest> realSignees;
    /**
     * Taken from the first real signee whose binder id is non-empty; canEditSignee fills it from
     * the item's board id if it is still empty.
     */
    private String boardId = "";
    /**
     * Read on each bindInfo call, so a change takes effect on the next bind.
     */
    private boolean contentVisible = true;


    // When false, bindInfo hides the container instead of refreshing the view.
    public void setContentVisible(boolean visible) {
        this.contentVisible = visible;
    }

    /**
     * Set by the caller. readOnly disables the action button, changes the row status in
     * addSigneeRow, and makes canEditSignee return false.
     */
    public boolean readOnly = false;
    /**
     * locked is read only by updateDueDate, where it switches the label to the neutral due or
     * was-due text.
     */
    public boolean locked = false;
    /**
     * finished also switches the due text, forces the plain row layout, and shows the finished
     * pill on every row.
     */
    public boolean finished = false;

    /**
     * Delegates to the full constructor with blurring off.
     */
    public TodoFlowViewHolder(Context context, View view, ItemActionListener presenter, Bundle arguments) {
        this(context, view, presenter, false, arguments);
    }

    /**
     * Looks up every child view once and reads the preview configuration from arguments. With a
     * null Bundle, the mapping, labels and real signees stay null and position is not assigned
     * here.
     */
    public TodoFlowViewHolder(Context context, View view, ItemActionListener presenter, boolean blurEnabled, Bundle arguments) {
        super(context, view, presenter, blurEnabled);
        this.container = (ViewGroup) view.findViewById(IdRes.flow_container);

        this.statusView = (TextView) view.findViewById(IdRes.flow_preview_status);
        this.typeTitleView = (TextView) view.findViewById(IdRes.flow_type_title);
        this.typeIconView = (ImageView) view.findViewById(IdRes.flow_type_icon);
        this.nameView = (TextView) view.findViewById(IdRes.flow_name);
        this.subtitleView = (TextView) view.findViewById(IdRes.flow_description);
        this.dueDateView = (TextView) view.findViewById(IdRes.flow_due_date);
        this.stepsContainer = (ViewGroup) view.findViewById(IdRes.flow_attachments_section);
        this.attachmentContainer = (LinearLayout) view.findViewById(IdRes.flow_attachments);
        this.signeeLayout = (LinearLayout) view.findViewById(IdRes.flow_signees);
        this.progressView = (TextView) view.findViewById(IdRes.flow_progress);
        this.actionButton = (Button) view.findViewById(IdRes.flow_action_button);
        // The holder is its own click listener; onClick sends this button's taps to the signing
        // screen.
        actionButton.setOnClickListener(this);
        this.actionContainer = view.findViewById(IdRes.flow_action_container);
        this.helperView = (TextView) view.findViewById(IdRes.todo_helper);
        this.arguments = arguments;
        if (arguments != null) {
            // init signeeMapping
            this.signeeMapping = Parcels.unwrap(this.arguments.getParcelable("workflow_esign_signees"));
            // init mPreviewType
            this.position = this.arguments.getInt("workflow_preview_type", 102);

            this.roleLabels = Parcels.unwrap(this.arguments.getParcelable("workflow_role_labels"));

            List<BinderSigneeVO> signees = Parcels.unwrap(this.arguments.getParcelable("workflow_esign_real_signees"));
            // Only a non-empty list fills realSignees; otherwise the field stays null until
            // setRealSignees is called.
            if (signees != null && !signees.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                // init realSignees
                this.realSignees = new ArrayList<>(signees.size());
                for (BinderSigneeVO signee : signees) {
                    // Each VO is converted to an entity and appended in list order, so realSignees
                    // keeps the order the Bundle gave.
                    BinderEntity s = signee.toBinderSignee();
                    ((List) realSignees).add(s);

                    // remember the board of the signees
                    if (TextUtils.isEmpty(this.boardId)) {
                        this.boardId = s.getBinderId();
                    }
                }
            }
        }
        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", this.position);
    }

    /**
     * Returns the override set by setWorkflow when there is one, otherwise the bound item.
     */
    private SignDocument getWorkflow() {
        return workflow == null ? item : workflow;
    }

    public void setWorkflow(SignDocument item) {
        this.workflow = item;
    }

    /**
     * Replaces the list that resolveSignee searches; a null or empty list makes resolveSignee
     * return its argument unchanged.
     */
    public void setRealSignees(List<SignatureRequest> realSignees) {
        this.realSignees = realSignees;
    }


    /**
     * Decides whether the current user, as host, has a signature to give. Ordered multi-signer
     * documents check only the pending signee. Unordered ones check each signee not yet submitted
     * and stop at the first host. Single-signer documents also need the item to be unfinalized.
     * Example: in an unordered flow with A submitted and host and B pending and not host, the
     * result is false because A is skipped.
     */
    private boolean canSign() {

        SignatureRequest pending = item.getPendingSignee();

        boolean craterCanSign;
        if (item.isMultiSigner()) {
            if (item.isSignByOrder()) {
                // The host test runs on the resolved real signee's actor, not on the template
                // signee.
                craterCanSign = pending != null && resolveSignee(pending).getActor().isHost();
            } else {
                craterCanSign = false;
                for (SignatureRequest signee : item.getSignees()) {
                    if (!signee.isSubmitted()) {
                        if (resolveSignee(signee).getActor().isHost()) {
                            craterCanSign = true;
                            break;
                        }
                    }
                }
            }
        } else {
            craterCanSign = pending != null && pending.getActor().isHost() && !item.isFinalized();
        }
        return craterCanSign;
    }

    /**
     * Handles the signee popup: item id 2022, the only entry showSigneeMenu adds, passes the
     * signee to presenter.onAttachmentSelected. Inside this method the item parameter is the menu
     * item and hides the item field. It returns true so the click counts as consumed.
     */
    private boolean onSigneeMenuItemClick(final SignatureRequest signee, MenuItem item) {
        switch (item.getItemId()) {
            case 2022: // reassign signee
                if (this.presenter != null) {
                    this.presenter.onAttachmentSelected(signee);
                }
                break;
        }
        return true;
    }

    private void showSigneeMenu(final ImageView moreView, final SignatureRequest signee, final View signeeView) {
        // A new one-entry popup, anchored on the row's more icon, is built each time the icon is
        // tapped.
        PopupMenu popupMenu = new PopupMenu(this.context, moreView);
        popupMenu.getMenu().add(0, 2022, 0, StringRes.reassign_signee);
        popupMenu.setOnMenuItemClickListener(menuItem -> onSigneeMenuItemClick(signee, menuItem));
        popupMenu.show();
    }

    /**
     * Decides whether a row gets the more menu. It returns false in read-only mode and in preview
     * modes 100 and 101. Otherwise ACD boards are refused, and so are non-user-type boards when
     * invites can't be sent. The signee's status must then be 1 or 2, the reassign rule must pass
     * for board owner, workflow creator and resolved actor, and the chat must be editable.
     */
    private boolean canEditSignee(SignatureRequest signee) {
        // previews with (101) or without (100) assigned roles
        boolean ret = this.position == 101 ||
                this.position == 100;
        if (ret && !readOnly) {
            return false;
        } else if (!readOnly) {
            // Fills boardId from the item when no real signee supplied one; the value is kept, so
            // later rows reuse it.
            if (TextUtils.isEmpty(boardId)) {
                boardId = this.item.getBoardId();
            }
            Board binder = new Board(boardId);
            if (binder.isAcd()) {
                return false;
            } else if (!SessionManager.getInstance().getMessageManager().canSendInvite() && !binder.isUserType()) {
                return false; // Disable workflow edit if message is disabled.
            }
            int status = signee.getStatus();
            if (item.isMultiSigner()) {
                // Multi-signer rows always count as status 1, so their own status never blocks
                // editing.
                status = 1;
            }
            if (status == 2 || status == 1) {
                GroupMembership owner = binder.getOwner();
                UserProfile actor = resolveSignee(signee).getActor();
                if (!BinderActionUtil.canReassignAction(owner, getWorkflow().getCreator(), actor, true)) {
                    return false;
                }
                return BoardMeetUtil.isEditableChat(binder);
            }
        }
        return false;
    }

    /**
     * Maps a signee to the real signee with the same sequence number, but only for multi-signer
     * items with a non-empty realSignees. In every other case, including no match, the argument
     * comes back unchanged. Example: a template signee with sequence 3 resolves to the realSignees
     * entry whose getSequence() is 3, and the first such entry wins.
     */
    private SignatureRequest resolveSignee(SignatureRequest signee) {
        if (!item.isMultiSigner()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(realSignees)) {
            return signee;
        }
        for (SignatureRequest bs : realSignees) {
            if (bs.getSequence() == signee.getSequence()) {
                return bs;
            }
        }
        return signee;
    }

    /**
     * The status label shows only for a multi-signer item in mode 102 when getCount2() returns 10.
     */
    public void refreshView() {
        if (item.isMultiSigner() && position == 102 && getCount2() == 10) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
        if (item != null) {
            updateTitle();
            typeTitleView.setText(context.getString(StringRes.esign_flow_title));
            typeIconView.setImageResource(DrawableResources.ic_esign_flow);
            // Button state by priority: when getCount2() is 30 the button is hidden; readOnly
            // shows it disabled. Multi-signer items in mode 102 hide it unless canSign is true,
            // and every other multi-signer case shows it disabled. Single-signer items show it
            // enabled only when canSign is true and either invites can be sent or the item has a
            // workflow step.
            if (getCount2() == 30) {
                actionContainer.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            } else if (readOnly) {
                actionContainer.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(false);
            } else if (item.isMultiSigner()) {
                if ((position == 102) && !canSign()) {
                    actionContainer.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionContainer.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(false);
                }
            } else {
                if (canSign() && (SessionManager.getInstance().getMessageManager().canSendInvite() || item.getWorkflowStep() != null)) {
                    actionContainer.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                } else {
                    actionContainer.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                }
            }
            // Redraws the content sections in the same order that refreshAll uses.
            updateTitle();
            updateDueDate();
            updateActions();
            updateProgress();
        }
    }

    @Override
    public void onChildAttached(View child, int position) {

    }

    @Override
    public void bindInfo(int position) {
        super.bindInfo(position);

        if (this.contentVisible) {
            refreshView();
        } else {
            ViewGroup container = this.container;
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.flow_action_button) {
            BinderEntity bi = this.item;
            SignDocument workflow = (SignDocument) bi;
            if (workflow.isDeleted()) {
                // 流程已删除则不做处理
                return;
            }
            Board binder = new Board();
            // The board id comes from the parent flow, not from the item.
            binder.setBoardId(this.parent.getBoardId());
            // The document passed is the bound item cast to SignDocument, not any setWorkflow
            // override.
            Navigator.navigateToSignAtFileDefault(this.context, binder, workflow, false);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Hides the label when the due time is zero or negative. Multi-signer, finished or locked
     * documents get neutral text: was-due wording in mode 102 and due wording in preview modes.
     * Other documents show formatLastSeen text in the neutral color when signed or rejected, and
     * in the overdue color when the due time is today or already past. Example: due yesterday,
     * single signer, not signed gives the overdue color.
     */
    public void updateDueDate() {
        SignDocument workflow = this.getWorkflow();
        long due = workflow.getDueDate();
        if (this.dueDateView != null) {
            this.dueDateView.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
            if (due > 0) {
                if (item.isMultiSigner() || this.finished || this.locked) {
                    this.dueDateView.setTextColor(ThemeUtils.getColorAttr(this.dueDateView, ColorRes.textColorSecondary));
                    if (position == 102) {
                        this.dueDateView.setText(context.getResources().getString(StringRes.workflow_esign_signature_status_was_due, DateTimeUtils.formatDuration(context, due)));
                    } else {
                        this.dueDateView.setText(context.getResources().getString(StringRes.workflow_esign_signature_status_due, DateTimeUtils.formatDuration(context, due)));
                    }
                    // Returns early so the formatLastSeen text below does not overwrite this
                    // label.
                    return;
                }

                this.dueDateView.setText(DateTimeUtils.formatLastSeen(this.context, due, item.isSigned() || item.isRejected()));
                if (item.isSigned() || item.isRejected()) {
                    this.dueDateView.setTextColor(ThemeUtils.getColorAttr(this.dueDateView, ColorRes.textColorSecondary));
                } else if (DateTimeUtils.isToday(due)) {
                    this.dueDateView.setTextColor(ContextCompat.getColor(this.context, ColorResources.overdue));
                } else if (due < System.currentTimeMillis()) {
                    this.dueDateView.setTextColor(ContextCompat.getColor(this.context, ColorResources.overdue));
                } else {
                    this.dueDateView.setTextColor(ThemeUtils.getColorAttr(this.dueDateView, ColorRes.textColorSecondary));
                }
            }
        }
    }

    public void updateActions() {
        // The attachments section is always shown. Old rows are removed before rebinding
        // getWorkflow()'s attachments, so repeated refreshes don't stack duplicates.
        this.stepsContainer.setVisibility(View.VISIBLE);
        if (this.attachmentContainer != null) {
            this.attachmentContainer.removeAllViews();
        }
        ActionAttachmentUtilsKt.bindAttachment(getWorkflow(), this.context, this.attachmentContainer, this.presenter);
    }


    /**
     * Picks the display name for one signee by preview mode and passes it to addSigneeRow; index
     * is the 1-based position from updateProgress. A null signee adds nothing. In modes 100 and
     * 101, a signee whose role finds no match leaves the switch without adding a row.
     */
    protected void bindSignee(SignatureRequest signee, int index) {
        if (signee == null) {
            return;
        }
        UserProfile actor;
        switch (this.position) {
            case 101: // preview with assigned roles
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", this.signeeMapping);
                String roleName = "";
                if (this.signeeMapping != null) {
                    for (int i = 0; i < this.signeeMapping.size(); i++) {
                        // Linear scan over the sparse array's keys; the first key equal to the
                        // sequence wins. An absent key leaves roleName empty, so no role can
                        // match.
                        if (signee.getSequence() == this.signeeMapping.keyAt(i)) {
                            roleName = this.signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // The assigned roles are unwrapped from the Bundle on every call, unlike the
                // values the constructor reads once. The call dereferences arguments, so mode 101
                // needs a non-null Bundle.
                Map<String, UserObjectVO> assignedRoles = Parcels.unwrap(this.arguments.getParcelable("workflow_assigned_roles"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);

                if (assignedRoles != null) {
                    for (String actorName : assignedRoles.keySet()) {
                        // Matching uses contains: a roleName of "Signer 2" matches a key "Signer".
                        // The first matching key in the map's iteration order that has a non-null
                        // user is used.
                        if (!TextUtils.isEmpty(roleName) && roleName.contains(actorName)) {
                            UserObjectVO ub = assignedRoles.get(actorName);
                            if (ub != null) {
                                actor = ub.toUserObject();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                // The row shows the assigned user's actor and fallback name
                                // instead of the signee's own.
                                addSigneeRow(signee, actor, ActorNameUtils.getFallbackName(actor), index);
                                return;
                            }
                        }
                    }
                }
                break;
            case 100: // preview without assigned roles
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", this.signeeMapping);
                roleName = "";
                if (this.signeeMapping != null) {
                    for (int i = 0; i < this.signeeMapping.size(); i++) {
                        if (signee.getSequence() == this.signeeMapping.keyAt(i)) {
                            roleName = this.signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", this.roleLabels);
                if (this.roleLabels != null) {
                    for (String roleKey : this.roleLabels.keySet()) {
                        if (!TextUtils.isEmpty(roleName) && roleName.contains(roleKey)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            // Keeps the signee's own actor but shows the role label as the name.
                            addSigneeRow(signee, signee.getActor(), this.roleLabels.get(roleKey), index);
                            return;
                        }
                    }
                }
                break;
            case 102: // no preview
                if (this.item.isMultiSigner()) {
                    // The actor comes from the resolved real signee. The user id comes from the
                    // item's signee with the same sequence, and when several match, the last one
                    // is used.
                    actor = resolveSignee(signee).getActor();
                    SignDocument chatItem = this.item;
                    String userId = "";
                    List<SignatureRequest> signees = chatItem.getSignees();
                    if (signees != null) {
                        for (SignatureRequest entity : signees) {
                            if (signee.getSequence() == entity.getSequence()) {
                                userId = entity.getActor().getUserId();
                            }
                        }
                    }
                    // A fresh Board for the item's board supplies the last workflow's role labels,
                    // and each label key is tested by substring against that user id.
                    Board binder = new Board();
                    binder.setBoardId(chatItem.getBoardId());
                    if (binder.getLastWorkflow() != null) {
                        Map<String, String> labels = binder.getLastWorkflow().getRoleLabels();
                        Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", this.roleLabels);
                        if (labels != null) {
                            for (String roleKey : labels.keySet()) {
                                if (!TextUtils.isEmpty(userId) && userId.contains(roleKey)) {
                                    Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                    // index is 1-based
                                    int listIndex = index - 1;
                                    // On a label match, the row is built from the item's signee at
                                    // this index rather than from the signee passed in; index 1
                                    // reads element 0.
                                    SignatureRequest listedSignee = chatItem.getSignees().get(listIndex);
                                    addSigneeRow(listedSignee, listedSignee.getActor(), labels.get(roleKey), index);
                                    return;
                                }
                            }
                        }
                    }
                    // With no label match, the row uses the resolved actor and its fallback name.
                    addSigneeRow(signee, actor, ActorNameUtils.getFallbackName(actor), index);
                    break;
                } else {
                    addSigneeRow(signee, signee.getActor(), ActorNameUtils.getFallbackName(signee.getActor()), index);
                    break;
                }
            default:
                // Any other mode lists the signee's own actor with its fallback name.
                addSigneeRow(signee, signee.getActor(), ActorNameUtils.getFallbackName(signee.getActor()), index);
                break;
        }

    }

    /**
     * Inflates one signee row, appends it to signeeLayout and styles it; a null signee or actor
     * adds nothing. The active layout is used only when the status is 2, the flow is not
     * finalized, and the row is not rejected (getCount2() of 30), blocked or finished. The
     * primary-colored sequence number and full-opacity avatar follow from the active layout.
     */
    protected void addSigneeRow(SignatureRequest signee, UserProfile actor, String name, int index) {
        if (signee == null || actor == null) {
            return;
        }
        WorkflowStep currentStep = this.item.getWorkflowStep();
        SignDocument flow = this.getWorkflow();
        // A current step with status 50 marks the whole flow as blocked, which forces the plain
        // layout and the blocked pill.
        boolean isBlock = currentStep != null && currentStep.getStatus() == 50;
        int status;
        if (this.readOnly) {
            // read-only rows use status 2, except later signees of an ordered flow
            status = !flow.isSignByOrder() || index == 1 ? 2 : signee.getStatus();
        } else {
            status = signee.getStatus();
        }
        if (item.isMultiSigner()) {
            // Multi-signer rows are always status 1, so they never get the active layout and
            // always show the in-progress pill unless an earlier case wins.
            status = 1;
        }
        int resource;
        if (getCount2() == 30 || isBlock || this.finished) {
            resource = LayoutRes.item_signee;
        } else if (status != 2 || flow.isFinalized()) {
            resource = LayoutRes.item_signee;
        } else {
            resource = LayoutRes.item_signee_active;
        }
        boolean canSign = (resource == LayoutRes.item_signee_active);
        // Inflated without a parent and then appended after rows from earlier calls;
        // updateProgress clears the layout before it adds rows.
        View nodeView = LayoutInflater.from(this.context).inflate(resource, null, false);
        this.signeeLayout.addView(nodeView);

        View topTag = nodeView.findViewById(IdRes.node_div_top);
        // The top connector stays only in ordered flows with more than one signee.
        if (topTag != null && (!flow.isSignByOrder() || flow.getSignees().size() == 1)) {
            topTag.setVisibility(View.GONE);
        }
        MXCoverView sigInitials = (MXCoverView) nodeView.findViewById(IdRes.signee_cover);
        // Initial opacity; it is set again at the end, once disabled is known.
        sigInitials.setAlpha(canSign ? 1F : 0.6F);

        TextView titleView = (TextView) nodeView.findViewById(IdRes.signee_name);

        TextView thisStep = (TextView) nodeView.findViewById(IdRes.signee_this_step);

        TextView signStatus = (TextView) nodeView.findViewById(IdRes.signee_status);
        TextView waitReg = (TextView) nodeView.findViewById(IdRes.signee_wait_register);
        ImageView moreView = (ImageView) nodeView.findViewById(IdRes.signee_more);

        MXGroupStepsProgressView stepsLabel = (MXGroupStepsProgressView) nodeView.findViewById(IdRes.signee_steps_progress);

        ImageView otherHostMark = (ImageView) nodeView.findViewById(IdRes.signee_other_host_mark);
        otherHostMark.setVisibility(SessionDisplayUtil.isOwnedByOtherHost(actor) ? View.VISIBLE : View.GONE);
        titleView.setText(name);
        // The this-step marker appears when the actor is a host.
        thisStep.setVisibility(actor.isHost() ? View.VISIBLE : View.GONE);
        sigInitials.setVisibility(View.VISIBLE);
        CoverImageHelper.setMemberCover(sigInitials, actor, false);

        TextView vSeqNo = (TextView) nodeView.findViewById(IdRes.signee_sequence);
        vSeqNo.setText(String.valueOf(index));
        if (canSign) {
            vSeqNo.setTextColor(ThemeUtils.getColorAttr(vSeqNo, ColorRes.textColorPrimary));
        }

        // The more menu is wired only when canEditSignee allows it; the lambda captures this row's
        // signee.
        if (canEditSignee(signee)) {
            moreView.setVisibility(View.VISIBLE);
            moreView.setImageResource(DrawableResources.ic_more);
            // With a multiplier of 0xFF000000, the RGB channels are multiplied by zero and then
            // the tint is added, so the icon takes the tint color whatever its own color.
            moreView.setColorFilter(new LightingColorFilter(0xFF000000, this.context.getResources().getColor(ColorResources.more_icon_tint)));
            moreView.setOnClickListener(v -> showSigneeMenu(moreView, signee, v));
        } else {
            moreView.setVisibility(View.GONE);
        }

        boolean disabled = false;

        String stepStatus;

        // Default pill colors; the status cases below override them.
        int tagTintColor = ThemeUtils.getColorAttrOrDefault(this.context, ColorRes.textColorSecondary, 0);
        // a background color of 0 means the pill is drawn without background
        int pillBackgroundColor = this.context.getResources().getColor(ColorResources.status_pill_background);

        // Pill text precedence: the rejected label when getCount2() is 30 and the status is 2 or
        // lower, then finished, then blocked, then the per-status label. Statuses 2, 3 and 4 and
        // any unknown value drop the background; unknown values also get empty text and tint 0.
        if (status <= 2 && getCount2() == 30) {
            stepStatus = this.context.getString(StringRes.workflow_esign_signature_sign_rejected);
        } else if (this.finished) {
            stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_finished);
        } else if (isBlock) {
            stepStatus = this.context.getString(StringRes.workflow_step_blocked);
        } else {
            switch (status) {
                case 0:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_not_started);
                    break;
                case 1:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_in_progress);
                    tagTintColor = ThemeUtils.getColorAttrOrDefault(this.context, ColorRes.textColorSecondary, 0);
                    break;
                case 2:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_signed);
                    tagTintColor = ThemeUtils.getColorAttr(signStatus, ColorRes.textColorPrimary);
                    pillBackgroundColor = 0;
                    break;
                case 3:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_declined);
                    tagTintColor = this.context.getResources().getColor(ColorResources.rejected);
                    pillBackgroundColor = 0;
                    break;
                case 4:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_status_completed);
                    tagTintColor = this.context.getResources().getColor(ColorResources.signed);
                    pillBackgroundColor = 0;
                    break;
                case 5:
                    stepStatus = this.context.getString(StringRes.workflow_esign_signature_sign_rejected);
                    break;
                default:
                    stepStatus = "";
                    pillBackgroundColor = 0;
                    tagTintColor = 0;
                    break;
            }
        }
        if (pillBackgroundColor != 0) {
            TransactionViews.applyPillStyleWithBackground(signStatus, stepStatus, tagTintColor, pillBackgroundColor);
        } else {
            TransactionViews.applyPill(signStatus, stepStatus, tagTintColor);
        }

        // Disabled or external actors get a tertiary-colored note in place of the status pill.
        // When both flags hold, the external wording wins because it is assigned last.
        if (actor.isDisabled() || actor.isExternal()) {
            disabled = true;
            signStatus.setVisibility(View.GONE);
            waitReg.setVisibility(View.VISIBLE);
            String str = ApplicationDelegate.getStringResource(StringRes.signee_disabled);
            if (actor.isExternal()) {
                str = ApplicationDelegate.getStringResource(StringRes.signee_external);
            }
            waitReg.setText(str);
            waitReg.setTextColor(ThemeUtils.getColorAttr(waitReg, ColorRes.textColorTertiary));
        } else {
            signStatus.setVisibility(View.VISIBLE);
            waitReg.setVisibility(View.GONE);
        }

        // Disabled rows fade to 0.6; the avatar stays at full opacity only when the row is active
        // and not disabled.
        titleView.setAlpha(disabled ? 0.6F : 1.0F);
        signStatus.setAlpha(disabled ? 0.6F : 1.0F);
        sigInitials.setAlpha(canSign && !disabled ? 1F : 0.6F);
    }

    /**
     * Redraws the content sections without recomputing the status label or the action button that
     * refreshView sets.
     */
    public void refreshAll() {
        this.updateTitle();
        this.updateDueDate();
        this.updateActions();
        this.updateProgress();
    }

    /**
     * Rebuilds the signee rows from getWorkflow()'s signees and counts the submitted ones. The
     * progress text is chosen in order: all signed, rejected, rejected when getCount2() is 30,
     * blocked when the step status is 50, otherwise completed/total. Example: four signees with
     * one submitted and none of the earlier states shows 1/4.
     */
    public void updateProgress() {
        // Clearing first matters because bindSignee appends rows; without it, each refresh would
        // add a second set.
        this.signeeLayout.removeAllViews();
        SignDocument chatItem = this.getWorkflow();
        List<SignatureRequest> signees = chatItem.getSignees();
        int completed = 0;
        for (int i = 0; i < signees.size(); i++) {
            SignatureRequest signee = signees.get(i);
            this.bindSignee(signee, i + 1);
            if (signees.get(i).isSubmitted()) {
                completed++;
            }
        }
        if (chatItem.isSigned()) {
            this.progressView.setText(this.context.getString(StringRes.workflow_esign_signature_all_signed));
            this.progressView.setTextColor(this.context.getResources().getColor(ColorResources.signed));
        } else if (chatItem.isRejected()) {
            this.progressView.setText(this.context.getString(StringRes.workflow_esign_signature_sign_rejected));
            this.progressView.setTextColor(this.context.getResources().getColor(ColorResources.rejected));
        } else if (getCount2() == 30) {
            this.progressView.setText(this.context.getString(StringRes.workflow_esign_signature_sign_rejected));
            this.progressView.setTextColor(this.context.getResources().getColor(ColorResources.rejected));
        } else if (chatItem.getWorkflowStep() != null && chatItem.getWorkflowStep().getStatus() == 50) {
            progressView.setText(this.context.getString(StringRes.workflow_step_blocked));
            progressView.setTextColor(ThemeUtils.getColorAttr(this.progressView, ColorRes.textColorSecondary));
        } else {
            progressView.setTextColor(ThemeUtils.getColorAttr(this.dueDateView, ColorRes.textColorSecondary));
            this.progressView.setText(completed + "/" + signees.size());
        }
    }

    /**
     * The name is set as given; the subtitle is hidden when the description is null or empty.
     */
    public void updateTitle() {
        String title = this.getWorkflow().getName();
        this.nameView.setText(title);

        String desp = this.getWorkflow().getDescription();
        if (!TextUtils.isEmpty(desp)) {
            this.subtitleView.setText(desp);
            this.subtitleView.setVisibility(View.VISIBLE);
        } else {
            this.subtitleView.setVisibility(View.GONE);
        }
    }
}
