/*
 * Callback for a tap and a long press on a ChatWrapper.
 */
package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

interface ChatActionListener {
    fun onChatClicked(chat: ChatWrapper)
    fun onChatLongClicked(chat: ChatWrapper)
}
