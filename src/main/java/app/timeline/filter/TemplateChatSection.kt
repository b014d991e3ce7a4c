package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

/**
 * Expandable chat section that carries a templateName alongside its section name.
 */
class TemplateChatSection(name: String, chats: MutableList<ChatWrapper>, expanded: Boolean, val templateName: String) : ExpandableSection(name, chats, expanded)
