/*
 * Value object for one split-install session snapshot: id, status, error code, byte counts, module
 * and language lists, a resolution PendingIntent and split file intents. equals and hashCode cover
 * all nine fields, and equals reads the other object only through Record getters, so any Record
 * with matching values compares equal from this side. The two lists, the intent and the split file
 * intents may be null and are compared null-safely.
 */
package app.splitinstall;

import android.app.PendingIntent;

import java.util.List;

final class SplitInstallSessionStateImpl extends Record {
    private final long bytesDownloaded;
    private final int errorCode;
    private final List languagesNullable;
    private final List moduleNamesNullable;
    private final PendingIntent resolutionIntent;
    private final int sessionId;
    private final List splitFileIntents;
    private final int status;
    private final long totalBytesToDownload;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Record) {
            Record record = (Record) obj;
            // The five primitive fields are compared first, before any list or intent comparison.
            if (this.sessionId == record.getSessionId() && this.status == record.getStatus() && this.errorCode == record.getErrorCode() && this.bytesDownloaded == record.getBytesDownloaded() && this.totalBytesToDownload == record.getTotalBytesToDownload()) {
                List modules = this.moduleNamesNullable;
                // Null matches only null; otherwise List.equals compares elements in order, so [a,
                // b] differs from [b, a].
                if (modules == null ? record.getModuleNamesNullable() == null : modules.equals(record.getModuleNamesNullable())) {
                    List languages = this.languagesNullable;
                    if (languages == null ? record.getLanguagesNullable() == null : languages.equals(record.getLanguagesNullable())) {
                        PendingIntent pendingIntent = this.resolutionIntent;
                        if (pendingIntent == null ? record.getResolutionIntent() == null : pendingIntent.equals(record.getResolutionIntent())) {
                            List intents = this.splitFileIntents;
                            // The last field decides: null matches only a null list, and any
                            // mismatch falls through to false.
                            if (intents == null) {
                                if (record.getSplitFileIntents() == null) {
                                    return true;
                                }
                            } else if (intents.equals(record.getSplitFileIntents())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Starts from sessionId XOR 1000003, then for each field multiplies by 1000003 and XORs
        // the field in; products wrap on int overflow, and equal field values give equal hashes.
        int hash = ((((this.sessionId ^ 1000003) * 1000003) ^ this.status) * 1000003) ^ this.errorCode;
        long downloaded = this.bytesDownloaded;
        long total = this.totalBytesToDownload;
        List modules = this.moduleNamesNullable;
        // Each long is folded to an int as (int)(v ^ v >>> 32); for v = 4294967301 (2^32 + 5) this
        // gives 4.
        int hashWithModules = ((((((hash * 1000003) ^ ((int) (downloaded ^ (downloaded >>> 32)))) * 1000003) ^ ((int) (total ^ (total >>> 32)))) * 1000003) ^ (modules == null ? 0 : modules.hashCode())) * 1000003;
        List languages = this.languagesNullable;
        // A null list, intent or split file list contributes 0 to the hash.
        int hashWithLanguages = (hashWithModules ^ (languages == null ? 0 : languages.hashCode())) * 1000003;
        PendingIntent pendingIntent = this.resolutionIntent;
        int hashWithIntent = (hashWithLanguages ^ (pendingIntent == null ? 0 : pendingIntent.hashCode())) * 1000003;
        List intents = this.splitFileIntents;
        return hashWithIntent ^ (intents != null ? intents.hashCode() : 0);
    }

    /**
     * The lists and the intent are stored as given, so a caller that later changes a list also
     * changes this object's equality and hash.
     */
    SplitInstallSessionStateImpl(int sessionId, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, List moduleNamesNullable, List languagesNullable, PendingIntent resolutionIntent, List splitFileIntents) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.moduleNamesNullable = moduleNamesNullable;
        this.languagesNullable = languagesNullable;
        this.resolutionIntent = resolutionIntent;
        this.splitFileIntents = splitFileIntents;
    }

    @Override // app.splitinstall.Record
    public final long getBytesDownloaded() {
        return this.bytesDownloaded;
    }

    @Override // app.splitinstall.Record
    public final int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Though deprecated, the resolution intent still takes part in equals, hashCode and toString.
     */
    @Override // app.splitinstall.Record
    @Deprecated
    public final PendingIntent getResolutionIntent() {
        return this.resolutionIntent;
    }

    @Override // app.splitinstall.Record
    public final int getSessionId() {
        return this.sessionId;
    }

    @Override // app.splitinstall.Record
    public final int getStatus() {
        return this.status;
    }

    @Override // app.splitinstall.Record
    public final long getTotalBytesToDownload() {
        return this.totalBytesToDownload;
    }

    /**
     * Package-private getters expose the nullable fields to equals and to other classes in this
     * package.
     */
    @Override // app.splitinstall.Record
    final List getLanguagesNullable() {
        return this.languagesNullable;
    }

    @Override // app.splitinstall.Record
    final List getModuleNamesNullable() {
        return this.moduleNamesNullable;
    }

    @Override // app.splitinstall.Record
    final List getSplitFileIntents() {
        return this.splitFileIntents;
    }

    @Override
    public final String toString() {
        // Example: SplitInstallSessionState{sessionId=3, status=2, errorCode=0, bytesDownloaded=0,
        // ...}, with null fields printed as "null".
        return "SplitInstallSessionState{sessionId=" + this.sessionId + ", status=" + this.status + ", errorCode=" + this.errorCode + ", bytesDownloaded=" + this.bytesDownloaded + ", totalBytesToDownload=" + this.totalBytesToDownload + ", moduleNamesNullable=" + this.moduleNamesNullable + ", languagesNullable=" + this.languagesNullable + ", resolutionIntent=" + this.resolutionIntent + ", splitFileIntents=" + this.splitFileIntents + "}";
    }
}
