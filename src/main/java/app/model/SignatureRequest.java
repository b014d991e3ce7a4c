/*
 * Represents one signee's request within a signature document, exposing stored properties and
 * resolving related entities on demand. getActor builds the actor's profile and looks for a
 * matching board member. getElements fetches element ids with a RETRIEVE_LIST request, and
 * getSignedCount walks them once and caches the total. getStatus combines the current signature's
 * state, the submitted flag and signing order into a small integer code.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.util2.StringUtil;
import util.StringUtils;

public class SignatureRequest extends BinderEntity {

    private UserProfile actor;
    private UserProfile nextSigner;
    private String localMessage;
    private GroupMembership actorMember;
    private int signedCountCache = -1;
    private boolean anonymous;
    private boolean submittedFlag;
    private int pendingCount;
    private int order;

    /**
     * Searches the board's members, then its filtered members, for a user id equal to the given
     * value, and returns the first match or null. An empty value skips the search. The Board is a
     * new wrapper over this request's objectId.
     */
    private GroupMembership findMember(String email) {
        if (StringUtil.isEmpty(email)) return null;

        Board board = new Board();
        board.setObjectId(objectId);
        for (GroupMembership member : board.getMembers()) {
            if (member.getUserId().equals(email)) {
                return member;
            }
        }
        for (GroupMembership member : board.getFilteredMembers()) {
            if (member.getUserId().equals(email)) {
                return member;
            }
        }
        return null;
    }

    public String getIdentifier() {
        return getObjectId();
    }

    /**
     * Rebuilds the actor and repeats the member lookup only when the actor id changes, and a
     * matching member is returned in place of the plain profile. When the actor property is empty,
     * whatever was cached before is returned, which is null on first use.
     */
    public UserProfile getActor() {
        String actorId = super.getString("actor");
        if (!StringUtils.isEmpty(actorId)) {
            if (actor == null || !StringUtils.equals(actor.getId(), actorId)) {
                actor = new UserProfile(objectId, actorId);
                actorMember = findMember(actor.getUserId());
            }
        }

        return (actorMember != null) ? actorMember : actor;
    }

    /**
     * Each returned element is a new SignatureElement carrying only its id and this request's
     * objectId. The list is filled only for a SUCCESS status with a non-null elements list; any
     * other result leaves it empty.
     */
    public List<SignatureElement> getElements() {
        final List<SignatureElement> elements = new ArrayList<SignatureElement>();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(entityId);
        request.setObjectId(objectId);
        request.putData("property", "elements");
        // Sent synchronously, so the listener has filled the list before it is returned.
        store.postRequest(request,
                new BinderSdkApi.ErrorListener() {
                    @Override
                    public void onError(JsonResponse response, String errMsg) {
                        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                            JsonData data = response.getData();
                            List<JsonData> list = data.getObjectList("elements");
                            if (list != null) {
                                for (JsonData json : list) {
                                    String id = json.getString("id");
                                    SignatureElement signatureElement = new SignatureElement();
                                    signatureElement.setId(id);
                                    signatureElement.setObjectId(objectId);
                                    elements.add(signatureElement);
                                }
                            }
                        }
                    }
                });

        return elements;
    }

    /* Counts the elements that are read-only or can be signed */
    public int getSignedCount() {
        if (signedCountCache < 0) {
            signedCountCache = 0;
            for (SignatureElement element : getElements()) {
                if (element.isReadonly()) {
                    signedCountCache++;
                } else if (element.canSign()) {
                    signedCountCache++;
                }
            }
        }

        return signedCountCache;
    }

    public SignDocument getCurrentSignature() {
        String signatureId = getString("current_signature");
        if (!StringUtil.isEmpty(signatureId)) {
            SignDocument signature = new SignDocument();
            signature.setId(signatureId);
            signature.setObjectId(objectId);
            return (signature);
        }
        return null;
    }

    // numeric status of this signee within the current signature
    public int getStatus() {
        // Without a current signature there is no status to report, so 0 is returned.
        SignDocument sig = getCurrentSignature();
        if (sig == null) return 0;

        // Membership is tested with equals against the signature's signees that have due dates.
        if (!sig.getSigneesWithDueDate().contains(this)) return 0;

        // A submitted signee gets 3 when no elements were submitted and 4 otherwise, regardless of
        // the signature's own status.
        if (isSubmitted()) {
            if (getSubmittedElementsCount() == 0)
                return 3;
            else
                return 4;
        }
        // For an unsubmitted signee, a signature status2 of 10 yields 1 and 40 yields 5.
        if (sig.getStatus2() == 10)
            return 1;
        if (sig.getStatus2() == 40)
            return 5;

        // Without ordered signing, every listed unsubmitted signee gets 2. With ordering, only the
        // pending signee gets 2 and the rest get 1. For example, with status2 20, an unsubmitted
        // signee whose turn has not come gets 1.
        if (!sig.isSignByOrder())
            return 2;

        if (sig.getPendingSignee().equals(this))
            return 2;

        return 1;
    }

    public String getMessage() {
        return getString("msg");
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    public String getOrderNumber() {
        return super.getString("order_number");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public UserProfile getNextSigner() {
        return nextSigner;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public boolean hasBeenSubmitted() {
        return isSubmitted();
    }

    /**
     * Reads the submittedFlag field set by setReady, which is independent of the is_submitted
     * property that isSubmitted, hasBeenSubmitted and hasSigned read.
     */
    public boolean isReady() {
        return submittedFlag;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setReady(boolean ready) {
        this.submittedFlag = ready;
    }

    public void setMessage(String message) {
        this.localMessage = message;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setNextSigner(UserProfile nextSigner) {
        this.nextSigner = nextSigner;
    }

    private int fillColor;
    private int textColor;
    private String initials;

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    /**
     * Returns the same result as getActor, including the board member when one matched.
     */
    public UserProfile getUser() {
        return getActor();
    }

    public boolean hasSigned() {
        return isSubmitted();
    }
}
