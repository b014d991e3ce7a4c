/*
 * Mutable event with a request code and a cancelled flag starting false; withCode builds one via
 * create.
 */
package app.meetings.model;

public class StickyEvent {
  public int requestCode;
  public boolean cancelled = false;

  public static StickyEvent withCode(int code) {
    StickyEvent event = create();
    event.requestCode = code;
    return event;
  }

  public static StickyEvent create() {
    return new StickyEvent();
  }
}
