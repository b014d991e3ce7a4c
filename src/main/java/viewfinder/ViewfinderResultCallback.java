package viewfinder;

import com.google.zxing.view.ViewfinderView;

import scan.ScanPoint;
import scan.ScanPointCallback;

/**
 * Passes candidate scan points found during decoding on to the viewfinder view.
 */
public final class ViewfinderResultCallback implements ScanPointCallback {

    private final ViewfinderView viewfinderView;

    public ViewfinderResultCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ScanPoint point) {
        viewfinderView.a(point);
    }

}
