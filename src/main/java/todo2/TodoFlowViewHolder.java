/*
 * Binds one workflow to-do card in a feed: title, note, due date, attachments, reminder, a single
 * assignee row and an action button. Whether that button is shown and enabled depends on
 * completion, preview (mocked) mode, the skipped value from getCount2() and whether the assignee
 * is a host. The preview type is read once from the constructor's Bundle into the inherited
 * position field, and it then steers the due-date wording, the assignee lookup and the row menu.
 * bindInfo calls bind, which runs the bind helpers in turn and finally shows the bottom space if
 * any step set hasAction. A tap on the action button sets pendingSubmit and shows a spinner;
 * showProcessing(true) swaps that for a completed label that hideHandler removes three seconds
 * later, and a rebind in either phase reads those flags.
 */
package todo2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.ActionAttachmentUtilsKt;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import theme.ThemeUtils;

import org.parceler.Parcels;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.actionobject.FeedItemViewHolder;

import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.DateTimeUtils;
import app.util4.BinderActionUtil;

import app.model.ReferenceEntry;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserProfile;
import app.model.WorkflowStep;
import app.model.WorkflowTask;

import app.res.DrawableResources;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.kit.ApplicationDelegate;

import app.process.TransactionViews;

import app.util5.SessionDisplayUtil;

/**
 * The item type is WorkflowTask, so the inherited item field holds the task; position, context,
 * presenter, settings, enabled and editable are used here without being declared in this class.
 */
public class TodoFlowViewHolder extends FeedItemViewHolder<WorkflowTask> {

    private static final String TAG = "TodoFlowViewHolder";

    /**
     * Item id of the only entry added to the row's popup menu; onMenuItemSelected ignores any
     * other id.
     */
    private static final int MENU_ID_DISMISS = 2022;

    /**
     * Preview types that the constructor stores in position from the "workflow_preview_type"
     * argument; 102 is also the default when that key is absent.
     */
    private static final int PREVIEW_WITHOUT_ASSIGNED_ROLES = 100;
    private static final int PREVIEW_WITH_ASSIGNED_ROLES = 101;
    private static final int PREVIEW_TYPE_DEFAULT = 102;

    /**
     * Values compared against getCount2(); 10 only gates the preview warning in bindInfo, while 30
     * hides the action and marks both the card and the row as skipped.
     */
    private static final int STATE_MY_TODO_PENDING = 10;
    private static final int STATE_MY_TODO_SKIPPED = 30;

    /**
     * Values of the task's completable and editable editor types, as compared by isBlockedState
     * and canOpenTask.
     */
    private static final int EDITOR_TYPE_HOST = 10;
    private static final int EDITOR_TYPE_MEMBER = 20;

    /**
     * Workflow step status for which the card shows the waiting state and the assignee row is
     * dimmed.
     */
    private static final int STEP_STATUS_PENDING_ME = 50;

    private TextView warningText;
    private TextView labelText;
    private ImageView iconView4;
    private TextView nameText;
    private TextView descriptionText;
    private TextView dueText;
    private ViewGroup listContainer;
    private LinearLayout listLayout;

    private Button actionButton;
    private TextView rejectText;
    private TextView timeText;
    private View progressContainer;
    private ProcessingView processingView;
    private LinearLayout assigneeContainer;
    private TextView stateText;
    private Space bottomSpace;
    /**
     * Preview arguments; bindAssigneeName reads the role maps from this Bundle in the two role
     * preview types.
     */
    private Bundle arguments;


    /**
     * Set by a tap on the action button and cleared by showProcessing(true) or by the waiting-hide
     * rebind; while it is set, bind keeps the spinner in place of the button.
     */
    private boolean pendingSubmit = false;
    /**
     * True from showProcessing(true) until the delayed hide message runs or a rebind cancels it.
     */
    private boolean waitingHide = false;
    /**
     * Reset at the start of each bind and set by any branch that shows an action area or by
     * bindReminder; bind reads it last to decide the bottom space.
     */
    private boolean hasAction = false;

