/*
 * Shows a card for one user relation, with a button that asks StartConversationCardPresenter to
 * load it. onCreate reads the relation from the arguments and binds it to the presenter.
 * onViewCreated fills the cover, name, subtitle and info text, then attaches this fragment as the
 * view. The presenter answers through showCard, which posts a ShowCardEvent on the default
 * EventBus, or through showError, which opens an alert.
 */
package app.conversation;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.sync.SessionManager;

import app.model.UserBinder;
import app.model.UserRelation;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;
import app.util5.SessionDisplayUtil;

import org.greenrobot.eventbus.EventBus;

import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import events.ShowCardEvent;

import org.parceler.Parcels;

import app.util4.ActorNameUtils;

public class UserRelationFragment extends PresenterFragment<StartConversationCardPresenter> implements StartConversationCardView {
    private Button actionButton;
    /**
     * Elapsed time of the last accepted tap; rejected taps don't update it.
     */
    private long lastClickTime = 0;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView subtitleText;
    private TextView infoText;

    private UserRelation userRelation;
    private StartConversationCardPresenter cardPresenter;

    /**
     * Example: after an accepted tap at 5000 ms, a tap at 5600 ms is ignored and one at 6100 ms
     * goes through, because the window runs from the last accepted tap.
     */
    private void onActionClicked(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        // Ignore repeated taps within one second
        if (currentTime - lastClickTime >= 1000) {
            lastClickTime = currentTime;
            cardPresenter.loadCard(this.userRelation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set. Without the key, userRelation stays null, and that null is still
        // bound to the presenter and used for display.
        if (getArguments().containsKey("UserRelationVO")) {
            final UserRelationVO userRelationVO = (UserRelationVO) Parcels.unwrap(getArguments().getParcelable("UserRelationVO"));
            userRelation = userRelationVO.toUserRelation();
        }

        cardPresenter = new StartConversationCardPresenter();
        this.cardPresenter.bindModel(userRelation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coverView = view.findViewById(IdRes.cover_view);
        nameText = view.findViewById(IdRes.name_text);
        subtitleText = view.findViewById(IdRes.subtitle_text);
        infoText = view.findViewById(IdRes.info_text);
        actionButton = view.findViewById(IdRes.action_button);
        actionButton.setOnClickListener(v -> {
            onActionClicked(v);
        });
        CoverImageHelper.setMemberCover(coverView, userRelation, false);
        String fallbackName = ActorNameUtils.getFallbackName(userRelation);
        nameText.setText(fallbackName);
        // The current user's id fills two format arguments of the info string.
        String currentUserId = SessionManager.getInstance().getCurrentUser().getUserId();
        infoText.setText(getString(StringRes.user_relation_info, fallbackName, currentUserId, currentUserId));
        String emailOrPhone = SessionDisplayUtil.resolveFallbackName(userRelation);
        subtitleText.setText(emailOrPhone);
        // TextUtils.isEmpty treats null as empty, so a missing value also hides the subtitle.
        subtitleText.setVisibility(TextUtils.isEmpty(emailOrPhone) ? View.GONE : View.VISIBLE);
        cardPresenter.attachView(this);
    }

    @Override
    public void showError() {
        MXAlertDialog.showTitledAlert(getContext(),
                getString(StringRes.error_title),
                getString(StringRes.error_message),
                StringRes.ok,
                new MXAlertDialog.AlertCallback() {

                    @Override
                    public void onDone() {
                    }
                });
    }

    @Override
    public void showCard(UserBinder binder) {
        EventBus.getDefault().post(new ShowCardEvent(binder));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited contentView field and not attached to the container, because the
        // framework adds the returned view itself.
        contentView = inflater.inflate(LayoutRes.fragment_user_relation, container, false);
        return contentView;
    }
}
