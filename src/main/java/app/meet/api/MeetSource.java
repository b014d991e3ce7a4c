/*
 * Declares a participant list of FeedKey values, an activity launch with a request code and
 * Bundle, and int lookups keyed by label or view ID.
 */
package app.meet.api;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.chat.item.FeedKey;

public interface MeetSource {

    List<FeedKey> getParticipants();

    void launchActivity(Context activity, int reqCode, Bundle bundle);

    int getLabelId(int labelId);

    int getViewId(int viewId);

}
