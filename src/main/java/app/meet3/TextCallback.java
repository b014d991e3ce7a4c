/*
 * A ResultListener that can also receive a plain string through deliver.
 */
package app.meet3;

public interface TextCallback<T> extends ResultListener<T> {
    void deliver(String s);
}
