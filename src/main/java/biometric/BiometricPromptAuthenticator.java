/*
 * Runs a biometric check through the platform BiometricPrompt and, on success, uses the cipher it
 * unlocks either to decrypt a given value or to encrypt one and store it. authenticate2 saves the
 * key name, mode, value and callback in fields and builds the prompt with a Cancel button. It then
 * links the cancellation signal to the caller's onCancel and starts the prompt with a crypto
 * object built from the value stored under the key name. BiometricCallback reads those fields when
 * the platform reports back, so each call overwrites what the previous one set.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import app.kit.ApplicationDelegate;

import com.talmelor.pestdaily.R;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BiometricPromptAuthenticator implements FingerprintCipherAuthenticator {

    private BiometricPrompt prompt;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private String encryptedValue;
    private Activity activity;
    private String keyName;
    /**
     * Stays 1 unless authenticate2 sets it. A value of 2 means decrypt; any other value means
     * encrypt and store.
     */
    private int mode = 1;
    private BiometricAuthenticator.AuthenticationCallback authCallback;

    public BiometricPromptAuthenticator(Activity activity) {
        this.activity = activity;
        fingerprintManager = getFingerprintManager(activity);
    }

    /**
     * Looks the service up only once; later calls return the cached manager.
     */
    private FingerprintManager getFingerprintManager(Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    /**
     * Returns the string saved under keyName, or an empty string when none is saved. The encrypt
     * path stores the cipher's IV under keyName.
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
        // The caller's signal is used when given; otherwise a new signal is made.
        this.cancellationSignal = cancellationSignal != null ? cancellationSignal : new CancellationSignal();
        String content = activity.getString(R.string.Touch_ID_for_x, ApplicationDelegate.getAppLabel());
        this.authCallback = authCallback;
        prompt = new BiometricPrompt.Builder(activity).setTitle(
                activity.getResources().getString(R.string.fingerprint)).
                setDescription(content).
                setNegativeButton(activity.getResources().getString(R.string.Cancel),
                        activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The Cancel button cancels the signal, whose listener
                                        // calls onCancel; without a signal the callback is told
                                        // directly.
                                        if (BiometricPromptAuthenticator.this.cancellationSignal != null) {
                                            BiometricPromptAuthenticator.this.cancellationSignal.cancel();
                                        } else if (BiometricPromptAuthenticator.this.authCallback != null) {
                                            BiometricPromptAuthenticator.this.authCallback.onCancel();
                                        }
                                    }
                                } ).
                build();

        // The signal's listener reports every cancellation as onCancel, whether it comes from
        // Cancel, from cancel() or from the caller's own signal.
        this.cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                BiometricPromptAuthenticator.this.authCallback.onCancel();
            }
        });
        //start to authenticate
        try {
            // The stored value is Base64 decoded with the URL-safe alphabet, the same alphabet the
            // encrypt path saves with, and is handed to the provider along with the mode.
            KeyStoreCipherProvider keyStoreCipherProvider = new KeyStoreCipherProvider();
            BiometricPrompt.CryptoObject cryptoObject =
                    keyStoreCipherProvider.createCryptoObject(Base64.decode(loadEncryptedValue(), Base64.URL_SAFE), mode);
            // Results arrive on the main executor through BiometricCallback.
            prompt.authenticate(cryptoObject, this.cancellationSignal, activity.getMainExecutor(), new BiometricCallback());
        } catch (Exception e) {
            e.printStackTrace();
            // No key or key store (a device without one): the caller still hears that it ended.
            authCallback.onError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, e.getMessage());
        }
    }

    /**
     * Cancels the current signal once. A second call, or a call made before authenticate2, does
     * nothing.
     */
    @Override
    public void cancel() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
    }

    /**
     * Returns false when the device gave no FingerprintManager.
     */
    public boolean hasEnrolledFingerprints() {
        if (null != fingerprintManager) {
            return fingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * Stores encryptedKey under keyName in the same preference file and returns what putString2
     * returns; no comparison takes place.
     */
    public boolean verifyStoredKey(String keyName, String encryptedKey) {
        PreferenceStore fileStore = new PreferenceStore(activity, "key_biometric_file_name");
        return fileStore.putString2(keyName, encryptedKey);
    }

    public boolean hasFingerprintFeature() {
        return activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_FINGERPRINT);
    }

    private class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // User cancellation and lockout both reach the caller as onCancel. Every other error
            // passes its code and text to onError.
            if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                authCallback.onCancel();
            } else {
                authCallback.onError(errorCode, errString.toString());
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            authCallback.onFailed();
        }

        /**
         * Help messages are reported to the caller as failed attempts.
         */
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            authCallback.onFailed();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (authCallback == null) {
                return;
            }
            // Without a crypto object there is no cipher to use, so the attempt counts as failed.
            if (result.getCryptoObject() == null) {
                authCallback.onFailed();
                return;
            }
            Cipher cipher = result.getCryptoObject().getCipher();
            // mode 2 decrypts the given value; otherwise the value is encrypted and stored
            if (mode == 2) {
                // An empty or null value cannot be decrypted, so it counts as failed.
                if (TextUtils.isEmpty(encryptedValue)) {
                    authCallback.onFailed();
                    return;
                }
                try {
                    byte[] finalValue =
                            cipher.doFinal(Base64.decode(encryptedValue, Base64.URL_SAFE));
                    // The plaintext bytes are turned into a String with the platform default
                    // charset.
                    authCallback.onSucceeded(new String(finalValue));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    authCallback.onFailed();
                }
            } else {
                try {
                    // Encrypts the value's default-charset bytes and stores the ciphertext under
                    // "se_key_name" and the IV under keyName, both as URL-safe Base64. Success
                    // needs both writes to return true, and if the first write fails the second is
                    // not attempted.
                    byte[] encryptedAccountByteValue = cipher.
                            doFinal(encryptedValue.getBytes());
                    byte[] ivByteValue = cipher.getIV();
                    String encryptedAccount = Base64.encodeToString(encryptedAccountByteValue,
                            Base64.URL_SAFE);
                    String encryptedIv = Base64.encodeToString(ivByteValue, Base64.URL_SAFE);
                    boolean result1 = verifyStoredKey("se_key_name", encryptedAccount);
                    if (result1 && verifyStoredKey(keyName, encryptedIv)) {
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
