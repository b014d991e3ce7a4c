package input;

/** One emoji picked in the chat's emoji panel: the text it inserts into the message input. */
public class Emoji {
    private final String emoji;

    public Emoji(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
