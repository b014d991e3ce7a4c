package notice;

/**
 * A notice handed to the host app's share handler: the alert text and where it is to be shown.
 */
public class ChatNotice {
    private final String alert;
    private final String position;

    public ChatNotice(String alert, String position) {
        this.alert = alert;
        this.position = position;
    }

    public String getAlert() {
        return alert;
    }

    public String getPosition() {
        return position;
    }
}
