/*
 * Immutable pair of ints with value equality; its methods are final, so subclasses keep the same
 * equality, hash and text.
 */
package app.scoring;

public class IntPair
{
    private final int first;
    private final int second;

    public IntPair(int first, int second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o)
    {
        if(!(o instanceof IntPair)) return false;
        IntPair other = (IntPair) o;
        return first == other.first && second == other.second;
    }

    public final int getSecond()
    {
        return second;
    }

    public final int getFirst()
    {
        return first;
    }

    @Override
    public final int hashCode()
    {
        // XOR makes (3,7) and (7,3) collide and sends any (x,x) to 0.
        return first ^ second;
    }

    @Override
    public final String toString()
    {
        // Prints first, then second in parentheses, e.g. 3(7).
        return (new StringBuilder()).append("").append(first).append("(").append(second).append(")").toString();
    }
}
