/*
 * View contract the presenter drives to show loading, menus, dialogs, messages and group info, and
 * through which it reaches the host Activity.
 */
package businesscard

import android.app.Activity
import app.model.BizGroupMember
import app.model.OrgConfig
import app.ui.base.BaseView

interface ClientGroupsView : BaseView {
    fun showLoading()
    /**
     * accountId is nullable, so callers may open the menu without an account.
     */
    fun showGroupMenu(domain: String, groupObject: OrgConfig, accountId: String?)
    fun showGroupDialog(domain: String, organizationName: String?, binderName: String?, inviterName: String?, isCardType: Boolean)

    fun showMessage(res: Int)

    fun getHostActivity(): Activity

    fun showToast2(message: String)

    fun showGroupInfo(member: BizGroupMember, token: String)


}
