/*
 * Callback that receives one selected ChatWrapper.
 */
package app.timeline.filter

import com.belrazo.mepsdk.timeline.ChatWrapper

interface ChatSelectListener {
    fun onChatSelected(chat: ChatWrapper)
}
