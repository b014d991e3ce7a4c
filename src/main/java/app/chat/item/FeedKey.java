/*
 * Pairs an integer code with enabled and visible flags; NONE_KEY and DEFAULT_KEY are shared
 * instances. Equality and hashing normally use the code alone. When this key's code is 22, equals
 * compares only the ChatActorStyle key and returns false whenever this key's style is null.
 */
package app.chat.item;

import app.chatconfig.ChatConfig;

public class FeedKey {


    private boolean enabled;
    private boolean visible = true;

    private int code;

    public static final FeedKey NONE_KEY = new FeedKey(-10, false);
    public static final FeedKey DEFAULT_KEY = new FeedKey(500, false);

    /**
     * New keys start visible.
     */
    public FeedKey(int type, boolean enabled) {

        this.code = type;
        this.enabled = enabled;
    }

    private ChatConfig.ChatActorStyle cacheKey;


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        FeedKey rhs = (FeedKey) obj;
        // The rule depends only on this object's code, so comparing a code-22 key with a key of
        // another code can still succeed if the style keys match.
        if (getCode() == 22) {
            if (cacheKey != null) {
                return cacheKey.equals(rhs.getKey());
            }
            return false;
        }
        return new org.apache.commons.lang3.builder.EqualsBuilder().
                append(code, rhs.code).
                isEquals();
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37).
                append(code).
                toHashCode();
    }

    public ChatConfig.ChatActorStyle getKey() {
        return cacheKey;
    }

    public int getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
