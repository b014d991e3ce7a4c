package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.WorkflowStep;

/**
 * A UI view object of {@link WorkflowStep}: only the two ids.
 */
@Parcel
public class WorkflowStepVO extends EntityVO {

    public WorkflowStepVO() {
    }

    public void copyFrom(WorkflowStep step) {
        setObjectId(step.getObjectId());
        setItemId(step.getId());
    }

    public WorkflowStep toWorkflowStep() {
        WorkflowStep step = new WorkflowStep();
        step.setObjectId(getObjectId());
        step.setItemId(getItemId());
        return step;
    }
}
