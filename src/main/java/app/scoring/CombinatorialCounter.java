/*
 * Ranks a sequence of element widths among all sequences with the same element count and total
 * width, by summing binomial counts, reduced for sequences with a width above maxSequences.
 */
package app.scoring;

public final class CombinatorialCounter
{

    public CombinatorialCounter()
    {
    }

    // Binomial coefficient; divides while multiplying to keep intermediate values small
    private static int binomial(int m, int c)
    {
        // Swapping makes c the larger of c and m-c, so the loop multiplies only rest factors;
        // after each division r equals m(m-1)… over j!, an exact integer, e.g. binomial(5,2) steps
        // through 5 and 10 and returns 10.
        int rest = m - c;
        if(rest > c)
        {
            int temp = rest;
            rest = c;
            c = temp;
        }
        int r = 1;
        int j = 1;
        for(int n = m; n > c; n--)
        {
            r *= n;
            if(j <= rest)
            {
                r /= j;
                j++;
            }
        }

        for(; j <= rest; j++)
            r /= j;

        return r;
    }

    // Computes the value encoded by the given element widths
    public static int countValidSequences(int counts[], int maxSequences, boolean exc)
    {
        int possible = 0;
        int allCounts[] = counts;
        int countsLength = allCounts.length;
        for(int idx = 0; idx < countsLength; idx++)
        {
            int count = allCounts[idx];
            possible += count;
        }

        int n = counts.length;
        int ans = 0;
        int set = 0;
        // Each element but the last adds the sequences that keep the earlier widths and use a
        // smaller width m here, with possible as the width still to place; for counts {2,1}, exc
        // false and maxSequences 8, m=1 adds binomial(1,0)=1, giving 1, while {1,2} gives 0.
        for(int x = 0; x < n - 1; x++)
        {
            int flag = 1 << x;
            set |= flag;
            int m = 1;
            for(; m < counts[x]; m++)
            {
                int p = possible - m;
                int q = (n - x) - 2;
                int r = p - 1;
                int j = binomial(r, q);
                // set holds the current bar's bit only while m is 1, plus the bits of earlier bars
                // of width 1 or less, whose loops never ran to clear them; this subtraction needs
                // set empty.
                if(exc && set == 0 && p - (n - x - 1) >= n - x - 1)
                    j -= binomial(p - (n - x), q);
                if(n - x > 2)
                {
                    int wx = 0;
                    for(int s = p - q; s > maxSequences; s--)
                    {
                        int l = p - s - 1;
                        wx += binomial(l, n - x - 3);
                    }

                    j -= wx * (n - x - 1);
                } else
                if(p > maxSequences)
                    j--;
                ans += j;
                set &= ~flag;
            }

            possible -= m;
        }

        return ans;
    }
}
