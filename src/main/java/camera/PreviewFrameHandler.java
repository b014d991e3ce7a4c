/*
 * Receives camera preview frames and passes one frame to a Handler, together with the camera
 * resolution read from the DrawLayer. setPreviewHandler must be called before each frame is
 * wanted, because the handler is dropped after one message; frames arriving without a handler are
 * only logged.
 */
package camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.belrazo.util.Log;

final class PreviewFrameHandler implements Camera.PreviewCallback {

	private static final String TAG = PreviewFrameHandler.class.getSimpleName();

	private final DrawLayer configManager;
	private final boolean oneShot;
	private Handler handler;
	private int handlerMessage;

	PreviewFrameHandler(DrawLayer configManager, boolean oneShot) {
		this.configManager = configManager;
		this.oneShot = oneShot;
	}

	void setPreviewHandler(Handler handler, int handlerMessage) {
		this.handler = handler;
		this.handlerMessage = handlerMessage;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Point cameraResolution = configManager.getCameraResolution();
		if (!oneShot) camera.setPreviewCallback(null);
		// But if we were asked to send this data to a handler, do so now.
		if (handler != null) {
			// The message carries the resolution's x and y as arg1 and arg2 and the raw frame
			// bytes as obj, under the what code set with the handler.
			Message message = handler.obtainMessage(handlerMessage, cameraResolution.x, cameraResolution.y, data);
			message.sendToTarget();
			// Cleared so that each setPreviewHandler call yields at most one message.
			handler = null;
		} else {
			Log.d(TAG, "Got preview callback, but no handler for it");
		}
	}

}
