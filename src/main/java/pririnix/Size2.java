package pririnix;

/** A width and a height in pixels. */
public class Size2 {
    public int width;
    public int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
