package app.splitinstall;

import android.app.PendingIntent;

import java.util.List;

/**
 * The state of one install session as listeners receive it: its id and status, the error code,
 * the download progress and the modules and languages it installs.
 */
public abstract class Record {
    /**
     * The same state as one the Play feature-delivery library reports.
     */
    public static Record create(com.google.android.play.core.splitinstall.SplitInstallSessionState state) {
        return new SplitInstallSessionStateImpl(state.sessionId(), state.status(), state.errorCode(), state.bytesDownloaded(), state.totalBytesToDownload(), state.moduleNames(), state.languages(), state.resolutionIntent(), null);
    }

    public abstract int getSessionId();

    public abstract int getStatus();

    public abstract int getErrorCode();

    public abstract long getBytesDownloaded();

    public abstract long getTotalBytesToDownload();

    @Deprecated
    public abstract PendingIntent getResolutionIntent();

    abstract List getModuleNamesNullable();

    abstract List getLanguagesNullable();

    abstract List getSplitFileIntents();
}
