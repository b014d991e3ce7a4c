/*
 * Lists five icon kinds as a plain enum with no values.
 */
package app.feed.message

enum class IconKind {
    ICON_2PX,

    FILE_FORMAT_BADGE,

    TEMPLATE_ICON,

    ACTION_ICON,

    PIN_ICON
}
