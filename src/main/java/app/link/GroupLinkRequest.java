package app.link;

import android.net.Uri;

import app.model.OrgConfig;

import app.meet3.ResultListener;

import app.sync.SessionManager;

/**
 * Base for a group link. Subclasses decide availability and what to do once the group is resolved;
 * canRetry stays false unless a subclass overrides it.
 */
public abstract class GroupLinkRequest {
    protected final Uri mUri;

    public interface LinkCallback {
        void onStarted();

        void onConfirmed();

        void onCancelled();

        void onDismissed();

        void onFailed();

        void onResult(String action, String extra);
    }

    public GroupLinkRequest(Uri uri) {
        this.mUri = uri;
    }

    /**
     * Determines if the link is available.
     *
     * @return Boolean
     */
    public abstract boolean isAvailable();

    /**
     * Whether the link can be retried. Returns false by default.
     */
    public boolean canRetry() {
        return false;
    }

    /**
     * Handles the resolved group.
     */
    public abstract void onGroupResolved(OrgConfig group);

    /**
     * Resolves the group from link and checks its validity.
     *
     * @param uri      Link URI.
     * @param listener The listener.
     */
    public static void resolveGroup(Uri uri, ResultListener<OrgConfig> listener) {
        // Resolution is keyed by the link's host, so a link without a host resolves nothing
        // useful; any lookup error is reported to the caller as -1 "invalid group", and the
        // original code and message are dropped.
        SessionManager.getInstance().getMessageCache().fetchOrgByDomain(uri.getHost(), new
                ResultListener<OrgConfig>() {
                    @Override
                    public void onSuccess(OrgConfig config) {
                        int state = config.getSubscriptionStatus();
                        // Only subscription states 100 and 0 count as valid; every other state is
                        // reported as -1 "invalid group" instead of passing the config on.
                        if (state != 100 && state != 0) {
                            listener.onError2(-1, "invalid group");
                        } else {
                            listener.onSuccess(config);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        listener.onError2(-1, "invalid group");
                    }
                });
    }
}
