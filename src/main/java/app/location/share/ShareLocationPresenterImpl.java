/*
 * Chooses which call-in entry the screen shows and builds the string to dial. bindModel stores the
 * saved selection, with the location at index 0 and the number at index 1. attachView matches that
 * selection against the meeting's telephone numbers and pushes the entry, session key, participant
 * id and call-in message to the view. sendContact appends the session key, and the participant id
 * when a roster entry exists, to the given number and hands the result to the view to dial.
 */
package app.location.share;

import android.net.Uri;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.List;

import app.model.KeyValuePair;

import util.StringUtils;

public class ShareLocationPresenterImpl implements ShareLocationPresenter {
    private static final String TAG;

    private ShareLocationView view;
    private String[] selection;

    static {
        TAG = "d";
    }

    @Override
    public void sendContact(String number) {
        // Dial string: number, pause, session key + '#', pause, participant id + '#'
        String encoded = Uri.encode("#");
        // '#' is URI-encoded so it survives inside the tel: URI. For example, number 5550100 with
        // session key 123 gives "5550100,,,123%23" before the optional participant part.
        String contact = number + ",,," + MeetManager.getInstance().getSessionKey() + encoded;
        if (MeetManager.getInstance().getMyRoster() != null) {
            contact += ",," + MeetManager.getInstance().getMyRoster().getParticipantId() + encoded;
        }
        Log.d(TAG, "Call " + contact);

        // If the view has detached, the built string is only logged.
        if (view != null) {
            view.dialNumber(contact);
        }
    }

    @Override
    public void attachView(ShareLocationView view) {
        this.view = view;
        List<KeyValuePair> numbers = MeetManager.getInstance().getTelephoneNumbers();
        // With no numbers, no contact is set and the view keeps whatever text it already shows.
        if (!numbers.isEmpty()) {
            // Prefer the saved number, then the saved location, then the first enabled entry
            int idx = -1;
            // Index 1 is compared with each entry's key and index 0 with its value. For example, a
            // selection of ["B","999"] against entries (111,"A") and (222,"B") finds no key "999",
            // then matches value "B", so index 1 is shown.
            if (selection != null && selection.length > 0) {
                for (int i = 0; i < numbers.size(); i++) {
                    if (StringUtils.equals(numbers.get(i).getKey(), selection[1])) {
                        idx = i;
                        break;
                    }
                }

                if (idx == -1) {
                    for (int i = 0; i < numbers.size(); i++) {
                        if (StringUtils.equals(numbers.get(i).getValue(), selection[0])) {
                            idx = i;
                            break;
                        }
                    }
                }
            }

            if (idx == -1) {
                for (int i = 0; i < numbers.size(); i++) {
                    if (numbers.get(i).isEnabled()) {
                        idx = i;
                        break;
                    }
                }

                // Falls back to the first entry when none is enabled; numbers is non-empty here,
                // so index 0 exists.
                if (idx == -1) {
                    idx = 0;
                }
            }
            this.view.setContact(numbers.get(idx).getValue(), numbers.get(idx).getKey());
        }

        // The session key is always pushed, while the participant id and the message are pushed
        // only when their source object exists, independent of whether any number was found.
        this.view.setCode(MeetManager.getInstance().getSessionKey());
        if (MeetManager.getInstance().getMyRoster() != null) {
            this.view.setNote(String.valueOf(MeetManager.getInstance().getMyRoster().getParticipantId()));
        }
        if (MeetManager.getInstance().getBinderObject() != null) {
            this.view.setMessage(MeetManager.getInstance().getBinderObject().getCallInMessage());
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void bindModel(String[] selection) {
        this.selection = selection;
    }

    @Override
    public void destroy() {

    }
}
