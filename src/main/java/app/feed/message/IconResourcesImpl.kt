/*
 * Returns the same transaction icon and label drawables whatever the type; FeedExtensions shares
 * one lazily built instance.
 */
package app.feed.message

import app.res.DrawableResources

/**
 * Default implementation of IconResources.
 */
internal class IconResourcesImpl : IconResources {
    override fun getIconResId(): Int = DrawableResources.transaction_icon

    override fun getLabelResId(): Int = DrawableResources.transaction_label_icon
}
