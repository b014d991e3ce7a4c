package app.feed.message

import app.model.BinderTransaction

interface RequestHandler {
    /**
     * @return String resource id matching the module of this handler
     */
    fun getIconResId(): Int

    /**
     * @return Name of this request type
     */
    fun getTypeName(): String

    /**
     * @return Title for new request of this type
     */
    fun getNewTitle(): String

    /**
     * @return label for editing request of this type
     */
    fun getEditLabel(): String

    /**
     * @return Display name for the type of this request
     */
    fun getDisplayName(): String

    /**
     * @return Title for details of the request with this type
     */
    fun getDetailsTitle(): String

    /**
     * @return Label for action on this request type
     */
    fun getActionLabel(): String

    /**
     * Stores the transaction and returns the same handler, so the call can be chained. A null
     * clears any earlier transaction.
     */
    fun withTransaction(txn: BinderTransaction?): RequestHandler {
        setTransaction(txn)
        return this
    }

    /**
     * Implementations decide how the transaction is kept. withTransaction depends on this call for
     * its effect.
     */
    fun setTransaction(txn: BinderTransaction?)
}
