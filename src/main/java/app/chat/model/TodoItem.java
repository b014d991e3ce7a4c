package app.chat.model;

import android.os.Parcelable;

/** A to-do as the host app sees it. */
public interface TodoItem extends Parcelable {
}
