package app.account

/**
 * Notified once a verification code has been requested for the given email or phone number.
 */
interface VerificationCallback {
    /**
     * One of the two may be null. The phone number is passed only when the email is null or empty.
     */
    fun onVerificationDone(email: String?, phoneNumber: String?)
}
