/*
 * Holds a start and end pair as final longs; the constructor does not check that start precedes
 * end.
 */
package meeting;

public class TimeRange {

    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
