/*
 * Pairs a nullable UserBinder result with an isDelete flag, which is false unless set.
 */
package app.meet2

import app.model.UserBinder

data class WrapMeetResult(val meet: UserBinder?, val isDelete: Boolean = false)
