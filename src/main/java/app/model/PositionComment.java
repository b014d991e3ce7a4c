package app.model;

/**
 * A Position entity which provides
 * all the position attributes.
 */
public class PositionComment extends MessageEntity {

    /**
     * Gets the absolute index of comments for the specific position.
     *
     * @return int
     */
    public int getPositionCommentIndex() {
        // Narrowing from long, so values above Integer.MAX_VALUE wrap around.
        return (int) super.getLong("position_comment_index");
    }

    /**
     * Gets the x-coordinate of position.
     *
     * @return int
     */
    public int getX() {
        // Coordinates are narrowed from long to int.
        return (int) super.getLong("x");
    }

    /**
     * Gets the y-coordinate of position.
     *
     * @return int
     */
    public int getY() {
        return (int) super.getLong("y");
    }

    public boolean isEdited() {
        return getBoolean("is_edited");
    }

    public static String buildText(MessageEntity message) {
        return message.getText();
    }
}
