/*
 * A named, mutable list of chats with a changeable expanded flag.
 */
package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

open class ExpandableSection(val name: String, val chats: MutableList<ChatWrapper>, var isExpanded: Boolean)
