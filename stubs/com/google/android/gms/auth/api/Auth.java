// Stand-in for Google Play services auth's Auth (com.google.android.gms:play-services-auth), which the build does not
// have. Only the credentials options the credentials client sends to the service are here.
package com.google.android.gms.auth.api;

import android.os.Bundle;

public final class Auth {

    private Auth() {
    }

    public static class AuthCredentialsOptions {
        private final boolean forceEnableSaveDialog;
        private final String logSessionId;

        public AuthCredentialsOptions(boolean forceEnableSaveDialog, String logSessionId) {
            this.forceEnableSaveDialog = forceEnableSaveDialog;
            this.logSessionId = logSessionId;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("consumer_package", null);
            bundle.putBoolean("force_save_dialog", forceEnableSaveDialog);
            bundle.putString("log_session_id", logSessionId);
            return bundle;
        }
    }
}
