/*
 * Holds the arguments of a pending web-note creation and, when accept() receives a string, passes
 * the target, every captured field and then that string to the static
 * CreateWebNoteCallback.createWithCustomInfo.
 */
package app.meet3;

import app.chatconfig.MessageConsumer;
import app.model.Folder;
import message.OutgoingMessage;

/**
 * Forwards the received value to {@link CreateWebNoteCallback#invokeCreateWeb} together with the captured arguments.
 */
public final class PendingUpdate implements MessageConsumer {
    public final OutgoingMessage scope;
    public final Folder kind;
    public final String pageId;
    public final String text;
    public final int count;
    public final CreateWebNoteCallback target;
    public final boolean enabled;
    public final String label;
    public final int size;
    public final ResultListener listener;
    public final int order;

    /**
     * Parameters run in the same sequence the forwarded call uses (order before label, enabled and
     * size), which differs from the field declaration order.
     */
    public PendingUpdate(CreateWebNoteCallback target, OutgoingMessage scope, Folder kind, String pageId,
        String text, int count, int order, String label, boolean enabled, int size,
        ResultListener listener) {
        this.target = target;
        this.scope = scope;
        this.kind = kind;
        this.pageId = pageId;
        this.text = text;
        this.count = count;
        this.order = order;
        this.label = label;
        this.enabled = enabled;
        this.size = size;
        this.listener = listener;
    }

    @Override
    public final void accept(String value) {
        // The received value is always the final argument; nothing is checked here, so null
        // captured fields are forwarded as they are.
        CreateWebNoteCallback.createWithCustomInfo(
            this.target, this.scope, this.kind, this.pageId, this.text, this.count, this.order, this.label, this.enabled, this.size, this.listener, value);
    }
}
