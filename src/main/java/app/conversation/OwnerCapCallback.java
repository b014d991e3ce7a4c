/*
 * Handles the settings map fetched after a member removal. If the flag key maps to true and the
 * presenter still has a view, the owner-capability notice is shown; errors are ignored.
 */
package app.conversation;

import com.belrazo.util.Log;

import java.util.Map;

import app.meet3.ResultListener;

/**
 * 获取 board_owner_delegate 能力回调
 */
class OwnerCapCallback implements ResultListener<Map<String, Object>> {
	OwnerCapCallback(RemoveCallback removeCallback) {
		this.removeCallback = removeCallback;
	}

	@Override
	public void onSuccess(Map<String, Object> result) {
		if (result.containsKey("has_board_owner_delegate")) {
			boolean busy = (Boolean) result.get("has_board_owner_delegate");
			Log.i(MemberListPresenterImpl.LOG_TAG, "fetchOwnerCap: value={}", busy);
			// Without the view check, a presenter with no view would throw here.
			if (removeCallback.presenter.view != null && busy) {
				removeCallback.presenter.view.showOwnerCap();
			}
		}
	}

	@Override
	public void onError2(int code, String msg) {
		// silent
	}

	final RemoveCallback removeCallback;
}
