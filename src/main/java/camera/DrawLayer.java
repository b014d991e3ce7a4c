package camera;

import android.graphics.Point;

/**
 * The camera's preview resolution, which preview frames are tagged with.
 */
final class DrawLayer {

	private final Point cameraResolution;

	DrawLayer(Point cameraResolution) {
		this.cameraResolution = cameraResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}
}
