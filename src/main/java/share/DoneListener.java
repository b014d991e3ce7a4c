package share;

/**
 * Told when a share task has finished, or was cancelled.
 */
public interface DoneListener {

    void onDone(boolean cancelled);
}
