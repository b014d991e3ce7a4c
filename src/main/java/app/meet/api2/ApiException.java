/*
 * Checked exception with no state of its own, thrown by MeetingApi.execute.
 */
package app.meet.api2;

public class ApiException extends Exception {
}
