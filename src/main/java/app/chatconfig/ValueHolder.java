/*
 * Holds a single int that is exposed only through its getter.
 */
package app.chatconfig;

public class ValueHolder {
    private int value;

    public int getValue() {
        return value;
    }
}
