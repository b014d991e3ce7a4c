/*
 * Keeps the signed-in user's teams in step with the server through binderSdk requests and
 * callbacks. Two subscriptions, each keyed by a random request id, feed the myTeams and
 * managedTeams maps: the first reply fills a map, and later replies carry ADD, UPDATE or DELETE
 * operations that are applied to it and reported to a listener. One-off retrieve methods send a
 * request and turn the reply into a ResultListener callback, and the member lookups scan the
 * cached myTeams groups. releaseSubscriptions leaves both subscriptions, both before a new
 * my-teams subscription and on release.
 */
package app.meet3;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import session.ResponseHandler;
import session.ServiceLocator;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.OrgTeamGroup;
import app.model.UserProfile;

public class UserTeamsInteractor implements TeamsInteractor {
	private static final String TAG = "UserTeamsInteractor";

	/**
	 * Holds teams of group type 10 from the groups subscription, keyed by group id. It is also
	 * filled by retrieveTeams2 and is read by both member lookups.
	 */
	private final Map<String, Group> myTeams = new HashMap<>();
	/**
	 * Holds groups from the managed_teams subscription, keyed by group id, with no group-type
	 * filter applied.
	 */
	private final Map<String, Group> managedTeams = new HashMap<>();

	private BinderSdkApi binderSdk;
	private Listener listener;
	/**
	 * Request ids of the live subscriptions; a null or empty id means there is none, and
	 * releaseSubscriptions resets them to null after leaving.
	 */
	private String myTeamsSubscriptionId;
	private String managedTeamsSubscriptionId;

	public UserTeamsInteractor() {
		this.binderSdk = ServiceLocator.getBinderSdk();
	}

