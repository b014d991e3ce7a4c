package app.meet3;

/**
 * One line of a meeting's log as it is posted to the server: the part of the app that wrote it
 * and what it says.
 */
class ServerLogMessage {
    private final String tag;
    private final String message;

    ServerLogMessage(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public String toString() {
        return tag + ": " + message;
    }
}
