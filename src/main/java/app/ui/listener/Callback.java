package app.ui.listener;

import android.view.View;

/** Told of a tap or event handed to the host app: the view tapped (or null) and what it was about. */
public interface Callback<T> {

    void onEvent(View view, T t);
}
