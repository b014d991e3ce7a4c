/*
 * Builds the workflow variables sent with a flow-creation request and fills in their values.
 * buildFlowItems keeps only four variable types and asks resolveFlowItemValue for each one's text.
 * That text comes from a matching step, the current date or the conversation topic. Any other case
 * yields an empty string.
 */
package app.flow

import app.util4.DateFormatter
import java.util.Calendar
import app.model.Workflow
import app.meet3.Variables

fun buildFlowItems(workflow: Workflow?, conversationTopic: String): List<Variables> {
    val flowItems = mutableListOf<Variables>()
    // A null workflow gives an empty list. The kept items are the workflow's own Variables
    // objects, in their original order, so writing string_value also changes them inside the
    // workflow.
    workflow?.let {
        it.variables
            .filter { item ->
                return@filter item.type == "FlowConversationName"
                        || item.type == "FlowStartDate"
                        || item.type == "StepTitle"
                        || item.type == "StepDescription"
            }.forEach { item ->
                flowItems.add(item)
            }

        flowItems.forEach { item ->
            // fill the value
            item.string_value = resolveFlowItemValue(item.type, item.label, it, conversationTopic)
        }
    }

    return flowItems
}

// resolves the value of a single flow variable
private fun resolveFlowItemValue(
    type: String,
    label: String,
    flow: Workflow,
    topic: String
): String {
    // The first step whose clientUuid occurs inside the label supplies the value. For example,
    // label "step-abc" matches a step with clientUuid "abc". No matching step, a null title or
    // subtitle, or an unlisted type all fall through to the empty string.
    when (type) {
        "StepTitle" -> {
            flow.steps
                .find {
                    // the label contains the client uuid of the step it refers to
                    label.contains(other = it.clientUuid)
                }?.title?.let {
                    return it
                }
        }
        "StepDescription" -> {
            flow.steps
                .find {
                    label.contains(other = it.clientUuid)
                }?.subtitle?.let {
                    return it
                }
        }
        "FlowStartDate" -> {
            // Uses the current device time, formatted as four-digit year, month and day joined by
            // hyphens.
            return DateFormatter.formatDateToString(Calendar.getInstance().timeInMillis, "yyyy-MM-dd")
        }
        "FlowConversationName" -> {
            return topic
        }
    }
    return ""
}
