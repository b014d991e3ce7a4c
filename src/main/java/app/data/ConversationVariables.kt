/*
 * Maps eleven conversation and assignee fields to snake_case placeholder names, and builds a regex
 * that matches any "${name}" token for those names. The map is filled once at construction, in
 * insertion order. buildPattern reads its keys each time it is called, so entries added through
 * getVariables also join the pattern.
 */
package app.data

class ConversationVariables(
    private val conversationId: String,
    private val conversationReferenceId: String,
    private val conversationEmail: String,
    private val stepId: String,
    private val assigneeUniqueId: String,
    private val assigneeFirstName: String,
    private val assigneeLastName: String,
    private val assigneeEmail: String,
    private val assigneePhoneNumber: String,
    private val assigneeJobTitle: String,
    private val transobjectId: String
) {

    private val variables = LinkedHashMap<String, String?>()

    init {
        variables["conversation_id"] = conversationId
        variables["conversation_reference_id"] = conversationReferenceId
        variables["conversation_email"] = conversationEmail
        variables["step_id"] = stepId
        variables["assignee_unique_id"] = assigneeUniqueId
        variables["assignee_first_name"] = assigneeFirstName
        variables["assignee_last_name"] = assigneeLastName
        variables["assignee_email"] = assigneeEmail
        variables["assignee_phone_number"] = assigneePhoneNumber
        variables["assignee_job_title"] = assigneeJobTitle
        variables["transobject_id"] = transobjectId
    }

    fun buildPattern(): Regex {
        // For keys a and b this yields \$\{(?:a|b)\}, which matches "${a}" or "${b}" literally but
        // not "${c}".
        val regex = "\\$\\{(?:${variables.keys.joinToString("|")})\\}"
        return Regex(regex)
    }

    fun getVariables(): MutableMap<String, String?> {
        return variables
    }
}
