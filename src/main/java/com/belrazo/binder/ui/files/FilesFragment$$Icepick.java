/*
 * Saves and restores four FilesFragment fields through a Bundle for Icepick: the view mode, the
 * wrapped open folder, the sort field and the sort order. save writes each field under a key that
 * HELPER builds from the class-name prefix, and restore reads the same keys back.
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.binder.ui.files.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep their initialisers.
    if (state == null) {
      return;
    }
    target.mLastViewMode = HELPER.getInt(state, "mLastViewMode");
    target.mParcelable = HELPER.getParcelable(state, "mParcelable");
    target.mSortType = (FileAdapter.SortField) HELPER.getSerializable(state, "mSortType");
    target.mOrdering = (FileAdapter.SortOrder) HELPER.getSerializable(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putInt(state, "mLastViewMode", target.mLastViewMode);
    HELPER.putParcelable(state, "mParcelable", target.mParcelable);
    HELPER.putSerializable(state, "mSortType", target.mSortType);
    HELPER.putSerializable(state, "mOrdering", target.mOrdering);
  }
}
