package app.push;

/** The identity (a user id, or an account key and secret) the push service runs under. */
public interface PushClient {
}
