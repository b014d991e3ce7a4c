/*
 * Lists the task kinds, each with the string value that identifies it, and turns such a string
 * back into its constant.
 */
package app.feed.message

enum class TaskType(val value: String) {
    TODO("todo"),
    SIGNATURE("signature"),
    APPROVAL("approval"),
    ACKNOWLEDGE("acknowledge"),
    FILE_REQUEST("file_request"),
    MEET_REQUEST("meet_request"),
    FORM_FILLING("form"),
    LAUNCH_WEB_APP("launch_web_app"),
    TRANSACTION("transaction"),
    WORKFLOW_STEP("workflow_step"),
    INTEGRATION("integration"),
    NEW_TODO("transaction_todo");

    companion object {
        @JvmStatic
        fun fromValue(value: String): TaskType {
            // The match must be exact and is case-sensitive; `first` throws
            // `NoSuchElementException` when no constant matches.
            return values().first { x -> x.value == value }
        }
    }
}
