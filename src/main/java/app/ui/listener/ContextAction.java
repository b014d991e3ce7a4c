package app.ui.listener;

/** Told a value: a context, an id, a list or a state. */
public interface ContextAction<T> {

    void onAction(T t);
}
