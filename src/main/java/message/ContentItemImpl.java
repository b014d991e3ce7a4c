package message;

/**
 * The OutgoingMessage the send paths build and hand to the interceptor; the interceptor's custom info is
 * then set on it (or on a copy of it) before the message is sent again.
 */
public class ContentItemImpl implements OutgoingMessage {
    private MessageType type = MessageType.TextMessage;
    private String customInfo;
    private boolean customized;
    private long size;
    private String extension;

    @Override
    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    @Override
    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    @Override
    public boolean isCustomized() {
        return customized;
    }

    public void setCustomized(boolean customized) {
        this.customized = customized;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getContentType() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public ContentItemImpl copy() {
        ContentItemImpl copy = new ContentItemImpl();
        copy.type = type;
        copy.customInfo = customInfo;
        copy.customized = customized;
        copy.size = size;
        copy.extension = extension;
        return copy;
    }

    /** The message as built so far; a message needs its type. */
    public ContentItemImpl build() throws Exception {
        if (type == null) {
            throw new IllegalStateException("message type not set");
        }
        return this;
    }
}
