package message;

/**
 * A message about to be sent, as a message interceptor (the app's customization hook) sees it:
 * its type, and the custom info the interceptor attaches. A customized message carries that info
 * to the server as "custom_info".
 */
public interface OutgoingMessage {
    enum MessageType {
        TextMessage,
        VoiceMessage,
        File
    }

    MessageType getType();

    String getCustomInfo();

    boolean isCustomized();

    /** Size in bytes of the file sent, 0 for text. */
    long getSize();

    /** File extension of the file sent, null for text. */
    String getContentType();
}
