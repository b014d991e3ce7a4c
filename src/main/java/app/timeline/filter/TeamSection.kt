/*
 * An expandable chat group that also carries a team identifier.
 */
package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

class TeamSection(name: String, chats: MutableList<ChatWrapper>, expanded: Boolean, val teamId: String) : ExpandableSection(name, chats, expanded)
