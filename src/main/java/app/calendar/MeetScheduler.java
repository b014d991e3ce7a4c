/*
 * Connects a caller-supplied activity to a roster presenter and reacts to the presenter's view
 * callbacks with navigation, dialogs and toasts. The constructor fixes the title, options and
 * contacts, creates the presenter, binds it with a null model and then attaches itself as its
 * view. scheduleMeet passes everything to the presenter. Later callbacks either open an audio call
 * or a live meet, or manage the progress dialog tied to the stored activity. The static start
 * method runs construction and scheduling in one step.
 */
package app.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import app.core.UserItem;
import app.chat.item.ContactInfo;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.UserProfile;
import app.repository.Fetcher;
import app.res.StringRes;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class MeetScheduler implements RosterView {
    private String title;
    private List<ContactInfo> contacts;
    private EntitySelectView creator;
    private Fetcher.RequestOptions scheduleData;
    private Activity activity;

    /**
     * A null title is replaced by a string formatted from the current profile's name, so callers
     * can omit it. The presenter is bound before this object is attached as its view.
     */
    public MeetScheduler(Activity activity, String title, Fetcher.RequestOptions scheduleData, List<ContactInfo> contacts) {
        this.activity = activity;
        if (title == null) {
            this.title = ApplicationDelegate.getFormattedString(StringRes.meet_title_format, MyProfileInteractorImpl.getInstance().getConfig().getName());
        } else {
            this.title = title;
        }
        this.scheduleData = scheduleData;
        this.contacts = contacts;

        creator = new MeetRosterPresenter();
        creator.bindModel(null);
        creator.attachView(this);
    }

    @Override
    public void onMeetStarted(UserProfile user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserItem(user));
        Navigator.navigateToAudioCall(activity.getApplicationContext(), null, bundle);
    }

    /**
     * The recipient user comes from the options object, and the whole options object is passed
     * along with the contact list.
     */
    public void scheduleMeet() {
        creator.sendInvitation(title, scheduleData.user, scheduleData, contacts);
    }

    @Override
    public void onInvitesSent() {
        // The forceNetwork and useCache flags are copied into the MeetManager singleton before
        // navigating to the live meet.
        MeetManager.getInstance().setMeetFlagsFrom(scheduleData.forceNetwork, scheduleData.useCache);
        Navigator.navigateToLiveMeet(ApplicationDelegate.getContext(), null);
    }

    @Override
    public void showSessionFullError() {
        // The positive button has no listener, so tapping OK just dismisses the dialog.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(activity);
        alertDialogBuilder.setMessage(StringRes.alert_message)
                .setPositiveButton(StringRes.button_ok, null);
        alertDialogBuilder.show();
    }

    /**
     * A null activity returns at once without creating a scheduler. Otherwise the title is null,
     * so the profile-based default title is used.
     */
    public static void start(final Activity activity, Fetcher.RequestOptions scheduleData, List<ContactInfo> contacts) {
        if (activity == null) {
            return;
        }
        MeetScheduler meetScheduler = new MeetScheduler(activity, null, scheduleData, contacts);
        meetScheduler.scheduleMeet();
    }

    @Override
    public void refreshMembers(List<ContactInfo> createParticipants) {

    }

    @Override
    public void closeRoster() {
        // Dismisses the progress dialog bound to this activity, whereas hideProgress dismisses
        // without passing a context.
        ProgressDialogManager.dismissForContext(activity);
    }

    @Override
    public void showProgress() {
        ProgressDialogManager.showDefault(activity);
    }

    @Override
    public void hideLoading() {
        ProgressDialogManager.showMessage(activity, ApplicationDelegate.getStringResource(StringRes.warning_message));
    }

    @Override
    public void showLoading() {
        ProgressDialogManager.showMessage(activity, ApplicationDelegate.getStringResource(StringRes.info_message));
    }

    @Override
    public void hideProgress() {
        ProgressDialogManager.dismissDialog();
    }

    @Override
    public void setMembers(List<ContactInfo> selectedContacts) {
    }

    @Override
    public void showToast(String s) {
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }
}
