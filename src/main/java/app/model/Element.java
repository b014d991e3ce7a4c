package app.model;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import util.StringUtils;
import app.meet3.ResultListener;

/**
 * A Element entity which provides
 * all the Element attributes.
 */

public class Element extends BinderEntity {

    private  UserProfile creator;

    /**
     * Asks server to extract resource path for display.
     *
     * @param resName String
     */
    public void fetchResourcePath(final String resName, final ResultListener<String> callback) {
        // An empty name returns without invoking the callback at all.
        if (StringUtils.isEmpty(resName)) {
            return;
        }

        ApiRequest request = new ApiRequest("GET_RESOURCE_PATH");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(entityId);
        request.setObjectId(objectId);
        request.putData("resource_name", resName);

        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
                // On success the callback may receive null when the response has no "properties"
                // or no "resource_path".
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    JsonData data = response.getData();
                    String resPath = null;
                    if (data != null) {
                        JsonData properties = data.getObject("properties");
                        if (properties != null) {
                            resPath = properties.getString("resource_path");
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(resPath);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Gets the svg tag.
     *
     * @return String
     */
    public String getSvgTag() {
        return super.getString("svg_tag");
    }

    /**
     * Gets the svg tag type
     *
     * @return int
     */
    public int getSvgTagType() {
        return (int)super.getLong("svg_tag_type");
    }

    /**
     * Is the element readonly?
     *
     * @return boolean
     */
    public boolean isReadonly(){
        return getBoolean("readonly");
    }

    /**
     *
     * Gets the creator of the element
     *
     * @return `UserProfile`
     */
    public UserProfile getCreator() {
        String clientUuid = super.getString("creator");
        if (StringUtils.isEmpty(clientUuid)) {
            this.creator = null;
        } else {
            // Rebuilt only when the creator id changes, so the same UserProfile is returned
            // otherwise.
            if (this.creator == null || !StringUtils.isEqual(creator.getId(), clientUuid)) {
                this.creator = new UserProfile(objectId, clientUuid);
            }
        }
        return this.creator;
    }

    /**
     * Gets the current signature page of the element
     *
     * @return String
     */
    public void setUniqueId(String uniqueId) {
        setId(uniqueId);
    }

    public String getCurrentSignaturePage(){
        return getString("element_current_signature_page");
    }

    /**
     * Gets typed element reference.
     *
     * @return SignatureElement
     */
    public SignatureElement getElementRef() {
        // A new reference is built on every call, sharing this element's id and object id.
        SignatureElement ref = new SignatureElement();
        ref.setId(getId());
        ref.setObjectId(this.getObjectId());
        return ref;
    }
}
