package app.ui.listener;

import app.meet3.ResultListener;

/**
 * The outcome of an SDK call, as the client facade and the screens name it: the same two pairs of
 * names as ResultListener (onSuccess or onCompleted, onError or onError2).
 */
public interface ResultCallback<T> extends ResultListener<T> {
}
