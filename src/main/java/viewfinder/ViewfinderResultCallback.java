/*
 * Forwards every possible result point that ZXing reports during decoding to the given
 * ViewfinderView, unchanged.
 */
package viewfinder;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.journeyapps.barcodescanner.ViewfinderView;

public final class ViewfinderResultCallback implements ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ViewfinderResultCallback(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }

}
