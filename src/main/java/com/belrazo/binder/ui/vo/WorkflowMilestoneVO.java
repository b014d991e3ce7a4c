/*
 * Stores a WorkflowMilestone's objectId and id (as itemId) and rebuilds a new milestone from them.
 * copyFrom is private, so outside callers can fill this from a milestone only through from, or set
 * the ids directly with the two-String constructor.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.WorkflowMilestone;

/**
 * A UI view object of {@link WorkflowMilestone}
 */
@Parcel
public class WorkflowMilestoneVO extends EntityVO {
    public static final String NAME = "WorkflowMilestoneVO";


    public WorkflowMilestoneVO() {
    }

    private void copyFrom(WorkflowMilestone workflowMilestone) {
        this.setObjectId(workflowMilestone.getObjectId());
        this.setItemId(workflowMilestone.getId());
    }

    public static WorkflowMilestoneVO from(WorkflowMilestone workflowMilestone) {
        WorkflowMilestoneVO workflowMilestoneVO = new WorkflowMilestoneVO();
        workflowMilestoneVO.copyFrom(workflowMilestone);
        return workflowMilestoneVO;
    }

    public WorkflowMilestone toMilestone() {
        // Converts back
        WorkflowMilestone workflowMilestone = new WorkflowMilestone();
        workflowMilestone.setObjectId(getObjectId());
        workflowMilestone.setItemId(getItemId());
        return workflowMilestone;
    }

    /**
     * objectId comes first here, the reverse of the itemId-first order used when these fields are
     * parcelled.
     */
    public WorkflowMilestoneVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }
}
