/*
 * Holds a group id, an index array and two points on a shared row, read through getters; equality
 * and hash use only the group id.
 */
package app.scoring;

import com.google.zxing.ResultPoint;

public final class Cluster
{

    public Cluster(int groupId, int indices[], int firstPoint, int secondPoint, int row)
    {
        this.groupId = groupId;
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getIndices.
        this.indices = indices;
        // Each point takes its x from one argument and its y from row, e.g. 10, 42 and row 7 give
        // (10,7) and (42,7).
        pairs = (new ResultPoint[] {
            new ResultPoint(firstPoint, (float) row), new ResultPoint(secondPoint, (float) row)
        });
    }

    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof Cluster))
        {
            return false;
        } else
        {
            Cluster c = (Cluster)o;
            return groupId == c.groupId;
        }
    }

    public ResultPoint[] getPairs()
    {
        return pairs;
    }

    public int[] getIndices()
    {
        return indices;
    }

    public int getGroupId()
    {
        return groupId;
    }

    @Override
    public int hashCode()
    {
        return groupId;
    }

    private final int groupId;
    private final int indices[];
    private final ResultPoint pairs[];
}
