/*
 * Builds message-bus events that carry a code and payload, fixed at construction, plus two int
 * arguments and an object that stay writable. Every obtain variant funnels into obtainFull, which
 * creates a new instance on each call.
 */
package app.meetings.model;

public class MessageBusEvent {
  public int arg1;
  public int arg2;
  public Object obj;

  private int what;
  private Object payload;

  private MessageBusEvent(Object payload, int code) {
    this.payload = payload;
    this.what = code;
  }

  public static MessageBusEvent obtainFull(Object payload, int code, int arg1, int arg2, Object obj) {
    MessageBusEvent event = new MessageBusEvent(payload, code);
    event.arg1 = arg1;
    event.arg2 = arg2;
    event.obj = obj;
    return event;
  }

  public static MessageBusEvent obtain(Object payload, int code) {
    // Chains through obtainWithObject with a null object, so arg1 and arg2 end up 0.
    return obtainWithObject(payload, code, null);
  }

  public static MessageBusEvent obtainWithArgs(Object payload, int code, int arg1, int arg2) {
    return obtainFull(payload, code, arg1, arg2, null);
  }

  public static MessageBusEvent obtainWithObject(Object payload, int code, Object obj) {
    return obtainFull(payload, code, 0, 0, obj);
  }

  public int getWhat() {
    return what;
  }

  public Object getPayload() {
    return payload;
  }
}
