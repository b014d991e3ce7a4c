/*
 * Holds a display label, an optional description, an integer priority and a mutable selected flag
 * for one choice in a list; the description stays null when the two-argument constructor is used.
 */
package app.chat.item;

public class LabeledOption {

    private String label;
    private String description;
    private int priority;
    private boolean selected;

    public LabeledOption(String label, int priority) {
        this.label = label;
        this.priority = priority;
    }

    public LabeledOption(String label, int priority, String description) {
        this.label = label;
        this.priority = priority;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
