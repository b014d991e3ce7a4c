/*
 * Requests a thumbnail through a MeetingApi, picking the branch from the api's reported execution
 * mode; with no api set, it reports an error to the listener instead.
 */
package app.meet.api2;

public class ThumbnailRequester {

    private String basePath;
    private MeetingApi api;


    public void requestThumbnail(ErrorListener listener) {

        // With no api, the listener gets a null url, code -1 and a message, and nothing else runs;
        // a null listener turns this into a silent return.
        if (api == null) {
            if (listener != null) {
                listener.onError(null, -1, "Api is null");
            }
            return;
        }

        String url = null;
        if (api.getExecutionMode() == MeetingApi.ExecutionMode.Synchronous) {
            url = basePath + "/thumb";
            // no synchronous request is made; this path always throws
            throw new NullPointerException();
        } else if (api.getExecutionMode() == MeetingApi.ExecutionMode.Asynchronous) {
            try {
                api.execute(null, url, new MeetingApi.ResponseCallback() {
                });
            } catch (ApiException e) {
                // rethrown although the method declares no checked exception
                throw ThumbnailRequester.<RuntimeException>sneakyThrow(e);
            }

        }


    }

    /**
     * Casts the throwable to T, which the call site infers as RuntimeException, so a checked
     * exception escapes without a throws clause. The declared return type only lets callers write
     * throw in front of the call.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface ErrorListener {
        void onError(String url, int code, String msg);
    }
}
