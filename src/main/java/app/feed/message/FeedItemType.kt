/*
 * Maps each feed item kind to a fixed integer code and resolves codes back to their constants.
 */
package app.feed.message

import java.util.NoSuchElementException

enum class FeedItemType(val value: Int) {
    INVALID(0),
    SEND_FILE(10),
    FORM_FILLING(20),
    FILE_REQUEST(30),
    MEET_REQUEST(31),
    APPROVAL(40),
    ACKNOWLEDGE(41),
    SIGNATURE(50),
    TODO(60),
    DOCSIGN(70),
    LAUNCH_WEB_APP(72),
    INTEGRATION(73),
    NEW_TODO(74);

    companion object {
        @JvmStatic
        fun fromCode(value: Int): FeedItemType {
            // A linear search; any unlisted code, such as 11, throws NoSuchElementException.
            return FeedItemType.values().firstOrNull { it.value == value }
                ?: throw NoSuchElementException("Array contains no element matching the predicate.")
        }
    }
}
