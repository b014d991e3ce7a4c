package app.qrmodule;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.fragment.app.Fragment;

import app.modules.spi.FeatureModuleProvider;
import app.qrcode.QrCodeGenerator;

import com.google.zxing.WriterException;

/**
 * The QR scanner module ("QRScanner"), found through ServiceLoader under its service type: scans
 * with the camera (QrScanActivity, the text coming back as the "result" extra) and draws codes.
 */
public class QrScanner implements QrScanModule, FeatureModuleProvider {

    @Override
    public Object create() {
        return this;
    }

    @Override
    public void startScan(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), QrScanActivity.class), requestCode);
    }

    @Override
    public Bitmap generateQrBitmap(String content, int size) {
        try {
            return QrCodeGenerator.encodeToBitmap(content, size);
        } catch (WriterException e) {
            return null;
        }
    }
}
