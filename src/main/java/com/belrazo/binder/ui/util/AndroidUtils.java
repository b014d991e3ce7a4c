/*
 * Gathers static helpers that Android screens call for dialogs, popups, device and network checks,
 * image and bitmap handling, date and duration text, and resource-backed feature switches. Many
 * public methods only forward to another method here, so several names lead to the same dialog
 * builder or check; for example, checkNetworkAndBiz runs checkDeviceNetwork, which relies on
 * isNetworkConnected, and calls checkBizConnection only when the device check passes. The one
 * piece of mutable shared state is a static saved orientation: lockOrientation writes it when
 * locking and reads it back when unlocking, so lock and unlock calls have to come in pairs. Dialog
 * helpers build and show the dialog at once and return nothing, while the popup helpers return a
 * PopupWindow that the caller still has to show. The bitmap savers always recycle the bitmap they
 * are given, and rotateBitmap recycles its input whenever it returns a new bitmap, so callers must
 * drop those references.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.binder.ui.freemium.InternalProjectActivity;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import app.util4.TextValidator;
import app.util4.DateFormatter;
import app.util4.UserCapUtil;
import app.util4.Flags;
import app.util4.BitmapUtils;
import app.util4.BoardMeetUtil;
import app.util4.AppManager;

import app.model.Folder;
import app.model.UserBinder;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.MepClientInternal;
import app.res.ColorRes;
import app.res.FeatureFlags;

import app.meet3.MyProfileInteractorImpl;

import app.sync.SessionManager;

import app.sdk.BinderSdkApi;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetConfig;
import app.meet.config.MeetFeatureConfig;
import app.branding.OrgBranding;
import app.resource.AddFileEntryOptions;
import session.ServiceLocator;
import notify.NotificationService;
import permission.PermissionRequester;
import message.OutgoingMessage;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import theme.ThemeUtils;
import feature.FeatureToggles;
import com.google.android.material.elevation.SurfaceColors;

/**
 * All members are static, so callers use them without an instance; the only field that changes
 * after class load is savedOrientation, shared by every lockOrientation call in the process.
 */
