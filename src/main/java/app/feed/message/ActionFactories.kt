package app.feed.message

/**
 * Factory registry for ActionFactory instances.
 * Provides access to different action factory implementations based on transaction type.
 */
object ActionFactories {

    /**
     * Each factory is built on first use and then shared, so every caller of the same type gets
     * one instance for the life of the process.
     */
    private val fenvaRiaLazy = lazy { FeedMessageFactory() }
    private val todoLazy = lazy { TodoNotificationFactory() }
    private val integrationLazy = lazy { ActivityTextFactory() }

    private fun fenvaRiaFactory() = fenvaRiaLazy.value
    private fun todoFactory() = todoLazy.value
    private fun integrationFactory() = integrationLazy.value

    /**
     * Get ActionFactory based on transaction type code.
     */
    fun forType(type: Int): ActionFactory {
        // Unknown codes fall back to DefaultActionFactory instead of failing, so a new type code
        // still renders generic transaction text.
        return when (type) {
            40 -> fenvaRiaFactory()
            79 -> todoFactory()
            78 -> integrationFactory()
            else -> DefaultActionFactory
        }
    }

    /**
     * Get ActionFactory based on transaction type name.
     */
    fun forTypeName(type: String): ActionFactory {
        // Names must match exactly, case included; any other string, including an empty one, gets
        // DefaultActionFactory.
        return when (type) {
            "TRANSACTION_TYPE_MEET_REQUEST" -> fenvaRiaFactory()
            "TRANSACTION_TYPE_TODO" -> todoFactory()
            "TRANSACTION_TYPE_INTEGRATION" -> integrationFactory()
            else -> DefaultActionFactory
        }
    }

    /**
     * Get ActionFactory based on feed item type.
     */
    fun forFeedType(type: FeedItemType): ActionFactory {
        // Only INTEGRATION has its own factory here; every other item type, INVALID included, uses
        // the default.
        return when (type) {
            FeedItemType.INTEGRATION -> integrationFactory()
            else -> DefaultActionFactory
        }
    }

    /**
     * Get ActionFactory based on task type.
     */
    fun forMessageType(type: TaskType): ActionFactory {
        return when (type) {
            TaskType.INTEGRATION -> integrationFactory()
            else -> DefaultActionFactory
        }
    }
}
