package app.feed.message

/**
 * Icon resources for a type.
 */
interface IconResources {

    /**
     * Get the icon resource ID for the current type.
     */
    val iconResId: Int

    /**
     * Get the icon resource ID for the label.
     */
    val labelResId: Int
}
