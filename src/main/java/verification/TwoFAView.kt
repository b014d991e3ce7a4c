package verification

interface TwoFAView {
    /**
     * @param byEmail true to send code by email
     */
    fun sendCode(show: Boolean, byEmail: Boolean)
}
