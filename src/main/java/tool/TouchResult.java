/*
 * Flags a tool fills in during handleTouch; the tools reuse one instance across events.
 */
package tool;

import android.graphics.Rect;

public class TouchResult {
    public boolean consumed;
    public boolean intercepted;
    public boolean complete;
    public boolean needsRedraw = false;
    public Rect dirtyRect = null;
}
