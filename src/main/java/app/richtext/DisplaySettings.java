/*
 * Holds display options behind getters only. Nothing here changes a field after initialisation, so
 * every instance reports font size, line spacing, columns, margin, padding and spacing 1,
 * alignment and indent 0, and language "en".
 */
package app.richtext;

public class DisplaySettings {
    private int fontSize = 0x01;
    private int lineSpacing = 0x01;
    private int alignment = 0x00;
    private int columns = 0x01;
    private int indent = 0x00;
    private int margin = 0x01;
    private int padding = 0x01;
    private int spacing = 0x01;
    private String language = "en";

    public int getFontSize() { return fontSize; }
    public String getLanguage() { return language; }
    public int getLineSpacing() { return lineSpacing; }
    public int getPadding() { return padding; };
    public int getMargin() { return margin; };
    public int getIndent() { return indent; }
    public int getSpacing() { return spacing; }
    public int getAlignment() { return alignment; }
    public int getColumns() { return columns; }
}
