/*
 * Talks to the server for organisation members, teams and team boards through the binderSdk taken
 * from ServiceLocator when the object is created. Most calls build an ApiRequest with a random
 * UUID request id, usually with the org id from MyProfileInteractorImpl.getInstance().getTitle()
 * as object id, and send it with sendRequest. The ErrorListener.onError method receives every
 * response, successful or not, and turns "group_users" entries into BizGroupMember objects for the
 * ResultCallback. For the team list, retrieveGroups resets teamCache and opens a subscription. Its
 * onProgress responses fill the cache, and its onError responses are applied as ADD/UPDATE/DELETE
 * changes reported to the listener set by setListener. cleanup leaves that subscription.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import session.ServiceLocator;

import app.model.UserBinder;
import app.model.BizGroupMember;
import app.model.AttachmentRemover;
import app.model.Group;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.util6.BoardUtils;
import app.util6.CollectionUtils;

/**
 * Default implementation of {@link BizGroupInteractor}
 */
public class TeamRepository implements BizGroupInteractor {
    private final static String TAG = "x1";

    private BinderSdkApi binderSdk = ServiceLocator.getBinderSdk();

    private Map<String, AttachmentRemover> memberCache = new HashMap<String, AttachmentRemover>();
    /**
     * Team id to Group, shared by the initial load and later updates, so callbacks and the
     * listener see the same Group instances. It is emptied at the start of each retrieveGroups.
     */
    private Map<String, Group> teamCache = new HashMap<String, Group>();
    /**
     * Request id of the current team subscription, or null when none is open. retrieveGroups sets
     * it and unsubscribeTeams clears it.
     */
    private String subscriptionId;

    /**
     * Receives team create, update and delete batches from onTeamsUpdate. It may be null, in which
     * case the changes are applied to teamCache without being reported.
     */
    private SessionListener listener;

