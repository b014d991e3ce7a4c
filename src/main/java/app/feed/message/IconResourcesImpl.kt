package app.feed.message

import app.res.DrawableResources

/**
 * Default implementation of IconResources.
 */
internal class IconResourcesImpl : IconResources {
    /**
     * Both icons are fixed and do not depend on any type or subtype.
     */
    override val iconResId: Int
        get() = DrawableResources.transaction_icon

    override val labelResId: Int
        get() = DrawableResources.transaction_label_icon
}
