package app.qrcode;

import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import app.modules.api.FeatureModule;

/**
 * The QR scanner feature module's service: scans a code for a fragment, the result coming back to
 * the fragment's onActivityResult under the request code, and draws a code as a square bitmap.
 */
public interface QrScanService extends FeatureModule {
    void startScan(Fragment fragment, int requestCode);

    Bitmap generateQrBitmap(String content, int size);
}
