// Stand-in for material-calendarview 2.x (com.prolificinteractive:material-calendarview 2.0, not served here; the
// served 1.4 lacks the 2.x day type): what decorators set on a day: a background, the drawable
// shown while selected, and spans over its number.
package com.prolificinteractive.materialcalendarview;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DayViewFacade {
    Drawable background, selection;
    final List<Object> spans = new ArrayList<>();

    public void setBackgroundDrawable(Drawable drawable) {
        background = drawable;
    }

    public void setSelectionDrawable(Drawable drawable) {
        selection = drawable;
    }

    public void addSpan(Object span) {
        spans.add(span);
    }
}
