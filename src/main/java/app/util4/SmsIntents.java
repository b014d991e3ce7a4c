/*
 * Opens an SMS composer with prefilled text. It addresses a number when one is given; otherwise it
 * shares the text as plain text, aimed at the default SMS app.
 */
package app.util4;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import app.kit.ApplicationDelegate;

public class SmsIntents {

    /**
     * With a number, builds an smsto: URI with the number appended and puts the text in sms_body.
     * Without one, ACTION_SEND targets the default SMS package when it is known, else any text
     * handler. NEW_TASK lets a non-activity context start it.
     */
    public static void startSmsIntent(Context context, String text, String phoneNumber) {
        Intent intent;

        if (!TextUtils.isEmpty(phoneNumber)) {
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", text);
        } else {
            final String packageName = Telephony.Sms.getDefaultSmsPackage(ApplicationDelegate.getContext());

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (packageName != null) {
                intent.setPackage(packageName);
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendText(Context context, String text) {
        startSmsIntent(context, text, null);
    }

}
