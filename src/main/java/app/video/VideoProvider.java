package app.video;

import com.belrazo.meetsdk.AnnotationElement;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetingRoom;
import com.belrazo.mxvideo.AVProvider;

import java.util.Collection;

import app.meet.video.VideoWindowMode;

/**
 * The video of a live meeting: the members' pictures, this device's camera, the spotlight, and
 * where the video screen is shown.
 */
public interface VideoProvider {

    interface LeaveListener {
        void onVideoLeft(MeetingRoom room);
    }

    Collection<AnnotationElement> getVideoTracks();

    void setSpotlightTrack(AnnotationElement track, Callback<Void> callback);

    boolean isMyVideoOn();

    void startMyVideo(int cameraId, Callback<Void> callback);

    /** Moves the video screen into view (a ViewGroup), or out of its holder with null. */
    void setOwnerView(Object view);

    void setVideoWindowMode(VideoWindowMode mode);

    AVProvider getAvProvider();
}
