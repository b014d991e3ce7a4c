/*
 * Gathers recipient, board, transaction, step and button identifiers and serializes them as a JSON
 * string.
 */
package app.model.docs

import org.json.JSONObject

data class DSRecipientViewRequestBody(
        val recipientId: String?,
        val boardId: String?,
        val transactionSequence: Long,
        val stepSequence: Long,
        val buttonId: String?) {
    /**
     * Null string ids drop their keys, because JSONObject.put removes null mappings; both
     * sequences are always written.
     */
    fun toJson(): String {
        with(JSONObject()) {
            put("recipient_id", recipientId)
            put("board_id", boardId)
            put("transaction_sequence", transactionSequence)
            put("step_sequence", stepSequence)
            put("button_id", buttonId)
            return toString()
        }
    }
}
