package app.feed.message

/**
 * Action text displayed in a feed item.
 */
interface ActionText {
    /**
     * Get the text representation of an action.
     */
    fun getText(): String
}
