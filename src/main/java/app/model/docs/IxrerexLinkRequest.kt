/*
 * Holds the five request parts and serializes them with org.json into a body string. Equality,
 * hashing and toString cover all five parts, with inputs compared as the raw string it was given.
 */
package app.model.docs

import org.json.JSONObject

/**
 * Request body: "inputs" (a JSON object, only when present), "board_id",
 * "transaction_sequence", "step_sequence" and "button_id".
 */
class IxrerexLinkRequest(private val inputs: String?, private val boardId: String?, private val transactionSequence: Long, private val stepSequence: Long, private val buttonId: String?) {
    fun toJson(): String {
        val json = JSONObject()

        // When non-empty, inputs must be valid JSON object text, or the JSONObject constructor
        // throws JSONException. A null or "" value leaves the key out.
        if (!inputs.isNullOrEmpty()) {
            json.put("inputs", JSONObject(inputs))
        }

        // JSONObject.put with a null value removes the key, so a null boardId or buttonId is left
        // out of the body rather than written as null.
        json.put("board_id", boardId)
        json.put("transaction_sequence", transactionSequence)
        json.put("step_sequence", stepSequence)
        json.put("button_id", buttonId)

        return json.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IxrerexLinkRequest) return false

        if (inputs != other.inputs) return false
        if (boardId != other.boardId) return false
        if (transactionSequence != other.transactionSequence) return false
        if (stepSequence != other.stepSequence) return false
        if (buttonId != other.buttonId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = inputs?.hashCode() ?: 0
        result = 31 * result + (boardId?.hashCode() ?: 0)
        result = 31 * result + transactionSequence.hashCode()
        result = 31 * result + stepSequence.hashCode()
        result = 31 * result + (buttonId?.hashCode() ?: 0)
        return result
    }

    override fun toString() = "GetIxrerexLinkRequestBody(inputs=$inputs, boardId=$boardId, transactionSequence=$transactionSequence, stepSequence=$stepSequence, buttonId=$buttonId)"
}