public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    /**
     * Run when the user taps retry in the dialog from checkNetworkWithRetry; it is posted through
     * a Handler instead of being called inside the dialog callback.
     */
    public interface RetryCallback {
        public void onRetry();
    }

    /**
     * Passes the generic error title, the operation-failed text and the confirm label to
     * MXAlertDialog.showTitledAlert, and hands cb through unchanged.
     */
    public static void showOperationFailedAlert(Context context, MXAlertDialog.AlertCallback cb) {
        MXAlertDialog.showTitledAlert(
                context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.operation_failed_message),
                StringRes.confirm,
                cb);
    }

    /**
     * Same route as showOperationFailedAlert, but with the generic error text, an ok label and no
     * callback.
     */
    public static void showGenericErrorAlert(Context context) {
        MXAlertDialog.showTitledAlert(
                context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.generic_error_message),
                StringRes.ok,
                null);
    }

    /**
     * Uses the same network error texts that checkDeviceNetwork shows, but here the caller
     * supplies the callback.
     */
    public static void showDisconnectedAlert(Context context, MXAlertDialog.AlertCallback cb) {
        MXAlertDialog.showTitledAlert(
                context,
                context.getString(StringRes.network_error_title),
                context.getString(StringRes.network_error_message),
                StringRes.confirm,
                cb);
    }

    /**
     * The text goes in as the title and the message is null, so the dialog shows a title and a
     * single ok button.
     */
    public static void showSimpleAlert(Context context, String title) {
        MXAlertDialog.showTitledAlert(context, title, null, StringRes.ok, null);
    }

    /** Tells the user that the chosen contact has no email address, which the action needs. */
    public static void showNoEmailAlert(Context context) {
        // The tip string becomes the dialog title rather than its message, because showSimpleAlert
        // passes its text as the title.
        showSimpleAlert(context, context.getString(StringRes.tip_no_email));
    }

    /**
     * Builds a non-cancelable confirm dialog whose message names the display name from
     * BoardMeetUtil and, when there is one, the folder name; cb runs only on confirm, while cancel
     * just closes the dialog.
     */
    public static void showConfirmWithName(
            Context context, UserBinder binder, Folder folder, DialogInterface.OnClickListener cb) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        String orgName = BoardMeetUtil.buildMeetDisplayName(binder);
        String projectName = null;
        if (folder != null) {
            projectName = folder.getName();
        }
        String msg;
        // TextUtils.isEmpty covers a null folder and a folder whose name is null or empty, so both
        // use the shorter message with only the display name as its format argument.
        if (TextUtils.isEmpty(projectName)) {
            msg = context.getResources().getString(StringRes.confirm_message, orgName);
        } else {
            // The format arguments are the project name first and then the display name, so the
            // string resource must place its placeholders in that order.
            msg = context.getResources().getString(StringRes.confirm_message_with_project, projectName, orgName);
        }
        builder.setTitle(StringRes.confirm_title).setMessage(msg).setPositiveButton(StringRes.confirm, cb).setNegativeButton(StringRes.cancel, null);
        // With cancelable false, the back key and touches outside do not close the dialog; the
        // user has to press one of the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Builds on the int overload of showAlertDialog: 0 as the negative id leaves out the second
     * button, and false makes the dialog non-cancelable, so the listener's ok button is the only
     * way out.
     */
    public static void showErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        showAlertDialog(context, StringRes.network_error_title, StringRes.network_error_message, StringRes.ok, listener, 0, null, false);
    }

    /**
     * Also a single-button, non-cancelable dialog; the listener is tied to the confirm label, and
     * no retry button is added.
     */
    public static void showRetryDialog(Context context, DialogInterface.OnClickListener listener) {
        showAlertDialog(context, StringRes.error_title, StringRes.operation_failed_message, StringRes.confirm, listener, 0, null, false);
    }

    /**
     * Inflates the menu layout and gives all three buttons the same listener, which must tell them
     * apart by view id. The window is focusable and gets a fully transparent background. The
     * method does not show the window; it only returns it.
     */
    public static PopupWindow showPopupMenu(
            final Activity activity, final View.OnClickListener onClickListener) {
        final View popupView = activity.getLayoutInflater().inflate(LayoutRes.popup_menu, null);
        final PopupWindow pw = new PopupWindow(popupView, -2, -2, true);
        Button studioBtn = popupView.findViewById(IdRes.btn_studio);
        studioBtn.setOnClickListener(onClickListener);
        Button boardBtn = popupView.findViewById(IdRes.btn_board);
        boardBtn.setOnClickListener(onClickListener);
        Button pageBtn = popupView.findViewById(IdRes.btn_page);
        pageBtn.setOnClickListener(onClickListener);
        pw.setBackgroundDrawable(new ColorDrawable(0));
        // The activity window is dimmed to half opacity before anything is shown, and nothing here
        // sets it back, so the caller must call setWindowAlpha again once the popup is gone.
        setWindowAlpha(activity, 0.5f);
        return pw;
    }

    /**
     * The sign popup offers signing now or closing; both buttons report to the listener, which
     * tells them apart by id.
     */
    public static PopupWindow createSignPopup(final Activity activity, final View.OnClickListener onClickListener) {
        final View popupView = activity.getLayoutInflater().inflate(LayoutRes.popup_sign, null);
        final PopupWindow pw = new PopupWindow(popupView, -2, -2, true);
        popupView.findViewById(res.Ids.signNowButton).setOnClickListener(onClickListener);
        popupView.findViewById(res.Ids.signCloseButton).setOnClickListener(onClickListener);
        // Unlike showPopupMenu, this popup leaves the activity window's alpha alone, so there is
        // nothing to restore after it closes.
        pw.setBackgroundDrawable(new ColorDrawable(0));
        return pw;
    }

    /**
     * A branding colour set for the organisation wins over the theme; otherwise colorPrimary is
     * resolved from the context theme, with defResId passed on to ThemeUtils.resolveColor.
     */
    public static int getPrimaryColor(Context context, int defResId) {
        if (OrgBranding.getInstance().hasNewBrandingColor()) {
            return OrgBranding.getInstance().getNewBrandingColor2();
        } else {
            return ThemeUtils.resolveColor(context, ColorRes.colorPrimary, defResId);
        }
    }

    /**
     * Mirrors getPrimaryColor, but checks the branding foreground colour and the theme's
     * colorSecondary instead.
     */
    public static int getSecondaryColor(Context context, int defResId) {
        if (OrgBranding.getInstance().hasNewBrandingFgColor()) {
            return OrgBranding.getInstance().getNewBrandingFgColor2();
        } else {
            return ThemeUtils.resolveColor(context, ColorRes.colorSecondary, defResId);
        }
    }

    /**
     * Texts are skipped when empty and buttons when their resource id is 0; with both ids 0 the
     * dialog has no buttons and, being non-cancelable, cannot be closed with back or an outside
     * touch.
     */
    public static void showAlertWithButtons(
            Context context,
            String title,
            String msg,
            int text1,
            DialogInterface.OnClickListener callback1,
            int text2,
            DialogInterface.OnClickListener callback2) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        if (text1 != 0) {
            builder.setPositiveButton(text1, callback1);
        }
        if (text2 != 0) {
            builder.setNegativeButton(text2, callback2);
        }
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Resource-id overload in which 0 for any id leaves that part out, for example 0 as the
     * message id gives a dialog with only a title and buttons; cancelable is passed straight to
     * the builder.
     */
    public static void showAlertDialog(
            Context context,
            int title,
            int messageResId,
            int positiveBtnResId,
            DialogInterface.OnClickListener positiveBtnClickListener,
            int negativeBtnResId,
            DialogInterface.OnClickListener negativeBtnClickListener,
            boolean cancelable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        if (messageResId != 0) {
            builder.setMessage(messageResId);
        }
        if (positiveBtnResId != 0) {
            builder.setPositiveButton(positiveBtnResId, positiveBtnClickListener);
        }
        if (negativeBtnResId != 0) {
            builder.setNegativeButton(negativeBtnResId, negativeBtnClickListener);
        }
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * String overload with the same rule, except that a null or empty string, rather than 0,
     * leaves a title, message or button out.
     */
    public static void showAlertDialog(
            Context context,
            String title,
            String message,
            String positiveBtnText,
            DialogInterface.OnClickListener positiveBtnClickListener,
            String negativeBtnText,
            DialogInterface.OnClickListener negativeBtnClickListener,
            boolean cancelable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(positiveBtnText)) {
            builder.setPositiveButton(positiveBtnText, positiveBtnClickListener);
        }
        if (!TextUtils.isEmpty(negativeBtnText)) {
            builder.setNegativeButton(negativeBtnText, negativeBtnClickListener);
        }
        builder.setCancelable(cancelable);
        builder.show();
    }

    /**
     * Behaves like the String overload of showAlertDialog; showDialog forwards here unchanged.
     */
    public static void showCustomAlert(
            Context context,
            String title,
            String msg,
            String text1,
            DialogInterface.OnClickListener callback1,
            String text2,
            DialogInterface.OnClickListener callback2,
            boolean isCancelable) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        if (!TextUtils.isEmpty(text1)) {
            builder.setPositiveButton(text1, callback1);
        }
        if (!TextUtils.isEmpty(text2)) {
            builder.setNegativeButton(text2, callback2);
        }
        builder.setCancelable(isCancelable);
        builder.show();
    }

    /**
     * The online flag chooses only the message; title and single ok button stay the same, and the
     * dialog stays cancelable because setCancelable is not called.
     */
    public static void showStatusAlert(Context context, boolean online) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.status_title)
                .setMessage(online ? StringRes.status_online_message : StringRes.status_offline_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Informational dialog with a single ok button and no listener; it stays cancelable because
     * the builder default is not changed.
     */
    public static void showProjectAlert(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.project_title)
                .setMessage(StringRes.project_alert_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * Goes through MXAlertDialog like the other error alerts, with the version-warning text as the
     * message and no callback.
     */
    public static void showVersionWarningAlert(Context context) {
        MXAlertDialog.showTitledAlert(
                context,
                context.getString(StringRes.error_title),
                context.getString(StringRes.version_warning_message),
                StringRes.ok,
                null);
    }

    public static void showProjectInfoAlert(Context context) {
        new MaterialAlertDialogBuilder(context)
                .setTitle(StringRes.project_title)
                .setMessage(StringRes.project_info_message)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    /**
     * getAppVersionName falls back to an empty string, so if the package lookup fails the message
     * is formatted with an empty version.
     */
    public static void showAppVersionDialog(Context context) {
        String version = getAppVersionName(context, "");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.app_version_title)
                .setMessage(context.getString(StringRes.app_version_message, version))
                .setCancelable(false)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    /**
     * An empty name returns false before PackageManager is asked. Any exception from the lookup,
     * including NameNotFoundException for a missing package, is printed and turns into false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // GET_ACTIVITIES makes the returned info include activities, but only a non-null
            // result is checked.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (null != info) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up a string resource named build_number by name at run time, so the resource may be
     * absent from the build; when getIdentifier returns 0 the result is "0".
     */
    public static String getBuildNumber(Context context) {
        String versionName = "0";
        int resId = context.getResources().getIdentifier("build_number", "string", context.getPackageName());
        if (resId != 0) versionName = context.getString(resId);
        return versionName;
    }

    /**
     * Reads the version name of the calling app's own package; defName comes back only when
     * NameNotFoundException is thrown, and otherwise versionName is returned as is.
     */
    public static String getAppVersionName(Context context, String defName) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = defName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Builds an ACTION_SENDTO intent with the given mailto URI and reports true when some activity
     * resolves it; a null context or empty address returns false without asking PackageManager.
     */
    public static boolean canSendMail(Context context, String mailto) {
        if (context == null || TextUtils.isEmpty(mailto)) {
            return false;
        }
        boolean canSend = false;
        Intent sendMailIntent = new Intent(Intent.ACTION_SENDTO);
        sendMailIntent.setData(Uri.parse(mailto));
        if (sendMailIntent.resolveActivity(context.getPackageManager()) != null) {
            canSend = true;
        }
        return canSend;
    }

    public static void showSoftKeyboard(Context context, View view) {
        // A null context or view returns silently, so callers need not check for them first.
        if (context == null || view == null) return;
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 1);
    }

    /**
     * Only forwards to hideSoftKeyboard; both names behave the same.
     */
    public static void hideSoftKeyboard2(Context context, View view) {
        hideSoftKeyboard(context, view);
    }

    /**
     * Hides the keyboard of the window the view belongs to, using its window token;
     * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen.
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        Log.d(TAG, "hideSoftKeyboard()");
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Valid input is a Calendar day constant, SUNDAY through SATURDAY; getWeekdays indexes its
     * array by those same constants, so dow is used directly. For example, Calendar.MONDAY gives
     * the default locale's name for Monday, and 0 or 8 gives null.
     */
    public static String getWeekdayName(int dow) {
        if (dow < Calendar.SUNDAY || dow > Calendar.SATURDAY) return null;
        return DateFormatSymbols.getInstance().getWeekdays()[dow];
    }

    public static String formatFileSize(long fileSize) {
        // Forwards to FileSizeUtils, the same formatter handleErrorCode uses for its file-size
        // message.
        return FileSizeUtils.formatFileSize(fileSize);
    }

    public static String formatSizeShort(long fileSize) {
        // Passes the value and false to DateFormatter.formatDateTimeWith and returns its text
        // unchanged.
        return DateFormatter.formatDateTimeWith(fileSize, false);
    }

    /**
     * Locking only takes effect when the activity has no requested orientation: the current one is
     * kept by asking for the sensor variant of landscape or portrait. For example, a portrait
     * screen with UNSPECIFIED saves UNSPECIFIED and requests SENSOR_PORTRAIT, and unlocking
     * requests UNSPECIFIED again. If an orientation is already requested, it is only remembered
     * and left in place.
     */
    public static void lockOrientation(boolean lock, Activity activity) {
        if (activity == null) return;
        int curOrient = activity.getResources().getConfiguration().orientation;
        if (lock) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                savedOrientation = activity.getRequestedOrientation();
                if (curOrient == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            // Unlocking restores whatever the last lock call saved in the shared field, so calling
            // unlock without a lock first requests UNSPECIFIED, the field's initial value.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * One value for the whole process; locking two activities before unlocking either makes the
     * second lock overwrite what the first one saved.
     */
    private static int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /**
     * Clears the window's full screen flag when disable is true, and sets it again otherwise.
     */
    public static void disableFullScreen(boolean disable, Activity activity) {
        // A null activity is ignored, like in lockOrientation.
        if (activity == null) return;
        if (disable) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Walks up from the view itself through its parents. The first CoordinatorLayout, or the
     * FrameLayout with the android content id, ends the search; any other FrameLayout is only kept
     * as a fallback. If neither is found, the fallback is returned, which is null when no
     * FrameLayout was passed either.
     */
    public static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        ViewGroup result = null;
        do {
            if (view instanceof CoordinatorLayout) {
                Log.d(TAG, "findSuitableParent: view is #CoordinatorLayout");
                result = (ViewGroup) view;
                break;
            } else if (view instanceof FrameLayout) {
                int viewId = view.getId();
                if (android.R.id.content == viewId) {
                    Log.d(TAG, "findSuitableParent: view is #FrameLayout");
                    result = (ViewGroup) view;
                    break;
                } else {
                    // Each FrameLayout found higher up overwrites this value, so the fallback ends
                    // up being the outermost one reached.
                    fallback = (ViewGroup) view;
                }
            }
            // Also handles a null argument: the first pass matches nothing, view stays null and
            // the loop ends with a null result.
            if (view != null) {
                ViewParent parent = view.getParent();
                // A parent that is not a View, such as the view root at the top, ends the walk.
                view = (parent instanceof View) ? (View) parent : null;
            }
        } while (view != null);
        if (result == null) {
            result = fallback;
            Log.d(TAG, "findSuitableParent: fallback={}", result);
        }
        return result;
    }

    /**
     * Shows the dialog through the fragment's parent FragmentManager under the given tag; a null
     * fragment is logged and nothing is shown.
     */
    public static void showDatePicker(Fragment fragment, DatePickerDialog dlg, String tag) {
        if (fragment == null) {
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }
        FragmentManager fm = fragment.getParentFragmentManager();
        dlg.show(fm, tag);
    }

    /**
     * Detaches the background drawable's callback and clears ImageView drawables, then repeats
     * this for every child of a ViewGroup before removing all of its children.
     */
    public static void releaseViewResources(View view) {
        if (null == view) return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }

        // AdapterViews are not walked or emptied, because AdapterView rejects removeAllViews with
        // an UnsupportedOperationException; their rows belong to the adapter.
        boolean isAdapterView = view instanceof AdapterView;
        if (view instanceof ViewGroup && !isAdapterView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                releaseViewResources(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * True only when an active network exists and its state is CONNECTED; no active network, or
     * one that is still connecting, gives false. The context must not be null.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean networkIsOnline;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            networkIsOnline = false;
        } else {
            networkIsOnline =
                    networkInfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return networkIsOnline;
    }

    /**
     * Show a dialog for the user to confirm before an {@code action} take place.
     *
     * @param ctx The context.
     * @param supportAlert Indicate whether need alert or not.
     * @param binder Current binder.
     * @param folder Current folder for the binder.
     * @param action Action will be triggered if user clicked ok.
     */
    public static void confirmBeforeAction(
            Context ctx,
            boolean supportAlert,
            UserBinder binder,
            Folder folder,
            DialogInterface.OnClickListener action) {
        // The dialog appears only when supportAlert is true, the cached settings enable the
        // confirm alert, and the binder is external; in every other case the action runs at once.
        // The binder is dereferenced only when the first two checks pass.
        if (supportAlert) {
            boolean shouldAlert = supportAlert
                    && SessionManager.getInstance().getMessageCache().getSettings().isConfirmAlertEnabled();
            shouldAlert = shouldAlert && binder.isExternal();
            if (shouldAlert) {
                showConfirmWithName(ctx, binder, folder, action);
            } else {
                // When called directly the listener receives a null dialog and 0 as the button, so
                // it must not rely on either argument.
                action.onClick(null, 0);
            }
        } else {
            action.onClick(null, 0);
        }
    }

    /**
     * Only a non-null workflow chat binder is redirected; anything else returns the given intent,
     * which may itself be null.
     */
    public static Intent createChatIntent(
            Context ctx, final UserBinder binder, Intent intent) {
        if (binder == null || !binder.isWorkflowChat()) {
            Log.d(TAG, "createChatIntent: only check flow conversation");
            return intent;
        }
        if (MepClientInternal.isProjectEnabled()) {
            // An owner gets the internal project screen; any other user gets the client one.
            boolean bPortal = !MyProfileInteractorImpl.getInstance().getConfig().isOwner();
            Log.d(TAG, "createChatIntent: open project, showAsPortal={}", bPortal);
            Intent projectIntent = bPortal
                    ? ClientProjectActivity.createIntent(ctx)
                    : InternalProjectActivity.createIntent(ctx);

            // Flags from the incoming intent are copied only to the internal screen, while extras
            // are copied for both whenever an intent was given.
            if (!bPortal && intent != null) {
                projectIntent.addFlags(intent.getFlags());
            }

            if (intent != null) {
                projectIntent.putExtras(intent);
            }
            return projectIntent;
        } else if (MyProfileInteractorImpl.getInstance().isLoggedIn()
                && binder.getTotalTodos() == 0
                && binder.getFeedUnreadCount() == 0
                && !binder.isMeetStarted() ) {
            Log.d(TAG, "createChatIntent: jumping to flow welcome page...");
            return FlowWelcomeActivity.newIntent(ctx, binder, intent);
        }
        return intent;
    }

    /**
     * Compares the current ringer mode with vibrate only; silent and normal both give false.
     */
    public static boolean isVibrateOn2(Context ctx) {
        int ringerMode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * True only in the normal ringer mode, so both vibrate and silent give false.
     */
    public static boolean isRingerOn2(Context ctx) {
        int ringerMode = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Check both the device network and the connection to the business server.
     */
    public static boolean checkNetworkAndBiz(Context ctx) {
        // The checks short-circuit, so at most one alert appears: the device alert when there is
        // no network, and the server alert only when the device is online.
        if (!checkDeviceNetwork(ctx)) {
            return false;
        }
        return checkBizConnection(ctx);
    }

    /**
     * Only the three plain rotation values map to degrees; a missing tag reads as
     * ORIENTATION_NORMAL, and every other value, including the flipped and transposed ones, gives
     * 0.
     */
    public static int getExifRotation(ExifInterface exif) {
        int degree = 0;
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * An IOException while reading the file is logged and yields 0, the same result as an image
     * with no rotation.
     */
    public static int getImagePathRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return 0;
    }

    /**
     * Try-with-resources closes the content stream on every path; a URI that cannot be opened
     * throws FileNotFoundException, an IOException, so it also yields 0.
     */
    public static int getImageRotation(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            return getExifRotation(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return 0;
    }

    /**
     * The alpha applies to the whole activity window, from 0 for fully transparent to 1 for
     * opaque; setting the attributes again is what makes the change take effect.
     */
    public static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Hours appear when either hours or minutes are positive: (0, 0, 5) gives "00:05", (0, 3, 7)
     * gives "00:03:07" and (1, 0, 2) gives "01:00:02".
     */
    public static String formatTime(long hour, long min, long sec) {
        if (hour > 0 || min > 0) {
            return String.format("%02d:%02d:%02d", hour, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }

    /**
     * format a value in millisecond.
     */
    public static String formatDuration(long audioDuration) {
        // Milliseconds are cut to whole seconds and split by integer division. For example,
        // 3,725,000 ms is 3725 s, which gives 1 hour with 125 left, then 2 minutes with 5 left, so
        // "01:02:05"; 59,000 ms gives "00:59", and 999 ms gives "00:00".
        long total = audioDuration / 1000;
        long hours = 0, mins = 0;
        if (total >= 3600) {
            hours = total / 3600;
            total -= hours * 3600;
        }

        if (total >= 60) {
            mins = total / 60;
            total -= mins * 60;
        }

        return formatTime(hours, mins, total);
    }

    /**
     * Returns one DateUtils clock flag matching the user's 24-hour setting, meant to be ORed into
     * other formatting flags, as formatDateTime does.
     */
    public static int getTimeFormat(Context ctx) {
        boolean is24Hour = DateFormat.is24HourFormat(ctx);
        int timeFormat = is24Hour ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
        return timeFormat;
    }

    public static String formatDateTime(Context ctx, long dateTime) {
        // Date, year and time are all shown in abbreviated form, in the user's 12 or 24-hour
        // clock.
        final int flags =
                DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL
                        | getTimeFormat(ctx);
        return DateUtils.formatDateTime(ctx, dateTime, flags);
    }

    /**
     * Compares the calendar fields of the date with the current local time. For example, a date on
     * the 14th with today being the 15th of the same month and year gives true.
     */
    private static boolean isYesterday(long date) {
        Time lastDate = new Time();
        lastDate.set(date);

        int year = lastDate.year;
        int month = lastDate.month;
        int monthDay = lastDate.monthDay;
        lastDate.setToNow();
        return year == lastDate.year && month == lastDate.month && monthDay + 1 == lastDate.monthDay;
    }

    /**
     * Moves the date's day back by one and compares it with today: a date on the 16th gives 15,
     * which matches when today is the 15th of the same month and year.
     */
    private static boolean isTomorrow(long date) {
        Time lastDate = new Time();
        lastDate.set(date);

        int year = lastDate.year;
        int month = lastDate.month;
        int monthDay = lastDate.monthDay - 1;
        lastDate.setToNow();
        return year == lastDate.year && month == lastDate.month && monthDay == lastDate.monthDay;
    }

    public static String formatSmartDate(Context ctx, long date) {
        // Both values still fit in an int: a day is 86,400,000 ms and a week 604,800,000 ms, below
        // 2,147,483,647.
        final int day = 1 * 24 * 60 * 60 * 1000;
        final int week = 7 * day;
        String name = null;
        // Today's dates and all others use the fixed DateUtils flag sets shown, passed straight to
        // formatDateTime.
        if (DateUtils.isToday(date)) {
            name = DateUtils.formatDateTime(ctx, date, 527105);
        } else if (isYesterday(date) || isTomorrow(date)) {
            // Yesterday and tomorrow get relative text, with the day as the smallest unit and the
            // week as the point where DateUtils switches from relative to absolute wording.
            name =
                    DateUtils.getRelativeDateTimeString(
                            ctx, date, day, week, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else {
            name = DateUtils.formatDateTime(ctx, date, 527125);
        }
        return name;
    }

    /**
     * When there is no network it shows the network alert itself with an empty callback and
     * returns false, so callers should not show their own alert as well.
     */
    public static boolean checkDeviceNetwork(Context ctx) {
        if (!isNetworkConnected(ctx)) {
            Log.e(TAG, "checkDeviceNetwork network is not available");
            MXAlertDialog.showTitledAlert(
                    ctx,
                    ctx.getString(StringRes.network_error_title),
                    ctx.getString(StringRes.network_error_message),
                    StringRes.confirm,
                    new MXAlertDialog.AlertCallback() {
                        @Override
                        public void onDone() {}
                    });
            return false;
        }

        return true;
    }

    private static boolean checkBizConnection(Context ctx) {
        // Any connection state other than CONNECTED fails; the same network error texts are shown
        // as for the device check.
        boolean hasConnected = ServiceLocator.getInstance().getConnectionState() == BinderSdkApi.ConnectionState.CONNECTED;
        if (!hasConnected) {
            Log.e(TAG, "checkBizConnection hasConnected = false");
            MXAlertDialog.showTitledAlert(
                    ctx,
                    ctx.getString(StringRes.network_error_title),
                    ctx.getString(StringRes.network_error_message),
                    StringRes.confirm,
                    new MXAlertDialog.AlertCallback() {
                        @Override
                        public void onDone() {}
                    });
        }
        return hasConnected;
    }

    // check if network is ok and retry
    public static boolean checkNetworkWithRetry(final Context ctx, final RetryCallback retryCallback) {
        if (!isNetworkConnected(ctx)) {
            MXAlertDialog.showTwoButtonDialog(
                    ctx,
                    ctx.getString(StringRes.network_error_title),
                    ctx.getString(StringRes.network_error_message),
                    StringRes.retry,
                    StringRes.ok,
                    new MXAlertDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // The Handler is created inside the dialog callback without a Looper,
                            // so it uses the looper of that callback's thread, and the retry
                            // starts only after the callback has returned.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (retryCallback != null) {
                                        retryCallback.onRetry();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDone() {}
                    });
            return false;
        }

        return true;
    }

    public static boolean isCachedItem(Context ctx, String id) {
        // True when AppManager finds an activity registered under the given id.
        return AppManager.getInstance().findActivityByName(id) != null;
    }

    public static final boolean isNotTablet(Context context) {
        // A null context gives false here and also in isTabletLayout, so null counts as neither
        // tablet nor non-tablet.
        if (context == null) {
            return false;
        }

        return !isTabletLayout(context);
    }

    public static final boolean isTabletLayout(Context context) {
        if (context == null) {
            return false;
        }

        // Once MeetConfig reports ready, tablet layout is always assumed; before that, the
        // is_tablet boolean resource decides.
        return MeetConfig.isReady()
                ? true
                : context.getResources().getBoolean(FeatureFlags.is_tablet);
    }

    public static boolean isURLValid(String url) {
        boolean bValid = false;
        if (TextUtils.isEmpty(url)) {
            return bValid;
        }

        // Accepts an optional http or https scheme with optional www, a lowercase host of letters
        // and digits whose parts are joined by single dots or hyphens, a final part of two or more
        // lowercase letters, an optional port of one to five digits and an optional path. A single
        // word without a dot fails, and so does any uppercase letter in the host.
        String urlRegex =
                "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
        bValid = url.matches(urlRegex);

        return bValid;
    }

    /**
     * Looks up the boolean resource disable_password_free by name: if it is absent the result is
     * false, and if present the result is true only when FeatureToggles reports that resource as
     * not enabled.
     */
    public static boolean isPasswordFreeEnabled() {
        final Context context = ApplicationDelegate.getContext();
        int id =
                context
                        .getResources()
                        .getIdentifier("disable_password_free", "bool", context.getPackageName());
        return id != 0 && !FeatureToggles.getInstance().isEnabled(id);
    }

    /**
     * Returns the default display's size in pixels as width at index 0 and height at index 1, as
     * Display.getSize reports it.
     */
    public static int[] getScreenSize(Context ctx) {
        int[] size = new int[2];
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        size[0] = point.x;
        size[1] = point.y;
        return size;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if(drawable == null){
            return null;
        }
        // Wrapping and then mutating gives the tint its own drawable state, so other drawables
        // loaded from the same resource keep their colour; callers must use the returned drawable,
        // not the one they passed in.
        Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapDrawable, color);

        return wrapDrawable;
    }

    public static Bitmap decodeBase64Image(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        // Anything up to the first comma (e.g. a data URI header) is skipped
        byte[] bytes = Base64.decode(data.substring(data.indexOf(",") + 1), Base64.DEFAULT);
        // Returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Reads the image the picked intent points to, scales it through BitmapUtils.decodeStream, and
     * writes it as a PNG with a random UUID name under the app data path. It returns that path, or
     * null when decoding fails or an IO error occurs. Both streams are closed in finally, and
     * errors while closing are ignored.
     */
    public static String getAnnotationImagePath(Context ctx, Intent data) {
        Bitmap bitmap = null;
        String path = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = ctx.getContentResolver().openInputStream(data.getData());

            bitmap = BitmapUtils.decodeStream(inputStream, 1024, 768, false);
            if (bitmap == null) {
                Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                // path is still null at this point, so a stream that does not decode returns null
                // without a file being written.
                return path;
            }

            // 1. Allocate file handle
            path = ApplicationDelegate.getDataPath() + "/" + UUID.randomUUID().toString() + ".png";

            outputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();

            // The bitmap is recycled as soon as it has been written, and only the file path leaves
            // the method.
            bitmap.recycle();
            bitmap = null;
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "Error when pick image", ex);
            path = null;
        } catch (IOException ex) {
            Log.e(TAG, "Error when pick image", ex);
            path = null;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException ex) {
            }
        }
        return path;
    }

    /**
     * The bitmap is recycled in finally on every path, including when the file cannot be opened,
     * so the caller must not use it after this call. Only FileNotFoundException is caught.
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same steps as saveBitmapToFile, with the file given as a path string; the bitmap is recycled
     * here too, whatever the outcome.
     */
    public static void saveBitmapToPath(Bitmap bitmap, String path) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Finds this process by its pid in the running process list and returns true when its name
     * ends in one of the three suffixes; a null list gives false.
     */
    public static boolean isRemoteProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pid) {
                String processName = processInfo.processName;
                if (!TextUtils.isEmpty(processName)) {
                    if (processName.endsWith(":remote")
                            || processName.endsWith(":keep")
                            || processName.endsWith(":channel")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * On Android P and later the platform answers directly. Before that, the per-user part of the
     * uid is checked: uid 1,099,005 leaves 99,005, which is at least 90,000 and gives true, while
     * uid 10,123 gives false.
     */
    public static boolean isIsolatedProcess() {
        int myUid = android.os.Process.myUid();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return android.os.Process.isIsolated();
        } else {
            int uidAID = myUid % 100000;
            return uidAID >= 90000;
        }
    }

    /**
     * Same pid lookup as isRemoteProcess, but it matches only the ":acra" suffix.
     */
    public static boolean isAcraProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.pid == pid) {
                String processName = processInfo.processName;
                if (!TextUtils.isEmpty(processName)) {
                    if (processName.endsWith(":acra")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns a rotated copy when one can be made; if creating it runs out of memory, the original
     * bitmap is returned unchanged.
     */
    public static Bitmap rotateBitmap(int rotate, Bitmap bitmap) {
        Matrix matrix = new Matrix();

        // rotating the specified angle
        matrix.postRotate(rotate);

        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            // Do nothing despite the error.
        }

        if (rotatedBitmap == null) {
            rotatedBitmap = bitmap;
        }

        // Bitmap.createBitmap may hand back the source itself, for example when rotate is 0, so
        // the source is recycled only when a new bitmap really came back.
        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
        }
        return rotatedBitmap;
    }

    public static SpannableString colorText(CharSequence text, int color) {
        SpannableString ss = new SpannableString(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text inserted later at
        // either end uncoloured.
        ss.setSpan(foregroundColorSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static boolean isImageTooSmall(Context ctx, int resId) {
        // Decoding only the bounds reads the size without allocating pixels; if the resource
        // cannot be decoded the out size is -1, so it also counts as too small.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(ctx.getResources(), resId, options);
        // For example, a 1 by 200 image counts as too small, because either side of 1 or less is
        // enough.
        if (options.outWidth <= 1 || options.outHeight <= 1) {
            return true;
        }
        return false;
    }

    public static boolean isGifFile(String name) {
        if(TextUtils.isEmpty(name)) {
            return false;
        }
        // The type comes from Flags.getMimeType for the name and is compared with the GIF MIME
        // type through TextValidator.areEqual.
        String fileType = Flags.getMimeType(name);
        String target = "image/gif";
        return TextValidator.areEqual(target, fileType);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android M, overlay permission is granted at install time, so the answer is true
        // without asking Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(context);
    }

    /**
     * Return True if device contain GSM, CDMA or LTE radio
     */
    public static boolean hasTelephony(Context context) {
        PackageManager pm = context.getPackageManager();
        // Asks PackageManager whether the device declares the telephony system feature.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the boolean resource by name through the application context; a missing resource
     * gives false, and otherwise FeatureToggles decides for its id.
     */
    public static boolean isBooleanResourceEnabled(final String key) {
        final Context context = ApplicationDelegate.getContext();
        final int id =
                context.getResources().getIdentifier(key, "bool", context.getPackageName());
        return id != 0 && FeatureToggles.getInstance().isEnabled(id);
    }

    public static boolean isSecureCommunicationHidden(Context ctx) {
        // Looks up the hide_secure_communication switch through isBooleanResourceEnabled.
        return isBooleanResourceEnabled("hide_secure_communication");
    }

    public static boolean isSiteNameEnabled(Context ctx) {
        // Same rule as isBooleanResourceEnabled, but resolved through the given context instead of
        // the application context.
        final int id =
                ctx.getResources().getIdentifier("enable_site_name", "bool", ctx.getPackageName());
        return id != 0 && FeatureToggles.getInstance().isEnabled(id);
    }

    public static boolean isPhoneInUse(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return false;
        }

        // IDLE is the default, so every path that cannot read the state reports the phone as not
        // in use.
        int state = TelephonyManager.CALL_STATE_IDLE;
        // From API level 31 the call state needs READ_PHONE_STATE: without it, or if a
        // SecurityException is thrown anyway, the state stays idle and the result is false.
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            final String permission = android.Manifest.permission.READ_PHONE_STATE;
            if (PermissionRequester.hasPermissions(context, permission)) {
                try {
                    state = tm.getCallStateForSubscription();
                } catch (SecurityException e) {
                    Log.w(TAG, "isPhoneInUse: cannot read phone state for security reason!");
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "has no permission READ_PHONE_STATE ");
            }
        } else {
            state = tm.getCallState();
        }
        // Both an active call and a ringing phone count as in use.
        return state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
    }

    /**
     * Maps a numeric code to one user-facing reaction: a request-failed message, a file-too-large
     * alert with the client maximum body size, the app version dialog, a file-too-large dialog
     * built from msg, or, for any other code, a short unknown-error toast.
     */
    public static void handleErrorCode(Context context, int code, String msg) {
        switch (code) {
            case 2040:
                MXAlertDialog.showMessage(context, context.getString(StringRes.request_failed_message), null);
                break;
            case 150:
            case 160:
            case 170:
                ApplicationDelegate.getInstance().showFileTooLargeAlert(UserCapUtil.getClientMaxBodySize());
                break;
            case 2050:
                showAppVersionDialog(context);
                break;
            case 3010:
                // msg is "<extension>;<size>"
                String fileName = "";
                long fileSize = 0;
                // For example, msg ".pdf;2048" splits into ".pdf" and "2048", which gives fileName
                // ".pdf" and size 2048. A msg without ';' keeps an empty name and size 0, and a
                // size that does not parse is logged and stays 0.
                if (!TextUtils.isEmpty(msg)) {
                    String[] parts = msg.split(";");
                    if (parts.length > 1) {
                        fileName = parts[0].trim();
                        try {
                            fileSize = Long.parseLong(parts[1].trim());
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Parse file size failed for {}", e.getMessage());
                        }
                    }
                }
                // replace removes every dot, not only the leading one: ".pdf" becomes "pdf", and
                // ".tar.gz" becomes "targz".
                fileName = fileName.startsWith(".") ? fileName.replace(".", "") : fileName;
                String sizeText = FileSizeUtils.formatFileSize(fileSize);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setTitle(StringRes.file_too_large_title)
                    .setMessage(context.getString(StringRes.file_too_large_message, fileName, sizeText))
                    .setCancelable(false)
                    .setPositiveButton(StringRes.ok, null);
                builder.show();
                break;
            default:
                Toast.makeText(context, StringRes.unknown_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * With no options, or a maximum of 0, every size passes; otherwise only sizes up to the
     * maximum pass. For example, with a maximum of 10,000, size 10,000 passes and 10,001 fails.
     */
    public static boolean isContentSizeAccepted(OutgoingMessage content) {
        AddFileEntryOptions pushOption = MeetFeatureConfig.getStateHolder();
        if (pushOption != null) {
            long maxSize = pushOption.getMaxFileSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", maxSize, content.getSize());
            if (maxSize != 0 && content.getSize() > maxSize) {
                return false;
            }
        }

        return true;
    }

    /**
     * No options or no allowed list means every type passes. When a list is given, only a
     * case-insensitive exact match passes, so an empty list rejects everything and a null content
     * type is always rejected.
     */
    public static boolean isContentTypeAccepted(OutgoingMessage content) {
        AddFileEntryOptions pushOption = MeetFeatureConfig.getStateHolder();
        if (pushOption != null) {
            List<String> allowedTypes = pushOption.getAllowedTypes();
            String actualType = content.getContentType();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", allowedTypes, actualType);
            if (allowedTypes != null) {
                for (String type : allowedTypes) {
                    if (actualType != null && actualType.equalsIgnoreCase(type)) {
                        return true;
                    }
                }
                return false;
            }
        }

        return true;
    }

    public static void showYesNoAlert(
            Context ctx,
            boolean error,
            DialogInterface.OnClickListener yes,
            DialogInterface.OnClickListener no) {
        // The error flag switches both texts between the network error and the operation-failed
        // pair; retry on the positive button calls yes, ok on the negative button calls no, and
        // the dialog cannot be cancelled.
        new MaterialAlertDialogBuilder(ctx)
                .setTitle(error ? StringRes.network_error_title : StringRes.error_title)
                .setMessage(error ? StringRes.network_error_message : StringRes.operation_failed_message)
                .setNegativeButton(StringRes.ok, no)
                .setPositiveButton(StringRes.retry, yes)
                .setCancelable(false)
                .show();
    }

    public static void showDeleteConfirmDialog(Context ctx, DialogInterface.OnClickListener o) {
        // Only the delete button runs the listener; cancel just closes the dialog, which stays
        // cancelable.
        new MaterialAlertDialogBuilder(ctx).setTitle(StringRes.delete_title).setMessage(StringRes.delete_confirm_message)
                .setPositiveButton(StringRes.delete, o)
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    public static Drawable createRoundedBackground(Context context) {
        // Returns a new rectangle on each call, filled with the Material surface colour at
        // elevation level 2 and with 20 dp corners converted to pixels.
        final GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setColor(SurfaceColors.SURFACE_2.getColor(context));
        dr.setCornerRadius(UiUtils.dpToPx(context, 20.0F));
        return dr;
    }

    public static boolean isWifiConnected() {
        final boolean connected;
        // Uses the application context, so the call needs no caller context; no Wi-Fi network info
        // gives false.
        final ConnectivityManager manager =
                (ConnectivityManager)
                        ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null) {
            connected = mWifi.isConnected();
        } else {
            connected = false;
        }
        return connected;
    }

    /**
     * Does nothing for a null fragment or below Android M. If overlays are not yet allowed, it
     * opens the system overlay settings for this app's package, and the result comes back to the
     * fragment's onActivityResult with the request code shown; any exception is only logged.
     */
    public static void requestOverlayPermission(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (isMarshmallowOrAbove()) {
            try {
                if (!Settings.canDrawOverlays(fragment.getContext())) {
                    final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + ApplicationDelegate.getAppPackageName()));
                    fragment.startActivityForResult(intent, 109);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
            }
        }
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isDarkMode(Context context) {
        // An app-wide forced mode overrides the system: forced off gives false and forced on gives
        // true, whatever the device setting.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) return false;
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) return true;

        // isDarkMode is being created based on the config of the live context of activity through context.getResources().getConfiguration().uiMode value
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // For example, when the default mode follows the system and the device is in dark theme,
        // the night bits read UI_MODE_NIGHT_YES and the result is true.
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsEdgeToEdge() {
        // Always true; isEdgeToEdgeEnabled forwards here.
        return true;
    }

    public static boolean isActivityDead(final Activity activity) {
        // A null activity counts as dead, so callers can pass a possibly null reference before
        // touching its UI.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isAppInForeground() {
        // Reads the foreground flag kept by the Foreground singleton.
        return Foreground.getInstance().isForegroundState();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable needs a positive intrinsic size, because createBitmap throws for a width or
        // height of 0 or less, such as the -1 a ColorDrawable reports. Non-opaque drawables get
        // ARGB_8888 to keep alpha, and opaque ones the smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(
                0,
                0,
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void showTimePicker(Fragment fragment, TimePickerDialog dlg, String tag) {
        // Same handling as showDatePicker: a null fragment is logged and nothing is shown.
        if (fragment == null) {
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }
        FragmentManager fm = fragment.getParentFragmentManager();
        dlg.show(fm, tag);
    }

    /**
     * Item ids are the SparseIntArray keys and the texts are the string resources stored as its
     * values, in key order. The row whose key equals sel gets the selected colour. For example, {3
     * to resource A, 7 to resource B} with sel 7 shows A, then B in the selected colour.
     */
    public static ArrayAdapter<String> createSelectedChoiceAdapter(
            Context context, SparseIntArray itemsArray, int sel) {
        // Keys are copied once, so later changes to itemsArray do not reach the adapter's ids,
        // which must stay in step with the strings added below.
        final int[] keys = new int[itemsArray.size()];
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = itemsArray.keyAt(i);
        }

        final int selected = sel;
        final ArrayAdapter<String> choiceAdapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
                    @Override
                    public long getItemId(int position) {
                        return keys[position];
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                        final int id = (int) getItemId(position);
                        if (selected == id) {
                            textView.setTextColor(ThemeUtils.resolveViewColor(textView, ColorRes.colorSelected));
                        } else {
                            textView.setTextColor(ThemeUtils.resolveViewColor(textView, ColorRes.colorUnselected));
                        }
                        return view;
                    }
                };
        for (int i = 0; i < keys.length; ++i) {
            choiceAdapter.add(context.getString(itemsArray.valueAt(i)));
        }
        return choiceAdapter;
    }

    public static ArrayAdapter<String> createChoiceAdapter(Context context, SparseIntArray itemsArray) {
        // Passes -1 as the selection, so no row is highlighted unless a key is itself -1.
        return createSelectedChoiceAdapter(context, itemsArray, -1);
    }

    public static boolean areNotificationsEnabled(Context context, String channelId) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Only the master notification switch is checked; channelId is not used.
        final boolean enabled = manager.areNotificationsEnabled();

        Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", enabled);
        return enabled;
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are examined; true when NotificationService is among
        // them.
        List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);

        if (serviceList.size() <= 0) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (info.service.getClassName().equals(NotificationService.class.getName())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAutoRotationEnabled(Context context) {
        // A missing setting is printed and leaves 0, which reads as auto-rotation being off; only
        // the value 1 counts as on.
        int rotationSetting = 0;
        try {
            rotationSetting = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return rotationSetting == 1;
    }

    public static boolean isPasswordFreeDisabled() {
        // The exact inverse of isPasswordFreeEnabled, including for a missing resource, which
        // gives true here.
        return !isPasswordFreeEnabled();
    }

    public static void setKeepScreenOn(boolean on, Activity activity) {
        // The flag keeps the screen on while this window is visible; the activity must not be
        // null.
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void showDialog(Activity activity, String title, String msg, String text1, DialogInterface.OnClickListener callback1,
                                  String text2, DialogInterface.OnClickListener callback2, boolean isCancelable) {
        // Forwards unchanged to showCustomAlert, with the activity as the context.
        showCustomAlert(activity, title, msg, text1, callback1, text2, callback2, isCancelable);
    }

    public static boolean isChatEnabled(OutgoingMessage content) {
        // Checks only the size limit through isContentSizeAccepted; isContentLengthAllowed does
        // the same.
        return isContentSizeAccepted(content);
    }

    public static boolean isChatAccessible(OutgoingMessage content) {
        // Checks only the content type through isContentTypeAccepted; isContentTypeAllowed does
        // the same.
        return isContentTypeAccepted(content);
    }

    public static boolean canLoadLargeImages() {
        // Large images count as allowed only on Wi-Fi, by the same check as isWifiConnected.
        return isWifiConnected();
    }

    public static boolean isContentLengthAllowed(OutgoingMessage content) {
        return isContentSizeAccepted(content);
    }

    public static boolean isContentTypeAllowed(OutgoingMessage content) {
        return isContentTypeAccepted(content);
    }

    public static boolean isEdgeToEdgeEnabled() {
        return supportsEdgeToEdge();
    }

    public static void showServiceErrorDialog(Context context) {
        // Same dialog as showGenericErrorAlert, with no callback.
        showGenericErrorAlert(context);
    }

    public static void showDefaultError(Context context, DialogInterface.OnClickListener listener) {
        // This and the other error helpers below all show the network error dialog from
        // showErrorDialog, with the listener on its only button.
        showErrorDialog(context, listener);
    }

    public static void showError(Context context, DialogInterface.OnClickListener listener) {
        showErrorDialog(context, listener);
    }

    public static void showGeneralErrorAlert(Context context, DialogInterface.OnClickListener listener) {
        showErrorDialog(context, listener);
    }

    public static boolean isValidDomain(String domain) {
        // Uses the URL rule, so a bare domain passes only if it matches the full URL pattern.
        return isURLValid(domain);
    }

    public static boolean isValidPath(String path) {
        // True only for a non-empty path that exists on the file system right now, whether file or
        // directory.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean needsCardElevation(Context context) {
        // Cards get elevation exactly when isDarkMode returns true for the given context.
        return isDarkMode(context);
    }

    public static void showLinkErrorAlert(Context context, DialogInterface.OnClickListener listener) {
        showErrorDialog(context, listener);
    }
}
