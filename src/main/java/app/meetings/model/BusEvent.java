package app.meetings.model;

import android.os.Bundle;

/**
 * Tag and extras are only set through setters and start null.
 */
public class BusEvent {
  private int code;
  private Object payload;
  private Object tag;
  private Bundle extras;

  public BusEvent(int code) {
    // The payload stays null.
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
}
