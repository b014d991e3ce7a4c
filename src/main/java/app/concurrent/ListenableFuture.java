/*
 * A Future that also takes a listener paired with an Executor.
 */
package app.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
  void execute(Runnable listener, Executor executor);
}