	/**
	 * Replaces any earlier managed-teams subscription with a new one. The returned copy is taken
	 * from a map that was just cleared, so it holds only what a callback has already stored by
	 * then. Later changes reach teamListener, not this list.
	 */
	@Override
	public Collection<Group> subscribeManagedTeams(final Listener teamListener) {
		if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
			binderSdk.leaveBinder(managedTeamsSubscriptionId);
		}
		this.managedTeams.clear();
		managedTeamsSubscriptionId = UUID.randomUUID().toString();
		// The progress listener is registered under the same id that the request below carries.
		binderSdk.loadBinder(managedTeamsSubscriptionId,
				new BinderSdkApi.ProgressListener() {
					@Override
					public void onProgress(JsonResponse response, String requestId) {
						Log.d(TAG, "subscribeManagedTeams, execute response={}", response);
						if (!response.isSuccess())
							return;
						JsonData data = response.getData();
						if (data == null) {
							return;
						}
						// For the initial reply, each listed id becomes a Group in the map without
						// notifying teamListener; a repeated id overwrites the earlier entry.
						for (JsonData group : data.getObjectList("managed_teams")) {
							String groupId = group.getString("id");
							Group userGroup = new Group(binderSdk.getUserId(), groupId);
							managedTeams.put(groupId, userGroup);
						}
					}

					@Override
					public void onError(JsonResponse response, String requestId) {
						Log.d(TAG, "subscribeManagedTeams, response={}", response);
						if (response == null || !response.isSuccess()) {
							return;
						}
						JsonData data = response.getData();
						if (data == null) {
							return;
						}
						// Updates arrive as entries with an operation field. ADD and UPDATE are
						// treated alike: an unknown id is created and reported as added, a known
						// one is reported as updated, and DELETE of an unknown id is ignored. For
						// example, ADD of an id already cached yields onTeamsUpdated with that
						// group.
						List<JsonData> updateGroups = data.getObjectList("managed_teams");
						List<Group> addedGroups = new ArrayList<>();
						List<Group> updatedGroups = new ArrayList<>();
						List<Group> deletedGroups = new ArrayList<>();
						for (JsonData group : updateGroups) {
							String groupId = group.getString("id");
							String operation = group.getString("operation");
							if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
								Group userGroup = managedTeams.get(groupId);
								if (userGroup == null) {
									userGroup = new Group(binderSdk.getUserId(), groupId);
									managedTeams.put(groupId, userGroup);
									addedGroups.add(userGroup);
								} else {
									updatedGroups.add(userGroup);
								}
							} else if ("DELETE".equals(operation)) {
								Group orgGroup = managedTeams.remove(groupId);
								if (orgGroup != null)
									deletedGroups.add(orgGroup);
							}
						}
						// Notifications go out deleted, then loaded, then updated, and each only
						// when its list is non-empty.
						if (!deletedGroups.isEmpty()) {
							teamListener.onTeamsDeleted(deletedGroups);
						}
						if (!addedGroups.isEmpty()) {
							teamListener.onTeamsLoaded(addedGroups);
						}
						if (!updatedGroups.isEmpty()) {
							teamListener.onTeamsUpdated(updatedGroups);
						}
					}
				});
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(managedTeamsSubscriptionId);
		request.setSubscribe(true);
		request.setObjectId(binderSdk.getUserId());
		request.putData("property", "managed_teams");
		Log.d(TAG, "subscribeManagedTeams, request={}", request);
		binderSdk.cancelRequest(request);

		return new ArrayList<Group>(managedTeams.values());
	}

	/**
	 * Throws IllegalStateException when there is no binderSdk. Calling releaseSubscriptions also
	 * ends any managed-teams subscription, so that one stays stopped until subscribeManagedTeams
	 * runs again.
	 */
	@Override
	public void subscribeMyTeams(final ResultListener<Collection<Group>> cb) {
		if (binderSdk == null)
			throw new IllegalStateException("mBinderSdk must not be null");
		releaseSubscriptions();

		myTeams.clear();
		myTeamsSubscriptionId = UUID.randomUUID().toString();

		binderSdk.loadBinder(myTeamsSubscriptionId,
				new BinderSdkApi.ProgressListener() {
					@Override
					public void onProgress(JsonResponse response, String requestId) {
						// The first reply fills myTeams and reaches cb, while later updates go to
						// onMyTeamsUpdate and the shared listener instead.
						onMyTeamsResponse(response, cb);
					}

					@Override
					public void onError(JsonResponse response, String requestId) {
						onMyTeamsUpdate(response);
					}
				});
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(myTeamsSubscriptionId);
		request.setSubscribe(true);
		request.setObjectId(binderSdk.getUserId());
		request.putData("property", "groups");
		Log.v(TAG, "subscribe(), request={}", request);
		binderSdk.cancelRequest(request);
	}

	/**
	 * The listener receives my-teams updates from onMyTeamsUpdate; with none set, those updates
	 * still change myTeams but are not reported.
	 */
	@Override
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the first member across cached teams whose user id equals userId, in HashMap
	 * iteration order, or null for an empty id or no match. Only teams already in myTeams are
	 * searched, so nothing is found before a my-teams reply has been stored.
	 */
	@Override
	public UserProfile findMemberByUserId(String userId) {
		if (TextUtils.isEmpty(userId))
			return null;
		synchronized (myTeams) {
			Collection<Group> teams = myTeams.values();
			if (teams != null) {
				for (Group team : teams) {
					List<OrgTeamGroup> members = team.getMembers2();
					if (members != null) {
						for (OrgTeamGroup member : members) {
							if (TextUtils.equals(member.getUserId(), userId)) {
								return member;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * A member matches when PhoneNumberUtils.compare accepts the given number against its phone,
	 * work phone or extension, tried in that order. The first matching member in iteration order
	 * is returned, and an empty number gives null.
	 */
	@Override
	public UserProfile findMemberByPhone(String phoneNumber) {
		if (StringUtils.isEmpty(phoneNumber))
			return null;
		if (myTeams == null) {
			return null;
		}
		synchronized (myTeams) {
			Collection<Group> teams = myTeams.values();
			if (teams != null) {
				for (Group team : teams) {
					List<OrgTeamGroup> members = team.getMembers2();
					if (members != null) {
						for (OrgTeamGroup member : members) {
							if (PhoneNumberUtils.compare(phoneNumber, member.getPhoneNumber()) ||
									PhoneNumberUtils.compare(phoneNumber, member.getWorkPhoneNumber()) ||
									PhoneNumberUtils.compare(phoneNumber, member.getExtensionPhoneNumber())) {
								return member;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * One-off fetch with no subscription. Its reply goes through onMyTeamsResponse, so it adds
	 * type-10 groups into the shared myTeams map without clearing it first, and cb gets that map's
	 * values.
	 */
	@Override
	public void retrieveTeams2(final ResultListener<Collection<Group>> cb) {
		if (binderSdk == null)
			throw new IllegalStateException("mBinderSdk must not be null");
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(binderSdk.getUserId());
		request.putData("property", "groups");
		Log.v(TAG, "retrieveTeams(), request={}", request);
		binderSdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
			@Override
			public void onError(JsonResponse response, String requestId) {
				onMyTeamsResponse(response, cb);
			}
		});
	}

	/**
	 * A null member fails at once with code 406 and sends nothing. Otherwise the result reaches cb
	 * through notifyUnassignResult, and cb may be null.
	 */
	@Override
	public void unassignFromTeam(UserProfile member, Group group, ResultListener<Void> cb) {
		if (member == null) {
			Log.w(TAG, "unAssignToClientGroup(), member is null!");
			if (cb != null)
				cb.onError2(406, "member is null");
			return;
		}
		ApiRequest req = new ApiRequest("GROUP_REMOVE_MEMBER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(group.getGroupId());
		req.putData("user_id", member.getUserId());
		Log.d(TAG, "unAssignToClientGroup(), req={}", req);
		binderSdk.sendRequest(req, (response, requestId) -> notifyUnassignResult(cb, response, requestId));
	}

	/**
	 * Only a SUCCESS status counts as success; any other status forwards the server's error code
	 * and description.
	 */
	private static void notifyUnassignResult(ResultListener<Void> cb, JsonResponse response, String requestId) {
		Log.d(TAG, "unAssignToClientGroup(), response={}", response);

		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			if (cb != null)
				cb.onSuccess(null);
		} else {
			if (cb != null)
				cb.onError2(response.getErrorCode(), response.getErrorDescription());
		}
	}

	/**
	 * Requests the group_avatar property of binderId, turning progress reporting on only when cb
	 * is given. A ResponseHandler built from the property name and cb handles the reply, and the
	 * override only logs before delegating to it.
	 */
	@Override
	public void downloadCover(String binderId, final BinderEntity.AssigneeListener cb) {
		ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(binderId);
		req.putData("properties", Collections.singletonList("group_avatar"));
		if (cb != null)
			req.setReportProgress(true);
		Log.d(TAG, "downloadCover, req={}", req);
		binderSdk.sendRequest(req, new ResponseHandler("group_avatar", cb) {
			@Override
			public void onError(JsonResponse response, String requestId) {
				Log.d(TAG, "downloadCover, resp={}", response);
				super.onError(response, requestId);
			}
		});
	}

	/**
	 * Builds a fresh list for each reply and keeps only groups whose type is 20, without touching
	 * managedTeams. A null response returns without calling cb.
	 */
	private void onManagedTeamsResponse(JsonResponse response, final ResultListener<Collection<Group>> cb) {
		Log.i(TAG, "handleManagedTeamsResponse: response={}", response);
		if (response == null)
			return;
		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			JsonData data = response.getData();
			List<Group> userTeams = new ArrayList<Group>();
			if (data != null) {
				List<JsonData> jsonDatas = data.getObjectList("managed_teams");
				if (jsonDatas != null) {
					for (JsonData jsonData : jsonDatas) {
						String groupId = jsonData.getString("id");
						Group userTeam = new Group(binderSdk.getUserId(), groupId);
						if (userTeam.getGroupType() == 20)
							userTeams.add(userTeam);
					}
				}
			}
			if (cb != null)
				cb.onSuccess(userTeams);
		} else {
			if (cb != null)
				cb.onError2(response.getErrorCode(), response.getErrorDescription());
		}
	}

	/**
	 * Stores groups of type 10 into myTeams, replacing any entry with the same id, and drops other
	 * types. cb gets myTeams.values(), a live view of the map rather than a copy, so later updates
	 * show through it. A null response returns without calling cb.
	 */
	private void onMyTeamsResponse(JsonResponse response, final ResultListener<Collection<Group>> cb) {
		Log.i(TAG, "handleMyTeamsResponse: response={}", response);
		if (response == null)
			return;
		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			JsonData data = response.getData();
			if (data != null) {
				List<JsonData> jsonDatas = data.getObjectList("groups");
				if (jsonDatas != null) {
					for (JsonData jsonData : jsonDatas) {
						String groupId = jsonData.getString("id");
						Group userTeam = new Group(binderSdk.getUserId(), groupId);
						if (userTeam.getGroupType() == 10)
							myTeams.put(groupId, userTeam);
					}
				}
			}
			if (cb != null)
				cb.onSuccess(myTeams.values());
		} else {
			if (cb != null)
				cb.onError2(response.getErrorCode(), response.getErrorDescription());
		}
	}

	/**
	 * One-off managed-teams fetch; onManagedTeamsReply passes the reply to onManagedTeamsResponse
	 * and drops the request id.
	 */
	@Override
	public void retrieveManagedTeams2(final ResultListener<Collection<Group>> cb) {
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(binderSdk.getUserId());
		request.putData("property", "managed_teams");
		Log.v(TAG, "retrieveManagedTeams(), request={}", request);
		binderSdk.sendRequest(request, (response, requestId) -> onManagedTeamsReply(cb, response, requestId));
	}

	private void onManagedTeamsReply(ResultListener<Collection<Group>> cb, JsonResponse response, String requestId) {
		onManagedTeamsResponse(response, cb);
	}

	/**
	 * A null team fails with code 406 before any request is sent. The search asks for start 0 and
	 * limit Integer.MAX_VALUE so that all members come back in one reply.
	 */
	@Override
	public void retrieveTeamMembers(Group userTeam, final ResultListener<List<BizGroupMember>> cb, final boolean isServer) {
		if (userTeam == null) {
			Log.w(TAG, "retrieveClientGroupMembersAndManagers(), userTeam is null!");
			if (cb != null)
				cb.onError2(406, "userTeam is null");
			return;
		}
		ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(userTeam.getGroupId());
		req.putData("include_all_user", true);
		req.putData("start", 0);
		req.putData("limit", Integer.MAX_VALUE);
		Log.d(TAG, "retrieveClientGroupMembersAndManagers(), req={}", req);
		binderSdk.sendRequest(req, (response, requestId) -> onTeamMembersReply(userTeam, cb, isServer, response, requestId));
	}

	private void onTeamMembersReply(Group userTeam, ResultListener<List<BizGroupMember>> cb, boolean isServer, JsonResponse response, String requestId) {
		onGroupMembersResponse(userTeam, response, cb, isServer);
	}

	/**
	 * Ends both subscriptions but leaves the cached maps as they are.
	 */
	@Override
	public void release() {
		releaseSubscriptions();
	}

	/**
	 * Each id is left only when set and is then nulled, so a second call has nothing left to
	 * leave.
	 */
	private void releaseSubscriptions() {
		if (!TextUtils.isEmpty(myTeamsSubscriptionId)) {
			binderSdk.leaveBinder(myTeamsSubscriptionId);
			myTeamsSubscriptionId = null;
		}
		if (!TextUtils.isEmpty(managedTeamsSubscriptionId)) {
			binderSdk.leaveBinder(managedTeamsSubscriptionId);
			managedTeamsSubscriptionId = null;
		}
	}

	/**
	 * Members come from group_users, and when isServer is false, group_manager_users are appended
	 * after them. Each entry becomes a BizGroupMember with the team id as object id and the user
	 * id as item id, with no deduplication. For example, users a and b plus manager b, with
	 * isServer false, yield a, b, b.
	 */
	private void onGroupMembersResponse(Group userTeam, JsonResponse response,
			final ResultListener<List<BizGroupMember>> cb, boolean isServer) {
		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			List<BizGroupMember> users = new ArrayList<BizGroupMember>();
			JsonData data = response.getData();
			if (data != null) {
				List<JsonData> groupUsers = data.getObjectList("group_users");
				if (groupUsers != null) {
					for (JsonData jsonData : groupUsers) {
						String userId = jsonData.getString("id");
						BizGroupMember groupUser = new BizGroupMember();
						groupUser.setObjectId(userTeam.getGroupId());
						groupUser.setItemId(userId);
						users.add(groupUser);
					}
				}
				if (!isServer) {
					groupUsers = data.getObjectList("group_manager_users");
					if (groupUsers != null) {
						for (JsonData jsonData : groupUsers) {
							String userId = jsonData.getString("id");
							BizGroupMember groupUser = new BizGroupMember();
							groupUser.setObjectId(userTeam.getGroupId());
							groupUser.setItemId(userId);
							users.add(groupUser);
						}
					}
				}
			}
			if (cb != null)
				cb.onSuccess(users);
		} else {
			if (cb != null)
				cb.onError2(response.getErrorCode(), response.getErrorDescription());
		}
	}

	/**
	 * Returns the list at once; collectCollabTeams fills it only when it runs for the reply, so
	 * callers see it empty until then.
	 */
	@Override
	public Collection<Group> retrieveCollabTeams() {
		final ArrayList<Group> teams = new ArrayList<>();
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(binderSdk.getUserId());
		request.putData("property", "collab_teams");
		Log.d(TAG, "retrieveCollabTeams, request={}", request);
		binderSdk.sendRequest(request, (response, requestId) -> collectCollabTeams(teams, response, requestId));
		return teams;
	}

	/**
	 * A failed or data-less reply leaves the list as it was. Otherwise every collab_teams id is
	 * added as a Group, with no type filter.
	 */
	private void collectCollabTeams(ArrayList teams, JsonResponse response, String requestId) {
		Log.d(TAG, "retrieveCollabTeams, response={}", response);
		if (!response.isSuccess()) {
			return;
		}
		JsonData data = response.getData();
		if (data == null) {
			return;
		}
		for (JsonData jsonData : data.getObjectList("collab_teams")) {
			String groupId = jsonData.getString("id");
			Group userGroup = new Group(binderSdk.getUserId(), groupId);
			teams.add(userGroup);
		}
	}

	/**
	 * All userIds are sent in a single GROUP_ADD_MEMBER request. userTeam must be non-null, since
	 * its id is read before any check.
	 */
	@Override
	public void assignToTeam(List<String> userIds, Group userTeam, ResultListener<Void> cb) {
		ApiRequest req = new ApiRequest("GROUP_ADD_MEMBER");
		req.setRequestId(UUID.randomUUID().toString());
		req.setObjectId(userTeam.getGroupId());
		req.putData("user_ids", userIds);
		Log.d(TAG, "assignToClientGroup(), req={}", req);
		binderSdk.sendRequest(req, (response, requestId) -> notifyAssignResult(cb, response, requestId));
	}

	/**
	 * Uses the same outcome rule as notifyUnassignResult, without the log line.
	 */
	private static void notifyAssignResult(ResultListener<Void> cb, JsonResponse response, String requestId) {
		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			if (cb != null)
				cb.onSuccess(null);
		} else {
			if (cb != null)
				cb.onError2(response.getErrorCode(), response.getErrorDescription());
		}
	}

	/**
	 * Applies update operations to myTeams. ADD creates the group if it is missing and reports it
	 * as loaded even when it already existed, UPDATE reports only known ids, and DELETE removes
	 * and reports only ids that were present. Unlike the initial reply, ADD does not check the
	 * group type. Each result list is created on first use.
	 */
	private void onMyTeamsUpdate(JsonResponse response) {
		Log.i(TAG, "handleMyTeamsUpdate: response={}", response);
		if (response == null)
			return;
		if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
			JsonData data = response.getData();
			if (data != null) {
				List<JsonData> jsonDatas = data.getObjectList("groups");
				if (jsonDatas != null) {
					List<Group> addedGroups = null;
					List<Group> updatedGroups = null;
					List<Group> deletedGroups = null;
					for (JsonData jsonData : jsonDatas) {
						String groupId = jsonData.getString("id");
						String operation = jsonData.getString("operation");
						if ("ADD".equals(operation)) {
							Group userTeam = myTeams.get(groupId);
							if (userTeam == null) {
								userTeam = new Group(binderSdk.getUserId(), groupId);
								myTeams.put(groupId, userTeam);
							}
							if (addedGroups == null) {
								addedGroups = new ArrayList<Group>();
							}
							addedGroups.add(userTeam);
						} else if ("UPDATE".equals(operation)) {
							Group userTeam = myTeams.get(groupId);
							if (userTeam != null) {
								if (updatedGroups == null) {
									updatedGroups = new ArrayList<Group>();
								}
								updatedGroups.add(userTeam);
							}
						} else if ("DELETE".equals(operation)) {
							Group userTeam = myTeams.remove(groupId);
							if (userTeam != null) {
								if (deletedGroups == null)
									deletedGroups = new ArrayList<Group>();
								deletedGroups.add(userTeam);
							}
						}
					}
					// Listener calls run loaded, then updated, then deleted, and are skipped when
					// no listener is set; the map changes above happen either way.
					if (listener != null) {
						if (addedGroups != null && !addedGroups.isEmpty()) {
							listener.onTeamsLoaded(addedGroups);
						}
						if (updatedGroups != null && !updatedGroups.isEmpty()) {
							listener.onTeamsUpdated(updatedGroups);
						}
						if (deletedGroups != null && !deletedGroups.isEmpty()) {
							listener.onTeamsDeleted(deletedGroups);
						}
					}
				}
			}
		}
	}

}
