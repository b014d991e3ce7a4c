/*
 * Declares what a notifications screen can ask of its presenter: remove, dismiss, open and clear
 * notifications, plus lookups for a relation, its meet and a team. getTeam suspends, so callers
 * must run it inside a coroutine.
 */
package app.notifications

import app.ui.base.Presenter
import app.model.BinderEntity
import app.model.Group
import app.model.NotificationEntity
import app.model.UserBinder
import app.model.UserRelation

interface NotificationPresenter : Presenter<NotificationView, Void?> {
    fun removeNotification(binder: BinderEntity?, userNotification: NotificationEntity)
    fun dismissNotification(userNotification: NotificationEntity)
    fun getRelationByUserId(userId: String): UserRelation?
    fun openNotification(userNotification: NotificationEntity)
    suspend fun getTeam(userNotification: NotificationEntity): Group?
    fun getMeetForRelation(relation: UserRelation): UserBinder?
    fun clearAll()
    fun onViewDestroyed()
}
