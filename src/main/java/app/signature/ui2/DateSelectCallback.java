package app.signature.ui2;

/**
 * Receives the date picked in a date picker, as formatted text.
 */
public interface DateSelectCallback {
    void onDateSelected(String date);
}
