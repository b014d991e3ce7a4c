package message;

import app.chat.model.UserRef;

/**
 * A request handed to the host app to forward a page: the file name and the workflow it belongs to.
 */
public class ForwardRequest implements UserRef {

    private final String fileName;
    private final String workflowId;

    public ForwardRequest(String fileName, String workflowId) {
        this.fileName = fileName;
        this.workflowId = workflowId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getWorkflowId() {
        return workflowId;
    }
}
