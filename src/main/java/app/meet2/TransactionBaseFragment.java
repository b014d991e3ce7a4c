/*
 * Base screen for one transaction. It creates a TransactionPresenter, sets up the toolbar and
 * options menu, and implements TransactionView so that the presenter's step, attachment and
 * bus-event updates reach the BaseTransactionHolder kept in adapter. Step actions from the holder
 * go the other way: to the presenter's submit methods and, for some actions, to the transaction's
 * callback URL or to the in-app browser. showBinderInfo makes the presenter fetch lists, attach to
 * the transaction's steps and read attachments. View callbacks do nothing while adapter is null,
 * and presenter calls are skipped while presenter is null.
 */
package app.meet2;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.util.Log;

import app.actionobject.AbsFlowDetailsFragment;
import app.actions.ActionLink;
import app.data.HttpRequest;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.ReferenceEntry;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Task;
import app.res.IdRes;
import app.res.MepClient;
import app.res.StringRes;

import java.util.List;

public abstract class TransactionBaseFragment extends AbsFlowDetailsFragment<TransactionPresenter, BinderTransaction, BaseTransactionHolder> implements
        TransactionView,
        BaseTransactionHolder.TransactionActionListener {
    /**
     * Uses the simple name of this base class, also when a subclass is the one logging.
     */
    public static final String TAG = TransactionBaseFragment.class.getSimpleName();

    /**
     * Holder that step and attachment updates are forwarded to; every forwarding callback below
     * checks it for null first.
     */
    public BaseTransactionHolder adapter;

    @Override
    protected TransactionPresenter createBinderPresenter() {
        return new TransactionPresenter();
    }

    @Override
    protected void onViewInflated() {
        toolbar = (MaterialToolbar) findViewById(IdRes.toolbar);
        toolbar.setVisibility(shouldShowToolbar() ? View.VISIBLE : View.GONE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host can be gone after the fragment detaches, so back is only forwarded
                // while it exists.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called.
        setHasOptionsMenu(true);
        // The host must be an AppCompatActivity, or these casts throw.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Left empty, so this screen adds no context-menu entries.
     */
    @Override
    protected void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void clearList() {
        if (binderItem != null && toolbar != null) {
            toolbar.setTitle(binderItem.getTitle());
        }
    }

    @Override
    public void onActionWithNote(BinderTransaction.Step step, BinderTransaction.StepAction action, String comment) {
        if (presenter != null) {
            presenter.submitStepResult(step, action, comment);
        }
    }

    @Override
    public void onActionWithData(BinderTransaction.Step step, BinderTransaction.StepAction action, int stepStatus, HttpRequest httpRequest) {
        Log.d(TAG, "onLaunchWebApp(), stepStatus={}", stepStatus);
        if (presenter != null) {
            presenter.submitStepWithStatus(step, action, stepStatus, null, null);
        }

        // The browser is opened even when presenter is null, and httpRequest must not be null.
        ActionLink actionLink = new ActionLink();
        actionLink.setUrl(httpRequest.buildUrl());
        actionLink.setShowScreenshot(1);
        actionLink.setHttpMethod(httpRequest.getHttpMethod());
        actionLink.setPostData(httpRequest.buildBody());
        Intent browserIntent = BrowserActivity.createDefaultIntent(getContext(), actionLink);
        startActivity(browserIntent);
    }

    @Override
    public void onActionWithText(BinderTransaction.Step step, BinderTransaction.StepAction action, int status, String result, String oldDate) {
        if (presenter != null) {
            presenter.submitStepWithStatus(step, action, status, result, oldDate);
            TransactionPresenter.sendRequestToCallbackUrl(binderItem, step, action);
        }
    }

    @Override
    public void onCompleted2(ResultListener<Void> callback) {
        if (this.presenter != null) {
            this.presenter.updateViewTime(callback);
        }
    }

    @Override
    public void onStepsAction(List<BinderTransaction.Step> step, BinderTransaction.StepAction action) {
        if (presenter != null) {
            presenter.submitStep(step.get(0));
            if (step.size() > 1) {
                TransactionPresenter.sendRequestToCallbackUrl(binderItem, step.get(1), action);
            }
        }
    }

    /**
     * Returns 0 when there are no arguments or no feed_sequence entry; the value is passed to
     * openChat for the discuss item.
     */
    private long getFeedSequence() {
        return getArguments() != null ? getArguments().getLong("feed_sequence", 0) : 0;
    }

    @Override
    public void refreshHeader() {
        if (getHostActivity() == null) {
            return;
        }
        if (feedAdapter != null) {
            feedAdapter.notifyItemChanged(0);
        }
    }

    @Override
    public void showAttachments(List<ReferenceEntry> attachments) {
        if (adapter != null) {
            adapter.bindAttachments(attachments);
        }
    }

    @Override
    public void refreshSteps(List<BinderTransaction.Step> deletedSteps) {
        if (adapter != null) {
            adapter.bindSpecific();
        }
    }

    @Override
    public void showMemberIds(List<Long> memberIds) {
        if (adapter != null) {
            adapter.retrySubmit(memberIds);
        }
    }

    @Override
    public void showDeletedIds(List<Long> deletedIds) {
        if (adapter != null) {
            adapter.onItemsChanged(deletedIds);
        }
    }

    @Override
    public void showStepUpdates(List<BinderTransaction.Step> steps) {
        if (adapter != null) {
            adapter.bindSpecific();
        }
    }

    @Override
    public void showStepChanges(List<BinderTransaction.Step> insertedSteps) {
        if (adapter != null) {
            adapter.bindSpecific();
        }
    }

    /**
     * The checks run in order. A user-type binder can never edit. A binder with pin editor type 0
     * always can. In every other case, including a null binder, the profile config's
     * transaction-edit flag decides; for example, a non-user binder with type 2 uses that flag.
     */
    public boolean canEditTransaction() {
        if (binder != null && binder.isUserType()) {
            return false;
        } else if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        } else {
            return MyProfileInteractorImpl.getInstance().getConfig().isTransactionEditEnabled();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isStartedFromTag()) {
            if (canEditTransaction()) {
                menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(binderItem.getPin()) ? StringRes.unpin_in_tag : StringRes.pin_in_tag));
            }
            menu.add(Menu.NONE, 1023, 3, StringRes.discuss);
        } else {
            if (canEditTransaction()) {
                menu.add(Menu.NONE, 1026, 2, getString(!TextUtils.isEmpty(binderItem.getPin()) ? StringRes.unpin : StringRes.pin));
            }
        }
        // The count includes anything super added. With no items at all, the menu is closed.
        if (menu.size() == 0) {
            getHostActivity().closeOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ApplicationDelegate.getInstance().getAttendeeIds().clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getHostActivity().finish();
        } else if (id == 1026) {
            if (presenter != null) {
                boolean showHint = TextUtils.isEmpty(binderItem.getPin());
                presenter.updatePin("transaction", binderItem.getId(), showHint);
            }
        } else if (id == 1023) {
            MepClient.openChat(binderItem.getDisplayId(), getFeedSequence(), null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showBinderInfo(Task binder) {
        super.showBinderInfo(binder);
        if (presenter != null) {
            presenter.detachListeners();
            presenter.refreshTransaction();
            presenter.fetchAttachments();
        }
    }

    /**
     * True only when arg_start_from_tag is present and equals 5; a missing key or any other value
     * counts as a normal start.
     */
    protected boolean isStartedFromTag() {
        return getArguments() != null && getArguments().containsKey("arg_start_from_tag") && getArguments().getInt("arg_start_from_tag") == 5;
    }

    @Override
    public void onOpenItem(BinderEntity item) {
        Navigator.navigateToAttachmentsPageView4(getHostActivity(), binder, binderItem, item, null, true, true, false, isStartedFromTag(), false, true);
    }
    /** Reloads the shown transaction, for instance after a service sign-in changed its state. */
    public void reloadFlow(app.model.Workflow flow) {
        if (presenter != null) {
            presenter.refreshTransaction();
        }
    }

    /** The step permissions changed, so the header that shows the step actions is bound again. */
    @Override
    public void onPermissionsUpdated() {
        refreshHeader();
    }

    /** Reads the step permissions again; a subclass that shows step groups fetches them here. */
    public void loadStepPermissions() {
        // Here it only makes the presenter call onPermissionsUpdated back, which rebinds the
        // header.
        if (presenter != null) {
            presenter.notifyPermissionsUpdated();
        }
    }

    /** Called once the details view is ready; nothing is needed here. */
    public void onDetailsViewReady() {
    }

    /** Called when a preview of this object is dismissed; nothing is needed here. */
    public void onPreviewDismissed() {
    }

    /** The workflow the shown object is a step of, or null when it is not a workflow step. */
    public app.model.Workflow getWorkflowContext() {
        if (binderItem == null || binderItem.getWorkflowStep() == null) {
            return null;
        }
        // A new Workflow is built from the step's object id and workflow id on each call.
        return new app.model.Workflow(binderItem.getWorkflowStep().getObjectId(), binderItem.getWorkflowStep().getWorkflowId());
    }
}
