package extension;

/** Extension of the chat screen; the chat screen holds one but uses no member of it. */
public class ChatExtension {
}
