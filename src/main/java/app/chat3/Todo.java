package app.chat3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import app.user.CallObject;
import app.chat.model.TodoItem;
import app.core.UserItem;
import app.model.Base;
import app.model.Task;
import app.model.WorkflowTask;

/**
 * 待办事项实现.
 */
public class Todo implements TodoItem {

    private static final String TAG = Todo.class.getSimpleName();

    public static final Parcelable.Creator<Todo> CREATOR =
            new Parcelable.Creator<Todo>() {
                @Override
                public Todo createFromParcel(Parcel source) {
                    int type = source.readInt();
                    String id = source.readString();
                    String chatId = source.readString();
                    Base base;
                    // Tag 0 means WorkflowTask and any other value means Task, mirroring
                    // writeToParcel, which writes 0 or 1. A Base of any other subclass therefore
                    // comes back as a Task.
                    if (type == 0) {
                        base = new WorkflowTask();
                    } else {
                        base = new Task();
                    }
                    base.setId(id);
                    base.setObjectId(chatId);
                    return new Todo(base);
                }

                @Override
                public Todo[] newArray(int size) {
                    return new Todo[size];
                }
            };

    private final CallObject creator;
    private final CallObject assignee;
    private final String title;
    private final long dueDate;
    private final long createDate;
    private final boolean flagged;
    private final boolean completed;
    private final Base todoData;

    /**
     * 构造函数.
     * @param todo todo 待办事项
     */
    public Todo(Base todo) {
        this.todoData = todo;
        // Creator and assignee are wrapped only when present, so either field can be null.
        this.creator = todo.getCreator() != null ? new UserItem(todo.getCreator()) : null;
        this.assignee = todo.getAssignee() != null ? new UserItem(todo.getAssignee()) : null;
        this.title = todo.getName();
        this.dueDate = todo.getDueDate();
        this.createDate = todo.getCreatedTime();
        this.flagged = todo.isMarked();
        this.completed = todo.isCompleted();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Todo todo = (Todo) o;
        return todoData.equals(todo.todoData);
    }

    /**
     * 返回待办事项数据.
     * @return 待办事项模型数据
     */
    public Base getTodoData() {
        return todoData;
    }

    @Override
    public int hashCode() {
        return Objects.hash(todoData);
    }

    @Override
    public String toString() {
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueDate +
                ", mCreateDate=" + createDate +
                ", mChat=" + todoData.getObjectId() +
                ", mFlag=" + flagged +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (todoData instanceof WorkflowTask) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        // The order of tag, id and object id must match the order of createFromParcel's reads.
        dest.writeString(todoData.getId());
        dest.writeString(todoData.getObjectId());
    }
}
