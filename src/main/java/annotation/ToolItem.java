/*
 * Holds one tool entry for the list: its type, whether it is checked, and a separate integer value
 * that the constructor leaves at 0.
 */
package annotation;

public class ToolItem {
    private int type;
    private boolean checked;
    private int value;

    public ToolItem(int type, boolean checked) {
        this.type = type;
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
