/*
 * Exposes a binder entity's stored step properties through typed getters, each reading
 * BinderEntity's accessors with a default on every call. The step type decides which entity class
 * baseObject builds for the "base_object" id. Title and subtitle cast that object by the same type
 * to choose the field they return. Open members let subclasses, such as the root step made from a
 * milestone, replace the order, creation time and the root and temporary flags.
 */
package app.model

import android.text.TextUtils
import app.util6.CollectionUtils

open class WorkflowStep(
    objectId: String?,
    itemId: String?
) : BinderEntity(objectId, itemId) {

    constructor() : this("", "")

    open val isDeleted: Boolean
        get() = super.getBoolean("is_deleted")

    /**
     * Overridden to true by the step built from a workflow milestone; ordinary steps keep false.
     */
    open val isRootStep: Boolean = false

    /** A placeholder step, not yet part of a workflow, has no order of its own. */
    open val isTemporary: Boolean = false

    val assignees: List<GroupMembership>
        get () {
            val assignees = getStringList("assignees")
            // Rebuilt on every read: each stored assignee string becomes a membership under this
            // step's item id, and a list that CollectionUtils reports empty gives an empty list.
            if (CollectionUtils.isEmpty(assignees)) {
                return emptyList()
            }

            return assignees.map { GroupMembership(itemId, it) }
        }

    // Entity referenced by "base_object", built according to the step type
    val baseObject: BinderEntity?
        get() {
            // A new object is built on every access, the binder's item that "base_object" names; an
            // empty id or an unlisted type gives null.
            val objectId = getString("base_object")
            if (!TextUtils.isEmpty(objectId)) {
                when (type) {
                    20,
                    30,
                    31,
                    41,
                    40,
                    70,
                    74,
                    72,
                    73 -> {
                        val transaction =
                            BinderTransaction()
                        transaction.objectId = this.objectId
                        transaction.itemId = objectId
                        return transaction
                    }
                    50 -> {
                        val transaction = SignatureFile()
                        transaction.objectId = this.objectId
                        transaction.itemId = objectId
                        return transaction
                    }
                    60 -> {
                        val transaction = BinderTodo()
                        transaction.objectId = this.objectId
                        transaction.itemId = objectId
                        return transaction
                    }
                }
            }
            return null
        }

    val subtitle: String
        get() {
            // baseObject is rebuilt on each read here, so one subtitle call builds the object more
            // than once. Each cast holds because these type groups match the ones baseObject uses;
            // for example, type 50 builds a SignatureFile and returns its description.
            baseObject?.let {
                when (type) {
                    20, 30, 31, 41, 40, 74, 72, 73 -> return (baseObject as BinderTransaction).subTitle
                    50 -> return (baseObject as SignatureFile).description
                    60 -> return (baseObject as BinderTodo).note

                    70 -> return (baseObject as BinderTransaction).subTitle
                     else -> {
                         if (baseObject is BinderTransaction) {
                             return (baseObject as BinderTransaction).subTitle
                         }
                     }
                }
            }
            return ""
        }

    val title: String
        get() {
            baseObject?.let {
                when (type) {
                    // Type 74 is not listed here, so it reaches the else branch, where the
                    // transaction built for it still supplies the title.
                    20, 30, 31, 41, 40, 70 -> return (baseObject as BinderTransaction).title
                    50 -> return (baseObject as SignatureFile).name
                    60 -> return (baseObject as BinderTodo).name
                       72,
                    73 -> return (baseObject as BinderTransaction).title
                    else -> {
                        if (baseObject is BinderTransaction) {
                            return (baseObject as BinderTransaction).title
                        }
                    }
                }
            }
            // Returned when base_object is empty or the type builds no object.
            return ""
        }


    /**
     * Without a stored order the step gets Float.MAX_VALUE, so it comes after every ordered step
     * in an ascending sort.
     */
    open val orderNumber: Float
        get() = super.getFloat("order_number", Float.MAX_VALUE)

    open val createdTime: Long
        get() = super.getLong("created_time")

    val type: Int
        get() = super.getInt("type")

    val clientUuid: String
        get() = super.getString("client_uuid")

    val transactionSubType: String
        get() = super.getString("transaction_sub_type")

    override fun getName(): String = super.getString("name")

    val assigneeVarNames: List<String>
        get() = super.getStringList("assignees_var_name")

    val sequence: Long
        get() = super.getLong("sequence")

    /**
     * Read by WorkflowMilestone.countStatus20 and computeStatus to derive the milestone's status.
     */
    val status: Int
        get() = super.getInt("status")

    val tmpBoardId: String
        get() = super.getString("tmp_board_id")

    val workflowId: String
        get() = super.getString("workflow")
    val tmpBoardViewToken: String
        get() = super.getString("tmp_board_view_token")
    val isParallelWithPrev: Boolean
        get() = super.getBoolean("is_parallel_with_prev_step")


    val dueDate: Long
        get() = super.getLong("due_date")
}
