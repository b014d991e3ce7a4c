/*
 * Completes a binder lookup: it announces the found binder, adopts its id and starts the commit
 * again.
 */
package com.belrazo.binder.ui.action

import org.greenrobot.eventbus.EventBus
import app.meet3.ResultListener
import app.model.Board as Binder
import app.model.UserBinder
import app.meetings.model.MeetingEvent
import com.belrazo.util.Log

class QueryBinderCallback(private val binder: Binder, private val viewModel: ActionViewModel<*>): ResultListener<UserBinder> {
    override fun onSuccess(userBinder: UserBinder) {
        Log.i("ActionViewModel", "queryBinder: success==$userBinder")
        // The event carries the binder's old object id, so it must be built before setObjectId
        // replaces that id with userBinder's binder id. commit then runs with the new id.
        val event = MeetingEvent(
            MeetingEvent.MeetingEventType.CREATE_ACTION_OBJ,
            binder.getObjectId(),
            userBinder
        )
        EventBus.getDefault().post(event)
        binder.setObjectId(userBinder.getBinderId())
        viewModel.commit()
    }

    /**
     * Errors are only logged, and commit is not called.
     */
    override fun onError(errorCode: Int, message: String) {
        Log.e("ActionViewModel", "queryBinder: errorCode=$errorCode, message=$message")
    }
}
