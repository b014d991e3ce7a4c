/*
 * Holds one UserBinder task, fixed at construction and read through getTask.
 */
package app.meetings.model;

import app.model.UserBinder;

public class TaskHolder {
  private UserBinder task;

  public TaskHolder(UserBinder task) {
    this.task = task;
  }

  public UserBinder getTask() {
    return task;
  }
}
