/*
 * Declares how to add an account from credentials, with the result reported through a
 * ResultListener, and how to cancel that work.
 */
package app.meet3;

public interface AccountOperation {
    void addAccountWithCredentials(final String domain, final String email,
                                   final String phoneNumber,
                                   final String password,
                                   final String accessToken,
                                   final String deviceId,
                                   final ResultListener<Void> callback);

    void cancel();
}
