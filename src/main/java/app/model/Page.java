package app.model;

import android.text.TextUtils;
import api.json.JsonResponse;
import app.util2.StringUtil;
import util.StringUtils;
import session.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Page entity which provides
 * all the Page attributes.
 */

public class Page extends BinderEntity {

    /**
     * The path fields below are set locally by the ensure methods and differ from the stored
     * properties that the getters read.
     */
    private String backgroundPath;
    private String originalImagePath;
    private String thumbnailPath;
    private String vectorPath;
    /**
     * Cached on the first call and never refreshed, so later changes to "page_type" are not seen
     * by this instance.
     */
    private Integer pageType = null;
    private  GroupMembership creator;
    private String card;

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    public boolean hasOriginalImage() { return super.getBoolean("has_original_image"); }

    public boolean hasCard(){
        // True when the local card field or the stored "card" property is non-empty.
        return !StringUtil.isEmpty(this.getCard());
    }

    public boolean hasOriginalImageFile() {
        return super.getBoolean("original_image_exist");
    }

    /**
     * Whether the page has elements.
     *
     * @return boolean
     */
    public boolean hasElements() {
        return this.getElementsCount() > 0;
    }

    /**
     * Is the page a server page
     *
     * @return boolean
     */
    public boolean isServerPage(){
        return super.getBoolean("is_server_page");
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getBinderId() {
        return super.getString("binder_id");
    }

    public Board getChatId() {
        return toReference();
    }

    /**
     * Gets this attribute.
     *
     * @return long
     */

    public long getBackground() {
        return super.getLong("background");
    }

    public String getBackgroundPath() {
        return super.getString("background_path");
    }

    /**
     * Gets the number of comments.
     *
     * @return int
     */
    public int getCommentsCount() {
        return (int) super.getLong("comments_count");
    }

    /**
     * Gets the number of position comments.
     *
     * @return int
     */
    public int getPositionCommentsCount() {
        return (int) super.getLong("position_comments_count");
    }

    /**
     * Gets the creation timestamp.
     *
     * @return long
     */
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    /**
     * Gets the updated time.
     *
     * @return long
     */
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getName() {
        return super.getString("name");
    }

    /**
     * Gets this attribute.
     *
     * @return int
     */
    public int getElementsCount() {
        // Narrowing from long; counts above Integer.MAX_VALUE wrap around.
        return (int)super.getLong("elements_count");
    }

    /**
     * Gets the width of a page.
     *
     * @return long
     */

    public long getWidth() {
        return super.getLong("width");
    }

    public int getEditorType() {
        return super.getInt("editor_type");
    }

    public int getFirstPage() {
        return super.getInt("first_page");
    }

    public int getPromptState() {
        return super.getInt("prompt_state");
    }

    /**
     * Gets the height of a page.
     *
     * @return long
     */

    public long getHeight() {
        return super.getLong("height");
    }

    /**
     * Gets the thumbnail of a page.
     *
     * @return long
     */

    public long getThumbnail() {
        return super.getLong("thumbnail");
    }

    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getDescription() {
        return super.getString("description");
    }

    /**
     *
     * Gets this attribute.
     * @return String
     */
    public String getOriginalResourceName() {
       return super.getString("original_resource_name");
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getVectorUrl() {
        return super.getString("vector_url");
    }

    /**
     * Gets this attribute.
     *
     * @return long
     */

    public long getVector() {
        return super.getLong("vector");
    }

    /**
     * Gets this attribute.
     *
     * @return int
     */
    public int getPageType() {
        // Holds the result of the first read even when that value is 0.
        if (pageType == null) {
            pageType = super.getInt("page_type");
        }

        return pageType;
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getPageTypeString() {
        return super.getString("page_type_string");
    }

    /**
     *
     * Gets the tags of the page
     *
     * @return map<String, String>
     */
    public Map<String, String> getPageTags() {
        // Returns an empty map when "page_tags" is empty or invalid JSON. Non-string values are
        // converted to text by JSONObject.getString.
        Map<String, String> map = new HashMap<>();
        String json = super.getString("page_tags");
        if (!StringUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonObject.getString(key);
                        map.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public String getVectorResourceName() {
        return  super.getString("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getString("vector_path");
    }

    /**
     * Gets this attribute.
     *
     * @return long
     */

    public long getRotate() {
        return super.getLong("rotate");
    }

    /**
     * Gets this attribute.
     *
     * @return long
     */

    public long getSequence() {
        return super.getLong("sequence");
    }

    /**
     * Gets this attribute.
     *
     * @return String
     */

    public String getUrl() {
        return super.getString("url");
    }

    /**
     * Gets this attribute.
     *
     * @return Resource
     */

    public Resource getOriginalResource() {
        // Returns null when there is no "original_resource" id.
        String ref = super.getString("original_resource");
        if (StringUtils.isNotEmpty(ref)) {
            Resource res = new Resource();
            res.setId(ref);
            res.setObjectId(objectId);
            return res;
        } else {
            return null;
        }
    }

    /**
     * Gets the creator of page
     *
     * @return `GroupMembership`
     */
    public GroupMembership getCreator() {
        // Reuses the cached creator while its id matches. It is cleared to null when "creator" is
        // empty.
        String clientUuid = super.getString("creator");
        if (StringUtils.isEmpty(clientUuid)) {
            this.creator = null;
        } else {
            if (this.creator == null || !StringUtils.isEqual(creator.getId(), clientUuid)) {
                this.creator = new GroupMembership(objectId, clientUuid);
            }
        }
        return this.creator;
    }

    /**
     * Retrieve the Ddr list
     *
     * @return List<DdrItem>
     */
    public List<DdrItem> getDdrs(){
        // Returns null, not an empty list, when "ddrs" is empty or fails to parse.
        String result = super.getString("ddrs");
        if(StringUtil.isEmpty(result))
            return null;
        List<DdrItem> ddrItems = null;
        try {
            ddrItems = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(result);
            JSONObject jsonObject = null;
            for(int i=0;i<jsonArray.length();i++){
                jsonObject = jsonArray.optJSONObject(i);
                // An item without "value" throws JSONException, which makes the whole list null. A
                // non-object entry causes a NullPointerException, which is not caught here.
                ddrItems.add(new DdrItem(jsonObject.optString("id"),jsonObject.getString("value")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return ddrItems;
    }

    /**
     * Ensures there exists a background path (create one if necessary) and sends it.
     */
    public void ensureBackgroundPath(final AssigneeListener l) {
        // Generated once per instance. It is reset to null only on a completed error, so a later
        // call can retry with a new UUID.
        if (StringUtils.isEmpty(backgroundPath)) {
            this.backgroundPath = UUID.randomUUID().toString();

            super.updateProperty("background_path", backgroundPath, new ResponseHandler("background_path", l){
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    if (response.isCompleted()) {
                        Page.this.backgroundPath = null;
                    }
                }
            });
        }
    }

    /**
     * Ensures there exists an original image path (create one if necessary) and sends it.
     */
    public void ensureOriginalImagePath(final AssigneeListener l) {
        // Same pattern as ensureBackgroundPath, for "original_image_path".
        if (StringUtils.isEmpty(originalImagePath)) {
            this.originalImagePath = UUID.randomUUID().toString();

            super.updateProperty("original_image_path", originalImagePath, new ResponseHandler("original_image_path", l){
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    if (response.isCompleted()) {
                        Page.this.originalImagePath = null;
                    }
                }
            });
        }
    }


    /**
     * Ensures there exists a thumbnail path (create one if necessary) and sends it.
     */
    public void ensureThumbnailPath(final AssigneeListener l) {
        // Same pattern as ensureBackgroundPath, for "thumbnail_path".
        if (StringUtils.isEmpty(thumbnailPath)) {
            this.thumbnailPath = UUID.randomUUID().toString();

            super.updateProperty("thumbnail_path", thumbnailPath, new ResponseHandler("thumbnail_path", l){
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    if (response.isCompleted()) {
                        Page.this.thumbnailPath = null;
                    }
                }
            });
        }
    }

    /**
     * Ensures there exists a vector path (create one if necessary) and sends it.
     */
    public void ensureVectorPath(final AssigneeListener l) {
        // Same pattern as ensureBackgroundPath, for "vector_path".
        if (StringUtils.isEmpty(vectorPath)) {
            this.vectorPath = UUID.randomUUID().toString();

            super.updateProperty("vector_path", vectorPath, new ResponseHandler("vector_path", l){
                @Override
                public void onError(JsonResponse response, String reqId) {
                    super.onError(response, reqId);
                    if (response.isCompleted()) {
                        Page.this.vectorPath = null;
                    }
                }
            });
        }
    }

    /**
     * Gets the card
     *
     * @return
     */
    public String getCard(){
        // The local field overrides the stored property only when it is non-empty.
        return StringUtil.isEmpty(card) ?
                super.getString("card"):card;
    }


    /**
     * Gets the page file
     *
     * @return `SignDocument`
     */
    public SignDocument getSvgFile() {
        // Uses the same "file" id as getFile but wraps it as a SignDocument.
        String file = super.getString("file");
        if (StringUtils.isNotEmpty(file)) {
            SignDocument f = new SignDocument();
            f.setId(file);
            f.setObjectId(objectId);
            return f;
        } else {
            return null;
        }
    }

    /**
     * Get a page file with BinderFile format
     *
     * @return `BinderFile`
     */
    public BinderFile getFile() {
        String file = super.getString("file");
        if (StringUtils.isNotEmpty(file)) {
            BinderFile f = new BinderFile();
            f.setId(file);
            f.setObjectId(objectId);
            return f;
        } else {
            return null;
        }
    }

    /**
     * Is the page gif format
     *
     * @return
     */
    public boolean isGif() {
        Resource resource = getOriginalResource();
        return resource != null && StringUtils.isEqual("image/gif", resource.getContentType());
    }

    /**
     * Is the page tiff format
     *
     * @return
     */
    public boolean isTiff() {
        Resource resource = getOriginalResource();
        // Both "image/tif" and "image/tiff" are accepted.
        return resource != null && (StringUtils.isEqual("image/tif", resource.getContentType())
                                    || StringUtils.isEqual("image/tiff", resource.getContentType()));
    }

    /**
     * Is this a auto-save note
     *
     * @return
     */
    public boolean isAutoSaveNote() {
        Map<String, String> pageTags = getPageTags();
        // Defaults to true. Only an explicit "0" tag value turns it off, and any other value
        // counts as true.
        boolean result = true;
        if (pageTags.containsKey("auto_save_note")) {
            result = !"0".equals(pageTags.get("auto_save_note"));
        }
        return result;
    }

    /**
     * Is this page deleted
     *
     * @return
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Is this page a special page
     *
     * @return
     */
    public boolean isSpecialType() {
        // Page types 30, 40 and 70 count as special.
        int type = getPageType();
        return type == 30 ||
                type == 40 ||
                type == 70;
    }

    /**
     *  Is this page a fixed type
     *
     * @return
     */
    public boolean isFixedType() {
        // Page type 80 counts as fixed.
        return 80 == this.getPageType();
    }

    public int getOrder() {
        return super.getInt("order_number");
    }

    public int getSourceType() {
        return super.getInt("source_type");
    }

    @Override
    public String toString() {
        return super.toString() + " pageType=" + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public boolean needsThumbnail() {
        return !hasThumbnail();
    }

    public boolean hasContent() {
        return !TextUtils.isEmpty(getUrl());
    }

    public boolean isImagePage() {
        return hasOriginalImage();
    }

    public boolean isImage() {
        return isImagePage();
    }

    public boolean isDownloaded() {
        return getBoolean("is_downloaded");
    }

    public boolean isUploading() {
        return getBoolean("is_uploading");
    }
}
