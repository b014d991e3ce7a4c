/*
 * Holds one process-wide FIFO queue of PendingAction objects, backed by a ConcurrentLinkedQueue;
 * dequeue returns null when the queue is empty.
 */
package app.util4;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PendingActionQueue {

    private static volatile PendingActionQueue instance = new PendingActionQueue();


    private ConcurrentLinkedQueue<PendingAction> queue = new ConcurrentLinkedQueue<>();

    public void enqueue(final PendingAction action) {
        // A new AbstractNameSource removes every AbstractNameSource already queued before it is
        // added. Other actions are appended without removing anything.
        if (!queue.isEmpty()) {
            Iterator<PendingAction> iterator = queue.iterator();
            while (iterator.hasNext()) {
                PendingAction next = iterator.next();
                if (action instanceof AbstractNameSource
                        && next instanceof AbstractNameSource) {
                    iterator.remove();
                }
            }
        }
        queue.add(action);
    }

    public static PendingActionQueue getInstance() {
        return instance;
    }

    public Queue<PendingAction> getQueue() {
        return queue;
    }

    public boolean hasPending() {
        return !queue.isEmpty();
    }

    public PendingAction dequeue() {
        return queue.poll();
    }
}
