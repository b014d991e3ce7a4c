/*
 * Value object for one meeting action. Its type, label and UserBinder task are fixed at
 * construction. The Folder listener, subtitle and footer are set afterwards and read back as null
 * until then.
 */
package app.meetings.model;

import app.model.Folder;
import app.model.UserBinder;

public class MeetingEvent {
  private UserBinder task;
  private Folder listener;
  private String subtitle;
  private String label;
  private String footer;
  private MeetingEventType type;

  public MeetingEvent(MeetingEventType type, String label, UserBinder task) {
    this.type = type;
    this.label = label;
    this.task = task;
  }

  public UserBinder getTask() {
    return task;
  }

  public Folder getListener() {
    return listener;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getFooter() {
    return footer;
  }

  public String getLabel() {
    return label;
  }

  public MeetingEventType getType() {
    return type;
  }

  public void setListener(Folder listener) {
    this.listener = listener;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }

  /**
   * Kind of meeting action an event describes; the constructor stores it as given, null included.
   */
  public enum MeetingEventType {
    FEED_CREATED,
    VOICE_MEET_NOW,
    VIDEO_MEET_NOW,
    MEET_SCHEDULED,
    CREATE_FOLDER,
    CREATE_WHITEBOARD,
    CREATE_ACTION_OBJ,
    NAVIGATE_TO_CALL_NOW,
  }
}
