package app.model;

/**
 * What a feed points at (its first page) with that object's sequence.
 */
public class FeedTarget {
    private final Object object;
    private final long sequence;

    public FeedTarget(Object object, long sequence) {
        this.object = object;
        this.sequence = sequence;
    }

    public Object getObject() {
        return object;
    }

    public int getSequence() {
        return (int) sequence;
    }
}
