package route;

/** Takes a chat error the host app wants to handle itself, in place of the chat's own message. */
public interface ErrorHandler {
    void handle(int errorCode, String message);
}
