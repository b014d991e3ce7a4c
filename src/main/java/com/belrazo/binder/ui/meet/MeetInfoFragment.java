/*
 * Shows details of the current meet and lets the user share an invitation. When the view is
 * created it fills in the toolbar title, owner name, formatted session key, meet URL and a lock or
 * password status, all read from the MeetManager singleton, and it closes the activity if there is
 * no meeting board. The share button first asks MeetManager for dial-in numbers, then builds the
 * text to share from the URL, password and first enabled dial-in number.
 */
package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import app.model.Board;
import app.model.KeyValuePair;
import app.meet3.ResultListener;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.BaseViewFragment;
import app.kit.ApplicationDelegate;
import app.sync.SessionManager;
import app.util2.StringUtil;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util5.MeetUtil;
import share.TextShareHelper;

public class MeetInfoFragment extends BaseViewFragment implements View.OnClickListener {

    private ImageView shareButton;
    private TextView titleText;
    private TextView emailText;
    private TextView statusText;
    private TextView detailText;
    private ConstraintLayout infoContainer;
    private LinearLayout statusLayout;
    private Toolbar toolbar;
    private TextView nameText;

    /**
     * Board of the meet, read in onViewCreated. Both updateStatus and the share text read its lock
     * state and password.
     */
    private Board meeting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragmentMeetInfo, container, false);
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(DrawableResources.toolbarBackIcon);
                setHasOptionsMenu(true);
                actionBar.setTitle(MeetManager.getInstance().getMeetCode());
            }
        }
        titleText = view.findViewById(IdRes.meetOwnerName);
        emailText = view.findViewById(IdRes.meetSessionKey);

        statusText = view.findViewById(IdRes.meetStatusLabel);
        detailText = view.findViewById(IdRes.meetStatusDetail);
        infoContainer = view.findViewById(IdRes.meetInfoContainer);
        // The whole info block is shown only when the signed-in user's isMeetInfoEnabled() is
        // true. Otherwise it is set to GONE and takes no space.
        int visi = SessionManager.getInstance().getMessageCache().getCurrentUser().isMeetInfoEnabled() ? View.VISIBLE : View.GONE;
        infoContainer.setVisibility(visi);
        nameText = view.findViewById(IdRes.meetUrl);
        statusLayout = view.findViewById(IdRes.meetStatusLayout);
        shareButton = view.findViewById(IdRes.shareButton);
        shareButton.setOnClickListener(this);

        String sessionKey = MeetManager.getInstance().getSessionKey();
        // The session key is shown as formatted by BoardMeetUtil.formatPhoneNumber, not as the raw
        // value.
        emailText.setText(BoardMeetUtil.formatPhoneNumber(sessionKey));
        meeting = MeetManager.getInstance().getBinderObject();
        if (meeting != null) {
            titleText.setText(ActorNameUtils.getUserDisplayName(meeting.getOwner()));
            updateStatus();
            nameText.setText(MeetManager.getInstance().getMeetUrl());
        } else {
            // Without a board there is nothing to show, so the hosting activity is closed.
            getActivity().finish();
        }
    }

    /**
     * A locked meet takes precedence: it shows the locked message even when the user could start
     * as host. Only an unlocked meet the user can host shows its password, and every other case
     * hides the status row.
     */
    private void updateStatus() {
        if (MeetUtil.isMeetLocked(meeting)) {
            statusLayout.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(StringRes.meetLockedStatus));
            detailText.setText(getResources().getString(StringRes.meetLockedDetail));
        } else if (MeetUtil.canStartMeetAsHost(meeting)) {
            statusLayout.setVisibility(View.VISIBLE);
            statusText.setText(getResources().getString(StringRes.meetPasswordLabel));
            detailText.setText(meeting.getPassword());
        } else {
            statusLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the invitation text and passes it to the share helper. The first enabled entry gives
     * the dial-in number as key, a space, then value. A password counts only if the board needs
     * one and it is not empty. With both, the template gets URL, password, session key, number and
     * dial-in URL. With a password only, it gets the password, then the URL. With a number only,
     * it gets URL, session key, number and dial-in URL. With neither, the text is just the meet
     * URL. For example, entries [disabled, enabled with key "US" and value "555"] give "US 555".
     */
    private void showRecordingHint(List<KeyValuePair> dial_in_list) {
        String dialInNumber = null;
        boolean needPwd = false;
        String mesTxt = MeetManager.getInstance().getMeetUrl();
        if (dial_in_list != null) {
            for (KeyValuePair dial_in : dial_in_list) {
                if (dial_in.isEnabled()) {
                    dialInNumber = dial_in.getKey() + " " + dial_in.getValue();
                    break;
                }
            }
        }

        if (meeting != null && meeting.needsPassword() && !StringUtil.isEmpty(meeting.getPassword())) {
            needPwd = true;
        }

        if (null != dialInNumber && needPwd) {
            mesTxt = String.format(ApplicationDelegate.getStringResource(StringRes.shareMeetWithPasswordAndDialIn), MeetManager.getInstance().getMeetUrl(),
                    meeting.getPassword(), MeetManager.getInstance().getSessionKey(), dialInNumber,
                    ApplicationDelegate.getInstance().getDialInUrl());
        } else if (null == dialInNumber && needPwd) {
            mesTxt = String.format(ApplicationDelegate.getStringResource(StringRes.shareMeetWithPassword),
                    meeting.getPassword(), MeetManager.getInstance().getMeetUrl());
        } else if (null != dialInNumber && !needPwd) {
            mesTxt = String.format(ApplicationDelegate.getStringResource(StringRes.shareMeetWithDialIn),
                    MeetManager.getInstance().getMeetUrl(), MeetManager.getInstance().getSessionKey(), dialInNumber,
                    ApplicationDelegate.getInstance().getDialInUrl());
        }

        // An empty meet URL with no number or password leaves nothing to share, so the helper is
        // not called.
        if (!TextUtils.isEmpty(mesTxt)) {
            TextShareHelper.shareText(mesTxt);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        // The home item closes the activity, but every item still goes to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Fresh dial-in numbers are fetched for the session key. A null or empty result, or an
        // error, falls back to the numbers MeetManager already holds, so sharing happens either
        // way.
        MeetManager.getInstance().getMeetTelConf2(MeetManager.getInstance().getSessionKey(), new ResultListener<List<KeyValuePair>>() {
            @Override
            public void onSuccess(List<KeyValuePair> telephoneNumbers) {
                if (telephoneNumbers != null && telephoneNumbers.size() > 0) {
                    showRecordingHint(telephoneNumbers);
                } else {
                    showRecordingHint(MeetManager.getInstance().getTelephoneNumbers());
                }
            }

            @Override
            public void onError2(int errorCode, String reason) {
                showRecordingHint(MeetManager.getInstance().getTelephoneNumbers());
            }
        });
    }
}
