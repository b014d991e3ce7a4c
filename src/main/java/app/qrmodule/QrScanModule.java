package app.qrmodule;

import app.qrcode.QrScanService;

/**
 * The service type the QR scanner module ("QRScanner") is registered under in
 * FeatureModuleManager; its module provides a QrScanService.
 */
public interface QrScanModule extends QrScanService {
}
