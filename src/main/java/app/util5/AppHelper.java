/*
 * Static helpers shared by screens: they finish other host activities tracked by ActivityStack,
 * pick the invitation text and a time-of-day greeting from string resources, check a phone number
 * with libphonenumber, open policy pages in BrowserActivity through an ActionLink, read the splash
 * marker from an intent, and show confirm, info and error dialogs. The methods keep no state
 * between calls, and each reads what it needs from singletons or its arguments.
 */
package app.util5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.browser.BrowserActivity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import app.activity.ActivityStack;
import app.actions.ActionLink;
import app.kit.ApplicationDelegate;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseFragmentHostActivity;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class AppHelper {
    private static Properties properties = new Properties();

    /**
     * Finishes every tracked BaseFragmentHostActivity except the given one, compared by identity. Other
     * activity types are left running.
     */
    public static void finishOtherActivities(Activity currentActivity) {
        List<Activity> activityList = ActivityStack.getInstance().getActivities();
        // A null or empty list means no activities are tracked, so nothing is finished.
        if (activityList != null && activityList.size() > 0) {
            Iterator<Activity> iterator = activityList.iterator();
            while (iterator.hasNext()) {
                Activity iActivity = iterator.next();
                if (iActivity != currentActivity && iActivity instanceof BaseFragmentHostActivity) {
                    iActivity.finish();
                }
            }
        }
    }

    /**
     * Returns null when the org config turns invitations off, so callers must handle a null
     * message. Otherwise the first tag with key "invitation_message" supplies the text, but only
     * when the profile config reports a custom message. A null tag list or no matching tag falls
     * through to the default string resource.
     */
    public static String getInvitationMessage() {
        if (!SessionManager.getInstance().getMessageCache().getOrgConfig().isInvitationEnabled()) return null;
        if (MyProfileInteractorImpl.getInstance().getConfig().hasCustomInvitationMessage()) {
            List<MxTag> tags = MyProfileInteractorImpl.getInstance().getTags();
            if (tags != null) {
                Iterator<MxTag> iTagIterator = tags.iterator();
                while (iTagIterator.hasNext()) {
                    MxTag iTag = iTagIterator.next();
                    if ("invitation_message".equals(iTag.getKey())) {
                        // The tag value is returned as stored, so a tag holding null yields null
                        // here instead of the default text.
                        return iTag.getValue();
                    }
                }
            }
        }
        return ApplicationDelegate.getStringResource(StringRes.default_invitation_message);
    }

    /**
     * Picks the text by the hour on the 24-hour clock in the device's default time zone: 0 to 11
     * is morning, 12 to 16 is afternoon, and 17 to 23 is evening. For example, 16:59 gives hour 16
     * and the afternoon text, while 17:00 gives the evening text.
     */
    public static String getGreeting() {
        String ret;
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 12) {
            ret = ApplicationDelegate.getStringResource(StringRes.good_morning);
        } else if (hour >= 12 && hour < 17) {
            ret = ApplicationDelegate.getStringResource(StringRes.good_afternoon);
        } else {
            ret = ApplicationDelegate.getStringResource(StringRes.good_evening);
        }
        return ret;
    }
    /**
     * Parses with a null default region, so only numbers written with a leading "+" and country
     * code can parse. Any exception is caught and reported as false, including for
     * national-format, null or empty input. Otherwise the result is libphonenumber's validity
     * verdict for the parsed number.
     */
    public static boolean sendQuietly(String phone) {
        try {
            Phonenumber.PhoneNumber pni = PhoneNumberUtil.getInstance().parse(phone, null);
            boolean result = PhoneNumberUtil.getInstance().isValidNumber(pni);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The URL is the only difference between the two policy links: the invite variant is used when
     * MepClientInternal.canInviteUsers() is true. Identity and screenshot flag match openWebPage.
     */
    public static void openPolicyPage(Context ctx) {
        ActionLink theLink = new ActionLink();
        theLink.setIdentity("default");
        theLink.setShowScreenshot(1);
        if (MepClientInternal.canInviteUsers()) {
            theLink.setUrl(ctx.getString(StringRes.policy_url_invite));
        } else {
            theLink.setUrl(ctx.getString(StringRes.policy_url));
        }
        ctx.startActivity(BrowserActivity.createDefaultIntent(ctx, theLink));
    }

    public static void openWebPage(Context ctx) {
        ActionLink theLink = new ActionLink();
        theLink.setIdentity("default");
        theLink.setShowScreenshot(1);
        // Here the URL comes from the delegate's policies URL, not a string resource; toString()
        // throws if getPoliciesUrl() returns null.
        theLink.setUrl(ApplicationDelegate.getInstance().getPoliciesUrl().toString());
        ctx.startActivity(BrowserActivity.createDefaultIntent(ctx, theLink));
    }

    public static boolean isFromSplash(Intent intent) {
        // Calling equals on the literal means a missing "from_tag" extra, which reads as null,
        // does not throw. Only an exact "splash" value returns true.
        return intent != null && "splash".equals(intent.getStringExtra("from_tag"));
    }

    /**
     * The same listener is passed for both the OK and the Cancel button, so one handler receives
     * both clicks.
     */
    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        AndroidUtils.showAlertDialog(context,
                StringRes.confirm_dialog_title,
                StringRes.confirm_dialog_message,
                StringRes.confirm_dialog_ok,
                listener,
                StringRes.confirm_dialog_cancel, listener, false);
    }
    public static void showInfoDialog(Context context) {
        // The callback is empty, so dismissing the dialog triggers no follow-up.
        MXAlertDialog.showMessage(context, context.getString(StringRes.info_dialog_message), new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {

            }
        });
    }

    public static void showModuleInstallFailed(Activity activity) {
        // A null activity skips the alert silently.
        if (activity != null) {
            AndroidUtils.showGenericErrorAlert(activity);
        }
    }
}
