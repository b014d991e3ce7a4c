/*
 * Checks that a MeetSessionSubscriber whose board subscription is answered with no state or events
 * reports the session ready and nothing else. The client gets a core rooted in the app's cache
 * directory before the subscriber is built on it, and the listener records started, ended and
 * ready events in the order they arrive.
 */
package app.meet3;

import static org.junit.Assert.assertEquals;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sdk.client.BinderSdkClient;

@RunWith(RobolectricTestRunner.class)
public class MeetSessionSubscriberTest {
    @Test
    public void aBoardSubscriptionAnsweredWithoutStateMakesTheSessionReady() {
        // A client of its own rather than the shared one SignedInUser uses; the subscriber is
        // built only after init4, so its subscription goes to an initialized core.
        BinderSdkClient client = new BinderSdkClient();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        client.init4(RuntimeEnvironment.getApplication(), config);

        List<String> events = new ArrayList<>();
        MeetSessionSubscriber subscriber = new MeetSessionSubscriber(client, "board-1");
        // Only three callbacks record anything; the others stay empty because the test checks only
        // these.
        subscriber.setMeetingStateListener(new MeetSessionSubscriber.MeetingStateListener() {
            @Override
            public void onConferenceStarted() {
                events.add("started");
            }

            @Override
            public void onSessionEnded() {
                events.add("ended");
            }

            @Override
            public void onSessionReady() {
                events.add("ready");
            }

            @Override
            public void onSessionExpired() {
            }

            @Override
            public void onHostChanged() {
            }

            @Override
            public void onPresenterChanged() {
            }

            @Override
            public void onElapsedTime(long elapsedTime) {
            }

            @Override
            public void onLockStatusChanged() {
            }
        });
        // The core accepts the subscription with no state or events: the session counts as ready.
        subscriber.subscribeEvents();
        // List equality also fixes count and order: exactly one ready, with no started or ended on
        // either side of it.
        assertEquals(List.of("ready"), events);
    }
}
