/*
 * Represents a stored resource, exposing its properties through BinderEntity getters and wrapping
 * referenced ids (resource, resource_file, linked and attached resources) as entity objects bound
 * to the same objectId. Path updates generate a random UUID locally, keep it in contentPath and
 * push it with updateProperty. The error handler clears the field once a completed response
 * reports an error, so a later call can send again. Display and full names combine the resource
 * file's name with the stored name property.
 */
package app.model;

import java.util.UUID;

import api.json.JsonResponse;
import app.util2.StringUtil;
import app.util.FileNameUtils;
import session.ResponseHandler;
import util.StringUtils;

public class Resource extends BinderEntity {

    private UserProfile resource;
    private BinderFile resourceFile;
    private String contentPath;

    /**
     * Does nothing while contentPath is non-empty. The path is assigned before the request is
     * posted, so a second call made while the first is still in flight sends no duplicate update.
     */
    public void updateContentPath(final AssigneeListener listener) {
        if (StringUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.updateProperty("content_path", contentPath, new ResponseHandler("content_path", listener) {
                @Override
                public void onError(final JsonResponse response, String errMsg) {
                    super.onError(response, errMsg);
                    // Only a completed error response resets contentPath; otherwise the generated
                    // value stays and later calls skip the update.
                    if (response.isCompleted()) {
                        contentPath = null;
                    }
                }
            });
        }
    }

    /**
     * Same guard and error handling as updateContentPath, but the generated value is written to
     * the resource_with_annotation_path property.
     */
    public void updateAnnotationPath(final AssigneeListener listener) {
        if (StringUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.updateProperty("resource_with_annotation_path", contentPath, new ResponseHandler("resource_with_annotation_path", listener) {
                @Override
                public void onError(final JsonResponse response, String errMsg) {
                    super.onError(response, errMsg);
                    if (response.isCompleted()) {
                        contentPath = null;
                    }
                }
            });
        }
    }

    /**
     * Reuses the cached UserProfile while its id still matches the resource property and rebuilds
     * it when the id changes. An empty id clears the cache and returns null.
     */
    public UserProfile getResource() {
        String resourceId = super.getString("resource");
        if (!StringUtils.isEmpty(resourceId)) {
            if (resource == null || !StringUtils.equals(resource.getId(), resourceId)) {
                resource = new UserProfile(objectId, resourceId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Same caching rule as getResource; a rebuilt BinderFile gets only its id and this resource's
     * objectId.
     */
    public BinderFile getResourceFile() {
        String fileId = super.getString("resource_file");
        if (!StringUtils.isEmpty(fileId)) {
            if (resourceFile == null || !StringUtils.equals(resourceFile.getId(), fileId)) {
                resourceFile = new BinderFile();
                resourceFile.setId(fileId);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }
        return resourceFile;
    }

    /**
     * Builds a new Resource on every call, or returns null when the property is empty.
     */
    public Resource getAttachedMeetChatResource() {
        String id = getString("attached_meet_chat_resource");
        Resource resource = null;
        if (!StringUtil.isEmpty(id)) {
            resource = new Resource();
            resource.setId(String.valueOf(id));
            resource.setObjectId(getObjectId());
        }
        return resource;
    }

    /**
     * Uses the resource file's name whenever a resource_file id is present, otherwise the name
     * property. The second getResourceFile call returns the instance cached by the first.
     */
    public String getDisplayName() {
        String displayName = null;
        if (getResourceFile() != null) {
            displayName = getResourceFile().getName();
        } else {
            displayName = super.getString("name");
        }
        return displayName;
    }

    /**
     * Adds an extension taken from the name property only when the display name yields none. For
     * example, if getExtension gives empty for "report" and "pdf" for the name, the result is
     * "report.pdf". If the display name already has an extension, or the name has none, the
     * display name is returned unchanged.
     */
    public String getFullName() {
        String displayName = getDisplayName();
        Object extension = FileNameUtils.getExtension(displayName);
        if (StringUtils.isEmpty((String) extension)) {
            String name = getName();
            extension = FileNameUtils.getExtension(name);
            if (StringUtils.isNotEmpty((String) extension)) {
                displayName = String.format("%s.%s", new Object[]{displayName, extension});
            }
        }
        return displayName;
    }

    public long getContentLength() {
        return super.getLong("content_length");
    }

    public String getContentType() {
        return super.getString("content_type");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getContentPath() {
        return super.getString("content_path");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public int getFileType() {
        return getInt("file_type");
    }

    public String getSenderName() {
        return getString("sender_name");
    }

    /**
     * Like getAttachedMeetChatResource, returns a new wrapper on each call, or null for an empty
     * id.
     */
    public Resource getLinkedResource() {
        String id = getString("linked_resource");
        if (StringUtils.isEmpty(id)) return null;
        Resource linked = new Resource();
        linked.setId(id);
        linked.setObjectId(objectId);
        return linked;
    }
}
