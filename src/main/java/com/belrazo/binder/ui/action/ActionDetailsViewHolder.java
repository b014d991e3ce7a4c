package com.belrazo.binder.ui.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meetingrequest.MrDatePickerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;

import java.util.List;

import app.actionobject.FeedItemViewHolder;
import app.chat.item.ContactInfo;
import app.fenvaria.CreateFenvaRia;
import app.fenvaria.MrAvailability;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.UserBinder;
import app.model.docs.DSRecipientViewRequestBody;
import app.model.docs.UserCredentials;
import app.process.TransactionProgressHolder;
import kotlin.Unit;

/**
 * Details view of a single action or workflow step. The fragment that creates it serves as the
 * DocuSign request handler, the action repository and the data listener; the buttons of the
 * current step are routed through the ActionClickListener classes back to this holder.
 */
public class ActionDetailsViewHolder extends TransactionProgressHolder {
    /**
     * Context the holder was created with; callbacks open screens and dialogs from it.
     */
    public final Context viewContext;
    /**
     * Handler for the DocuSign requests (envelope commit, recipient view, documents).
     */
    public final ActionRequestHandler dsCallback;
    public final ActionRepository repository;
    public final ActionDataListener dataListener;
    public final Bundle arguments;
    /**
     * The object shown, set on each bind.
     */
    public BinderEntity mBaseObject;
    protected Fragment fragment;
    protected TextView stepGroupLabel;
    protected CreateFenvaRia fenvaRia;
    protected List<MrAvailability> availabilities;
    protected UserBinder host;
    protected List<ContactInfo<?>> assignedMembers;
    /** A meeting request's times to pick from, and the start time picked (0 while none is). */
    protected final MrDatePickerView timePicker;
    protected long pickedTime;

    public ActionDetailsViewHolder(Context context, View view, FeedItemViewHolder.ItemActionListener actionListener,
                                   TransactionActionListener transactionActionListener, boolean startedFromTag,
                                   ActionRequestHandler dsCallback, ActionRepository repository,
                                   ActionDataListener dataListener, Bundle arguments) {
        super(context, view, actionListener, transactionActionListener, startedFromTag);
        this.viewContext = context;
        this.dsCallback = dsCallback;
        this.repository = repository;
        this.dataListener = dataListener;
        this.arguments = arguments;
        stepGroupLabel = (TextView) view.findViewById(R.id.id_step_group_label);
        timePicker = (MrDatePickerView) view.findViewById(R.id.calendar);
    }

    public void bindFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setItem(BinderTransaction item) {
        super.setItem(item);
        mBaseObject = item;
    }

