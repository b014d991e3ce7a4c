/*
 * Renders a transaction's progress header. bindSpecific groups steps into ProgressSummary entries
 * and draws one row per entry through TransactionViews. It counts completed entries for the ring
 * and label, and picks the marked step that bindStepActions turns into buttons or a spinner. A
 * single group of type 1 is split into one summary per step; otherwise summaries are walked by
 * position to find the current one. lastItemId tracks the last step given buttons, so the shared
 * attendee list is cleared when a different step takes over.
 */
package app.process;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.ui.action.MemberRowBinder;
import com.belrazo.binder.ui.widget.TransactionProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.actionobject.FeedItemViewHolder;
import app.kit.ApplicationDelegate;
import app.meet2.BaseTransactionHolder;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.StringRes;
import app.model.BinderTransaction;

public class TransactionProgressHolder extends BaseTransactionHolder {
    /**
     * Empty until some step first gets action buttons, and afterwards compared with the next such
     * step's id.
     */
    private String lastItemId = "";

    public TransactionProgressHolder(Context context, View view, FeedItemViewHolder.ItemActionListener actionListener, TransactionActionListener transactionActionListener, boolean startedFromRecent) {
        super(context, view, actionListener, transactionActionListener, startedFromRecent);
    }

    @Override
    public void bindSpecific() {
        // Permission level 100 uses bindProgress and skips all step rendering and action binding.
        if (item.getPermissionLevel() == 100) {
            bindProgress();
            return;
        }
        List<BinderTransaction.Step> steps = item.fetchSteps();
        List<ProgressSummary> summaries = TransactionViews.groupRequests(item.getStepGroupSummaries(), steps);
        int type = TransactionViews.getGroupType(summaries);
        // Transaction statuses 40 and 50 both map to CANCEL and 30 maps to DONE; any other status
        // stays PROGRESS.
        TransactionProgressView.Status status = TransactionProgressView.Status.PROGRESS;
        int txStatus = item.getStatus();
        if (txStatus == 50) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (txStatus == 40) {
            status = TransactionProgressView.Status.CANCEL;
        } else if (txStatus == 30) {
            status = TransactionProgressView.Status.DONE;
        }
        // Old rows are removed before the empty check, so an empty or null summary list leaves the
        // container blank and the ring and actions untouched.
        if (stepsContainer != null) {
            stepsContainer.removeAllViews();
        }
        if (summaries == null || summaries.isEmpty()) {
            return;
        }
        int goodCount;
        int all;
        // The marked step handed to bindStepActions. A later marked summary replaces it only while
        // the current pick is null or has status 20, 30 or 40, so the first marked step with
        // another status is kept.
        BinderTransaction.Step step = null;
        if (type == 1) {
            // Split the single group into one summary per step
            List<ProgressSummary> flattened = new ArrayList<>();
            ProgressSummary summary = summaries.get(0);
            for (BinderTransaction.Step item : summary.getItems()) {
                // Each step becomes a one-item summary sharing the group's position.
                flattened.add(new ProgressSummary(summary.getPosition(), null, Arrays.asList(item)));
            }
            goodCount = 0;
            for (ProgressSummary progressSummary : flattened) {
                TransactionViews.renderItem(context, stepsContainer, item, progressSummary, summary.getPosition(), 0, 0, 1, getMemberRowBinder(), presenter);
                // An entry counts as completed at status 20 or above; for example, steps with
                // statuses 0, 20 and 30 give 2 of 3.
                if (progressSummary.getStatus() >= 20) {
                    goodCount++;
                }
                if (progressSummary.isMarked() && (step == null || step.getStatus() == 20 || step.getStatus() == 30 || step.getStatus() == 40)) {
                    step = progressSummary.getMarkedItem();
                }
            }
            all = flattened.size();
        } else {
            int currentItem = 0;
            // MIN_VALUE marks that no position has been seen and no unfinished position has been
            // found yet.
            int lastPosition = Integer.MIN_VALUE;
            int nextItem = Integer.MIN_VALUE;
            int pos = 0;
            for (ProgressSummary summary : summaries) {
                // nextItem becomes the position of the first summary with status below 20, and
                // later summaries at other positions never change it.
                if (summary.getStatus() < 20) {
                    if (nextItem == Integer.MIN_VALUE || nextItem == summary.getPosition()) {
                        nextItem = summary.getPosition();
                    }
                }
                // pos is a 1-based count of distinct consecutive positions, so adjacent summaries
                // at the same position share one pos.
                if (summary.getPosition() != lastPosition) {
                    pos++;
                    lastPosition = summary.getPosition();
                }
                // currentItem ends as the pos of the unfinished position, or stays 0 when every
                // summary has status 20 or above.
                if (summary.getPosition() == nextItem) {
                    currentItem = pos;
                }
                if (summary.isMarked() && (step == null || step.getStatus() == 20 || step.getStatus() == 30 || step.getStatus() == 40)) {
                    step = summary.getMarkedItem();
                }
            }
            // Example: positions 1, 2, 2, 3 with the first unfinished summary at position 2 give
            // currentItem 2 and completedItems 1. With none unfinished, completedItems is the full
            // size, 4.
            int completedItems = currentItem == 0 ? summaries.size() : currentItem - 1;
            goodCount = status == TransactionProgressView.Status.DONE ? summaries.size() : completedItems;
            // The counters are reset so that the rendering pass assigns the same pos values as the
            // counting pass.
            pos = 0;
            lastPosition = Integer.MIN_VALUE;
            for (ProgressSummary summary : summaries) {
                if (summary.getPosition() != lastPosition) {
                    pos++;
                    lastPosition = summary.getPosition();
                }
                TransactionViews.renderItem(context, stepsContainer, item, summary, nextItem, pos, currentItem, type, getMemberRowBinder(), presenter);
            }
            all = summaries.size();
        }
        // Transaction status wins over the subclass hooks; the count text appears only when none
        // of the earlier cases apply.
        if (status == TransactionProgressView.Status.CANCEL) {
            progressLabel.setText(context.getString(StringRes.statusCancelled));
            progressLabel.setTextColor(context.getResources().getColor(ColorResources.colorError));
        } else if (status == TransactionProgressView.Status.DONE) {
            progressLabel.setText(context.getString(StringRes.statusDone));
            progressLabel.setTextColor(context.getResources().getColor(ColorResources.colorSuccess));
        } else if (isDividerVisible()) {
            progressLabel.setText(context.getString(StringRes.statusCancelled));
            progressLabel.setTextColor(context.getResources().getColor(ColorResources.colorError));
        } else if (isClickable()) {
            progressLabel.setText(context.getString(StringRes.statusPending));
            progressLabel.setTextColor(com.google.android.material.color.MaterialColors.getColor(progressLabel, ColorRes.colorText));
        } else {
            progressLabel.setTextColor(com.google.android.material.color.MaterialColors.getColor(progressLabel, ColorRes.colorText));
            // For example, one completed of four entries shows "1/4".
            progressLabel.setText(goodCount + "/" + all);
        }
        progressView.setMaxNum(all);
        progressView.setProgressNum(goodCount);
        progressView.setStartAngle(-90.0F);
        progressView.setStatus(status);
        bindStepActions(txStatus, step);
    }

