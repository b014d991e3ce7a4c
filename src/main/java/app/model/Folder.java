/*
 * Models a folder in a binder, read from the store, with child lists that are requested from the
 * server. getParent builds a fresh Folder from the stored parent id on each call. getFiles and
 * getFolders each keep one list per Folder and send a RETRIEVE_LIST request for this folder's
 * files or folders. Each returns that same list, which the listener clears and refills with
 * id-only entries when a response succeeds.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonResponse.ResponseStatus;
import app.sdk.BinderSdkApi.ErrorListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Folder extends BinderEntity {

	/** Folder type of an e-sign folder (20: the attachments folder). */
	public static final int FOLDER_TYPE_ESIGN = 30;

	public Folder getParent() {
		// Stays null when the stored parent id is empty, as for a top-level folder.
		Folder parent = null;
		String parentId = super.getString("parent");
		if (!TextUtils.isEmpty(parentId)) {
			parent = new Folder();
			parent.setId(parentId);
			parent.setBinderId(objectId);
		}

		return parent;
	}

	/**
	 * Holds the single list instance that getFiles hands out and refills.
	 */
	private List<BinderFile> files;

	public List<BinderFile> getFiles() {
		// The list is created once and the same instance is returned every time, so callers
		// holding it see the listener's later refills.
		if (files == null) {
			files = new ArrayList<BinderFile>();
		}
		String uuid = UUID.randomUUID().toString();
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(uuid);
		request.setObjectId(objectId);
		request.setItemId(getId());
		request.putData("property", "files");
		store.sendRequest(request, new ErrorListener() {
			@Override
			public void onError(JsonResponse response, String errorMessage) {
				// Any non-success status leaves the list exactly as it was.
				if (response.getStatus() != ResponseStatus.SUCCESS) {
					return;
				}

				files.clear();
				// The data array holds child ids, and each one becomes a BinderFile tied to this
				// folder's binder.
				String[] data = response.getStringArray("data");
				if (data != null) {
					for (String item : data) {
						BinderFile binder = new BinderFile();
						binder.setId(item);
						binder.setBinderId(objectId);
						// Each successful response replaces the previous contents of the list.
						files.add(binder);
					}
				}
			}
		});
		return files;
	}

	/**
	 * Holds the single list instance that getFolders hands out and refills.
	 */
	private List<Folder> folders;

	/**
	 * Same pattern as getFiles: the returned list fills in from the callback and is replaced on
	 * each successful response.
	 */
	public List<BinderFile> getSubFiles() {
		return getFiles();
	}

	public List<Folder> getFolders() {
		if (folders == null) {
			folders = new ArrayList<Folder>();
		}
		String uuid = UUID.randomUUID().toString();
		ApiRequest request = new ApiRequest("RETRIEVE_LIST");
		request.setRequestId(uuid);
		request.setObjectId(objectId);
		request.setItemId(getId());
		request.putData("property", "folders");
		store.sendRequest(request, new ErrorListener() {
			@Override
			public void onError(JsonResponse response, String errorMessage) {
				if (response.getStatus() != ResponseStatus.SUCCESS) {
					return;
				}

				// Clearing before adding keeps repeated calls from duplicating entries.
				folders.clear();
				String[] data = response.getStringArray("data");
				if (data != null) {
					for (String item : data) {
						Folder binder = new Folder();
						binder.setId(item);
						binder.setBinderId(objectId);
						folders.add(binder);
					}
				}
			}
		});
		return folders;
	}

	public String getName() {
		return super.getString("name");
	}

	public long getSequence() {
		return super.getLong("sequence");
	}

	public int getFilesCount() {
		return getInt("files_count");
	}

	public boolean isEmpty() {
		// Based on the stored files_count, not on the fetched list, so a count of 0 or below
		// counts as empty.
		return getFilesCount() <= 0;
	}

	/**
	 * Returns the folder type.
	 */
	public int getFolderType() {
		return super.getInt("folder_type");
	}

	public long getCreatedTime() {
		return super.getLong("created_time");
	}

	public long getUpdatedTime() {
		return super.getLong("updated_time");
	}

    /**
     * The board id is stored as the object id, which child requests then use.
     */
    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }
}
