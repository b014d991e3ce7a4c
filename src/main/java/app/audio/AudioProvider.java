/*
 * Declares the audio session contract, adding a mute flag holder whose text form is "isMute=" plus
 * the flag, a listener told of roster updates and departures, and a listener that receives an
 * audio session when a join can be retried.
 */
package app.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.meetsdk.AudioSession;

import java.util.List;

public interface AudioProvider extends AudioSession {

    class MuteConfig {
        public boolean muted;

        @Override
        public String toString() {
            return "isMute=" + muted;
        }
    }


    interface RosterListener {
        public void onRostersUpdated(List<AudioRoster> roster);

        public void onRostersLeft(List<AudioRoster> rosterList);
    }

    public interface JoinRetryListener {
        public void onRetryReady(AudioSession audio);
    }
}
