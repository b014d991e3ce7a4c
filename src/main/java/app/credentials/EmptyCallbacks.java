/*
 * Implements CredentialsCallbacks without declaring any member of its own.
 */
package app.credentials;

import authcredentials.CredentialsCallbacks;

public final class EmptyCallbacks implements CredentialsCallbacks {
}
