/*
 * Event object passed between posting and receiving code, holding an int code, a payload, a tag
 * and a Bundle of extras. Only the constructors set the code. The tag comes from create or setTag,
 * and the Bundle comes from its setters, staying null until set.
 */
package app.meetings.model;

import android.os.Bundle;

public class BusEvent {
  private int code;
  private Object payload;
  private Object tag;
  private Bundle extras;

  /**
   * Code-only event; its payload stays null.
   */
  public BusEvent(int code) {
    this(null, code);
  }

  public BusEvent(Object payload, int code) {
    this.payload = payload;
    this.code = code;
  }

  public Bundle getExtras() {
    return extras;
  }

  public int getCode() {
    return code;
  }

  public Object getPayload() {
    return payload;
  }

  public Object getTag() {
    return tag;
  }

  public void setExtras(Bundle extras) {
    this.extras = extras;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  /** An event with a payload, a code and an extra value (kept as its tag). */
  public static BusEvent create(Object payload, int code, Object extra) {
    BusEvent event = new BusEvent(payload, code);
    event.tag = extra;
    return event;
  }

  // The same fields under the names the posting and receiving sides use.
  public Object getData() { return payload; }
  public void setData(Object data) { payload = data; }
  public void setPayload(Object data) { payload = data; }
  /**
   * Despite its name this returns the payload, while getExtra returns the tag that create stores
   * its extra in.
   */
  public Object getExtraData() { return payload; }
  public Object getExtra() { return tag; }
  public int getType() { return code; }
  public int getActionId() { return code; }
  public int getAction() { return code; }
  public Bundle getBundle() { return extras; }
  public void setBundle(Bundle bundle) { extras = bundle; }
  public Bundle getArguments() { return extras; }
  public void setArguments(Bundle bundle) { extras = bundle; }
  public Bundle getArgs() { return extras; }
}
