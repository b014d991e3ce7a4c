package payload;

/** A link tapped in a chat message, handed to the host app's link handler: the text shown and the link it opens. */
public class TextPayload {
    private final String text;
    private final String link;

    public TextPayload(String text, String link) {
        this.text = text;
        this.link = link;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
