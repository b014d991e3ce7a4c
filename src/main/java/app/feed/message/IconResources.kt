package app.feed.message

/**
 * Icon resources for a type.
 */
interface IconResources {

    /**
     * Get the icon resource ID for the current type.
     */
    fun getIconResId(): Int

    /**
     * Get the icon resource ID for the label.
     */
    fun getLabelResId(): Int
}
