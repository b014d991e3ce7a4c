package app.model;

import java.util.UUID;

import api.json.JsonResponse;
import session.ResponseHandler;
import util.StringUtils;

public class MessageEntity extends BinderEntity {
    private BinderMember actor;
    private BinderPage page;

    private String mediaPath;
    private long createdTime;
    private long updatedTime;
    private boolean hasMedia;
    private long mediaDuration;
    private String urlPreview;
    /**
     * In online mode, the getters read the properties every time and overwrite the fields; the
     * setters throw. In offline mode, the fields are the only source.
     */
    private boolean offline = false;

    public MessageEntity() {
        this(false);
    }

    public MessageEntity(boolean offline) {
        super();
        this.offline = offline;
    }

    public String getCustomInfo() {
        return getString("custom_info");
    }

    public String getPin() {
        return getString("pin");
    }

    public String getRichText() {
        return getString("rich_text");
    }

    public String getText() {
        return getString("text");
    }

    public String getUrlPreview() {
        return getString("url_preview");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isModified() {
        return getBoolean("is_modified");
    }

    public void uploadMedia(AssigneeListener listener) {
        if (StringUtils.isEmpty(mediaPath)) {
            // Only the first call sets a media path; later calls do nothing while a path exists.
            // If the response completes with an error, the path is cleared so the upload can be
            // retried.
            mediaPath = UUID.randomUUID().toString();
            updateProperty("media_path", mediaPath, new ResponseHandler("media_path", listener) {
                @Override
                public void onError(JsonResponse response, String id) {
                    super.onError(response, id);
                    if (response.isCompleted()) {
                        MessageEntity.this.mediaPath = null;
                    }
                }
            });
        }
    }

    public BinderMember getActor() {
        String actorId = getString("actor");
        if (StringUtils.isNotEmpty(actorId)) {
            // The cached member is reused only while the actor id is unchanged. An empty id yields
            // a fresh, blank member on every call.
            if (actor == null || !StringUtils.isEqual(actor.getId(), actorId)) {
                actor = new BinderMember();
                actor.setId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            actor = new BinderMember();
        }
        return actor;
    }

    // Rounded up to whole seconds.
    public long getMediaDuration() {
        if (!offline) {
            mediaDuration = getLong("media_duration");
        }
        // Rounds milliseconds up to a whole second; for example, 1001 becomes 2000 and 1000 stays
        // 1000. In offline mode, the rounded value is written back into the field.
        mediaDuration = (long) (Math.ceil((double)mediaDuration / 1000.0) * 1000.0);
        return mediaDuration;
    }

    public BinderPage getPage() {
        String pageId = getString("page");
        if (StringUtils.isNotEmpty(pageId)) {
            if (page == null || !StringUtils.isEqual(page.getId(), pageId)) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            page = new BinderPage();
        }
        return page;
    }

    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = getLong("updated_time");
        }
        return updatedTime;
    }

    public boolean isHasMedia() {
        if (!offline) {
            hasMedia = getBoolean("has_media");
        }
        return hasMedia;
    }

    public void setCreatedTime(long createdTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.createdTime = createdTime;
    }

    public void setHasMedia(boolean hasMedia) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.hasMedia = hasMedia;
    }

    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    public void setModified(boolean modified) {
        setOffline(modified);
    }

    public void setUrlPreview(String urlPreview) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.urlPreview = urlPreview;
    }

    public void setUpdatedTime(long updatedTime) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.updatedTime = updatedTime;
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    public boolean isAudio() {
        return isHasMedia() && getMediaDuration() > 0;
    }
}
