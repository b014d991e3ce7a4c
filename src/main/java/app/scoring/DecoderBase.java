/*
 * Base for ZXing one-dimensional readers that keeps reusable count, score and run buffers per
 * instance and supplies static helpers: two move one count toward its score, one checks a
 * four-count ratio, one picks a pattern index.
 */
package app.scoring;

import com.google.zxing.oned.OneDReader;

import com.google.zxing.NotFoundException;

public abstract class DecoderBase extends OneDReader {
  /**
   * The getters hand out these arrays themselves, so subclasses fill them in place and values
   * persist between calls; each run array gets half of wideCounts, four entries.
   */
  private final int[]   narrowCounts = new int[4];
  private final int[]   wideCounts   = new int[8];
  private final float[] narrowScores = new float[4];
  private final float[] wideScores   = new float[4];
  private final int[]   narrowRuns   = new int[wideCounts.length / 2];
  private final int[]   wideRuns     = new int[wideCounts.length / 2];

  protected DecoderBase ()
  {

  }

  protected static void decrementMinimum (int[] counters, float[] scores)
  {
    // Scans only counters.length entries of scores, and strict < keeps the first index on ties;
    // incrementMaximum mirrors this with >.
    int minScoreIndex = 0;
    float minScore = scores[0];

    for (int i = 1; i < counters.length; ++i) {
      if (scores[i] < minScore) {
        minScore = scores[i];
        minScoreIndex = i;
      }
    }

    --counters[minScoreIndex];
  }

  protected static void incrementMaximum (int[] counters, float[] scores)
  {
    int maxScoreIndex = 0;
    float maxScore = scores[0];

    for (int i = 1; i < counters.length; ++i) {
      if (scores[i] > maxScore) {
        maxScore = scores[i];
        maxScoreIndex = i;
      }
    }

    ++counters[maxScoreIndex];
  }

  // The first two counts must make up the expected share of the total,
  // and the largest count must stay below ten times the smallest one.
  protected static boolean isValidRatio (int[] counters)
  {
    // For {10,10,2,2} the share is 20/24, about 0.83, inside the bounds, and 10 < 20 passes;
    // {10,10,1,1} gives 20/22, about 0.91, and fails.
    final int wt = counters[0] + counters[1];
    final int ti = counters[2] + counters[3] + wt;
    final float ft =
        (float) wt / ti;

    if ((ft <  0.7916667f) ||
        (ft >  0.89285713f)) {
      return false;
    }

    int maxCount = Integer.MIN_VALUE;
    int minCount = Integer.MAX_VALUE;

    for (final int counter : counters) {
      if (counter > maxCount) {
        maxCount = counter;
      }

      if (counter < minCount) {
        minCount = counter;
      }
    }

    return maxCount < (10 * minCount);
  }

  protected static int findBestMatch (int[] counters, int[][] patterns)
          throws  NotFoundException
  {
    // Patterns are tried in order and the first with overall variance under 0.2, allowing 0.45 per
    // element, wins, so order in patterns matters; if none matches, NotFoundException is thrown.
    for (int i = 0; i < patterns.length; ++i) {
      if (patternMatchVariance(counters, patterns[i], 0.45f) < 0.2f) {
        return i;
      }
    }

    throw NotFoundException.getNotFoundInstance();
  }

  protected final int[] getWideCounts ()
  {
    return wideCounts;
  }

  protected final int[] getNarrowCounts ()
  {
    return narrowCounts;
  }

  protected final int[] getWideRuns ()
  {
    return wideRuns;
  }

  protected final float[] getWideScores ()
  {
    return wideScores;
  }

  protected final int[] getNarrowRuns ()
  {
    return narrowRuns;
  }

  protected final float[] getNarrowScores ()
  {
    return narrowScores;
  }
}
