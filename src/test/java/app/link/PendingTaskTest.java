/*
 * Checks that a PendingTask written to a Parcel and read back through its CREATOR keeps its link,
 * token, login flag and meeting binder, and that the restored task asks for confirmation.
 */
package app.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.UserBinder;

@RunWith(RobolectricTestRunner.class)
public class PendingTaskTest {
    @Test
    public void keepsLinkTokenAndMeetingBinderThroughAParcel() {
        // Nothing here sets needsConfirm, so the true value checked after the round trip comes
        // from PendingTask itself.
        PendingTask task = new PendingTask(200, Uri.parse("https://example.org/j/123"));
        task.setData("join-token");
        task.setDoLogin(true);
        UserBinder meeting = new UserBinder();
        meeting.setObjectId("board-1");
        task.setBinder(meeting);

        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start; otherwise the read would
        // begin past the written data.
        parcel.setDataPosition(0);
        PendingTask restored = PendingTask.CREATOR.createFromParcel(parcel);

        assertEquals("https://example.org/j/123", restored.getUri().toString());
        assertEquals("join-token", restored.getToken());
        assertTrue(restored.isDoLogin());
        assertTrue(restored.needsConfirm());
        assertEquals("board-1", restored.getMeetingBinder().getObjectId());
    }
}
