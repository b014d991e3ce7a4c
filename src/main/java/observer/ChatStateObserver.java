package observer;

/** Observer of the chat's state; the chat screen holds one but uses no member of it. */
public class ChatStateObserver {
}
