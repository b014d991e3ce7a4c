package app.config;

/** The listener the session manager keeps for its link settings. */
public interface LinkConfig {
}
