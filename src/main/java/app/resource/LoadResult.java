/*
 * Carries the outcome of a load: optional data, a LoadState that starts at IDLE, and error details
 * given either as a code with a message or as a Throwable. Each constructor fills only its own
 * fields and leaves the rest at null or 0.
 */
package app.resource;

public class LoadResult<T> {

    public enum LoadState {
        IDLE,
        REQUESTING,
        COMPLETED,
        FAILED,

        /**
         * Separate states for a follow-up "load more" request, so it can be told apart from the
         * first load.
         */
        LOAD_MORE_REQUESTING,
        LOAD_MORE_COMPLETED
    }

    private T data;
    private int errorCode;
    private LoadState state = LoadState.IDLE;
    private String message;
    private Throwable error;
    /** The phone and code a verification-code request was sent with. */
    public String countryCode, phoneNumber, verificationCode;

    public LoadResult() {
    }

    public LoadResult(T data) {
        this.data = data;
    }

    public LoadResult(T data, LoadState state) {
        this.data = data;
        this.state = state;
    }

    public LoadResult(LoadState state) {
        this.state = state;
    }

    /**
     * Delegates with a null message.
     */
    public LoadResult(LoadState state, int errorCode) {
        this(state, errorCode, null);
    }

    /**
     * 错误信息的 result 封装
     * @param state result 状态
     * @param errorCode 错误码
     * @param message 错误信息
     */
    public LoadResult(LoadState state, int errorCode, String message) {
        this.state = state;
        this.errorCode = errorCode;
        this.message = message;
    }

    public LoadResult(LoadState state, Throwable error) {
        this.state = state;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public LoadState getState() {
        return state;
    }
}
