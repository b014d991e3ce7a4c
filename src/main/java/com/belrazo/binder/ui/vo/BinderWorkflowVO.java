/*
 * Maps a Workflow's object id and id, kept as item id, to and from this parcelable form.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Workflow;

@Parcel
public class BinderWorkflowVO extends EntityVO {
    public static final String NAME = "BinderWorkflowVO";

    /**
     * Needed because declaring the two-argument constructor removes the implicit one, and the
     * Parcelable reader calls new BinderWorkflowVO().
     */
    public BinderWorkflowVO() {
    }

    public static BinderWorkflowVO fromWorkflow(Workflow workflow) {
        final BinderWorkflowVO workflowVO = new BinderWorkflowVO();
        workflowVO.copyFrom(workflow);
        return workflowVO;
    }

    public void copyFrom(Workflow workflow) {
        setObjectId(workflow.getObjectId());
        setItemId(workflow.getId());
    }

    public Workflow toWorkflow() {
        Workflow workflow = new Workflow();
        workflow.setObjectId(getObjectId());
        workflow.setId(getItemId());
        return workflow;
    }

    /**
     * Object id comes first, item id second.
     */
    public BinderWorkflowVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }
}
