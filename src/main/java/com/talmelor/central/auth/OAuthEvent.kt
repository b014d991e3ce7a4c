/*
 * Wraps an optional AuthResult as the payload of an OAuth event.
 */
package com.talmelor.central.auth

data class OAuthEvent(
    val result: AuthResult?
) {

}
