package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Task;
import app.model.Workflow;

@Parcel
public class BinderFlowVO extends EntityVO {
    public final static String NAME = "BinderFlowVO";

    public BinderFlowVO() {
    }

    /**
     * Only the object id and the id are copied. The parameter's name does not change the type,
     * which is BinderFlow.
     */
    public void copyFrom(Workflow binderTask) {
        super.setObjectId(binderTask.getObjectId());
        super.setItemId(binderTask.getId());
    }

    public void copyFrom(Task flow) {
        super.setObjectId(flow.getObjectId());
        super.setItemId(flow.getId());
    }

    /**
     * This returns a new Workflow built from the two ids, not the instance the ids came from.
     */
    public Workflow toBinderFlow() {
        Workflow binderTask = new Workflow();
        binderTask.setObjectId(super.getObjectId());
        binderTask.setId(super.getItemId());
        return binderTask;
    }
}
