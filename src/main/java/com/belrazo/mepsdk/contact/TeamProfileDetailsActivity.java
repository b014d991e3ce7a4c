package com.belrazo.mepsdk.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserTeamVO;

import org.parceler.Parcels;

import app.contacts.TeamDetailFragment;
import app.model.BinderEntity;

/**
 * A team's profile: the team detail screen over the team in the intent. The screen reads the
 * team alone; the chat the callers open it from is not part of it.
 */
public class TeamProfileDetailsActivity extends MXStackActivity {

    public static Intent createIntent(Context context, BinderEntity team, boolean fromChat) {
        UserTeamVO teamVO = new UserTeamVO();
        teamVO.setObjectId(team.getObjectId());
        teamVO.setItemId(team.getItemId());
        Bundle args = new Bundle();
        args.putParcelable(UserTeamVO.NAME, Parcels.wrap(teamVO));
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        // A context that is not an activity has no task to start the screen in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("primary_fragment_clazz", TeamDetailFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        return intent;
    }

    public static Intent createIntent(Context context, BinderEntity team, Object chat, boolean fromChat) {
        return createIntent(context, team, fromChat);
    }

    public static Intent createIntentWithBinder(Context context, BinderEntity team, Object chat, boolean fromChat) {
        return createIntent(context, team, fromChat);
    }
}
