/*
 * Gathers static helpers for the app's screens: launching or finishing stack-hosted activities and
 * fragments, showing toasts, snackbars and alert dialogs, opening URLs, media and external apps,
 * managing the soft keyboard, and reading device and display values. Every stack launcher packs
 * the fragment class name and its argument bundle under the same two extra keys, so the receiving
 * stack activity must read those keys. The one piece of shared state is the most recent single
 * toast, kept so that a new one can replace it. Most helpers are thin wrappers that pass default
 * values into a fuller method.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.util.Log;
import app.meetings.model.MessageBusEvent;
import meet.ui.FloatingMeetManager;
import app.kit.ApplicationDelegate;
import app.kit.WebViewFragment;
import app.util4.AppManager;
import app.util4.LongPair;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.util4.UrlUtils;
import com.talmelor.pestdaily.R;
import app.util6.MediaOpener;
import org.greenrobot.eventbus.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class UiUtils {
    /**
     * Tag used by every log call in this class.
     */
    private final static String logTag = "d";

    /**
     * Holds the toast from the most recent showSingleToast call, so the next call can cancel it;
     * starts null, and the other toast helpers never touch it.
     */
    private static Toast lastToast = null;

    /**
     * Only a stack activity receives the back press; any other activity, or null, leaves the call
     * with no effect.
     */
    public static void goBack(Activity activity) {
        if (isStackActivity(activity)) {
            ((MXStackActivity)activity).onBackPressed();
        }
    }

    /**
     * Null activity or fragment returns early. The args are attached before the instanceof check,
     * so a non-stack activity still gets them set but shows nothing.
     */
    public static void showFragment(Activity activity, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        if (activity == null || fragment == null) {
            return;
        }

        fragment.setArguments(args);
        if (isStackActivity(activity)) {
            ((MXStackActivity)activity).showFragment(fragment, tag);
        }
    }

    public static void showFragmentSimple(Activity activity, Fragment fragment, Bundle args, boolean addToBackStack) {
        showFragment(activity, fragment, args, addToBackStack, null);
    }

    /**
     * The fragment is created with null arguments because showFragment attaches the real bundle
     * afterwards.
     */
    public static void showFragmentOfClass(Activity activity, Class<? extends Fragment> cls, Bundle args, boolean addToBackStack, String tag) {
        Fragment fragment = Fragment.instantiate(activity, cls.getName(), null);
        showFragment(activity, fragment, args, addToBackStack, tag);
    }

    public static void shareText(Context context, String subject, String text) {
        if (context == null)
            return;

        // Builds a plain-text send intent and wraps it in a system chooser titled by a string
        // resource.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Makes the share target's activity be cleared if the task is later reset from the
        // launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent = Intent.createChooser(intent, context.getString(R.string.sharelink));
        // The flag goes on the chooser intent, which is the one actually started, so the call also
        // works from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Gates every back, show and finish helper here; instanceof also returns false for null.
     */
    private static boolean isStackActivity(Activity activity) {
        return activity instanceof MXStackActivity;
    }

    /**
     * Carries the fragment class name and argument bundle under fixed extra keys; an empty name or
     * null bundle simply leaves that extra out. The tag and singleFlag parameters are not read
     * here.
     */
    public static void startStackActivity(Context context, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args, String tag, boolean singleFlag, int addFlags) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(classfieldName)) {
            intent.putExtra("primary_fragment_clazz", classfieldName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Zero means no extra flags; any other value is OR-ed onto the flags already set.
        if (addFlags != 0) {
            intent.addFlags(addFlags);
        }
        context.startActivity(intent);
    }

    public static void startStackActivityWithFragmentClass(Context context, Class<? extends MXStackActivity> cls, Class<? extends Fragment> fragmentCls, Bundle args) {
        startStackActivityWithFragmentName(context, cls, fragmentCls.getName(), args);
    }

    public static void startStackActivityWithFragmentName(Context context, Class<? extends MXStackActivity> cls, String fragmentClass, Bundle args) {
        startStackActivityWithFlag(context, cls, fragmentClass, args, false);
    }

    public static void startStackActivityWithName(Context context, Class<? extends MXStackActivity> cls, String fragmentClass, Bundle args, String tag) {
        startStackActivity(context, cls, fragmentClass, args, tag, false, 0);
    }

    public static void startStackActivityWithFlag(Context context, Class<? extends MXStackActivity> cls, String fragmentClass, Bundle args, boolean singleFlag) {
        startStackActivity(context, cls, fragmentClass, args, null, singleFlag, 0);
    }

    /**
     * Same extras as startStackActivity, but the result comes back to the given activity under
     * requestCode. A null activity returns without launching.
     */
    public static void startStackActivityForResult(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args, String tag, boolean noAnimation) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        if (!TextUtils.isEmpty(classfieldName)) {
            intent.putExtra("primary_fragment_clazz", classfieldName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        // Suppresses the enter animation when the caller asks for it.
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Activity Result API variant: the launcher, not a request code, delivers the result, so the
     * launcher must already be registered by the caller.
     */
    public static void launchStackActivity(Context context, ActivityResultLauncher<Intent> launcher, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(classfieldName)) {
            intent.putExtra("primary_fragment_clazz", classfieldName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        launcher.launch(intent);
    }

    public static void startStackActivityForResultSimple(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args) {
        startStackActivityForResult(activity, requestCode, cls, classfieldName, args, null, false);
    }

    public static void startStackActivityForResultWithName(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args, String tag) {
        startStackActivityForResult(activity, requestCode, cls, classfieldName, args, tag, false);
    }

    public static void startStackActivityForResultWithFlag(Activity activity, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args, boolean noAnimation) {
        startStackActivityForResult(activity, requestCode, cls, classfieldName, args, null, noAnimation);
    }

    public static void startStackActivityForResultFromFragmentSimple(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args) {
        startStackActivityForResultFromFragment(context, fragment, requestCode, cls, classfieldName, args, null);
    }

    /**
     * The result is routed to the fragment's onActivityResult rather than to its host activity;
     * the context is used only to build the intent.
     */
    public static void startStackActivityForResultFromFragment(Context context, Fragment fragment, int requestCode, Class<? extends MXStackActivity> cls, String classfieldName, Bundle args, String tag) {
        Intent intent = new Intent(context, cls);
        if (!TextUtils.isEmpty(classfieldName)) {
            intent.putExtra("primary_fragment_clazz", classfieldName);
        }
        if (args != null) {
            intent.putExtra("primary_fragment_args", args);
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Inflates the custom snackbar layout and shows it as a toast. The text view is widened to the
     * screen width minus 48dp, e.g. 1080px at density 3 gives 1080 - 144 = 936px.
     */
    public static void showCustomToast(Context context, String text) {
        View customView = LayoutInflater.from(context).inflate(R.layout.snackbar_custom_layout, null);

        TextView tv = (TextView) customView.findViewById(R.id.mSnackText);
        ViewGroup.LayoutParams mLayoutParams = tv.getLayoutParams();
        // The params object is changed before the view is ever laid out, so the new width is used
        // on the first layout pass.
        mLayoutParams.width = (int) getScreenSize(context).first - dpToPx(context, 48f);
        tv.setText(text);
        showToastView(context, customView);
    }

    public static void showToastView(Context context, View view) {
        // The empty text only creates the toast; setView then replaces its whole content with the
        // given view.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public static void showAlertDialog(Context context) {
        // The callback does nothing, so dismissing the dialog only closes it.
        MXAlertDialog.showMessage(context, ApplicationDelegate.getStringResource(R.string.server_unknown_error), new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {
            }
        });
    }

    public static void showCallFailedAlert(Context context) {
        MXAlertDialog.showMessage(context, ApplicationDelegate.getStringResource(R.string.call_failed_alert), new MXAlertDialog.AlertCallback() {
            @Override
            public void onDone() {
            }
        });
    }

    public static void showLongToastRes(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToastRes(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * isForce bypasses the foreground check; otherwise the toast appears only while the app
     * reports itself in the foreground.
     */
    public static void showToastIfForeground(Context context, CharSequence text, boolean isForce) {
        if (isForce || Foreground.getInstance().isForegroundState()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling the previous toast first means rapid calls replace the message instead of
     * queueing several long toasts.
     */
    public static void showSingleToast(Context context, int id) {
        if (lastToast != null)
            lastToast.cancel();
        lastToast = Toast.makeText(context, id, Toast.LENGTH_LONG);
        lastToast.show();
    }

    /**
     * Shows the text as a snackbar on the root view of the activity AppManager reports as current.
     * If there is no current activity, nothing is shown.
     */
    public static void showToastOnTop(String text) {
        Activity currentActivity = AppManager.getInstance().currentActivity();
        if (currentActivity != null) {
            if (currentActivity instanceof MultiMeetRingActivity || currentActivity instanceof MeetRingActivity) {
                // ring screens are dropped from the stack so the message lands on the activity below
                AppManager.getInstance().removeActivity(currentActivity);
                // The recursion repeats until the top activity is not a ring screen, or until none
                // is left.
                showToastOnTop(text);
            } else {
                SnackbarUtils.showText(AppManager.getInstance().currentActivity().getWindow().getDecorView().getRootView(),
                        text,
                        0).show();
            }
        }
    }

    /**
     * Only stack activities are finished; on a tablet layout the exit animation is turned off.
     */
    public static void finishActivity(Activity activity) {
        if (isStackActivity(activity)) {
            activity.finish();
            if (AndroidUtils.isTabletLayout(activity)) {
                // overridePendingTransition must come right after finish to replace that finish's
                // transition.
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    public static void finishActivityWithResult(Activity activity, int result, Intent data) {
        if (isStackActivity(activity)) {
            // The result must be set before finish so the caller receives it.
            activity.setResult(result, data);
            activity.finish();

            if (AndroidUtils.isTabletLayout(activity)) {
                activity.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Same as finishActivityWithResult, but keeps the default exit animation on every layout.
     */
    public static void finishActivityWithResultNoTransition(Activity activity, int result, Intent data) {
        if (isStackActivity(activity)) {
            activity.setResult(result, data);
            activity.finish();
        }
    }

    public static void postEvent() {
        // Each event is stamped with the current time in milliseconds and sent through the default
        // EventBus to all its subscribers.
        MessageBusEvent event = MessageBusEvent.obtainWithArgs(System.currentTimeMillis(), 505, 0, 0);
        EventBus.getDefault().post(event);
    }

    public static void showCenteredToast(Context context, String text) {
        // Gravity CENTER with zero offsets places the toast in the middle of the screen.
        Toast mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.show();
    }

    public static void showKeyboard(Context context, EditText editText) {
        if (context != null && editText != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard without forcing it; it only takes effect if the
            // edit text can receive input focus.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboardDelayed(final EditText editText, final Context context, long delayMillis) {
        if (context != null && editText != null) {
            // new Handler() binds to the calling thread's looper, so this must be called on a
            // thread that has one, usually the main thread. The delay gives the view time to
            // attach and gain focus before the request runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, delayMillis);
        }
    }

    /**
     * Prefers the full image URL stored in the view's tag and opens it externally; if that is
     * empty, it shows the thumbnail URL in a web view fragment. When neither tag is set, nothing
     * happens.
     */
    public static void openImageTag(Context context, ImageView mView) {
        String imageUrl = (String) mView.getTag(R.id.iv_tag_image_url);
        if (!TextUtils.isEmpty(imageUrl)) {
            URL mURL = null;
            try {
                // A malformed URL leaves mURL null, and openUrl ignores a null URL, so nothing
                // opens.
                mURL = new URL(imageUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(context, mURL);
        } else {
            String thumbnailUrl = (String) mView.getTag(R.id.iv_tag_thumbnail_url);
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                Bundle args = new Bundle();
                args.putString("img_url", thumbnailUrl);
                // The thumbnail is passed under the "img_url" key in the argument bundle of a
                // stack activity that hosts the web view fragment.
                startStackActivityWithFragmentClass(context, MXStackActivity.class, WebViewFragment.class, args);
            }
        }
    }

    public static void openUrl(final Context context, final URL url) {
        if (context != null && url != null) {
            // A URL that UrlUtils cannot convert to a Uri is dropped silently.
            Uri uri = UrlUtils.toUri(url);
            if (uri == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A device with no app able to view the Uri only logs the stack trace instead of
            // crashing.
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开多媒体视频
     */
    private static void openPlayer(Context context, Uri uri) {
        // An explicit intent pinned to this app's package with a custom action and data Uri.
        // setFlags replaces every earlier flag with NEW_TASK only.
        Intent mIntent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        mIntent.setPackage(context.getPackageName());
        mIntent.setData(uri);
        mIntent.putExtra("extension", (String) null);
        mIntent.setAction("com.belrazo.binder.player.action.VIEW");
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(mIntent);
    }

    public static void openPlayerUri(Context context, Uri uri) {
        Intent mIntent = new Intent(ApplicationDelegate.getContext(), PlayerActivity.class);
        mIntent.setPackage(context.getPackageName());
        mIntent.setData(uri);
        mIntent.putExtra("extension", (String) null);
        mIntent.setAction("com.belrazo.binder.player.action.VIEW");
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivity(mIntent);
    }

    public static void openUri(final Context context, final Uri uri) {
        openUriWithComponent(context, uri, null, null);
    }

    /**
     * The component is set only when both package and class names are non-empty. The intent is
     * started only if an activity resolves it; otherwise a warning is logged, so a missing target
     * app never throws.
     */
    public static void openUriWithComponent(final Context context, final Uri uri, final String packageName, final String className) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context instanceof Application)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
            intent.setComponent(new ComponentName(packageName, className));
        }
        if (UiUtils.canResolveIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            Log.w(logTag, "Intent {} not found", intent);
        }
    }

    /**
     * 加载Url，判断后缀是否是.mov
     */
    public static void openUrlCheckingMov(final Context context, final String url) {
        // The suffix check is case-insensitive, so ".MOV" also matches. url must not be null. For
        // a .mov file the user first sees a warning, and the file is still opened once the dialog
        // is done.
        if (url.toLowerCase().endsWith(".mov")) {
            MXAlertDialog.showMessage(context, context.getString(R.string.MOV_IS_NOT_SUPPORTED), new MXAlertDialog.AlertCallback() {
                @Override
                public void onDone() {
                    openUrlOrWarn(context, url);
                }
            });
        } else {
            openUrlOrWarn(context, url);
        }
    }

    /**
     * 加载URL
     */
    private static void openUrlOrWarn(final Context context, final String url) {
        // MediaOpener returns false when it cannot open the URL, and the user then gets a short
        // failure toast.
        if (!MediaOpener.openVideo(context, url, true)) {
            showToast(context, context.getString(R.string.Failed_to_open_file));
        }
    }

    /**
     * 显示短Toast
     */
    public static void showToast(Context context, String msg) {
        showShortToast(context, msg);
    }

    public static void openVideo(Context context, Uri uri) {
        openPlayer(context, uri);
    }

    //退出floating
    public static void exitFloating() {
        Log.i(logTag, "exitFloating");
        // Hands the floating meeting window back to full screen through the manager singleton.
        FloatingMeetManager.getInstance().switchToFullScreen2();
    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values, e.g. 3dp
        // at density 1.5 gives 4.5 + 0.5 = 5px rather than 4.
        return (int) (dp * density + 0.5f);
    }

    public static float getDensity(Context context) {
        // A null context falls back to density 1, so callers then treat dp as px.
        if (context == null)
            return 1f;
        return context.getResources().getDisplayMetrics().density;
    }

    //获取本地DeviceId
    public static String getDeviceId(Context context) {
        // An empty stored value means no ID yet. A random UUID is then created and saved, so later
        // calls return the same ID until the preferences are cleared.
        String id = (String) SharedPrefsUtil.getValue(context, "device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SharedPrefsUtil.putValue(context, "device_id", id);
        }
        return id;
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // Null-safe: returns false for a null intent or context instead of throwing.
        return intent != null && context != null &&
                intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Width goes in first and height in second, both in pixels for the current orientation.
     */
    public static LongPair getScreenSize(Context context) {
        LongPair size = new LongPair();
        size.first = context.getResources().getDisplayMetrics().widthPixels;
        size.second = context.getResources().getDisplayMetrics().heightPixels;
        return size;
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId;
        int height = 0;
        // Looks up the platform's own status bar dimension by name; if it cannot be found, the ID
        // is 0 and the height stays 0.
        resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static String getAppVersionName(Context context) {
        // Returns an empty string when the package lookup fails.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideKeyboardForView(final Context context, final View view) {
        if (context == null || view == null) {
            return;
        }
        // A view that is not attached has no window token. The keyboard is then hidden through the
        // current activity's root view, 50ms later so that the window can settle; without a
        // current activity, nothing happens.
        if (view.getWindowToken() == null) {
            Activity currentActivity = ApplicationDelegate.getCurrentActivityStatic();
            if (currentActivity != null) {
                final View rootView = currentActivity.getWindow().getDecorView().getRootView();
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    }
                }, 50);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isExternalStorageUsable(Context curContext) {
        PackageManager packageManager = curContext.getPackageManager();
        // If the system download provider is disabled in any of the three ways, storage is
        // reported unusable even when media is mounted.
        int status = packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
        if ((status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ||
                (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) ||
                (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
            return false;
        }
        String state = Environment.getExternalStorageState();

        // Only a fully mounted, writable state counts as usable; read-only and unmounted states
        // return false.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 启动打开ZoomUs的URL
     *
     * @param context
     * @param url
     * @param join true时通过Zoom的JoinByURLActivity打开, false时按普通URL打开
     */
    public static void launchZoomUrl(Context context, String url, boolean join) {
        // The bare scheme intent only probes whether some installed app handles that scheme; it is
        // never started.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("zoomus://"));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            Log.d(logTag, "launchZoomUrl: app installed, isJoin={}", join);
            if (join) {
                // The explicit component still goes through the canResolveIntent check in
                // openUriWithComponent, so a missing class is logged instead of thrown.
                openUriWithComponent(context, Uri.parse(url), "us.zoom.videomeetings", "com.zipow.videobox.JoinByURLActivity");
            } else {
                openUri(context, Uri.parse(url));
            }
        } else {
            // With no handler for the scheme, the URL is opened as a normal link, for example in a
            // browser.
            openUri(context, Uri.parse(url));
        }
    }

    public static int dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static void playVideo(Context context, String url) {
        openUrlCheckingMov(context, url);
    }

    public static void handleInputLongClick(Context context, EditText input) {
        // Focus is requested first, because showSoftInput only works on a view that holds input
        // focus.
        input.requestFocus();
        showKeyboard(context, input);
    }
}
