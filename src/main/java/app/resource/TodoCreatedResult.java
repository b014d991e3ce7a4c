package app.resource;

/**
 * A leave-message submit that created a to-do: the board it was created in and its sequence there,
 * as the submit response returns them.
 */
public class TodoCreatedResult extends AttachmentResource {
    private final String boardId;
    private final String todoSequence;

    public TodoCreatedResult(String boardId, String todoSequence) {
        this.boardId = boardId;
        this.todoSequence = todoSequence;
    }

    public String getBoardId() {
        return boardId;
    }

    public String getTodoSequence() {
        return todoSequence;
    }

    @Override
    public String toString() {
        return "TodoCreatedResult{boardId=" + boardId + ", todoSequence=" + todoSequence + "}";
    }
}
