package contact;

import android.content.Context;

import com.talmelor.pestdaily.R;

/** The build's contact-us setting: empty for none, "true" for the in-app page, else a web address. */
public class ContactUsConfig {

    public static String getContactUsUrl(Context context) {
        return context == null ? null : context.getString(R.string.contact_us_url);
    }
}
