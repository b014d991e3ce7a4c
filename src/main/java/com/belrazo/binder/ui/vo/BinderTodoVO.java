/*
 * Holds a WorkflowTask's object id and id, the id kept as item id, and converts back to a new
 * WorkflowTask; from builds a fresh VO while copyFrom overwrites this one.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.WorkflowTask;

@Parcel
public class BinderTodoVO extends EntityVO {
    public static final String NAME = "BinderTodoVO";

    public static BinderTodoVO from(WorkflowTask todo) {
        final BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.setObjectId(todo.getObjectId());
        todoVO.setItemId(todo.getId());
        return todoVO;
    }

    public void copyFrom(WorkflowTask todo) {
        setObjectId(todo.getObjectId());
        setItemId(todo.getId());
    }

    /**
     * The new task carries only those two ids.
     */
    public WorkflowTask toBinderTodo() {
        WorkflowTask todo = new WorkflowTask();
        todo.setObjectId(getObjectId());
        todo.setId(getItemId());
        return todo;
    }
}
