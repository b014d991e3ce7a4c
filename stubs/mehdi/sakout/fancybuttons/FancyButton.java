// Stand-in for FancyButtons' FancyButton (com.github.medyo:fancybuttons), which no registry here serves. A plain
// horizontal LinearLayout; none of the library's styling attributes are read.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FancyButton extends LinearLayout {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