    protected boolean isDividerVisible() {
        return false;
    }

    protected void bindStepActions(int txStatus, BinderTransaction.Step step) {
        // Everything starts hidden, so any branch that matches nothing leaves options and footer
        // hidden.
        optionsContainer.setVisibility(View.GONE);
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
        if (item.isSequenceBlocked() && step != null) {
            // A step at status 10, or one with an action still pending in TransactionProcessor,
            // shows the sweeping processing view instead of buttons.
            if (step.getStatus() != 10 && !TransactionProcessor.getInstance().hasPendingAction(item, step)) {
                // Only statuses 0 and 50 get buttons, and the last argument is true only when the
                // transaction status is 10.
                if (step.getStatus() == 0 || step.getStatus() == 50) {
                    // The attendee list is cleared only when switching from one step to a
                    // different one, not on the first bind.
                    if (!TextUtils.isEmpty(lastItemId) && !TextUtils.equals(lastItemId, step.getId())) {
                        ApplicationDelegate.getInstance().getAttendeeIds().clear();
                    }
                    lastItemId = step.getId();
                    optionsContainer.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    requestInFlight = false;
                    bindActionButtons(item, step, txStatus == 10);
                } else {
                    optionsContainer.setVisibility(View.GONE);
                }
            } else {
                optionsContainer.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                processingView.animateSweep();
                requestInFlight = true;
                buttonsContainer.setVisibility(View.GONE);
            }
        } else if (item.getType() == 77) {
            List<BinderTransaction.Step> steps = item.fetchSteps();
            if (step != null && steps.size() > 1 && steps.get(0).getSequence() == step.getSequence()) {
                if (txStatus != 10) {
                    optionsContainer.setVisibility(View.GONE);
                } else if (step.getStatus() == 10 || TransactionProcessor.getInstance().hasPendingAction(item, step)) {
                    optionsContainer.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.VISIBLE);
                    processingView.animateSweep();
                    requestInFlight = true;
                    buttonsContainer.setVisibility(View.GONE);
                } else if (step.getStatus() == 0 || step.getStatus() == 50 || step.getStatus() == 20) {
                    optionsContainer.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    requestInFlight = false;
                    bindActionButtons(item, step, true);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default: {
            }
        }
        super.onClick(view);
    }

    protected boolean isClickable() {
        return false;
    }

    protected MemberRowBinder getMemberRowBinder() {
        return null;
    }
}
