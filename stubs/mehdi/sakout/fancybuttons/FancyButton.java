// Stand-in for FancyButtons' mehdi.sakout.fancybuttons.FancyButton (medyo:fancybuttons, not served here):
// a clickable button laid out as a LinearLayout, as the library's is; the layouts inflate it by this name.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FancyButton extends LinearLayout {

    public FancyButton(Context context) {
        super(context);
        setClickable(true);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
