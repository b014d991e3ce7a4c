/*
 * Outcomes of a fingerprint prompt: a value on success, a failed match, cancellation, or an error.
 */
package biometric;

/**
 * Results of a fingerprint flow.
 */
public interface BiometricAuthenticator {
    interface AuthenticationCallback {
        void onSucceeded(String value);

        void onFailed();

        void onCancel();

        void onError(int errorCode, String message);
    }
}
