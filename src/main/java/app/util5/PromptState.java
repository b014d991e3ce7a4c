/*
 * Tracks whether a prompt should show: only when it is enabled, not dismissed and allowed, so with
 * the defaults it stays hidden until setEnabled(true).
 */
package app.util5;

public final class PromptState {
    private boolean enabled = false;
    private boolean dismissed = false;
    private boolean allowed = true;


    public boolean shouldShow() {
        return enabled && !dismissed && allowed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }
}
