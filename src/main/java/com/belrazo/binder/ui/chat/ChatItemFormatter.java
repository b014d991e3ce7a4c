package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import app.chat.item.DecoratedFeed;
import app.model.Feed;

/**
 * Used to format chat item.
 */
public interface ChatItemFormatter {

    /**
     * Checks if the content is available to user or not.
     *
     * @return true if content is available, otherwise false.
     */
    boolean isAvailable();

    /**
     * Get summary of the content.
     *
     * @return The summary of the content.
     */
    String getSummary();

    /**
     * Gets the message title of the discussion feed if this feed is an invitation.
     *
     * @param invitedMessage The discussion feed.
     */
    String getInviteTitle(Feed invitedMessage);

    /**
     * Build the message content to spannable text.
     *
     * @param context The context.
     * @param item    The decorated feed.
     */
    SpannableStringBuilder buildSpannableMessage(Context context, DecoratedFeed item);

    /**
     * Checks if the content can edit to user.
     *
     * @return true if this message is editable, otherwise false.
     */
    boolean isEditable();

    /**
     * Checks if the list is shown in its compact form, without the binder count and pin button.
     *
     * @return true in compact mode; a formatter that does not say otherwise shows the full form.
     */
    default boolean isCompactMode() {
        return false;
    }
}
