/*
 * Shows one to-do's details page: header view, attachments, replies and an options menu built from
 * the item's state and the current user's rights. onCreate reads the launch arguments into fields
 * and hands the item to the presenter. onViewCreated sets up the toolbar and its title. Presenter
 * callbacks such as showTodo, showAttachments and showRemindMe then refresh the header view
 * (pageView) and the menu. Menu and context-menu choices go back to the presenter or open other
 * screens. The contact picker's result reaches ContactPickCallback, which retitles a workflow step
 * or changes the assignee, and a local broadcast receiver registered in onCreate and removed in
 * onDestroy can close the host activity.
 */
package todo2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.FlowShareFileHelper;
import app.boardlist.SelectBinderFragment;
import app.chat.item.DecoratedFeed;
import app.chat.item.ContactInfo;
import app.chat3.ChatController;
import app.core.KeyValueCache;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultCallback;
import app.meet3.ResultListener;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Feed;
import app.model.GroupMembership;
import app.model.MessageEntity;
import app.model.UserProfile;
import app.model.WorkflowTask;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.todo.ui.ReminderDialogs;
import app.util4.ActorNameUtils;
import app.util4.BinderUtil;
import app.util4.DateTimeUtils;
import app.util4.SnackbarUtils;
import app.util4.ToastUtils;
import app.util4.UserCapUtil;
import app.util4.BinderActionUtil;
import app.util4.WorkflowUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.util.Log;

import app.result.contract.ContactPickerContract;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import feature.FeatureToggles;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The generic arguments fix the presenter type, the item type (WorkflowTask, kept in binderItem)
 * and the header view holder that createDetailsView builds.
 */
