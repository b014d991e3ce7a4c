/*
 * Checks the clipboard for a meeting link and, when the link handler reports one, opens the join
 * screen with that link's URI; the host and session code it reports are not used here.
 */
package app.meeting;

import android.content.Context;
import android.net.Uri;

import app.ui.listener.ContextAction;
import app.util5.MeetLinkHandler;

import com.belrazo.mepwl.meet.HandleJoinMeetActivity;

public class JoinMeetAction implements ContextAction<Context> {

    @Override
    public void onAction(Context context) {
        MeetLinkHandler.getInstance().checkClipboard(context, new MeetLinkHandler.MeetLinkCallback() {
            @Override
            public void onMeetLink(Context context, Uri uri, String host, String sessionCode) {
                HandleJoinMeetActivity.start(context, uri);
            }
        });
    }
}
