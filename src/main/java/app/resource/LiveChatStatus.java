/*
 * Live chat states, each paired with a fixed numeric code that getCode returns; the codes are
 * spaced apart, not consecutive.
 */
package app.resource;

public enum LiveChatStatus {
    MEPLiveChatOpen(10),
    MEPLiveChatOpenWithoutTimeout(12),
    MEPLiveChatInProgress(20),
    MEPLiveChatClosed(40),
    MEPLiveChatTimeoutClosed(50),
    MEPLiveChatOfficeClosed(60);

    //Live chat status code
    private final int code;

    private LiveChatStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
