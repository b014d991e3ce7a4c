/*
 * Saves the fragment's mMeetInfo into a Bundle as a parcelable, under a key prefixed with this
 * class's name, and restores it from there; the parent injector's save and restore also run.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Bundle;

import app.chat.item.MeetingInfo;
import icepick.Injector;

public class AbsSchedulerFragment$$Icepick<T extends AbsSchedulerFragment> extends Injector.Object<T> {
  private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.mepsdk.calendar.AbsSchedulerFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null state means nothing was saved, so mMeetInfo keeps whatever value it already had.
    if (state == null) return;
    target.mMeetInfo = (MeetingInfo) HELPER.getParcelable(state, "mMeetInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mMeetInfo", target.mMeetInfo);
  }
}