public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoPresenter, WorkflowTask,
        TodoFlowViewHolder> implements TodoView {

    /**
     * Read from the "feed_sequence" argument, defaulting to 0, and passed to MepClient.openChat
     * when the Open chat item (1023) is chosen.
     */
    private long feedSequence;
    /**
     * A value of -1 means the item is not treated as a workflow step. It comes from the
     * "workflow_step_position" argument or is computed in onViewCreated, picks the toolbar title,
     * limits the toolbar profile clicks to non-steps, and is passed into every edit intent.
     */
    private int workflowStepPosition= -1;
    /**
     * Read with a default of 102. The options menu is built only for 102, and the toolbar picks
     * the "open" or "upcoming" step titles by it.
     */
    private int workflowPreviewType;

    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed, as the Activity Result API requires. The picker's result is routed to
     * handleContactResult.
     */
    private final ActivityResultLauncher<Intent> openBinderLauncher = registerForActivityResult(
            new ContactPickerContract(),
            this::handleContactResult
    );

    /**
     * Finishes the host activity when the local broadcast "action_kill_activity" arrives. onCreate
     * registers it with a filter for that action, and onDestroy unregisters it.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getActivity().finish();
            }
        }
    };

    /**
     * Returns false in read-only mode, for a completed item the user can no longer post to, and
     * for an internal-only to-do. In the options menu it gates only the Delete item.
     */
    private boolean canCopy() {
        if (isReadOnly()) return false;
        if (binderItem.isCompleted() && !canPostMessages()) {
            return false;
        }
        return !isInternalOnlyTodo();
    }

    private void clickOnCopyTo() {
        Log.i("TodoDetailsFragment", "clickOnCopyTo");
        if (presenter != null) {
            // false asks the presenter to copy; clickOnMove passes true to move.
            presenter.copyOrMoveTo(false /* not move */);
        }
    }

    /**
     * The confirmation from the discard alert goes to onDeleteConfirmed. That method repeats the
     * null and deleted checks because the item can change between showing the alert and the tap.
     */
    private void clickOnDelete() {
        if (binderItem == null || binderItem.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: invalid to-do object!");
            return;
        }

        BinderActionUtil.showDiscardAlert(requireContext(), binderItem.getName(),
                this::onDeleteConfirmed);
    }

    /**
     * Reached from menu id 1008 in onOptionsItemSelected.
     */
    private void clickOnMove() {
        Log.i("TodoDetailsFragment", "clickOnMove");
        if (presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    /**
     * True only when "arg_start_from_tag" is present and equals 4. onCreate treats both 1 and 4 as
     * coming from the my to-do list, but only 4 counts here.
     */
    private boolean isStartedFromTag() {
        return getArguments().containsKey("arg_start_from_tag") && getArguments().getInt("arg_start_from_tag") == 4;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        if (binderItem == null || binderItem.isDeleted()) {
            Log.w("TodoDetailsFragment", "clickOnDelete: click positive button, invalid to-do object!");
            return;
        }
        if (presenter != null) {
            presenter.deleteTodo();
        }
    }

    /**
     * Without an item there is nothing to assign, so the result is dropped. Otherwise the shared
     * invite handler gets the item's object id and a callback that keeps the raw result, so the
     * picked contacts can be read from its data later.
     */
    private void handleContactResult(final ActivityResult result) {
        if (binderItem == null) {
            return;
        }
        BinderActionUtil.handleInviteResult(result, binderItem.getObjectId(), new ContactPickCallback(this, result));
    }

    /**
     * Passed as the reminder picker's callback in onOptionsItemSelected. It forwards the chosen
     * time to presenter.onLastSeenChanged.
     */
    private void setReminderTime(long time) {
        if (presenter != null) {
            presenter.onLastSeenChanged(time);
        }
    }

    /**
     * Both toolbar action views open the creator's profile, and only when the item is not a
     * workflow step (position -1).
     */
    private void onToolbarActionOneClick(View view) {
        if (binderItem != null && workflowStepPosition == -1) {
            openUserProfile(binderItem.getCreator());
        }
    }

    private void onToolbarActionTwoClick(View view) {
        if (binderItem != null && workflowStepPosition == -1) {
            openUserProfile(binderItem.getCreator());
        }
    }

    /**
     * Positive button of the edit dialog. For user-type boards the target id comes from
     * getBinderId, the item's binder id. Otherwise it is the board's object id, or "" when no
     * board is set.
     */
    private void startNewAction(DialogInterface dialog, int which) {
        if (binder.isUserType()) {
            startActivity(NewActionActivity.createTodoActionIntent(requireContext(), getBinderId(), binderItem, workflowStepPosition));
        } else {
            Context context = requireContext();
            startActivity(NewActionActivity.createTodoActionIntent(context, binder != null ? binder.getObjectId() : "", binderItem,workflowStepPosition));
        }
    }

    /**
     * Builds the invite/contact picker intent for the item's binder and current assignee. When the
     * editor type is 10 it adds the internal-only flag: inside the "primary_fragment_args" bundle
     * if the intent carries one, otherwise as a top-level extra. The result comes back through
     * openBinderLauncher, and this method is also the retry path and what onCollapse opens.
     */
    final void openBinderView() {
        final Intent intent = BinderActionUtil.createInviteIntent(requireActivity(), binderItem.getBinderId(), binderItem.getAssignee());
        if (binderItem.getCompletableEditorType() == 10) {
            final Bundle arguments = intent.getBundleExtra("primary_fragment_args");
            if (arguments != null) {
                arguments.putBoolean("arg_is_internal_only", true);
            } else {
                intent.putExtra("arg_is_internal_only", true);
            }
        }
        openBinderLauncher.launch(intent);
    }

    /**
     * User-type boards get the to-do title and "yes" label; other boards get the workflow title.
     * The negative button has a null listener, so it only dismisses, and the positive button goes
     * to startNewAction.
     */
    private void showEditDialog() {
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(binder.isUserType() ? StringRes.do_you_want_to_edit_to_do : StringRes.edit_workflow)
                .setMessage(StringRes.edit_todo_dialog_content)
                .setNegativeButton(StringRes.no, null)
                .setPositiveButton(binder.isUserType() ? StringRes.yes_got_it : StringRes.i_got_it,this::startNewAction)
                .show();
    }

    @Override
    protected boolean isMessageInputEnabled() {
        // Requires an item that is not completed, posting rights from the base class and a to-do
        // that is not internal-only; read-only mode short-circuits all of it. The same check
        // decides whether the Edit item (1030) is added to the menu.
        if (isReadOnly()) return false;
        Log.d("TodoDetailsFragment", "canEdit() binderTodo={}, isCompleted={}", binderItem,
                binderItem != null && binderItem.isCompleted());

        return binderItem != null && !binderItem.isCompleted() && super.canPostMessages() && !isInternalOnlyTodo();
    }


    /**
     * Rebuilds the options menu after the base update, because most items depend on the item's
     * state. In read-only mode it also asks the presenter to reopen the to-do using the workflow
     * step's temporary board view token.
     */
    @Override
    public void showProgress3() {
        Log.d("TodoDetailsFragment", "notifyBaseObjectUpdate mBaseObject = ", binderItem);
        super.showProgress3();
        requireActivity().invalidateOptionsMenu();
        if (isReadOnly()) {
            presenter.openTodo(binderItem.getWorkflowStep().getTmpBoardViewToken());
        }
    }

    @Override
    public void showAttachments(List<ReferenceEntry> attachments) {
        if (pageView != null) {
            pageView.bindItems(attachments);
        }
    }

    /**
     * Stores the item and, when no board is known yet, creates a Board holding only the item's
     * binder id, so later board checks have an object to read. A keyboard reveal is posted with a
     * 1000 ms delay when posting is allowed and shouldShowKeyboard agrees.
     */
    @Override
    public void showTodo(WorkflowTask todo) {
        this.binderItem = todo;
        if (binder == null) {
            binder = new Board();
            binder.setBoardId(todo.getBinderId());
        }
        if (pageView != null) {
            pageView.setItem(binderItem);
            pageView.setEnabled(canPostMessages());
            pageView.setActivity(getActivity());
        }
        showProgress3();
        super.updateInputLayout();
        if (canPostMessages() && shouldShowKeyboard()) {
            // Show the keyboard after a short delay
            handler.postDelayed(this::refreshAfterDelay, 1000);
        }
    }

    /**
     * Same test as isMessageInputEnabled minus the internal-only check, so an internal-only to-do
     * can still get the reminder menu item.
     */
    protected boolean canEditRemind2() {
        if (isReadOnly()) return false;
        Log.d("TodoDetailsFragment", "canEditRemind() binderTodo={}, isCompleted={}", binderItem,
                binderItem != null && binderItem.isCompleted());

        return binderItem != null && !binderItem.isCompleted() && super.canPostMessages();
    }

    @Override
    protected String getBinderId() {
        // Empty string, not null, when no item is set.
        return binderItem != null ? binderItem.getBinderId() : "";
    }

    /**
     * Gates the pin/unpin item (1026). User-type boards never show it; a board with pin editor
     * type 0 shows it to everyone; otherwise it depends on whether the current user isOwner.
     */
    public boolean canShowBinderOption() {
        if (binder != null && binder.isUserType()) {
            return false;
        }

        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }

        return MyProfileInteractorImpl.getInstance().getCurrentUser().isOwner();
    }

    @Override
    public void refreshAttachments() {
        Log.i("TodoDetailsFragment", "updateUI");
        if (pageView != null) {
            pageView.bind(binderItem);
        }
    }

    @Override
    protected TodoFlowViewHolder createDetailsView() {
        // The header is a view of its own: contentView is the page, where the input bar is looked up.
        View headerView = LayoutInflater.from(getActivity()).inflate(LayoutRes.todo_details_view, recyclerView, false);
        // The fragment's arguments are passed through so the holder sees the same launch options.
        return new TodoFlowViewHolder(getContext(), headerView, this, getArguments());
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Only the attachment-delete dialog is handled here. Its "objectId" and "itemId" arguments
        // are rebuilt into a ReferenceEntry for the presenter, and every other dialog tag falls
        // through to the base class.
        if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                String binderId = dialog.getArguments().getString("objectId");
                String actionId = dialog.getArguments().getString("itemId");
                ReferenceEntry att = new ReferenceEntry();
                att.setObjectId(binderId);
                att.setItemId(actionId);
                deleteAttachment(att);
            }
        } else {
            super.onPositiveButtonClick(dialog);
        }
    }

    public void deleteAttachment(ReferenceEntry attachment) {
        if (presenter != null) {
            presenter.deleteTodoAttachment(attachment);
        }
    }

    @Override
    protected boolean allowsAttachments() {
        if (isReadOnly()) return false;
        return hasAddFileControl();
    }

    /**
     * && binds tighter than ||, so this reads (type 10 and restricted user) or (type 20 and no
     * host assignee). For example, type 20 with a null assignee gives true, and type 10 for an
     * unrestricted user gives false. It is used only to hide the chat item (1029) for
     * internal-only to-dos.
     */
    protected boolean isEditAllowedForType() {
        final UserProfile userProfile = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (binderItem != null) {
            final int type = binderItem.getCompletableEditorType();
            return ((type == 10) && userProfile.isRestricted()) ||
                    (type == 20)
                            && (binderItem.getAssignee() == null || !binderItem.getAssignee().isHost());
        }
        return false;
    }

    @Override
    public void onTodoDeleted() {
        Log.i("TodoDetailsFragment", "closeView");
        super.dismissDialog();
    }

    /**
     * Presenter callback after an attachment is removed; the snackbar is skipped when there is no
     * content view.
     */
    @Override
    public void refreshRegularObject() {
        if (contentView != null) {
            SnackbarUtils.showStringResAtBottom(contentView, StringRes.attachment_deleted, -1);
        }
    }

    @Override
    public void clearList() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onOpenItem(BinderEntity item) {
        // Read-only pages navigate with the presenter's parent folder and latest to-do. Editable
        // pages use the current board and item with different flags. Each path does nothing while
        // its two objects are missing.
        if (isReadOnly()) {
            if (presenter.getParentFolder() != null && presenter.getLatestTodo() != null) {
                Navigator.navigateToAttachmentsPageView(getActivity(), presenter.getParentFolder(),
                        presenter.getLatestTodo(), item, true, true,
                        false, isStartedFromTag(), false,false);
            }
        } else {
            if (binder != null && binderItem != null) {
                Navigator.navigateToAttachmentsPageView(getActivity(), binder, binderItem, item,
                        true, false, false, isStartedFromTag(), true, true);
            }
        }
    }

    @Override
    public void setCompleted(boolean success) {
        if (pageView != null) {
            pageView.showProcessing(success);
        }
    }

    /**
     * Submit the comment for the editing feed.
     *
     * @param s the comment text.
     */
    public void submitComment(String s) {
        presenter.updateComment(editingFeed, s,null);
        // Cleared once the update is sent; the next reply edit sets it again in
        // onOtherContextItem.
        editingFeed = null;
    }

    /**
     * Opens the board picker. show_current_binder is false in move mode and true for copy, and the
     * source board id is added only when the item is known.
     */
    @Override
    public void setMoveMode(boolean moveMode) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !moveMode);
        args.putBoolean("show_flow_conversation", false);
        if (binderItem != null) {
            args.putString("sourceBoardId", binderItem.getBinderId());
        }
        UiUtils.startStackActivityWithFragmentClass(getActivity(),
                Navigator.getActivityClass(8),
                SelectBinderFragment.class, args);
    }

    /**
     * Context-menu choices on a feed row. 1013 deletes its attachment. 1021 starts editing a
     * reply: editingFeed and quotedMessage are set before beginEditing, and submitEditedMessage
     * later sends the text. 1022 deletes a reply, with a confirmation dialog only when the feature
     * flag is on. 1020 toasts the message title.
     */
    @Override
    protected void onOtherContextItem(MenuItem item, DecoratedFeed feed) {
        if (feed == null) return;
        final MessageEntity msg = feed.getFeed().getTodoComment();
        switch (item.getItemId()) {
            case 1013:
                // Delete the attachment
                deleteAttachment(feed.getFeed().getTodoReference());
                break;

            case 1021:
                // Edit a reply
                editingFeed = feed.getFeed();
                quotedMessage = msg;
                editMode = 5;
                beginEditing();
                break;

            case 1022:
                // Delete a reply
                if (FeatureToggles.getInstance().isEnabled(FeatureFlags.confirm_delete_reply)) {
                    showDeleteReplyDialog(feed.getFeed());
                } else {
                    deleteReply(feed.getFeed());
                }
                break;

            case 1020:
                final String messageInfo = BinderUtil.getTitle(msg);
                ToastUtils.showToast(getActivity(), messageInfo);
                break;
            default:
                break;
        }
    }

    @Override
    protected void submitEditedMessage() {
        // The edited text is sent through submitComment, which also clears editingFeed.
        AutoCompleteTextView editText = messageInput;
        if (editText == null) return;

        String s = editText.getText().toString();
        submitComment(s);
    }

    /**
     * Order matters: the item is unwrapped from its Parcels wrapper first, because the attachment
     * helper, the chat controller lookup and the presenter setup all read it. The chat controller
     * comes from KeyValueCache under the binder id and "ChatController", and may be absent. The
     * presenter receives null as base object when no item was passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, filter);
        if (getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO vo = Parcels.unwrap(getArguments().getParcelable("BinderTodoVO"));
            this.binderItem = vo.toBinderTodo();
        }
        if (getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }

        if (this.binderItem != null) {
            attachmentController = new FlowShareFileHelper(this, permissionHelper, this, this, binderItem.getBinderId());
            ChatController chatController = (ChatController) KeyValueCache.getInstance().get(binderItem.getBinderId(), "ChatController");
            this.chatController = chatController;
            if (chatController != null) {
                this.chatSettings = chatController.getHandler();
            }
        }

        if (getArguments() != null) {
            workflowPreviewType = getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence",0);
        presenter.setBaseObject(binderItem);
        if (binderItem != null) {
            presenter.setBinderId(binderItem.getObjectId());
        }

        if (getArguments().containsKey("arg_start_from_tag")) {
            int fromTag = getArguments().getInt("arg_start_from_tag");
            // Tags 1 and 4 both mark the page as opened from the my to-do list.
            presenter.setFromMyTodoList(fromTag == 1 || fromTag == 4);
        }
    }

    /**
     * Nothing is added unless the preview type is 102. Workflow steps get Edit content, plus
     * Remove step, or Open chat when started from tag 4.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (workflowPreviewType != 102) return;
        final boolean isWorkflowItem = binderItem.getWorkflowStep() != null;
        final boolean isOwner = binderItem.getCreator() != null &&
                binderItem.getCreator().isHost();
        boolean added = false;

        if (isWorkflowItem) {
            if (WorkflowUtil.canEditContent(binderItem) && super.canPostMessages()) {
                menu.add(Menu.NONE, 1034, 0, StringRes.edit_content);
            }
            if (!isStartedFromTag()) {

                if (WorkflowUtil.canRemoveStep(binderItem.getWorkflowStep())
                        && super.canPostMessages()) {
                    menu.add(Menu.NONE, 1035, 0, StringRes.remove_step);
                }

            } else {
                menu.add(Menu.NONE, 1023, 0, StringRes.open_chat);
            }

        } else {


            // Add 'Edit action' as the first item...
            if ((workflowPreviewType == 102) && isMessageInputEnabled()) {
                menu.add(Menu.NONE, 1030, 0, StringRes.edit_content);
                added = true;
            }
            if ((workflowPreviewType == 102) && canEditRemind2() && !added) {
                if (binderItem.getReminderTime() > 0) {
                    menu.add(Menu.NONE, 1031, 0, StringRes.todo_reminder_changed);
                } else {
                    menu.add(Menu.NONE, 1031, 0, StringRes.todo_set_reminder);
                }
            }
            if (workflowPreviewType == 102
                    && binderItem != null && binderItem.isCompleted()
                    && super.canPostMessages()
                    && !(isInternalOnlyTodo() && isEditAllowedForType())) {
                menu.add(Menu.NONE, 1029, 0, StringRes.open_chat_binder);
            }
            // A null message manager counts as connected, so Copy to still appears.
            final boolean connected = (SessionManager.getInstance().getMessageManager() != null) ?
                    SessionManager.getInstance().getMessageManager().isConnected() : true;


            if (connected && binderItem != null && !binderItem.isCompleted()) {
                menu.add(Menu.NONE, 1004, 0, StringRes.copy_to);
            }

            if (isStartedFromTag()) {
                // The pin label follows the current pin: an empty pin offers Pin, anything else
                // offers Unpin. The same test chooses the action in onOptionsItemSelected.
                if (canShowBinderOption())
                    menu.add(Menu.NONE, 1026, 0, getString(TextUtils.isEmpty(binderItem.getPin())? StringRes.pin_todo : StringRes.unpin_todo));

                menu.add(Menu.NONE, 1023, 0, StringRes.open_chat);
            } else {
                if (canShowBinderOption())
                    menu.add(Menu.NONE, 1026, 0, getString(TextUtils.isEmpty(binderItem.getPin())? StringRes.pin_to_chat : StringRes.unpin_from_chat));
            }


            if (!isStartedFromTag()) {
                if (canCopy()) {
                    if (MyProfileInteractorImpl.getInstance().getCurrentUser().isOwner()
                            || ((binderItem != null) && (binderItem.getEditableEditorType() == 0))) {
                        // Delete is shown to owners, or to anyone when the editable editor type is
                        // 0. Its whole title is tinted with the danger color through a span from 0
                        // to the title's length.
                        MenuItem item = menu.add(Menu.NONE, 1002, 0, StringRes.delete);
                        SpannableString s = new SpannableString(item.getTitle());
                        int color = ContextCompat.getColor(getContext(), ColorResources.danger);
                        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
                        item.setTitle(s);
                    }
                }
            }
        }
        // An empty menu is closed rather than shown blank.
        if (menu.size() == 0)
            getActivity().closeOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each id is the one added in onCreateOptionsMenu or used by its helpers, and the base
        // class's result is always returned.
        switch (item.getItemId()) {
            case 1002:
                clickOnDelete();
                break;
            case 1004:
                clickOnCopyTo();
                break;
            case 1023:
                MepClient.openChat(binderItem.getBinderId(), feedSequence,null);
                break;
            case 1008:
                clickOnMove();
                break;
            case 1026:
                // An empty pin means the item is not pinned, so true asks the presenter to pin it
                // and false to unpin it.
                boolean pin = TextUtils.isEmpty(binderItem.getPin());
                presenter.updatePin("todo", binderItem.getId(), pin);
                break;
            case 1031:
                // Reminder and due-date pickers open only for incomplete items, starting from the
                // current reminder or due date.
                if (!binderItem.isCompleted()) {
                    ReminderDialogs.showReminderPicker(
                            getContext(), this, binderItem.getReminderTime(),
                            "REMIND_DATE_PICKER", this, this::setReminderTime);
                }
                break;

            case 1027:
                if (!binderItem.isCompleted()) {
                    showRemindDatePicker(binderItem.getDueDate());
                }
                break;
            case 1034:
                // A read-only step launches the editor directly with the workflow step's object
                // id; otherwise the user must confirm in the edit dialog first.
                if (isReadOnly()) {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", binderItem);
                    startActivity(NewActionActivity.createTodoActionIntent(requireContext(), binderItem.getWorkflowStep().getObjectId(), binderItem,workflowStepPosition));
                } else {
                    Log.d("TodoDetailsFragment", "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showEditDialog();
                }

                break;
            case 1035:
                confirmDeleteStep(workflowStepPosition, binderItem.getWorkflowStep());
                break;

            case 1030:
                showEditDialog();
                break;
            case 1029:
                setEditMode(false);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the layout's toolbar the support action bar only when the host is an
     * AppCompatActivity, and only then enables the options menu.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // When the arguments gave no position, it is computed from the board and item. It
                // stays -1 for plain to-dos.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepOrdinal(binder, binderItem);
                }

                // A plain to-do shows its creator's fallback name and created time. A step shows a
                // title for position 0 and a formatted title with the position otherwise, using
                // "open" strings for preview type 102 and "upcoming" strings for the rest.
                if (workflowStepPosition == -1) {
                    final GroupMembership groupMembership = binderItem.getCreator();
                    final long time = binderItem.getCreatedTime();
                    actionBar.setTitle(ActorNameUtils.getUserFallbackName(groupMembership));
                    actionBar.setSubtitle(DateTimeUtils.formatTimeOrDate(time));
                } else {
                    if (workflowPreviewType == 102) {
                        if ( workflowStepPosition == 0) {
                            actionBar.setTitle(getString(StringRes.steptitle_open_first));
                        } else {
                            actionBar.setTitle(getString(StringRes.steptitle_open, workflowStepPosition));
                        }
                    } else {

                        if ( workflowStepPosition == 0) {
                            actionBar.setTitle(getString(StringRes.steptitle_upcoming_first));
                        } else {
                            actionBar.setTitle(getString(StringRes.steptitle_upcoming,  workflowStepPosition));
                        }
                    }
                }
            }
            // Create options menu
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(DrawableResources.navigation_icon);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Toolbar children at indexes 1 and 2 get the profile click handlers when they exist.
        View actionOne = toolbar.getChildAt(1);
        if (actionOne != null) {
            actionOne.setOnClickListener(this::onToolbarActionOneClick);
        }

        View actionTwo = toolbar.getChildAt(2);
        if (actionTwo != null) {
            actionTwo.setOnClickListener(this::onToolbarActionTwoClick);
        }

        if (attachmentController != null) {
            attachmentController.createFileImportOptionsFragment(getChildFragmentManager());
        }
        if (binderItem != null && pageView != null && isReadOnly()) {
            pageView.setItem(binderItem);
        }

        // In read-only mode the to-do is loaded with the view token from the arguments.
        if (isReadOnly()) {
            String viewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.openTodo(viewToken);
        }
    }

    @Override
    public void refreshFlowStep() {
        if(contentView!=null){
            SnackbarUtils.showStringResAtBottom(contentView, StringRes.step_updated, -1);
        }
    }

    /**
     * Non-cancelable notice whose only button, Close, has a null listener and just dismisses.
     */
    @Override
    public void onDismiss() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringRes.workflow_creator_left)
                .setMessage(StringRes.workflow_creator_left_msg)
                .setCancelable(false)
                .setNegativeButton(StringRes.close, null);
        builder.show();
    }

    /**
     * Reopens the invite picker for the item's binder.
     */
    @Override
    public void onCollapse() {
        Board board = new Board();
        board.setBoardId(binderItem.getBinderId());
        openBinderView();
    }

    @Override
    public void onFlowStepAdded() {
        if(contentView!=null){
            SnackbarUtils.showStringResAtBottom(contentView, StringRes.next_step_added, -1);
        }
    }

    /**
     * The menu is rebuilt so the reminder item switches between its "set" and "changed" labels.
     */
    @Override
    public void showRemindMe(long time) {
        Log.i("TodoDetailsFragment", "setReminderDate: time={}", time);
        if (pageView != null) {
            pageView.bindReminder(time);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Posted from showTodo with a delay to reveal the keyboard.
     */
    private void refreshAfterDelay() {
        setKeyboardVisible(true);
    }

    private void onNavigationClick(View view) {
        dismissDialog();
    }

    @Override
    protected void deleteReply(Feed reply) {
        presenter.deleteComment5(reply);
    }

    @Override
    protected Feed getBinderFeed() {
        return binderItem.getBaseObjectFeed();
    }

    @Override
    protected TodoPresenter createBinderPresenter() {
        return new TodoPresenter();
    }

    /**
     * Adds nothing to the context menu here.
     */
    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void onTodoCopied() {
        Toast.makeText(getActivity()  , StringRes.copied_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAssigneeChanged() {
        SnackbarUtils.showStringResAtBottom(contentView, StringRes.assignee_changed, -1);
    }

    /**
     * True only for a restricted current user and an item whose editable editor type is 10.
     */
    protected boolean isInternalOnlyTodo() {
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted() && binderItem != null) {
            if (binderItem.getEditableEditorType() == 10) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMoveFinished() {
        Toast.makeText(getActivity(), StringRes.move_successfully, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the picker result after the invite helper has processed it. For a workflow step the
     * returned string becomes the new title. For a plain to-do an empty string unassigns, and
     * otherwise the first entry of the "contacts" extra is assigned when its value is a
     * UserProfile. Errors with code 120 show the limit dialog; all others show the retry dialog,
     * flagged offline for 3000.
     */
    private class ContactPickCallback implements ResultListener<String> {

        final TodoDetailsFragment fragment;
        final ActivityResult activityResult;

        ContactPickCallback(TodoDetailsFragment fragment, ActivityResult activityResult) {
            this.fragment = fragment;
            this.activityResult = activityResult;
        }

        @Override
        public void onSuccess(String result) {
            if (fragment.binderItem.getWorkflowStep() != null) {
                presenter.updateTitle(result, new RequestCallback(this));
                return;
            }

            if (TextUtils.isEmpty(result)) {
                presenter.assignTo(null);
                return;
            }

            final ArrayList<ContactInfo> value = activityResult.getData()
                    .getParcelableArrayListExtra("contacts");
            if (value != null && !value.isEmpty()) {
                Object contactValue = value.get(0).getValue();
                if (contactValue instanceof UserProfile) {
                    presenter.assignTo((UserProfile) contactValue);
                }
            }
        }

        /**
         * Retry reopens the same picker.
         */
        private void onRetryClicked(DialogInterface dialog, int which) {
            openBinderView();
        }

        final void showRetryDialog(boolean isOffline) {
            AndroidUtils.showYesNoAlert(
                    fragment.requireActivity(), isOffline, this::onRetryClicked, null);
        }

        @Override
        public void onError2(int code, String info) {
            if (code == 120) {
                UserCapUtil.showLimitDialog(fragment.requireActivity());
            }
            else {
                showRetryDialog(code == 3000);
            }
        }
    }

    /**
     * Reports the title update: a success shows the assignee-changed snackbar, and an error reuses
     * the owning callback's retry dialog, flagged offline for code 3000.
     */
    private class RequestCallback implements ResultListener<Void> {

        final ContactPickCallback contactPickCallback;

        RequestCallback(ContactPickCallback contactPickCallback) {
            this.contactPickCallback = contactPickCallback;
        }

        @Override
        public void onSuccess(Void result) {
            SnackbarUtils.showStringResAtBottom(contactPickCallback.fragment.contentView, StringRes.assignee_changed, -1);
        }

        @Override
        public void onError2(int errorCode, String error) {
            contactPickCallback.showRetryDialog(errorCode == 3000);
        }
    }
}
