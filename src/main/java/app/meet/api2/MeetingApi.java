/*
 * Contract for issuing a request to a URL in one of two execution modes, with ResponseCallback as
 * an empty callback type.
 */
package app.meet.api2;

public interface MeetingApi {

    public interface ResponseCallback {

    }

    enum ExecutionMode {
        Synchronous,
        Asynchronous,
    }

    ExecutionMode getExecutionMode();

    void execute(ExecutionMode mode, String url, ResponseCallback callback) throws ApiException;
}
