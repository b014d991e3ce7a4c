/*
 * Contract for computing an array of times from start, day, zone and offset inputs.
 */
package app.util;

public interface TimeCalculator {
    public long[] calculateTimes(String whenStart, String relativeDay, String zone, long timeHour, long timeMinutes, long offset, boolean relations);
}
