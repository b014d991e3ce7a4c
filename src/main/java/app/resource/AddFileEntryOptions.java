/*
 * Holds feature switches for file, meeting and sharing actions, each starting true, along with an
 * allowed-type list and a maximum file size; enableComment is the only switch with a setter here.
 * getMaxFileSize combines the stored limit with the client-wide body-size cap from UserCapUtil and
 * logs both values on every call.
 */
package app.resource;

import com.belrazo.util.Log;

import java.util.List;

import app.util4.UserCapUtil;

public class AddFileEntryOptions {
    private boolean enableAudit = true;
    private boolean enableComment = true;
    private boolean enableCamera = true;
    private boolean enableShare = true;
    private boolean enableDelete = true;
    private boolean enableRename = true;
    private boolean enableDownload = true;
    private boolean enableUpload = true;
    private boolean annotationEnabled = true;
    private boolean meetUnmuteAllowed = true;
    /**
     * These "disabled" flags also start true, so call recording and live streaming begin disabled
     * while every other switch begins enabled.
     */
    private boolean callRecordingDisabled = true;
    private boolean liveStreamDisabled = true;
    private boolean oooSharingEnabled = true;
    private boolean meetInviteAllowed = true;
    private boolean locationSharingAllowed = true;
    private boolean meetVideoAllowed = true;

    /**
     * Returned as stored, with no default list, so it can be null.
     */
    private List<String> allowedTypes;

    private long maxFileSize;

    /**
     * If either value is zero, the stored maxFileSize is returned as is, which means a stored 0
     * gives 0 whatever the cap. Otherwise the smaller value wins: a cap of 10 MB with 20 MB stored
     * gives 10 MB and logs a warning, while a cap of 30 MB with 20 MB stored gives 20 MB.
     */
    public long getMaxFileSize() {
        long maxBodySize = UserCapUtil.getClientMaxBodySize();
        Log.d("AddFileEntryOptions", "getMaxFileSize: maxBodySize={}, mMaxFileSize={}", maxBodySize, maxFileSize);
        if (maxBodySize == 0 || maxFileSize == 0) {
            return maxFileSize;
        }
        if (maxBodySize < maxFileSize) {
            Log.w("AddFileEntryOptions", "getMaxFileSize: max upload file size configuration from org admin is less than sdk configuration, sdk configuration will be deprecated");
        }
        return Math.min(maxBodySize, maxFileSize);
    }

    public List<String> getAllowedTypes() {
        return allowedTypes;
    }

    public boolean isEnableCamera() {
        return enableCamera;
    }

    public boolean isEnableShare() {
        return enableShare;
    }

    public boolean isEnableDelete() {
        return enableDelete;
    }

    public boolean isEnableRename() {
        return enableRename;
    }

    public boolean isEnableAudit() {
        return enableAudit;
    }

    public boolean isEnableComment() {
        return enableComment;
    }

    public boolean isEnableDownload() {
        return enableDownload;
    }

    public boolean isEnableUpload() {
        return enableUpload;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public boolean isMeetUnmuteAllowed() {
        return meetUnmuteAllowed;
    }

    public boolean isCallRecordingDisabled() {
        return callRecordingDisabled;
    }

    public boolean isLiveStreamDisabled() {
        return liveStreamDisabled;
    }

    public boolean isOooSharingEnabled() {
        return oooSharingEnabled;
    }

    public boolean isMeetInviteAllowed() {
        return meetInviteAllowed;
    }

    public boolean isLocationSharingAllowed() {
        return locationSharingAllowed;
    }

    public boolean isMeetVideoAllowed() {
        return meetVideoAllowed;
    }

    public void setEnableComment(boolean enableComment) {
        this.enableComment = enableComment;
    }
}
