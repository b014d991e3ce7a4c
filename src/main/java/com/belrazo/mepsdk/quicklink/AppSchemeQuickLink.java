/*
 * Opens a quick link's URL in whichever installed app claims it, through an Android VIEW intent,
 * but only when the link's platform list names "android". The result callback is not used, so
 * callers can pass null.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.actions.ActionLink;
import app.kit.ApplicationDelegate;
import app.ui.listener.ResultCallback;

import com.belrazo.util.Log;

import java.util.List;

public class AppSchemeQuickLink implements QuickLinkGenerator {

    private void showAppScheme(ActionLink actionLink) {
        String realUrl = actionLink.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + realUrl);
        if (!TextUtils.isEmpty(realUrl)) {
            Uri uri = Uri.parse(realUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // CATEGORY_BROWSABLE limits matches to activities that declare they can be opened from
            // a link.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ApplicationDelegate.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void generateLink(ActionLink actionLink, ResultCallback<String> resultListener) {
        if (actionLink != null) {
            List<String> platformList = actionLink.getPlatform();
            Log.d("QuickLink", "generateLink: platform=" + platformList);
            // A null platform list, or one without "android", does nothing.
            if (platformList != null && platformList.contains("android")) {
                showAppScheme(actionLink);
            }
        }
    }
}
