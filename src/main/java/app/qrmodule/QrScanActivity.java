/*
 * Activity whose whole screen is a barcode view; the camera runs between onResume and onPause, and
 * a decoded code ends it with RESULT_OK.
 */
package app.qrmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/** The camera's view finder (zxing-android-embedded): the first code read is returned as "result". */
public class QrScanActivity extends AppCompatActivity {

    private DecoratedBarcodeView scanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanView = new DecoratedBarcodeView(this);
        setContentView(scanView);
        // decodeSingle delivers one result, so the activity finishes after the first read.
        scanView.decodeSingle(result -> {
            setResult(Activity.RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview follows the activity's lifecycle: resumed here, paused in onPause.
        scanView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanView.pause();
    }
}
