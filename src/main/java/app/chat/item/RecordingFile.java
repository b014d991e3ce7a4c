/*
 * Mutable holder for a recording's file path, background and thumbnail paths, pixel size, length
 * and name, all set through setters after the no-argument constructor.
 */
package app.chat.item;

public class RecordingFile {
    private String path;
    private String backgroundPath;
    private String thumbnailPath;
    /**
     * Width and height default to 0 until set.
     */
    private int width;
    private int height;
    private long startTime;
    private long length;
    private String name;


    public RecordingFile() {
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public int getHeight() {
        return height;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getWidth() {
        return width;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Prints every field, including startTime, and ends with a comma before the closing
        // bracket.
        return RecordingFile.class.getSimpleName() + "[mPath=" + path + ","
                + "mBackgroundPath=" + backgroundPath + ","
                + "mThumbnailPath=" +
                thumbnailPath + ","
                + "mWidth=" + width + ","
                + "mHeight=" + height + ","
                + "mStartTime=" + startTime + ","
                + "mLength=" + length + ","
                + "mName=" + name + ","
                + "]";
    }
}