    // Hides the result label a few seconds after the action was done.
    Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message code 101 is handled. showProcessing posts it with a delay and bind
            // removes any pending one, so clearing waitingHide here ends the completed-label
            // phase.
            if (msg.what == 101) {
                if (progressContainer != null) {
                    progressContainer.setVisibility(View.GONE);
                }
                if (rejectText != null) {
                    rejectText.setVisibility(View.GONE);
                }

                waitingHide = false;
            }
        }
    };

    /**
     * Always builds a non-pager holder; the Bundle may be null, in which case position keeps its
     * inherited value.
     */
    public TodoFlowViewHolder(Context context, View view, ItemActionListener handler, Bundle arguments) {
        this(context, view, handler, false, arguments);
    }

    /**
     * Return true to show the action button, false otherwise.
     */
    private boolean canShowAction() {
        // The checks run in order and the first one that fails hides the button. With a workflow
        // step and a null assignee none of the step checks fail, so the button shows unless the
        // task is completed or skipped.
        if (item.isCompleted()) {
            return false;
        }
        // Without a workflow step the task's own editor rules decide, through isBlockedState.
        if (item.getWorkflowStep() == null && isBlockedState()) {
            return false;
        }
        if (item.getWorkflowStep() != null && item
                .getAssignee() != null && !item.getAssignee().isHost()) {
            return false;
        }
        if (getCount2() == STATE_MY_TODO_SKIPPED) {
            return false;
        }

        return true;
    }

    /**
     * Handles the dismiss entry: a restricted, host-editable task is dismissed and any other task
     * is collapsed. It returns true for every item, so the menu treats the click as consumed.
     */
    private boolean onMenuItemSelected(@NonNull MenuItem itemx) {
        int id = itemx.getItemId();
        if (id == MENU_ID_DISMISS) {
            if (canOpenTask()) {
                if (presenter != null) {
                    presenter.onDismiss();
                }
            } else {
                if (presenter != null) {
                    presenter.onCollapse();
                }
            }
        }
        return true;
    }

    /**
     * Builds a fresh popup anchored on the row's menu icon on each tap, holding only the dismiss
     * entry.
     */
    private void showPopupMenu(ImageView toolBar, View view1) {
        PopupMenu popupMenu = new PopupMenu(context, toolBar);

        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_ID_DISMISS, Menu.NONE,
                app.res.StringRes.dismiss);

        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        popupMenu.show();
    }

    /**
     * Shows the due text only when the due date is above zero. Preview (mocked) tasks show the
     * value through formatDuration in one of two preview strings, chosen by whether position is
     * the default preview type. Real tasks show formatLastSeen and switch to the overdue colour
     * when the task is open and the due time is today or already past.
     */
    private void bindDueDate(WorkflowTask workflowTask) {
        long due = workflowTask.getDueDate();

        if (dueText != null) {
            dueText.setVisibility(due > 0 ? View.VISIBLE : View.GONE);


            if (due > 0) {
                if (item.isMocked()) {
                    dueText.setTextColor(ThemeUtils
                            .resolveColor(dueText, ColorRes.textColor));
                    if (position == PREVIEW_TYPE_DEFAULT) {
                        dueText.setText(context.getResources()
                                .getString(app.res.StringRes.dueDatePreview,
                                        DateTimeUtils.formatDuration(context, due)));
                    } else {
                        dueText.setText(context.getResources()
                                .getString(app.res.StringRes.dueDateRolePreview,
                                        DateTimeUtils.formatDuration(context, due)));
                    }
                } else {
                    dueText.setText(DateTimeUtils
                            .formatLastSeen(context, due, workflowTask.isCompleted()));
                    if (!workflowTask.isCompleted()) {
                        // A due time later today is coloured as overdue too, so today and the past
                        // share that colour while a future day keeps the theme text colour.
                        if (DateTimeUtils.isToday(due)) {
                            dueText.setTextColor(ContextCompat.getColor(context, ColorResources.overdue));
                        } else if (due < System.currentTimeMillis()) {
                            dueText.setTextColor(ContextCompat.getColor(context, ColorResources.overdue));
                        } else {
                            dueText.setTextColor(ThemeUtils
                                    .resolveColor(dueText, ColorRes.textColor));
                        }

                    } else {
                        dueText.setTextColor(ThemeUtils
                                .resolveColor(dueText, ColorRes.textColor));
                    }
                }

            }
        }
    }

    /**
     * Decides whether the assignee row gets its menu. It returns false for a null item or when
     * canOpenTask() is true. Otherwise it builds a Board carrying only the task's object id, and
     * the chat must be editable and the task open before canReassignAction is consulted.
     */
    protected boolean isRoleOwner() {
        if (item != null && !canOpenTask()) {
            Board binder = new Board();
            binder.setObjectId(item.getObjectId());
            if (BoardMeetUtil.isEditableChat(binder) && !item.isCompleted()) {
                return BinderActionUtil
                        .canReassignAction(binder.getOwner(), item.getCreator(), item.getAssignee(), true) || !canOpenTask();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * True when the task must wait for someone else: a host-type editor while settings are
     * restricted, or a member-type editor whose assignee is missing or not a host. Any other
     * editor type, or a null item, gives false.
     */
    protected boolean isBlockedState() {
        boolean waitForCompletion = false;
        if (item != null) {
            int editorType = item.getCompletableEditorType();
            if ((editorType == EDITOR_TYPE_HOST && settings.isRestricted()) || (editorType == EDITOR_TYPE_MEMBER && (item
                    .getAssignee() == null || !item.getAssignee().isHost()))) {
                waitForCompletion = true;
            }
        }
        return waitForCompletion;

    }

    /**
     * Gives the enabled state of the action button in bind. The inherited enabled flag overrides
     * everything. With a workflow step, only an open, real, non-skipped task assigned to a host is
     * actionable; without one, the task is actionable unless isBlockedState() holds.
     */
    public boolean isActionEnabled() {
        if (!enabled) {
            return false;
        }
        if (item.getWorkflowStep() != null) {
            if (item.isMocked()) {
                return false;
            }

            if (item.isCompleted()) {
                return false;
            }
            if (getCount2() == STATE_MY_TODO_SKIPPED) {
                return false;
            }
            return item.getAssignee() != null && item.getAssignee().isHost();
        } else {
            return !isBlockedState();
        }

    }

    /**
     * Shows the completed label in place of the button and spinner and schedules the hide message.
     * A false argument, or a holder without the label view, leaves the card unchanged.
     */
    public void showProcessing(boolean processing) {
        if (rejectText != null) {
            if (processing) {
                waitingHide = true;
                pendingSubmit = false;
                progressContainer.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                rejectText.setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = 101;
                // 3 * 1000 ms is three seconds; waitingHide stays true until the message runs or
                // bind cancels it with removeMessages(101).
                hideHandler.sendMessageDelayed(msg, 3 * 1000);
            }
        }
    }

    /**
     * Picks the name and user for the single assignee row. In the two role preview types the
     * assignee's userId is matched against role keys from the preview arguments. Otherwise a
     * userId that contains one of the step's assignee variable names is labelled from the board's
     * last workflow, and any other user gets its fallback name. A null assignee gets the
     * unassigned text with no user.
     */
    protected void bindAssigneeName(GroupMembership assignee) {
        assigneeContainer.removeAllViews();
        if (assignee != null) {
            String userId = assignee.getUserId();
            Log.d(TAG, "getAssigneeName: userId={}", userId);
            if (position == PREVIEW_WITHOUT_ASSIGNED_ROLES) {
                Map<String, String> labels = (Map<String, String>) Parcels
                        .unwrap(arguments.getParcelable("workflow_role_labels"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", labels);
                if (labels != null) {
                    Set<String> roles = labels.keySet();
                    for (String role : roles) {
                        // Matching is by substring in the map's iteration order and stops at the
                        // first hit, so a key "r1" would also match a userId "r10"; if no key
                        // matches, the container stays empty.
                        if (!TextUtils.isEmpty(userId) && userId.contains(role)) {
                            String name = labels.get(role);
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            addAssigneeRow(assignee, name);
                            break;
                        }
                    }

                }
            } else if (position == PREVIEW_WITH_ASSIGNED_ROLES) {
                // Here the row shows the user assigned to the matched role, converted from its
                // value object, under that user's fallback name rather than the role label; a
                // matching key with a null value is skipped and the search continues.
                Map<String, UserObjectVO> assignedRoles = (Map<String, UserObjectVO>) Parcels
                        .unwrap(arguments.getParcelable("workflow_assigned_roles"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    Set<String> roleNames = assignedRoles.keySet();

                    for (String roleName : roleNames) {
                        if (!TextUtils.isEmpty(userId) && userId.contains(roleName)) {
                            UserObjectVO userObjectVO = assignedRoles.get(roleName);
                            if (userObjectVO != null) {
                                UserProfile assignedRole = userObjectVO.toUserObject();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                addAssigneeRow(assignedRole, ActorNameUtils.getFallbackName(assignedRole));
                                break;
                            }
                        }
                    }
                }
            } else {

                // Outside the role previews, a userId that contains any of the step's assignee
                // variable names is treated as a role and labelled from the board instead of being
                // named as a user.
                WorkflowStep workflowStep = item.getWorkflowStep();
                boolean isRoleName = false;
                if (workflowStep != null) {
                    List<String> assignees = workflowStep.getAssigneeVarNames();
                    for (String role : assignees) {
                        if (userId.contains(role)) {
                            isRoleName = true;
                            break;
                        }
                    }
                }

                if (workflowStep != null && isRoleName) {
                    // The Board is built from the task's object id alone; when it has no last
                    // workflow, no role labels or no matching key, no row is added.
                    Board binder = new Board();
                    binder.setObjectId(item.getObjectId());
                    if (binder.getLastWorkflow() != null) {
                        Map<String, String> rolesMap = binder.getLastWorkflow().getRoleLabels();
                        if (rolesMap != null) {
                            Set<String> keySet = rolesMap.keySet();
                            for (String role : keySet) {
                                if (!TextUtils.isEmpty(userId) && userId.contains(role)) {
                                    Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                    addAssigneeRow(assignee, rolesMap.get(role));
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // Reached when there is no workflow step or when the userId contains none of
                    // its variable names.
                    addAssigneeRow(assignee, ActorNameUtils.getUserFallbackName(assignee));
                }

            }

        } else {
            addAssigneeRow(null, context.getString(app.res.StringRes.unassigned));
        }
    }

    /**
     * A positive time shows the reminder text, formatted with formatSizeShort, and counts as an
     * action so bind keeps the bottom space; zero or a negative time hides the text.
     */
    public void bindReminder(long reminderTime) {
        if (reminderTime > 0) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(context.getString(app.res.StringRes.reminderTime, AndroidUtils
                    .formatSizeShort(reminderTime)));
            hasAction = true;
        } else {
            timeText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the attachment list from scratch on each bind so rows from an earlier bind do not
     * pile up; a null or empty list hides the whole container.
     */
    public void bindItems(List<ReferenceEntry> items) {
        if (items != null && !items.isEmpty()) {
            listContainer.setVisibility(View.VISIBLE);
            if (listLayout != null) {
                listLayout.removeAllViews();
            }
            // The loop variable shadows the item field; each entry is handed to addItem.
            for (ReferenceEntry item : items) {
                addItem(item);
            }
        } else {
            listContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called from bindInfo; a null task leaves every view as it was.
     */
    public void bind(WorkflowTask item) {
        if (item == null) {
            return;
        }
        nameText.setText(item.getName());
        if (!TextUtils.isEmpty(item.getNote())) {
            descriptionText.setText(item.getNote());
            descriptionText.setVisibility(View.VISIBLE);
        } else {
            descriptionText.setVisibility(View.GONE);
        }
        labelText.setText(context.getString(app.res.StringRes.todoLabel));
        iconView4.setImageResource(DrawableResources.todoIcon);

        GroupMembership assignUser = item.getAssignee();
        // Cleared before the branches below; the action branches and bindReminder may set it
        // again, and the last line of this method reads it.
        hasAction = false;

        // The branches are exclusive and checked in priority order: skipped, preview,
        // waiting-hide, pending submit, then the normal state.
        if (getCount2() == STATE_MY_TODO_SKIPPED) {
            progressContainer.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            rejectText.setVisibility(View.GONE);

        } else if (this.item.isMocked()) {
            // In the default preview only a host assignee gets the action area; the role previews
            // always show it, with a disabled button.
            if (position == PREVIEW_TYPE_DEFAULT && (
                    assignUser == null || !assignUser
                            .isHost())) {
                progressContainer.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                rejectText.setVisibility(View.GONE);
            } else {
                progressContainer.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                rejectText.setVisibility(View.GONE);
                actionButton.setEnabled(false);
                hasAction = true;
            }
        } else if (waitingHide) {
            // A rebind during the completed-label phase drops both flags and the queued hide
            // message, then binds again. With both flags now false, the second pass cannot take
            // this branch or the pending one, so the recursion stops after one level.
            pendingSubmit = false;
            waitingHide = false;
            hideHandler.removeMessages(101);
            bind(item);
        } else if (pendingSubmit) {
            // Keeps the spinner showing after a tap on the action button until
            // showProcessing(true) is called.
            progressContainer.setVisibility(View.VISIBLE);
            processingView.setVisibility(View.VISIBLE);
            rejectText.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            hasAction = true;
        } else {
            if (!item.isCompleted()) {
                // canShowAction() decides whether the button and its container are visible, while
                // isActionEnabled() separately decides whether the visible button can be pressed.
                actionButton.setVisibility(canShowAction() ? View.VISIBLE : View.GONE);
                progressContainer.setVisibility(canShowAction() ? View.VISIBLE : View.GONE);
                rejectText.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                actionButton.setEnabled(isActionEnabled());
                if (canShowAction()) {
                    hasAction = true;
                }

            } else {
                progressContainer.setVisibility(View.GONE);
            }
        }

        // State label precedence: completed, skipped, waiting on the step, then the literal "0/1"
        // for every other open task.
        if (this.item.isCompleted()) {
            stateText.setText(context.getString(app.res.StringRes.completed));
            stateText.setTextColor(context.getResources().getColor(ColorResources.completed));
        } else if (getCount2() == STATE_MY_TODO_SKIPPED) {
            stateText.setText(context.getString(app.res.StringRes.skipped));
            stateText.setTextColor(context.getResources().getColor(ColorResources.skipped));
        } else if (this.item.getWorkflowStep() != null && this.item
                .getWorkflowStep().getStatus() == STEP_STATUS_PENDING_ME) {
            stateText.setText(context.getString(app.res.StringRes.waiting));
            stateText.setTextColor(ThemeUtils.resolveColor(stateText, ColorRes.textColor));
        } else {
            stateText.setTextColor(ThemeUtils.resolveColor(stateText, ColorRes.textColor));
            stateText.setText("0/1");
        }

        // These helpers run after the action branches because bindReminder can still set hasAction
        // before the bottom space is decided.
        bindDueDate(item);
        bindItems(item.getTodoReferences());
        bindReminder(item.getReminderTime());
        bindAssigneeName(item.getAssignee());

        bottomSpace.setVisibility(hasAction ? View.VISIBLE : View.GONE);

    }

    /**
     * Skips the whole binding for row 0 while the list is editable; otherwise the base binding
     * runs first, then this card's bind.
     */
    @Override
    public void bindInfo(int position) {
        // Tests the position parameter, not the preview type held in the position field.
        if (editable && position == 0) {
            return;
        }
        super.bindInfo(position);
        bind(item);

        // The preview warning appears only on a mocked task in the default preview type when
        // getCount2() returns the pending value 10; every other case hides it, including a null
        // item.
        if (item != null && item.isMocked() && this.position == PREVIEW_TYPE_DEFAULT && getCount2() == STATE_MY_TODO_PENDING) {
            warningText.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.GONE);

        }

    }

    /**
     * A tap on the action button starts the pending-submit phase: the flag is set before the
     * presenter is told, and the button gives way to the spinner at once. Other clicks go to the
     * base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.action_btn) {
            pendingSubmit = true;
            if (presenter != null) {
                presenter.onExpandChanged(true);
            }
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Inflates one assignee row and fills its cover, name, host and email tags, a status pill and
     * an optional menu. Rows for completed, preview, skipped or waiting tasks use the second
     * layout and are dimmed, and disabled or external users have the pill replaced by an inactive
     * or external label.
     */
    protected void addAssigneeRow(UserProfile assignUser, String assigneeName) {
        // Cleared again so the container holds exactly one row even when this method is called
        // directly.
        assigneeContainer.removeAllViews();

        WorkflowStep workflowStep = item.getWorkflowStep();
        boolean waiting = workflowStep != null && workflowStep
                .getStatus() == STEP_STATUS_PENDING_ME;

        View menuView;
        boolean canShowAction;
        // Completed, preview, skipped or waiting rows use the second layout and are dimmed
        if (item.isCompleted() || item.isMocked() || getCount2() == STATE_MY_TODO_SKIPPED || waiting) {
            menuView = LayoutInflater.from(context).inflate(LayoutRes.assignee_item_layout_2, null, false);
            canShowAction = false;
        } else {
            menuView = LayoutInflater.from(context)
                    .inflate(LayoutRes.assignee_item_layout, null, false);
            canShowAction = true;
        }
        assigneeContainer.addView(menuView);

        View titleContainer = menuView.findViewById(IdRes.title_container);
        if (titleContainer != null) {
            titleContainer.setVisibility(View.GONE);
        }

        MXCoverView coverView = menuView.findViewById(IdRes.cover_view);
        // This alpha reflects only the layout choice; it is overwritten at the end once the
        // disabled state is known.
        coverView.setAlpha(canShowAction ? 1.0f : 0.6f);
        TextView nameView = menuView.findViewById(IdRes.group_item_name);
        TextView hostTag = menuView.findViewById(IdRes.group_item_host_tag);
        TextView statsText = menuView.findViewById(IdRes.group_item_stats);
        TextView inviteButton = menuView.findViewById(IdRes.invite_btn);
        ImageView toolBar = menuView.findViewById(IdRes.menu_view);
        MXGroupStepsProgressView mxGroupStepsProgressView = menuView.findViewById(IdRes.progressbar_view);
        ImageView emailTag = menuView.findViewById(IdRes.group_item_email_tag);

        // The email tag is shown only for a non-null user that SessionDisplayUtil reports as owned
        // by another host.
        emailTag.setVisibility(assignUser != null && SessionDisplayUtil.isOwnedByOtherHost(assignUser) ? View.VISIBLE : View.GONE);

        nameView.setText(assigneeName);
        hostTag.setVisibility(assignUser != null && assignUser.isHost() ? View.VISIBLE : View.GONE);

        coverView.setVisibility(View.VISIBLE);
        CoverImageHelper.setMemberCover(coverView, assignUser, false);

        // The two role preview types never get the row menu, whatever isRoleOwner() returns.
        boolean noMenu = position == PREVIEW_WITHOUT_ASSIGNED_ROLES || position == PREVIEW_WITH_ASSIGNED_ROLES;

        Board binder = new Board();
        binder.setObjectId(item.getObjectId());
        binder.getOwner();

        if (!noMenu && isRoleOwner()) {
            toolBar.setVisibility(View.VISIBLE);
            toolBar.setImageResource(DrawableResources.moreIcon);
            toolBar.setOnClickListener(v -> showPopupMenu(toolBar, v));
        } else {
            toolBar.setVisibility(View.GONE);
        }

        // Both colours are passed to the pills for the skipped, preview and waiting states.
        int mineColor = ThemeUtils.resolveColorOr(context, ColorRes.textColor, 0);
        int taskRoleColor = context.getResources().getColor(ColorResources.statusBackground);

        // Pill precedence follows the card's state label: completed, skipped, preview, waiting,
        // then in progress.
        if (item.isCompleted()) {
            TransactionViews.applyPill(statsText, context.getResources()
                    .getString(app.res.StringRes.completed), context.getResources()
                    .getColor(ColorResources.completed));
        } else if (getCount2() == STATE_MY_TODO_SKIPPED) {
            TransactionViews.applyPillStyleWithBackground(statsText, context.getResources()
                    .getString(app.res.StringRes.skipped), mineColor, taskRoleColor);
        } else if (item.isMocked()) {
            TransactionViews.applyPillStyleWithBackground(statsText, context.getResources()
                    .getString(app.res.StringRes.preview), mineColor, taskRoleColor);

        } else if (waiting) {
            TransactionViews.applyPillStyleWithBackground(statsText, context.getResources()
                    .getString(app.res.StringRes.waiting), mineColor, taskRoleColor);
        } else {
            TransactionViews.applyPill(statsText, context.getResources()
                    .getString(app.res.StringRes.inProgress), ThemeUtils
                    .resolveColor(statsText, ColorRes.statusColor));
        }

        boolean disabled = false;
        // A null user, as in the unassigned row, is never treated as disabled.
        if (assignUser != null && (assignUser.isDisabled() || assignUser.isExternal())) {
            disabled = true;
        }

        if (disabled) {
            statsText.setVisibility(View.GONE);
            inviteButton.setVisibility(View.VISIBLE);
            String inactive = ApplicationDelegate
                    .getStringResource(app.res.StringRes.inactive);
            // External takes precedence over inactive when both hold.
            inviteButton.setText(assignUser.isExternal() ? ApplicationDelegate
                    .getStringResource(
                            app.res.StringRes.external) : inactive);
            inviteButton.setTextColor(ThemeUtils
                    .resolveColor(inviteButton, ColorRes.inviteTextColor));
        } else {
            statsText.setVisibility(View.VISIBLE);
            inviteButton.setVisibility(View.GONE);
        }
        nameView.setAlpha(disabled ? 0.6f : 1.0f);
        statsText.setAlpha(disabled ? 0.6f : 1.0f);
        // Final cover alpha: full only when the row is actionable and the user is not disabled, so
        // a waiting row with an active user stays at 0.6.
        coverView.setAlpha(canShowAction && !disabled ? 1.0f : 0.6f);
    }

    /**
     * Looks up every view once, so the fields hold the same views on each rebind. rejectText gets
     * its completed text, colour and background here, so showProcessing only toggles its
     * visibility.
     */
    private TodoFlowViewHolder(Context context, View view, ItemActionListener handler, boolean usePager, Bundle arguments) {
        super(context, view, handler, usePager);
        warningText = view.findViewById(IdRes.tv_warning);
        labelText = view.findViewById(IdRes.label_text);
        iconView4 = view.findViewById(IdRes.icon_view4);
        nameText = view.findViewById(IdRes.name_text);
        descriptionText = view.findViewById(IdRes.description_text);
        dueText = view.findViewById(IdRes.due_text);
        listContainer = view.findViewById(IdRes.list_container);
        listLayout = view.findViewById(IdRes.list_layout);
        actionButton = view.findViewById(IdRes.action_btn);
        // Routes the button's clicks to onClick, which starts the pending-submit phase.
        actionButton.setOnClickListener(this);
        rejectText = view.findViewById(IdRes.reject_text);
        rejectText.setTextColor(context.getResources().getColor(ColorResources.completedLabel));
        rejectText.setText(context.getString(app.res.StringRes.completed));
        rejectText.setBackgroundResource(DrawableResources.completedBackground);
        timeText = view.findViewById(IdRes.time_text);
        progressContainer = view.findViewById(IdRes.progress_container);
        processingView = view.findViewById(IdRes.processing_view);
        assigneeContainer = view.findViewById(IdRes.assignee_container);
        stateText = view.findViewById(IdRes.state_text);
        bottomSpace = view.findViewById(IdRes.bottom_space);
        this.arguments = arguments;

        // Without a Bundle, position keeps its inherited value.
        if (this.arguments != null) {
            this.position = this.arguments.getInt("workflow_preview_type", PREVIEW_TYPE_DEFAULT);
        }
        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", this.position);
    }


    /**
     * Hands the entry to bindEntityAttachments together with the list layout and the presenter.
     */
    private void addItem(ReferenceEntry item) {
        ActionAttachmentUtilsKt.bindEntityAttachments(item, context, listLayout, presenter);
    }

    @Override
    public void onChildAttached(View child, int pos) {

    }


    /**
     * True only for a non-null task whose editable editor type is the host value 10 while settings
     * are restricted; it reads the editable editor type, whereas isBlockedState reads the
     * completable one.
     */
    protected boolean canOpenTask() {
        if (settings.isRestricted() && item != null && item.getEditableEditorType() == EDITOR_TYPE_HOST) {
            return true;
        }
        return false;
    }


}
