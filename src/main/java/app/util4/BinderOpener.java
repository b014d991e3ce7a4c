/*
 * Decides whether the current user may join a binder's meet and, if so, launches the meet screen
 * as a MeetSessionHolder fragment inside MXStackActivity. Both methods apply the same join rule:
 * the owner joins when canOwnerJoin allows it, any other user joins when canMemberJoin allows it,
 * and anyone may join while a meet is in progress. They differ in the arguments handed to the
 * fragment and in the extra application flag check that only openUserBinder makes.
 */
package app.util4;

import android.content.Context;
import android.os.Bundle;

import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import meet.join.MeetSessionHolder;
import app.model.UserBinder;
import app.sync.SessionManager;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

public class BinderOpener {
    public static boolean openUserBinder(UserBinder userBinder, Context context) {
        // Only openUserBinder checks this application flag; while it is set, nothing is launched
        // and false is returned.
        if (ApplicationDelegate.getInstance().isFlag()) {
            return false;
        }
        if (!SessionManager.getInstance().getMessageManager().isMeetEnabled()) {
            return false;
        }
        if ((new MeetSessionInfo(userBinder).getOwner().isMyself() && userBinder.canOwnerJoin()) || (!new MeetSessionInfo(userBinder).getOwner().isMyself() && userBinder.canMemberJoin()) || userBinder.isMeetInProgress()) {
            Bundle bundle = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            // The binder is copied into a view object and wrapped with Parceler under the key
            // "UserBinderVO", which is what the fragment receives.
            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, MeetSessionHolder.class, bundle);
            return true;
        }
        return false;
    }

    public static boolean openBinderWithArgs(UserBinder userBinder, Context context, String email, String name, String password, String sessionKey) {
        if (!SessionManager.getInstance().getMessageManager().isMeetEnabled()) {
            return false;
        }
        if ((new MeetSessionInfo(userBinder).getOwner().isMyself() && userBinder.canOwnerJoin()) || (!new MeetSessionInfo(userBinder).getOwner().isMyself() && userBinder.canMemberJoin()) || userBinder.isMeetInProgress()) {
            // Email, name, password and session key go through MeetSessionHolder.newArguments
            // instead of a wrapped binder; true is returned once the launch call has been made.
            UiUtils.startStackActivityWithFragmentClass(context, MXStackActivity.class, MeetSessionHolder.class, MeetSessionHolder.newArguments(email, name, password, sessionKey));
            return true;
        }
        return false;
    }
}
