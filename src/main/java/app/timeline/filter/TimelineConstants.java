/*
 * Empty final class with no members and no constructor of its own.
 */
package app.timeline.filter;

public final class TimelineConstants {
}
