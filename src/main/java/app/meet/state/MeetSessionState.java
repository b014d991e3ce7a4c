package app.meet.state;

import java.util.Collections;
import java.util.List;

import app.chatconfig.ChatConfig;

/**
 * What the app embedding a meeting lets it do (audio, video, invites, recording, sharing ...).
 * This is the default state, used when the embedder gives none: everything is allowed.
 */
public class MeetSessionState {
    /**
     * The extra actor buttons the embedder adds to the meeting's add-file entries; the default
     * state adds none.
     */
    public List<ChatConfig.ChatActorStyle> getActorStyles() {
        return Collections.emptyList();
    }

    public boolean canUnmuteAll() {
        return true;
    }

    public boolean isChatEnabled() {
        return true;
    }

    public boolean isInviteEnabled() {
        return true;
    }

    public boolean isMeetAnnotationAllowed() {
        return true;
    }

    public boolean isMeetAudioAllowed() {
        return true;
    }

    public boolean isMeetEnterMutedAllowed() {
        return true;
    }

    public boolean isMeetFileSaveAllowed() {
        return true;
    }

    public boolean isMeetInviteAllowed() {
        return true;
    }

    public boolean isMeetLinkAllowed() {
        return true;
    }

    public boolean isMeetParticipantAllowed() {
        return true;
    }

    public boolean isMeetRecordingAllowed() {
        return true;
    }

    public boolean isMeetRingCallAllowed() {
        return true;
    }

    public boolean isMeetSessionAllowed() {
        return true;
    }

    public boolean isMeetTelephonyAllowed() {
        return true;
    }

    public boolean isMeetUnmuteAllowed() {
        return true;
    }

    public boolean isMeetVideoAllowed() {
        return true;
    }

    public boolean isParticipantListAllowed() {
        return true;
    }

    public boolean isTelephonyEnabled() {
        return true;
    }

    public boolean isVoipEnabled() {
        return true;
    }
}
