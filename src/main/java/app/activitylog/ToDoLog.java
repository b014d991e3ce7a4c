package app.activitylog;

/**
 * The detail of a TO_DO_COPIED or TO_DO_FORWARDED activity event: the to-do and the binders it went between.
 */
public class ToDoLog {
    private String fromTitle;
    private String toTitle;
    private String taskTitle;

    public void setFromTitle(String fromTitle) {
        this.fromTitle = fromTitle;
    }

    public void setToTitle(String toTitle) {
        this.toTitle = toTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }
}
