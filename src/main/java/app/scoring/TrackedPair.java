/*
 * Pairs two codes with a cluster and a mutable hit count; equality and hash still come from the
 * two codes only.
 */
package app.scoring;

final class TrackedPair extends IntPair
{
    TrackedPair(int firstCode, int secondCode, Cluster candidate)
    {
        super(firstCode, secondCode);
        this.candidate = candidate;
    }

    int getHits()
    {
        return hits;
    }

    Cluster getCandidate()
    {
        return candidate;
    }

    void incrementHits()
    {
        hits++;
    }

    private final Cluster candidate;
    private int hits;
}
