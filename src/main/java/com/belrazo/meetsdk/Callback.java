package com.belrazo.meetsdk;

/**
 * The outcome of a meeting call: a result, or the error as a ListItem (code and label). Callers
 * name the result onSuccess or onCompleted and the error onError, onFailed or onFailure; each
 * name hands on to the next, so an implementation overrides one of each.
 */
public interface Callback<T> {
    default void onSuccess(T result) {
        onCompleted(result);
    }

    default void onCompleted(T result) {
        onSuccess(result);
    }

    default void onError(ListItem error) {
        onFailed(error);
    }

    default void onFailed(ListItem error) {
        onFailure(error);
    }

    default void onFailure(ListItem error) {
        onError(error);
    }
}
