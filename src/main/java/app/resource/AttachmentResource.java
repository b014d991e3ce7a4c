package app.resource;

/**
 * What a leave-message submit produced; AttachmentActions.onAttach2 hands it to the screen, which
 * passes it on to the client's listener.
 */
public class AttachmentResource {
}
