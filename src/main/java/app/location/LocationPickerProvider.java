package app.location;

import android.os.Bundle;

/**
 * Holds the external location picker, when one is installed; without one, callers fall back to
 * the built-in place search.
 */
public class LocationPickerProvider {

    public interface LocationPicker {
        void pickLocation(String boardId, Bundle args);
    }

    private static LocationPicker picker;

    public static LocationPicker getPicker() {
        return picker;
    }
}
