package input;

/** Listener of the chat's mention list: a picked mention jumps to the feed it was made in. */
public class MentionHelper {

    public interface MentionListener {
        void onJumpToSequence(long sequence);
    }
}
