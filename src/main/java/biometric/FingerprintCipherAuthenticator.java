package biometric;

import android.os.CancellationSignal;

/**
 * A fingerprint flow: mode 2 decrypts encryptedValue, any other mode encrypts and stores it.
 */
public interface FingerprintCipherAuthenticator {
    void authenticate2(String keyName, int mode, String encryptedValue, CancellationSignal cancellationSignal,
                       BiometricAuthenticator.AuthenticationCallback authCallback);

    void cancel();
}
