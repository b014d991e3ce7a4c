package meet.join;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.meet3.ResultListener;
import app.res.MepClientInternal;
import app.ui.listener.ResultCallback;
import app.model.UserBinder;
import app.ui.base.BaseViewFragment;
import call.CallInfo;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * Joins the meet it is opened for, either from a "UserBinderVO" argument or from a session key
 * with the joiner's email, name and password (see newArguments, in the order BinderOpener's
 * callers give them), and hands over to the live meet or audio call screen. While it is on screen
 * the meet is held in currentMeet, so pushes for the same meet are not raised again.
 */
public class MeetSessionHolder extends BaseViewFragment implements MeetJoinView {
    private static final String TAG = "MeetSessionHolder";

    private static final String ARG_SESSION_KEY = "session_key";
    private static final String ARG_NAME = "name";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_EMAIL = "email";

    /** The meet being joined or shown, or null. */
    public static UserBinder currentMeet;

    private MeetJoinPresenter presenter;

    public static Bundle newArguments(String email, String name, String password, String sessionKey) {
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_NAME, name);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_SESSION_KEY, sessionKey);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new MeetJoinPresenterImpl();
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        Parcelable wrapped = args.getParcelable("UserBinderVO");
        if (wrapped != null) {
            UserBinderVO vo = Parcels.unwrap(wrapped);
            bindMeet(vo.toUserBinder());
            return;
        }
        String sessionKey = args.getString(ARG_SESSION_KEY);
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "onCreate: no meet to join");
            return;
        }
        showProgress();
        MeetManager.getInstance().queryMeetAndRetrieve(sessionKey, true, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                hideProgress();
                currentMeet = binder;
                joinAs(sessionKey, args.getString(ARG_EMAIL), args.getString(ARG_NAME), args.getString(ARG_PASSWORD));
            }

            @Override
            public void onError2(int errorCode, String message) {
                hideProgress();
                MeetSessionHolder.this.onError(errorCode, message);
            }
        });
    }

    private void bindMeet(UserBinder binder) {
        currentMeet = binder;
        presenter.bindModel(binder);
        presenter.attachView(this);
        if (binder.isMxCallFlagOn()) {
            presenter.joinAudioCall(null, false);
        } else {
            presenter.joinMeet(null, false);
        }
    }

    /**
     * Joins by the meet's key under the email, name and password given, through the join with
     * details, which serves a signed-in user and one with no account alike; the joined meet opens
     * its screen.
     */
    private void joinAs(String sessionKey, String email, String name, String password) {
        showProgress();
        MepClientInternal.joinMeetAnonymously(sessionKey, name, email, password, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                finish();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                MeetSessionHolder.this.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
        currentMeet = null;
    }

    private void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
        if (!TextUtils.isEmpty(errorMsg)) {
            UiUtils.showToast(getContext(), errorMsg);
        }
        finish();
    }

    @Override
    public void onMeetStarted(String meetKey) {
        Navigator.navigateToLiveMeet(getContext(), null);
        finish();
    }

    @Override
    public void showError(String message) {
        UiUtils.showToast(getContext(), message);
    }

    @Override
    public void onAudioCallJoined(CallInfo info, Bundle args) {
        // A call joined here is one already going on (a ring accepted): its ongoing call screen.
        Navigator.startLiveMeetKindOne(getContext(), args, 0);
        finish();
    }

    @Override
    public void onMeetEnded() {
        finish();
    }
}
