package swipemenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions revealed when a list row is swiped (built by a SwipeMenuCreator).
 */
public class SwipeMenu {
    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
