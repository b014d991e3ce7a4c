/*
 * Models a comment or file entry whose fields are read from the shared store through BinderEntity
 * getters, and which also serves as a meeting Participant. getName falls back to the first page's
 * name. getFirstPage keeps one cached Page that is rebuilt only when the stored first_page id
 * changes. getState asks the server for a roster and keeps the result in the roster field, which
 * the request's listener updates.
 */
package app.model;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.sdk.BinderSdkApi.ErrorListener;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ParticipantState;
import util.StringUtils;

public class Comment extends BinderEntity implements Participant {

	/**
	 * Chooses the roster request in getState: 1 asks for a comment roster, and any other value
	 * asks for a file roster.
	 */
	private int type;
	private Page page;
	private ParticipantState roster;

	public Comment(BinderSdkApi apiClient, String object, String id, int type) {
		super(apiClient, object, id);
		this.type = type;
	}

	public String getName() {
		String name = super.getString("name");
		if (StringUtils.isEmpty(name)) {
			Page firstPage = getFirstPage();
			if (firstPage != null) {
				name = firstPage.getName();
			}
		}

		return name;
	}

	public long getSequence() {
		return getLong("sequence");
	}

	public Page getFirstPage() {
		String id = super.getString("first_page");
		if (!StringUtils.isEmpty(id)) {
			// Reuses the cached Page while the stored id still matches, so callers get the same
			// instance across calls.
			if (page == null || !StringUtils.equals(id, page.getId())) {
				page = new Page();
				page.setId(id);
				page.setBinderId(objectId);
			}
		} else {
			// A missing or empty first_page drops the cached Page, so a stale page is not
			// returned.
			page = null;
		}

		return page;
	}

	public String getText() {
		// Without a store there is nothing to read, so the text is the empty string.
		if (store == null) {
			return "";
		} else {
			return getString("text");
		}
	}

	@Override
	public ParticipantState getState() {
		if (type == 1) {
			ApiRequest request = new ApiRequest("GET_COMMENT_ROSTER");
			request.setRequestId(UUID.randomUUID().toString());
			request.setObjectId(objectId);
			request.putData("comment_id", entityId);

			store.sendRequest(request, new ErrorListener() {
				@Override
				public void onError(JsonResponse response, String errorMessage) {
					if (response.isSuccess()) {
						String rosterId = response.getData().getString("roster_id");
						// Keeps the current SessionRoster while the id is unchanged, so the object
						// is replaced only when the server reports a different roster; a failed
						// response clears it.
						if (roster == null || !StringUtils.equals(((SessionRoster) roster).getId(), rosterId)) {
							roster = new SessionRoster(store, objectId, rosterId);
						}
					} else {
						roster = null;
					}
				}
			});

			// Returns the field as it stands once sendRequest returns, so its value may come from
			// this response or an earlier one.
			return roster;

		}

		// Same flow as the comment branch, but keyed by file_id.
		ApiRequest request = new ApiRequest("GET_FILE_ROSTER");
		request.setRequestId(UUID.randomUUID().toString());
		request.setObjectId(objectId);
		request.putData("file_id", entityId);
		store.sendRequest(request, new ErrorListener() {
			@Override
			public void onError(JsonResponse response, String errorMessage) {
				if (response.isSuccess()) {
					String rosterId = response.getData().getString("roster_id");
					if (roster == null || !StringUtils.equals(((SessionRoster) roster).getId(), rosterId)) {
						roster = new SessionRoster(store, objectId, rosterId);
					}
				} else {
					roster = null;
				}
			}
		});
		return roster;
	}

	public int getType() {
		return type;
	}

	@Override
	public long getCreatedTime() {
		return super.getLong("created_time");
	}
}
