package meet.ui;

import android.app.Activity;
import android.view.ViewGroup;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;

/**
 * The small floating window of the live meeting, shown over the app's other screens while the
 * meeting runs; switching to full screen closes it and brings the meeting screen back.
 */
public class FloatingMeetManager {
    private static FloatingMeetManager instance;
    private MeetFloatViewImpl floatView;

    public static FloatingMeetManager getInstance() {
        if (instance == null) {
            instance = new FloatingMeetManager();
        }
        return instance;
    }

    /** Shows the floating window on activity. */
    public void show(Activity activity) {
        removeViews2();
        floatView = new MeetFloatViewImpl(activity, null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(floatView);
    }

    public boolean getFloating() {
        return floatView != null;
    }

    public void removeViews2() {
        if (floatView != null && floatView.getParent() != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
        floatView = null;
    }

    public void switchToFullScreen() {
        removeViews2();
        if (MeetManager.isMeetInProgress()) {
            Navigator.navigateToActiveMeet();
        }
    }

    public void switchToFullScreen2() {
        switchToFullScreen();
    }

    public void returnToMeet() {
        switchToFullScreen();
    }
}