    @Override
    public void retrieveGroupMembers(final Group team, final ResultCallback<List<BizGroupMember>> callback) {
        if(team == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");

            if(callback != null) {
                callback.onError2(406, "userTeam is null");
            }

            return;
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getGroupId());
        req.putData("start", 0);
        req.putData("limit", Integer.MAX_VALUE);

        Log.d(TAG, "fetchTeamMembers(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                // The response is handed to onTeamMembersResponse, which checks its status itself.
                onTeamMembersResponse(team, resp, callback);
            }
        });
    }

    @Override
    public void retrieveMembers(final List<String> userIds, final ResultCallback<List<BizGroupMember>> callback) {
        // Without a callback the result could not be delivered, so no request is sent.
        if (callback == null) {
            // nothing to do
            return ;
        }
        // A null or empty id list reports an empty immutable list at once, without contacting the
        // server.
        if (CollectionUtils.isEmpty(userIds)) {
            // avoid request to server
            callback.onSuccess(Collections.<BizGroupMember>emptyList());
            return;
        }

        // The org id is read once, before sending, so every member built from this response
        // carries that value.
        final String orgId = MyProfileInteractorImpl.getInstance().getTitle();
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.putData("user_ids", userIds);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String command) {
                Log.i(TAG, "searchGroupMembers: resp={}", resp);
                // A failed response reports the server's error code and message.
                if (!resp.isSuccess()) {
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                    return;
                }

                final JsonData data = resp.getData();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                    callback.onSuccess(Collections.<BizGroupMember>emptyList());
                    return;
                }

                // A response with no data or no "group_users" entries counts as success with an
                // empty list.
                final List<JsonData> memberJsons = data.getList("group_users");
                if (CollectionUtils.isEmpty(memberJsons)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                    callback.onSuccess(Collections.<BizGroupMember>emptyList());
                    return;
                }
                // Each entry becomes BizGroupMember(orgId, id) in server order. Unlike
                // onGroupUsersResponse, deleted members are not filtered out here.
                final ArrayList<BizGroupMember> result = new ArrayList<>(memberJsons.size());
                for (JsonData gm : memberJsons) {
                    final String uid = gm.getString("id");
                    final BizGroupMember i = new BizGroupMember(orgId, uid);
                    result.add(i);
                }
                callback.onSuccess(result);
            }
        });



    }

    /**
     * Used by searchMembers. Each member's org id is read from the profile and members whose
     * isDeleted() is true are dropped. Missing data or a missing list gives success with an empty
     * list, and a failure reports the server's error. With a null callback nothing is reported.
     */
    private void onGroupUsersResponse(JsonResponse resp, ResultCallback<List<BizGroupMember>> callback) {
        if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> list = new ArrayList<BizGroupMember>();
            final JsonData data = resp.getData();
            if(data != null) {
                final List<JsonData> json_boards = data.getList("group_users");
                if(json_boards != null) {
                    for (JsonData json: json_boards) {
                        String id = json.getString("id");
                        BizGroupMember groupUser = new BizGroupMember();
                        groupUser.setOrgId(MyProfileInteractorImpl.getInstance().getTitle());
                        groupUser.setId(id);

                        if(!groupUser.isDeleted()) {
                            list.add(groupUser);
                        }
                    }
                }
            }

            if(callback != null) {
                callback.onSuccess(list);
            }
        } else if(callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    /**
     * Same shape as onGroupUsersResponse, but the org id comes from the requested team and no
     * deleted check is made, so every returned id ends up in the list.
     */
    private void onTeamMembersResponse(final Group team, final JsonResponse resp, ResultCallback<List<BizGroupMember>> callback) {
        if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<BizGroupMember> list = new ArrayList<BizGroupMember>();
            final JsonData data = resp.getData();
            if(data != null) {
                final List<JsonData> json_boards = data.getList("group_users");
                if(json_boards != null) {
                    for (JsonData json: json_boards) {
                        String id = json.getString("id");
                        BizGroupMember groupUser = new BizGroupMember();
                        groupUser.setOrgId(team.getGroupId());
                        groupUser.setId(id);
                        list.add(groupUser);
                    }
                }
            }

            if(callback != null) {
                callback.onSuccess(list);
            }
        } else if(callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    @Override
    public void searchMembers(
            AttachmentRemover parent, String keyword, int start, int limit,
            ResultCallback<List<BizGroupMember>> callback) {
        // Without an org id, error 404 is reported and no request is sent.
        if(StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getTitle())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");

            if(callback != null) {
                callback.onError2(404, "No org id");
            }

            return;
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        // The parent decides the scope. With no parent, the search runs over the whole org with
        // recursively=true. With a parent, its id becomes the request's item id and recursively is
        // false.
        if(parent != null) {
            req.setItemId(parent.getId());
        }
        // A null keyword is sent as an empty string, so the key is always present.
        req.putData("keyword", (keyword != null)?(keyword):(""));
        req.putData("start", start);
        req.putData("limit", limit);
        req.putData("recursively", parent == null);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                onGroupUsersResponse(resp, callback);
            }
        });
    }

    @Override
    public void retrieveGroups(final ResultCallback<Collection<Group>> callback) {
        if(binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // The previous subscription is left and the cache emptied before a new subscription id is
        // made. Responses handled after this point therefore build up a fresh cache under the new
        // id.
        unsubscribeTeams();
        teamCache.clear();

        subscriptionId = UUID.randomUUID().toString();

        // onProgress handles the full list and answers the callback through onRetrieveTeams.
        // onError handles incremental changes through onTeamsUpdate, which notifies only the
        // listener.
        binderSdk.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String command) {
                onRetrieveTeams(resp, callback);
            }

            @Override
            public void onError(JsonResponse resp, String command) {
                onTeamsUpdate(resp);
            }
        });

        // The request reuses subscriptionId as its request id and is marked subscribe for the
        // org_public_teams property. leaveBinder in unsubscribeTeams later uses the same id.
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        req.putData("property", "org_public_teams");

        Log.v(TAG, "subscribePublicTeam(), request={}", req);
        binderSdk.cancelRequest(req);
    }

    @Override
    public void retrieveMember(String email, final ResultCallback<BizGroupMember> callback) {
        if(StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        req.putData("start", 0);
        req.putData("limit", 200);
        req.putData("email", email);

        Log.i(TAG,  "checkEmailRegistered(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    BizGroupMember groupUser = null;
                    final JsonData data = resp.getData();
                    if(data != null) {
                        List<JsonData> group_users = data.getList("group_users");
                        if(group_users != null && group_users.size() > 0) {
                            JsonData json = group_users.get(0);
                            if(json != null) {
                                String id = json.getString("id");
                                groupUser = new BizGroupMember();
                                groupUser.setOrgId(MyProfileInteractorImpl.getInstance().getTitle());
                                groupUser.setId(id);
                            }
                        }
                    }

                    if(callback != null) {
                        callback.onSuccess(groupUser);
                    }
                } else if(callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                }
            }
        });
    }

    @Override
    public void queryMember(String phoneNumber, final ResultCallback<BizGroupMember> callback) {
        if(StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        req.putData("start", 0);
        req.putData("limit", 200);
        req.putData("phone_number", phoneNumber);

        Log.i(TAG,  "checkPhoneNumberRegistered(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    BizGroupMember groupUser = null;
                    final JsonData data = resp.getData();
                    if(data != null) {
                        List<JsonData> group_users = data.getList("group_users");
                        if(group_users != null && group_users.size() > 0) {
                            JsonData json = group_users.get(0);
                            if(json != null) {
                                String id = json.getString("id");
                                groupUser = new BizGroupMember();
                                groupUser.setOrgId(MyProfileInteractorImpl.getInstance().getTitle());
                                groupUser.setId(id);
                            }
                        }
                    }

                    if(callback != null) {
                        callback.onSuccess(groupUser);
                    }
                } else if(callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                }
            }
        });
    }

    @Override
    public void retrieveGroupBinders(final Group team, final ResultCallback<List<UserBinder>> callback) {
        final ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.putData("team_id", team.getGroupId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {

                Log.d(TAG, "fetchSharedBinders(), response={}", resp);

                if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    final JsonData data = resp.getData();
                    final List<UserBinder> list = new ArrayList<>();
                    if (data == null) {
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                        return;
                    }

                    final List<JsonData> json_boards = data.getList("boards");
                    if (json_boards != null) {
                        for (JsonData json : json_boards) {
                            String b_id = json.getString("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(b_id);
                            binder.setOrgId(binderSdk.getUserId());

                            if (!BoardUtils.isGenericChannel(binder)
                                    && !BoardUtils.isQuickLink(binder)
                                    && !binder.isAcd()
                                    && !binder.isSr()) {
                                list.add(binder);
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }
                } else if(callback != null) {
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                }
            }
        });
    }

    /**
     * Adds only ids not already cached, so Group instances already in the cache are kept. Nothing
     * is removed here. The callback receives teamCache.values(), a live view of the map, so later
     * updates show through in the collection it was given.
     */
    private void onRetrieveTeams(final JsonResponse resp, final ResultCallback<Collection<Group>> callback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", resp);
        if(resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            final JsonData data = resp.getData();
            if(data != null) {
                final List<JsonData> json_boards = data.getList("org_public_teams");
                if(json_boards != null) {
                    for (JsonData json: json_boards) {
                        String id = json.getString("id");
                        Group team = teamCache.get(id);
                        if(team == null) {
                            team = new Group();
                            team.setOrgId(MyProfileInteractorImpl.getInstance().getTitle());
                            team.setId(id);

                            teamCache.put(id, team);
                        }
                    }
                }
            }

            if(callback != null) {
                callback.onSuccess(teamCache.values());
            }
        } else if(callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getMessage());
        }
    }

    /**
     * Applies each entry by its operation. ADD caches a new Group, or reuses the cached one, and
     * reports it as added. UPDATE and DELETE count only ids already cached, and other operations
     * are ignored. For example, entries [a ADD, b DELETE] with b cached produce
     * onGroupsCreated([a]) and then onGroupsDeleted([b]). Created, updated and deleted batches are
     * sent in that order, and empty batches are not sent.
     */
    private void onTeamsUpdate(final JsonResponse resp) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", resp);
        if (resp == null) return ;

        if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            final JsonData data = resp.getData();
            if(data != null) {
                final List<JsonData> json_boards = data.getList("org_public_teams");
                if(json_boards != null) {
                    List<Group> added= null, updated= null, removed= null;
                    for (JsonData json: json_boards) {
                        String id = json.getString("id");

                        String operation = json.getString("operation");
                        if("ADD".equals(operation)) {
                            Group team = teamCache.get(id);
                            if(team == null) {
                                team = new Group(MyProfileInteractorImpl.getInstance().getTitle(), id);
                                teamCache.put(id, team);
                            }
                            if (added == null) {
                                added= new ArrayList<>();
                            }
                            added.add(team);
                        } else if("UPDATE".equals(operation)) {
                            final Group team = teamCache.get(id);
                            if(team != null) {
                                if (updated == null) {
                                    updated= new ArrayList<>();
                                }
                                updated.add(team);
                            }
                        } else if("DELETE".equals(operation)) {
                            final Group team = teamCache.remove(id);
                            if(team != null) {
                                if (removed == null) {
                                    removed= new ArrayList<>();
                                }
                                removed.add(team);
                            }
                        }
                    }

                    if (listener != null) {
                        if (added != null && !added.isEmpty()) {
                            listener.onGroupsCreated(added);
                        }
                        if (updated != null && !updated.isEmpty()) {
                            listener.onGroupsUpdated(updated);
                        }
                        if (removed != null && !removed.isEmpty()) {
                            listener.onGroupsDeleted(removed);
                        }
                    }
                }
            }
        }
    }

    /**
     * name and lastName are sent only when non-empty, while first_name is always put. Success
     * reports a null value. The callback is called without a null check, so callers pass a
     * non-null one.
     */
    public void updateGroupMember2(String userId, String name, String firstName, String lastName, final ResultListener<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());
        req.putData("user_id", userId);
        if(!TextUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        req.putData("first_name", firstName);
        if(!TextUtils.isEmpty(lastName)) {
            req.putData("last_name", lastName);
        }

        Log.d(TAG, "updateGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                Log.d(TAG, "updateGroupMember(), response={}", resp);

                if(resp.getStatus() != JsonResponse.ResponseStatus.SUCCESS) {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received",  resp);
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                } else {
                    callback.onSuccess(null);
                }
            }

        });
    }


    /**
     * Leaves only when an id is set and then clears it, so a second call, for example cleanup
     * after retrieveGroups, does nothing.
     */
    private void unsubscribeTeams() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.leaveBinder(subscriptionId);
            subscriptionId= null;
        }
    }

    @Override
    public void retrieveMemberInSession(String orgId, String qrToken, final ResultCallback<BizGroupMember> callback) {
        final ApiRequest req = new ApiRequest("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(orgId)) {
            req.putOption("domain", orgId);
        }
        req.putData("token", qrToken);

        Log.d(TAG, "retrieveGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new BinderSdkApi.ErrorListener() {

            @Override
            public void onError(JsonResponse resp, String command) {
                // The outcomes are checked in this order. A failure reports the server error,
                // missing data reports -1, an empty group_id or group_user_id reports success with
                // null, and otherwise a member is built.
                if(!resp.isSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received",  resp);
                    callback.onError2(resp.getErrorCode(), resp.getMessage());
                    return;
                }

                // "data": {"group_id": "xxx", "group_user_id": "yyy"}

                final JsonData data = resp.getData();
                if (data == null) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]",  resp);
                    callback.onError2(-1, "no group member found");
                    return;
                }

                final String group_id = data.getString("group_id");
                final String group_user_id = data.getString("group_user_id");
                if (TextUtils.isEmpty(group_id) || TextUtils.isEmpty(group_user_id)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found",  resp);
                    callback.onSuccess(null);
                    return;
                }

                // The group id fills the first argument, the same position retrieveMembers uses
                // for the org id.
                callback.onSuccess(new BizGroupMember(group_id, group_user_id));
            }
        });
    }

    @Override
    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        unsubscribeTeams();
    }
}
