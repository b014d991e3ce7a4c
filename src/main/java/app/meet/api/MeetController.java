/*
 * Declares the operations for running a meet: start it with a Context and get a PlaceInfo back
 * through a ResultListener, record, end or leave it, add, update and remove users, set ring mode
 * and meet ID, and take roster updates.
 */
package app.meet.api;

import android.content.Context;

import app.meet3.ResultListener;
import app.place.PlaceInfo;
import app.place.PlaceSearchFragment;
import app.place.PlaceSearchPresenter;
import app.ui.base.FragmentCallbacks;

public interface MeetController extends FragmentCallbacks<PlaceSearchPresenter, PlaceSearchFragment> {

    void startMeet(Context fragment, ResultListener<PlaceInfo> callback);

    void startRecording();

    void endMeet();

    void leaveMeet();

    void addUser(PlaceSearchFragment user);

    void setRingMode(int ringMode);

    void setMeetId(String meetId);

    void removeUser(PlaceSearchFragment user);

    void updateUser(PlaceSearchFragment user);

    void onRosterUpdate(PlaceInfo roster);

}
