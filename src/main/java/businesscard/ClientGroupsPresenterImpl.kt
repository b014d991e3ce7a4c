/*
 * Drives a card screen in a fixed chain. Attaching a view first loads the org for the domain, then
 * the member, then shows whichever result is available. Both the org and the member loads continue
 * on error, so the view is always updated. Connect goes two ways. An unlinked client gets the
 * group menu. A linked one resolves the QR token through the relation interactor and creates the
 * chat when only a relation comes back. The view is the only state shared with callbacks, and it
 * is read through ?. so late results are dropped once it is detached.
 */
package businesscard

import app.meet3.RelationInteractorImpl
import app.meet3.ResultListener
import app.meet3.TeamRepository
import app.model.BizGroupMember
import app.model.OrgConfig
import app.model.UserRelation
import app.res.MepClient
import app.sync.SessionManager
import session.ServiceLocator

/**
 * Loads the org of the card's domain and the member its QR token (or link) names; Connect makes a
 * linked user a relation of that member through the token and opens the chat, or starts sign-up.
 */
class ClientGroupsPresenterImpl(
    private val domain: String,
    private val qrToken: String?,
    private var member: BizGroupMember?,
) : ClientGroupsPresenter {
    private var view: ClientGroupsView? = null
    /**
     * This starts as the cached group and is replaced only by a non-null org from attachView's
     * fetch.
     */
    override var groupFilter: OrgConfig = SessionManager.getInstance().getMessageCache().getGroup()
    /**
     * This is true only while MepClient reports a linked client, and refreshGroups branches on it.
     */
    override val isRefreshing: Boolean
        get() = MepClient.isLinked()

    override fun bindModel(model: Void?) {}

    override fun attachView(view: ClientGroupsView) {
        this.view = view
        // The org is looked up by its https URL built from the domain.
        SessionManager.getInstance().getMessageCache().retrieveGroupUsingCache("https://$domain", object : ResultListener<OrgConfig> {
            override fun onSuccess(result: OrgConfig?) {
                if (result != null) groupFilter = result
                loadMember()
            }

            override fun onError2(code: Int, message: String?) = loadMember()
        })
    }

    private fun loadMember() {
        // The token is copied to a local so the null/empty check smart-casts it for the call
        // below.
        val token = qrToken
        // A member supplied to the constructor, or a missing token, skips the network lookup.
        if (member != null || token.isNullOrEmpty()) {
            showMember()
            return
        }
        TeamRepository().retrieveMemberInSession(domain, token, object : ResultListener<BizGroupMember> {
            override fun onSuccess(result: BizGroupMember?) {
                // A null result leaves member null, so showMember keeps the loading state.
                member = result
                showMember()
            }

            override fun onError2(code: Int, message: String?) = showMember()
        })
    }

    private fun showMember() {
        val m = member
        // With no member yet the view stays in loading. A missing token is passed as an empty
        // string.
        if (m == null) view?.showLoading() else view?.showGroupInfo(m, qrToken ?: "")
    }

    /** A connection is made through the QR token, so a card without one offers none. */
    override fun hasMoreGroups(): Boolean = qrToken.isNullOrEmpty()

    override fun refreshGroups() {
        val v = view ?: return
        if (!isRefreshing) {
            v.showGroupMenu(domain, groupFilter, null)
            return
        }
        // A fresh interactor is created and initialised with the app session on each Connect.
        val relations = RelationInteractorImpl().apply { init(ServiceLocator.getAppSession(), null) }
        relations.retrieveTimeSlot(qrToken, object : ResultListener<Map.Entry<UserRelation, String>> {
            override fun onSuccess(result: Map.Entry<UserRelation, String>?) {
                val chat = result?.value
                val relation = result?.key
                // There are three cases here. If a chat came back, it is shown. If neither a chat
                // nor a relation came back, nothing happens. If only a relation came back, its
                // chat is made first.
                if (chat != null || relation == null) {
                    chat?.let { view?.showToast2(it) }
                    return
                }
                // A new relation comes without its chat (no_relation_board): it is made, as an invite's is.
                relations.shareTimeSlot(relation, false, object : ResultListener<String> {
                    override fun onSuccess(result: String?) {
                        result?.let { view?.showToast2(it) }
                    }

                    override fun onError2(code: Int, message: String?) {
                        view?.showMessage(code)
                    }
                })
            }

            override fun onError2(code: Int, message: String?) {
                view?.showMessage(code)
            }
        })
    }

    /**
     * Dropping the view makes any callback still in flight show nothing.
     */
    override fun detachView() {
        view = null
    }

    override fun destroy() {
        view = null
    }
}
