/*
 * Declares the presenter for a live meet's shared content, extending the SDK ViewerController with
 * calls that start, switch, end or quit sharing of web notes, binder and agent files, URL files,
 * video, a whiteboard, geolocation and pages. Most of these report completion through an SDK
 * Callback. One PresenterListener, set through setListener, receives session-ready and shape
 * lifecycle events, each carrying the controller that raised it.
 */
package app.talvavia;

import android.graphics.RectF;
import android.net.Uri;

import app.annotation.ToolType;
import app.chatconfig.ChatLoader;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ViewerController;

import java.util.List;
import java.util.Map;

import pririnix.PririNixFragment;

import app.model.BinderItem;
import app.model.NestedEntity;
import app.model.Page;
import app.model.StubItem;

public interface MeetPresenter extends ViewerController {


	void shareWebNote(final String fileName, final String path, final Callback<Void> callback);

	void quitShare(final Callback<Void> callback);

	void shareBinderFiles(final String binderId, final List<BinderItem> files, final Callback<Void> callback);


	interface PresentingCallback {
		void run();
	}

	interface PresenterListener {

		void onSessionReady();

		/**
		 * Carries the new shape's bounds, the tool that drew it and the orientation at the time.
		 */
		void onShapeAdded(ViewerController controller, RectF shape, ToolType type, boolean isLandscape);

		void onShapeDeleted(ViewerController controller);

		void onShapeSelected(ViewerController controller);

		void onShapeUpdated(ViewerController controller, Object shape);

		void onShapeChanged(ViewerController controller, Object shape);

		void onShapeMoved(ViewerController controller, boolean offset, RectF shape);

		void onShapeCompleted(ViewerController controller);
	}

	void setListener(final MeetPresenter.PresenterListener presenterListener);

	void applyChange(ChatLoader loader);

	void shareGeoLocation(final String shape, final String type, final long layerId,
				  long offset, String layer, Map<String, String> data, final Callback<Void> callback);

	void shareUrlFile(String itemId, String newName, Callback<Void> callback);

	void onSharingFragmentCreated(PririNixFragment listener);

	void onSharingFragmentDetached(PririNixFragment listener);

	void startShareWithPage(Page page, Callback<Void> callback);

	/**
	 * Unlike the sharing calls, its callback carries a Boolean result.
	 */
	void deleteCurrentPage(Callback<Boolean> callback);

	void shareAgentFiles(StubItem item, NestedEntity parent, Callback<Void> callback);

	void shareVideoFile(final Uri imageUri, final String layer, final Callback<Void> callback);

	void shareWhiteBoard(long width, long height, String imageUri, Callback<Void> callback);

	void endShare(final Callback<Void> callback);
}
