/*
 * An expandable chat group that also carries a client profile alongside its chats.
 */
package app.timeline.filter

import app.model.UserProfile
import com.belrazo.mepsdk.timeline.ChatWrapper

class ClientSection(name: String, chats: MutableList<ChatWrapper>, expanded: Boolean, val client: UserProfile) : ExpandableSection(name, chats, expanded)