    /**
     * Shows the name of the step group the current (first unfinished) step belongs to; the label
     * is hidden when the step has no group.
     */
    public void updateStepGroupLabel(BinderTransaction transaction) {
        mBaseObject = transaction;
        if (stepGroupLabel == null || transaction == null) {
            return;
        }
        String name = null;
        List<BinderTransaction.StepGroup> groups = transaction.getStepGroups();
        for (BinderTransaction.Step step : transaction.fetchSteps()) {
            if (step.getStatus() >= 20) {
                continue;
            }
            if (groups != null) {
                for (BinderTransaction.StepGroup group : groups) {
                    if (TextUtils.equals(group.getGroupId(), step.getStepGroupId())) {
                        name = group.getName();
                    }
                }
            }
            break;
        }
        stepGroupLabel.setText(name);
        stepGroupLabel.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the meeting request and its recipients chosen in the editor and rebinds the view.
     */
    public void showRecipientView(CreateFenvaRia fenvaRia, List<MrAvailability> availabilities, UserBinder host,
                                  boolean emailProvider, boolean isHostOtherMemberAccountType,
                                  List<ContactInfo<?>> assignedMembers, boolean hostExist) {
        this.fenvaRia = fenvaRia;
        this.availabilities = availabilities;
        this.host = hostExist ? host : null;
        this.assignedMembers = assignedMembers;
        if (item != null) {
            bindSpecific();
        }
        if (fenvaRia != null && timePicker != null) {
            timePicker.setVisibility(View.VISIBLE);
            timePicker.setFragmentManager(fragment.getChildFragmentManager());
            timePicker.setSelectable(true);
            timePicker.setMListener(new MrDatePickerView.MrDatePickerListener() {
                @Override
                public void onTimeSelected(long timeInMillis) {
                    pickedTime = timeInMillis;
                }

                @Override
                public void onRetry() {
                }
            });
            timePicker.setAvailabilities(availabilities);
        }
    }

    /**
     * One button per action of the step; DocuSign transactions (type 75) sign, actions that must
     * be read first open the step detail, all others are submitted.
     */
    @Override
    public void bindActionButtons(final BinderTransaction transaction, final BinderTransaction.Step step, boolean enabled) {
        buttonsContainer.removeAllViews();
        for (BinderTransaction.StepAction action : step.getActions()) {
            int layoutId = TextUtils.equals(action.style, "branding") ? R.layout.view_tran_button : R.layout.view_tran_button_secondary;
            View view = LayoutInflater.from(context).inflate(layoutId, null, false);
            Button button = (Button) view.findViewById(R.id.id_transaction_button);
            button.setText(action.text);
            button.setTag(action);
            button.setEnabled(enabled);
            if (transaction.getType() == 75) {
                button.setOnClickListener(new SignActionClickListener(this, button, transaction, step, action));
            } else if (action.forceRead) {
                button.setOnClickListener(new StepDetailActionClickListener(this, button, transaction, step, action));
            } else {
                button.setOnClickListener(new SubmitActionClickListener(this, button, transaction, step, action));
            }
            buttonsContainer.addView(view);
        }
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    public static void handleButtonClick(ActionDetailsViewHolder controller, Button button, BinderTransaction item,
                                         BinderTransaction.Step step, BinderTransaction.StepAction action, View view) {
        // A meeting request is confirmed with the time picked, which books the meeting.
        if (controller.fenvaRia != null) {
            if (controller.pickedTime == 0) {
                return;
            }
            controller.dataListener.onActionDeleted(controller.pickedTime);
        }
        // An integration action's step (Ixrerex's Start Verification, an app's form) goes through its service.
        JSONObject integration = item.getIntegrationData();
        if (item.getType() == 78 && integration != null) {
            controller.repository.sendRequest(integration, item.getSubType(), step, action);
            return;
        }
        controller.handleActionButton(button, item, step, action);
    }

    public static void handleLaunchClick(ActionDetailsViewHolder controller, Button button, BinderTransaction item,
                                         BinderTransaction.Step step, BinderTransaction.StepAction action, View view) {
        controller.openStepDetail(button, item, step, action);
    }

    /**
     * Opens the DocuSign recipient view of the step; the envelope is committed first when the
     * transaction has none yet (see EnvelopeSender).
     */
    public static void handleSignClick(ActionDetailsViewHolder controller, Button button, BinderTransaction item,
                                       BinderTransaction.Step step, BinderTransaction.StepAction action, View view) {
        JSONObject json = item.getDocuSignData();
        if (json == null) {
            AndroidUtils.showServiceErrorDialog(controller.viewContext);
            return;
        }
        ProgressDialogManager.showDefault(controller.viewContext);
        new EnvelopeSender(json, controller, new UserCredentials(json), action, item, step).invoke();
    }

    /**
     * Asks the handler for the recipient view of the envelope and opens its address.
     */
    public void openRecipientPreview(final UserCredentials credentials, String envelopeId, DSRecipientViewRequestBody request) {
        final EnvelopeErrorCallback onFailure = new EnvelopeErrorCallback(this, credentials);
        dsCallback.downloadFile(credentials, envelopeId, request, response -> {
            ProgressDialogManager.dismissDialog();
            if (response != null && !TextUtils.isEmpty(response.getData())) {
                viewContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getData())));
            }
            return Unit.INSTANCE;
        }, (errorCode, message) -> {
            onFailure.onError(errorCode, message);
            return Unit.INSTANCE;
        });
    }

    /**
     * The DocuSign account of the credentials could not serve the request: the service error is
     * shown.
     */
    public void showDocuSignStatusStatic(UserCredentials credentials) {
        AndroidUtils.showServiceErrorDialog(viewContext);
    }
}
