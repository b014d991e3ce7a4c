/*
 * Builds and starts the intent for the activity Navigator returns for 23, carrying login details
 * as extras. createLoginIntent is the single builder. It adds text and object extras only when
 * they are non-empty or non-null, so the receiver sees them as absent, while both boolean flags
 * are always written. Each launch method fixes some arguments, adds its own extras or data, and
 * starts the intent from the given context. createDefaultIntent returns the bare intent without
 * starting it.
 */
package app.util5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.link.PendingTask;

import com.belrazo.binder.ui.common.Navigator;

import app.model.OrgInfo;
import app.model.SsoOption;

public class LoginNavigator {
    public static Intent createLoginIntent(Context context, String domain, OrgInfo orgConfig, String email, String phoneNumber, PendingTask pendingTask, boolean popUpBioMetric, boolean showInputDomainPage) {
        final Intent intent = new Intent(context, Navigator.getActivityClass(23));
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (orgConfig != null) {
            // The OrgInfo is stored under org; launchWithSso also stores its org id separately
            // under org_id.
            intent.putExtra("org", orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            intent.putExtra("phone", phoneNumber);
        }
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        intent.putExtra("pop_up_biometric_prompt", popUpBioMetric);
        intent.putExtra("show_input_domain_page", showInputDomainPage);
        return intent;
    }

    public static void launchWithUri(Context context, Uri uri) {
        // All optional extras are left out and both flags are false; the URI, if any, becomes the
        // intent data.
        final Intent intent = createLoginIntent(context, null, null, null, null, null, false, false);
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    public static void launchWithAccount(Context context, String domain, OrgInfo orgConfig, String email, String phoneNumber, PendingTask pendingTask, boolean popUpBioMetric) {
        // Same as launchWithOptions with showInputDomainPage forced to false.
        final Intent intent = createLoginIntent(context, domain, orgConfig, email, phoneNumber, pendingTask, popUpBioMetric, false);
        context.startActivity(intent);
    }

    public static void launchWithOptions(Context context, String domain, OrgInfo orgConfig, String email, String phoneNumber, PendingTask pendingTask, boolean popUpBioMetric, boolean showInputDomainPage) {
         final Intent intent = createLoginIntent(context, domain, orgConfig, email, phoneNumber, pendingTask, popUpBioMetric, showInputDomainPage);
        context.startActivity(intent);
    }

    public static void launchWithSso(Context context, String domain, OrgInfo orgConfig, PendingTask pendingTask, SsoOption ssoOption) {
        // Email and phone are never passed for SSO; the SSO option and org id are added only when
        // present.
        final Intent intent = createLoginIntent(context, domain, orgConfig, null, null, pendingTask, false, false);
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        if (orgConfig != null) {
            intent.putExtra("org_id", orgConfig.getOrgId());
        }
        context.startActivity(intent);
    }

    public static void launchWithTask(Context context, String domain, OrgInfo orgConfig, PendingTask pendingTask, boolean popUpBioMetric) {
        // Like launchWithAccount but without email and phone.
        final Intent intent = createLoginIntent(context, domain, orgConfig, null, null, pendingTask, popUpBioMetric, false);
        context.startActivity(intent);
    }

    public static Intent createDefaultIntent(Context context) {
        return createLoginIntent(context, null, null, null, null, null, false, false);
    }
}
