/*
 * Saves and restores the tool selection; attach supplies the context that the storage needs.
 */
package annotation;

import android.content.Context;

import java.util.List;

public interface ToolStore {

    void saveSelection(List<ToolItem> items);

    List<ToolItem> loadSelection();

    void attach(Context context);

    void detach();
}
