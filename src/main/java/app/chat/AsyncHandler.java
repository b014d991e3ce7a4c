/*
 * Base for one-argument operations that report through a stored callback.
 */
package app.chat;

public abstract class AsyncHandler<T, K> {
    protected K callback;

    protected AsyncHandler(K callback) {
        this.callback = callback;
    }

    public abstract void execute(T arg);
}
