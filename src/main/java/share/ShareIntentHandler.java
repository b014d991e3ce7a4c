/*
 * Turns an incoming ACTION_SEND or ACTION_SEND_MULTIPLE intent into content the app can attach,
 * then opens the BinderPickerFragment screen for a result. Streams, URLs and text written to cache
 * files are stored as pending URIs on ApplicationDelegate before the picker starts. Non-empty
 * plain text goes to the picker in a bundle instead. Shares that cannot be handled show an alert
 * that finishes the calling activity.
 */
package share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.res.StringRes;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles share intent
 */
public class ShareIntentHandler {

    private static final String TAG = "i";

    /**
     * Wraps a single EXTRA_STREAM in a one-element list; returns false and stores nothing when the
     * extra is absent.
     */
    private static boolean handleSingleStream(Intent intent) {
        boolean handled = false;
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            handled = true;

            List<Uri> uris = new ArrayList<>(1);
            uris.add(uri);
            ApplicationDelegate.getInstance().setPendingUris(uris);
        }
        return handled;
    }

    /**
     * Prefers a list in EXTRA_STREAM and falls back to a single Uri, so an ACTION_SEND in either
     * form is accepted.
     */
    private static boolean handleStreams(Intent intent) {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            ApplicationDelegate.getInstance().setPendingUris(uris);
            return true;
        } else {
            return handleSingleStream(intent);
        }
    }

    /**
     * Reads the list form only, with no single-Uri fallback.
     */
    private static boolean handleMultipleStreams(Intent intent) {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            ApplicationDelegate.getInstance().setPendingUris(uris);
        }
        return uris != null;
    }

    /*
     * Saves the text as a file and attach it.
     */
    private static boolean handleTextAsFile(Context context, Intent intent, String subfix) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        boolean handled = false;
        // Text that matches a web URL as a whole is stored as its parsed Uri rather than written
        // to a file.
        if (sharedText != null && Patterns.WEB_URL.matcher(sharedText).matches()) { // for url
            ApplicationDelegate.getInstance().setPendingUris(Arrays.asList(Uri.parse(sharedText)));
            handled = true;
        } else if (!TextUtils.isEmpty(sharedText)) {
            List<Uri> uriList = new ArrayList<>(1);
            try {
                File filesDir = context.getCacheDir();
                // createTempFile builds the name from share, generated characters and the suffix
                // (such as .html), inside the cache directory.
                File file = File.createTempFile("share", subfix, filesDir);
                FileUtilsCompat.write(file, sharedText, "UTF-8");
                Uri uri = Uri.fromFile(file);
                uriList.add(uri);
            } catch (IOException e) {
                Log.e(TAG, "Error when save text file.", e);
            }
            if (!uriList.isEmpty()) {
                ApplicationDelegate.getInstance().setPendingUris(uriList);
                handled = true;
            }
        } else {
            // Empty or missing text falls back to the stream extras.
            handled = handleStreams(intent);
        }
        return handled;
    }

    /**
     * requestCode is passed through to the picker activity. A null MIME type starts nothing and
     * shows no dialog.
     */
    public static void handleIntent(Activity activity, int requestCode, Intent intent) {
        Log.d(TAG, "Share intent: " + intent);
        if (!isShareIntent(intent)) {
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // It could be sharing text, url or media stream (one item)
            if ("text/plain".equals(type)) { // For text share
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(sharedText)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_open_in_share_text", sharedText);
                    UiUtils.startStackActivityForResultWithFlag(activity, requestCode, Navigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(), bundle, true);
                } else { // for stream data(shared as a text)
                    if (handleStreams(intent)) {
                        UiUtils.startStackActivityForResultWithFlag(activity, requestCode, Navigator.getActivityClass(8),
                                BinderPickerFragment.class.getName(), null, true);
                    }
                }
            } else if ("text/html".equals(type)) {
                if (handleTextAsFile(activity, intent, ".html")) { // handle text as file with ext .html
                    UiUtils.startStackActivityForResultWithFlag(activity, requestCode, Navigator.getActivityClass(8),
                            BinderPickerFragment.class.getName(), null, true);
                }
            } else if (MeetFeatureConfig.canAddFile() && handleStreams(intent)) {
                // handle media stream
                UiUtils.startStackActivityForResultWithFlag(activity, requestCode, Navigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(), null, true);
            } else {
                // Reached for other types when files may not be added or no stream was found.
                // canAddFile is checked first, so no URIs are stored when it is false.
                showUnsupportedDialog(activity);
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // multiple media streams in EXTRA_STREAM
            if (MeetFeatureConfig.canAddFile() && handleMultipleStreams(intent)) {
                UiUtils.startStackActivityForResultWithFlag(activity, requestCode, Navigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(), null, true);
            } else {
                showUnsupportedDialog(activity);
            }
        }
    }

    /**
     * The alert uses the application context, and the passed activity is finished once the alert
     * is acknowledged.
     */
    private static void showUnsupportedDialog(Activity activity) {
        MXAlertDialog.showTitledAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringResource(StringRes.UNSUPPORTED_SHARE_TITLE),
                ApplicationDelegate.getStringResource(StringRes.UNSUPPORTED_SHARE_MESSAGE),
                StringRes.OK, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDone() {
                        activity.finish();
                    }
                });
    }

    /**
     * Null intents and any other action are ignored.
     */
    private static boolean isShareIntent(Intent intent) {
        return (intent != null) &&
                (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
    }
}
