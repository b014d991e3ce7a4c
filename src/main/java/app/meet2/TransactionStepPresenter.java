/*
 * Keeps the transaction and the step and action chosen for one screen, loads the attachment list
 * for that pair, and forwards EventBus events with code 209 to the bound view. The fragment calls
 * setTransaction, then selectStep, then bindView. bindView attaches the view, registers for bus
 * events and loads the items at once. destroy unregisters from the bus.
 */
package app.meet2;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import attachment.MandatoryReadAttachment;
import app.ui.base.BasePresenter;
import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.model.BinderTransaction;

public class TransactionStepPresenter extends BasePresenter<TransactionStepView, BinderTransaction> {

    private BinderTransaction transaction;
    private BinderTransaction.Step selectedStep;
    private BinderTransaction.StepAction selectedStepAction;

    private void loadItems() {
        // All three must be set. If selectStep found no match, the view never receives a list.
        if (transaction != null && selectedStep != null && selectedStepAction != null) {
            List<BinderTransaction.ReadAttachment> readAttachmentList = transaction.getMandatoryReadAttachments(selectedStep, selectedStepAction);
            if (view != null) {
                view.showSteps(readAttachmentList);
            }
        }
    }

    // This method will be called when a BusEvent is posted
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // The payload is cast without a check, so a code-209 event carrying another type throws
        // ClassCastException.
        if (event.getCode() == 209) {
            if (view != null) {
                view.addSelectedItem((MandatoryReadAttachment) event.getPayload());
            }
        }
    }

    @Override public void destroy() {
        super.destroy();
        EventBus.getDefault().unregister(this);
    }

    public void bindView(TransactionStepView view) {
        super.attachView(view);
        // EventBus rejects a second registration of the same subscriber, so bindView must not run
        // again before destroy.
        EventBus.getDefault().register(this);
        loadItems();
    }

    public void setTransaction(BinderTransaction transaction) {
        this.transaction = transaction;
    }

    public void selectStep(String flowId, String stepId) {
        // Empty ids leave any earlier selection unchanged.
        if (TextUtils.isEmpty(flowId) || TextUtils.isEmpty(stepId)) {
            return;
        }

        if (transaction != null) {
            Iterator<BinderTransaction.Step> iterator = transaction.fetchSteps().iterator();
            BinderTransaction.Step step;

            while(iterator.hasNext()) {
                step = iterator.next();
                // The first matching step is taken. If none matches, selectedStep keeps its
                // previous value, and the action search runs against that value.
                if (TextUtils.equals(step.getId(), flowId)) {
                    selectedStep = step;
                    break;
                }
            }
        }

        if (selectedStep != null) {
            Iterator<BinderTransaction.StepAction> iterator = selectedStep.getActions().iterator();
            BinderTransaction.StepAction stepAction;

            while(iterator.hasNext()) {
                stepAction = iterator.next();
                if (TextUtils.equals(stepAction.id, stepId)) {
                    this.selectedStepAction = stepAction;
                    break;
                }
            }
        }
    }

}
