/*
 * Shows one transaction's details and drives step signing. A step chosen through onShowDetails is
 * kept in pendingItem and its invite activity is launched. The result then passes through
 * BinderActionUtil to SignCallback and then SignResultCallback. Arguments written by the two
 * newInstance factories are read back in onCreate to rebuild binderItem, set the presenter's
 * binder id and pick up a cached ChatController. The fragment registers with TransactionProcessor
 * in onCreate, unregisters in onDestroy, and in between redraws the progress header on each
 * progress report.
 */
package app.process;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import java.util.List;

import app.actionobject.FlowShareFileHelper;
import app.chat.item.ContactInfo;
import app.chat.item.DecoratedFeed;
import app.chat3.ChatController;
import app.core.KeyValueCache;
import app.meet2.TransactionBaseFragment;
import app.meet2.TransactionPresenter;
import app.fenvaria.CreateFenvaRia;
import app.fenvaria.MrAvailability;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.BinderActionUtil;
import app.model.BinderTransaction;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;
import notify.NotificationCleaner;
import app.meet3.ResultListener;

public class TransactionDetailFragment extends TransactionBaseFragment implements TransactionProcessor.ProgressListener {
    public static final String TAG9 = TransactionDetailFragment.class.getSimpleName();
    /**
     * The step whose invite result is awaited. onShowDetails sets it, handleResult and the retry
     * dialog read it, and it is cleared only after a successful comment update.
     */
    BinderTransaction.Step pendingItem;
    /**
     * Holds only the share confirmation, so onMore can dismiss it and drop the reference.
     */
    private AlertDialog dialog;
    /**
     * Registered in a field initializer because the activity result API requires registration
     * before the fragment is started.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> handleResult(result));

    private void handleResult(ActivityResult result) {
        // A result that arrives with no pending step, for example after a successful sign cleared
        // it, is dropped.
        if (pendingItem == null) {
            return;
        }
        // Each result gets a fresh SignCallback bound to this fragment, and the pending step's key
        // is passed along with the result.
        ResultListener<String> listener = new SignCallback(this);
        BinderActionUtil.handleInviteResult(result, pendingItem.getStepKey(), listener);
    }

    /**
     * Copies the task into a BinderFlowVO wrapped with Parceler. No "binderId" or
     * "BinderTransactionVO" argument is written, so onCreate only registers the progress listener
     * for fragments built here.
     */
    public static TransactionDetailFragment newInstance(Task task) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        Bundle args = new Bundle();
        BinderFlowVO flowVO = new BinderFlowVO();
        flowVO.copyFrom(task);
        args.putParcelable("BinderFlowVO", org.parceler.Parcels.wrap(flowVO));
        args.putBoolean("arg_flow_detail_show_keyboard", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the transaction into a BinderTransactionVO and stores its display id as "binderId".
     * Both keys make onCreate rebuild binderItem, create the attachment helper and set the
     * presenter's binder id.
     */
    public static TransactionDetailFragment newInstance(Transaction transaction, boolean showToolbar) {
        TransactionDetailFragment fragment = new TransactionDetailFragment();
        Bundle args = new Bundle();
        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(transaction);
        args.putParcelable("BinderTransactionVO", org.parceler.Parcels.wrap(transactionVO));
        args.putString("binderId", transaction.getDisplayId());
        args.putBoolean("show_toolbar", showToolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected TransactionProgressHolder createDetailsView() {
        // The header is a view of its own: contentView is the page, where the input bar is looked up.
        View headerView = LayoutInflater.from(getHostContext()).inflate(LayoutRes.transactionDetail, recyclerView, false);
        // This fragment is passed as both listeners and as the update callback. isStartedFromTag
        // supplies the holder's startedFromRecent flag.
        adapter = new TransactionProgressHolder(getContext(), headerView, this, this, isStartedFromTag());
        ((TransactionProgressHolder) adapter).setUpdateCallback(this);
        return (TransactionProgressHolder) adapter;
    }

    @Override
    public void onDelete() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        // setCancelable(false) means the dialog can only be left through one of its two buttons.
        builder.setTitle(StringRes.deleteTitle)
                .setMessage(StringRes.deleteMessage)
                .setCancelable(false)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMemberIds(null);
                    }
                });
        builder.show();
    }

    public void showCloseAlert() {
        // Without a host context no dialog can be built, so the close request is ignored.
        if (getHostContext() == null) {
            return;
        }
        MXAlertDialog.showPositiveAlert(getContext(), getString(StringRes.closeMessage),
                StringRes.closeButton, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDone() {
                        closeScreen();
                    }
                });
    }

    @Override
    public void onShowDetails(BinderTransaction.Step item) {
        // Set before launching, because the launcher's callback reads pendingItem to know which
        // step the result belongs to.
        pendingItem = item;
        resultLauncher.launch(BinderActionUtil.createInviteIntent(requireActivity(), item.getStepKey(), item.getAssignee()));
    }

    @Override
    public void onShare() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.shareTitle)
                .setMessage(StringRes.shareMessage)
                .setCancelable(false)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.shareButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // binderItem must have at least one step, because the first fetched step
                        // is submitted unconditionally.
                        if (presenter != null) {
                            presenter.submitStep(binderItem.fetchSteps().get(0));
                        }
                    }
                });
        // Stored so that onMore can dismiss it later.
        dialog = builder.show();
    }

    @Override
    public void showTransaction(BinderTransaction transaction) {
        if (transaction != null) {
            // A null transaction leaves the attachment list unchanged.
            showAttachments(transaction.getTransactionReferences());
        }
    }

    @Override
    protected void onOtherContextItem(MenuItem item, DecoratedFeed itemSelected) {
        if (itemSelected == null) {
            return;
        }
        // Only context item id 1034 is handled. Other ids, or a null presenter, do nothing.
        if (item.getItemId() == 1034) {
            if (presenter != null) {
                presenter.deleteAttachment(itemSelected.getFeed().getTransactionReference());
            }
        }
    }

    /** Collapsing the details returns to the chat of the binder the transaction belongs to. */
    @Override
    public void onCollapse() {
        app.res.MepClient.openChat(binderItem.getDisplayId(), 0, null);
    }

    @Override
    public void onMore() {
        // Dismisses and forgets the share dialog if one is open, so repeated calls do nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void openTransactionEditor(CreateFenvaRia request, List<MrAvailability> availabilities,
                                      UserBinder userBinder, boolean syncServerTime,
                                      boolean autoOpenScheduler, List<ContactInfo> additionalAttendees,
                                      boolean showAvailabilitiesAutomatically) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced without a check, so the fragment must be created through
        // a newInstance factory.
        if (getArguments().containsKey("BinderTransactionVO")) {
            BinderTransactionVO transactionVO = (BinderTransactionVO) org.parceler.Parcels.unwrap(getArguments().getParcelable("BinderTransactionVO"));
            binderItem = transactionVO.toBinderTransaction();
            // Opened from a flow, the presenter keeps the flow's object instead.
            presenter.setBaseObject(binderItem);
        }
        // Only the transaction factory writes "binderId", so this stays null for task-built
        // fragments.
        String forcedBinderId = null;
        if (getArguments().containsKey("binderId")) {
            forcedBinderId = getArguments().getString("binderId");
        }
        if (forcedBinderId != null) {
            // The chat controller is looked up in KeyValueCache by the binder id and the key
            // "ChatController". If nothing is cached, chatSettings is left unassigned here.
            attachmentController = new FlowShareFileHelper(this, permissionHelper, this, this, forcedBinderId);
            chatController = (ChatController) KeyValueCache.getInstance().get(forcedBinderId, "ChatController");
            if (chatController != null) {
                chatSettings = chatController.getHandler();
            }
            presenter.setBinderId(forcedBinderId);
        }
        // Paired with removeListener in onDestroy, so onProgress reaches this fragment only
        // between onCreate and onDestroy.
        TransactionProcessor.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the opened-binder id that showBinderInfo registered with NotificationCleaner.
        NotificationCleaner.getInstance().setOpenedBinderId(null);
        TransactionProcessor.getInstance().removeListener(this);
    }

    @Override
    public void showBinderInfo(Task binderInfo) {
        if (binderInfo != null) {
            // The task's base object is taken as the transaction, and its display id stays
            // registered until onDestroy clears it.
            binderItem = (BinderTransaction) binderInfo.getBaseObject();
            NotificationCleaner.getInstance().setOpenedBinderId(binderItem.getDisplayId());
        }
        // binderItem is replaced before delegating to the base class, and the binder is marked
        // viewed only afterwards.
        super.showBinderInfo(binderInfo);
        if (presenter != null) {
            presenter.markBinderViewed();
        }
    }

    @Override
    public void onShareDone() {
        super.onShareDone();
        // Attachments are fetched again only when both status and type equal 30.
        if (binderItem.getStatus() == 30 && binderItem.getType() == 30) {
            presenter.fetchAttachments();
        }
    }

    @Override
    public void hideSearch() {
        // When the app is not in the foreground, the request is dropped entirely.
        if (!Foreground.getInstance().isForegroundState()) {
            return;
        }
        // At permission level 300 the user must confirm closing instead of getting the base
        // behaviour.
        if (binderItem.getPermissionLevel() == 300) {
            showCloseAlert();
        } else {
            super.hideSearch();
        }
    }

    @Override
    public boolean allowsAttachments() {
        return hasAddFileControl();
    }

    @Override
    public void showConflictError() {
    }

    @Override
    public void onProgress(int current, int total, int percent) {
        // The redraw is posted to the main looper so views are touched on the UI thread whatever
        // thread reports progress. adapter is checked when the Runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.bindSpecific();
                }
            }
        });
    }
}
