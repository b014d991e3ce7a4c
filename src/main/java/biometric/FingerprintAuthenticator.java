/*
 * Runs a fingerprint check through FingerprintManager with its own BiometricPromptDialog, then
 * uses the unlocked cipher either to decrypt a given value or to encrypt one and store the result.
 * authenticate2 records the key name, mode, value and callback and shows the dialog. It links
 * dialog dismissal to the cancellation signal and the signal back to dismissal, then starts the
 * scan with a crypto object built from the value stored under the key name. FingerprintCallback
 * updates the dialog text and translates platform results for the caller's callback, reading the
 * fields of the latest call.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import com.belrazo.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class FingerprintAuthenticator implements FingerprintCipherAuthenticator {
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private String encryptedValue;
    private Activity activity;
    private String keyName;
    private BiometricPromptDialog dialog;
    /**
     * A value of 2 means decrypt; any other value means encrypt and store. Mode 1 also makes the
     * dialog non-cancelable, and any other mode makes it cancelable.
     */
    private int mode = 1;
    private BiometricAuthenticator.AuthenticationCallback authCallback;
    /**
     * One callback object serves every authenticate2 call and reads the current fields when
     * results arrive.
     */
    private FingerprintManager.AuthenticationCallback authCallbackWrapper = new FingerprintCallback();


    public FingerprintAuthenticator(Activity activity) {
        this.activity = activity;
        fingerprintManager = getFingerprintManager(activity);
    }

    private FingerprintManager getFingerprintManager(Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    /**
     * Returns the string stored under keyName, or an empty string. The encrypt path stores the
     * cipher's IV under keyName.
     */
    private String loadEncryptedValue() {
        PreferenceStore fileStore = new PreferenceStore(activity, "key_biometric_file_name");
        return fileStore.getString(keyName, "");
    }

    @Override
    public void authenticate2(String keyName, int mode, String encryptedValue,
                              CancellationSignal cancellationSignal,
                              BiometricAuthenticator.AuthenticationCallback authCallback) {
        this.encryptedValue = encryptedValue;
        this.mode = mode;
        this.keyName = keyName;
        this.authCallback = authCallback;
        if (this.mode == 1) {
            dialog = BiometricPromptDialog.newInstance(1);
            dialog.setCancelable(false);
        } else {
            dialog = BiometricPromptDialog.newInstance(2);
            dialog.setCancelable(true);
        }

        // Dismissing the dialog for any reason cancels the signal, which stops the fingerprint
        // scan. The isCanceled check prevents a second cancel.
        dialog.setListener(new BiometricPromptDialog.DialogListener() {
            @Override
            public void onDismissed() {
                if (FingerprintAuthenticator.this.cancellationSignal != null
                        && !FingerprintAuthenticator.this.cancellationSignal.isCanceled()) {
                    FingerprintAuthenticator.this.cancellationSignal.cancel();
                }
            }

            @Override
            public void onCancel() {
                if (FingerprintAuthenticator.this.authCallback != null) {
                    FingerprintAuthenticator.this.authCallback.onCancel();
                }
            }
        });
        dialog.show(activity.getFragmentManager(), "BiometricPromptApi23");
        this.cancellationSignal = cancellationSignal;
        if (this.cancellationSignal == null) {
            this.cancellationSignal = new CancellationSignal();
        }
        // Cancelling the signal from outside, as the caller may do with its own signal, closes the
        // dialog. That dismissal then reaches onDismissed, where isCanceled is already true.
        this.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        //start to authenticate
        try {
            // Builds the crypto object from the mode and the stored value after URL-safe Base64
            // decoding. The scan is started with flags 0 and a null handler, so its callbacks run
            // on the main thread.
            KeyStoreCipherProvider keyStoreCipherProvider = new KeyStoreCipherProvider();
            FingerprintManager.CryptoObject cryptoObject =
                    keyStoreCipherProvider.createFingerprintCryptoObject(mode, Base64.decode(loadEncryptedValue(), Base64.URL_SAFE));
            getFingerprintManager(activity).authenticate(
                    cryptoObject, this.cancellationSignal, 0, authCallbackWrapper, null);
        } catch (Exception e) {
            // Any setup failure closes the dialog and is reported as error 200 with an empty
            // message.
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            authCallback.onError(200, "");
            e.printStackTrace();
        }
    }

    /**
     * Only closes a visible dialog. The dismissal then cancels the signal through onDismissed,
     * which stops the scan.
     */
    @Override
    public void cancel() {
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    public boolean hasEnrolledFingerprints() {
        if (null != fingerprintManager) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * Returns false when no FingerprintManager was available.
     */
    public boolean isHardwareDetected() {
        if (null != fingerprintManager) {
            return fingerprintManager.isHardwareDetected();
        } else {
            return false;
        }
    }

    /**
     * Stores encryptedKey under keyName and returns what putString2 returns; no comparison takes
     * place.
     */
    public boolean verifyStoredKey(String keyName, String encryptedKey) {
        PreferenceStore fileStore = new PreferenceStore(activity, "key_biometric_file_name");
        return fileStore.putString2(keyName, encryptedKey);
    }

    private class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);

            Log.d("BiometricPromptApi23", "onAuthenticationError() called with: errorCode = ["
                    + errorCode + "], errString = [" + errString + "]");
            // The dialog closes on any error before the caller hears of it. Cancellation and
            // lockout go to onCancel, and other codes go to onError with their text.
            if (dialog != null && dialog.isVisible()) {
                dialog.dismissAllowingStateLoss();
            }
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ||
                    errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                authCallback.onCancel();
            } else {
                authCallback.onError(errorCode, errString.toString());
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Log.d("BiometricPromptApi23", "onAuthenticationFailed() called");
            // A rejected finger shows the not-recognized text. The scan keeps running, so more
            // attempts can follow.
            if (dialog != null) {
                dialog.setState(2);
            }
            authCallback.onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // help code 1021 is not reported as a failed attempt
            if (helpMsgId != 1021) {
                if (dialog != null) {
                    dialog.setState(2);
                }
                authCallback.onFailed();
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The verified text is shown before the cipher step, so it stays visible even when
            // that step then fails.
            if (dialog != null) {
                dialog.setState(4);
            }
            if (FingerprintAuthenticator.this.authCallback == null) {
                return;
            }
            if (result.getCryptoObject() == null) {
                authCallback.onFailed();
                return;
            }
            Cipher cipher = result.getCryptoObject().getCipher();
            // mode 2 decrypts the given value; otherwise the value is encrypted and stored
            if (mode == 2) {
                // An empty or null value cannot be decrypted, so it counts as failed, and the
                // dialog stays open.
                if (TextUtils.isEmpty(encryptedValue)) {
                    authCallback.onFailed();
                    return;
                }
                try {
                    byte[] finalValue =
                            cipher.doFinal(Base64.decode(encryptedValue, Base64.URL_SAFE));
                    // The dialog is dismissed only after doFinal succeeds.
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                    authCallback.onSucceeded(new String(finalValue));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    authCallback.onFailed();
                }
            } else {
                try {
                    // Uses the same store format as the prompt-based path: the ciphertext of the
                    // value's default-charset bytes under "se_key_name" and the IV under keyName,
                    // both as URL-safe Base64. The dialog closes and onSucceeded gets the
                    // ciphertext only if both writes succeed.
                    byte[] encryptedAccountByteValue = cipher.
                            doFinal(encryptedValue.getBytes());
                    byte[] ivByteValue = cipher.getIV();
                    String encryptedAccount = Base64.encodeToString(encryptedAccountByteValue,
                            Base64.URL_SAFE);
                    String encryptedIv = Base64.encodeToString(ivByteValue, Base64.URL_SAFE);
                    boolean result1 = verifyStoredKey("se_key_name", encryptedAccount);
                    if (result1 && verifyStoredKey(keyName, encryptedIv)) {
                        if (dialog != null) {
                            dialog.dismissAllowingStateLoss();
                        }
                        authCallback.onSucceeded(encryptedAccount);
                    } else {
                        authCallback.onFailed();
                    }
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    authCallback.onFailed();
                }
            }
        }
    }
}
