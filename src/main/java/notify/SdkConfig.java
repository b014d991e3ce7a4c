package notify;

/**
 * What the embedding app lets the file screens do. Everything is allowed unless the app says
 * otherwise.
 */
public class SdkConfig {
    private boolean copyEnabled = true;
    private boolean uploadEnabled = true;

    public boolean isCopyEnabled() {
        return copyEnabled;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }
}
