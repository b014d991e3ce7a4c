// Stand-in for Google Play services auth's credentials callbacks interface (play-services-auth, under its shrunk
// name), which the build does not have. The app's own callbacks implement it and add no members.
package authcredentials;

public interface CredentialsCallbacks {
}
