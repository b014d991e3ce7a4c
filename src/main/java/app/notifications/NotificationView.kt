/*
 * Declares what a notifications presenter can ask of its screen: confirmation and unavailable
 * prompts, list updates that add, remove, replace or clear entries, and navigation to a meet or a
 * contact profile. In the fragment below, shouldDelete chooses between the pending and the plain
 * wording of the confirmation dialog.
 */
package app.notifications

import app.ui.base.BaseView
import app.model.BinderEntity
import app.model.NotificationEntity
import app.model.Task
import app.model.UserBinder

interface NotificationView : BaseView {
    fun requestDismiss(userNotification: NotificationEntity)
    fun confirmRemove(binder: BinderEntity?, userNotification: NotificationEntity, shouldDelete: Boolean)
    fun confirmDelete(userNotification: NotificationEntity, shouldDelete: Boolean)
    fun confirmClearAll(shouldDelete: Boolean)
    fun addNotifications(userNotifications: List<NotificationEntity>)
    fun removeNotifications(userNotifications: List<NotificationEntity>)
    fun replaceNotifications(userNotifications: List<NotificationEntity>)
    fun clearNotifications(userNotifications: List<NotificationEntity>)
    fun showMeet(meet: UserBinder)
    fun showContactProfile(contact: Task)
}
