/*
 * Shows the board-limit page and, when the user continues, deactivates or reactivates boards
 * before resuming the intent that was blocked. onViewCreated recomputes the limit code and fills
 * in the description and instructions. In the REACHED case without a reactivation request, it also
 * remembers the earliest hosted board and shows a start action. Choosing that action runs
 * performContinue, which suspends on activateBinder for each step in turn, then launches the
 * target intent from the arguments and finishes the activity. A failed step shows a toast and
 * leaves the page open.
 */
package plan.limit

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.MenuProvider
import androidx.lifecycle.lifecycleScope
import app.core.TermsManager
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.model.UserBinder
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.ui.base.BaseViewFragment
import app.util4.BoardMeetUtil
import app.util4.UserCapUtil
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import android.widget.Toast
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import androidx.appcompat.app.AppCompatActivity
import org.parceler.Parcels
import plan.limit.BoardsLimitCode.EXCEEDED
import plan.limit.BoardsLimitCode.REACHED

/**
 * Show the UI when the Boards limit is reached
 */
class ReachMaxBoardsLimitFragment : BaseViewFragment() {

    companion object

    /**
     * Set only on the REACHED path when not reactivating; while it is null, performContinue skips
     * the deactivation step.
     */
    private var candidateBinder: UserBinder? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
        val tvDescription = view.findViewById<TextView>(IdRes.tv_description)
        val tvInstructions = view.findViewById<TextView>(IdRes.tv_instructions)

        // Read later by the menu provider; only the REACHED path without a reactivation request
        // sets it to true.
        var showStart = false
        when (getBoardsLimitCode()) {
            REACHED -> {
                if (isReactivating()) {
                    tvDescription.text = getString(StringRes.boards_limit_reactivate_description)
                } else {
                    showStart = true
                    candidateBinder = findEarliestBoard()
                    // If no hosted board is found, the description is left unchanged.
                    candidateBinder?.let {
                        tvDescription.text = getString(
                            StringRes.boards_limit_reached_description, BoardMeetUtil.buildMeetTitle(it)
                        )
                    }
                }
                // The cap is passed as the format argument, so the text shows the same maximum
                // that getBoardsLimitCode compared against.
                tvInstructions.text = getString(
                    if (MyProfileInteractorImpl.getInstance().config.isOrgAdmin) StringRes.boards_limit_admin_instructions else StringRes.boards_limit_member_instructions,
                    UserCapUtil.getUserBoardsMax()
                )
            }

            // No candidate is chosen here and no start action is shown, so no board is deactivated
            // for an exceeded limit.
            EXCEEDED -> {
                if (isReactivating()) {
                    tvDescription.text = getString(StringRes.boards_limit_reactivate_description)
                } else {
                    tvDescription.text = getString(StringRes.boards_limit_exceeded_description)
                }
                tvInstructions.text = getString(
                    if (MyProfileInteractorImpl.getInstance().config.isOrgAdmin) StringRes.boards_limit_admin_instructions else StringRes.boards_limit_member_instructions,
                    UserCapUtil.getUserBoardsMax()
                )
            }

            else -> {
                // For UNREACHED or UNLIMITED, the texts stay as inflated and no start action is
                // offered.
                Log.w("ReachMaxBoardsLimitFragment", "onViewCreated: shouldn't be navigated to this page!")
            }
        }

        // Tied to viewLifecycleOwner, so the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // add action item
                if (showStart) {
                    val stringRes = StringRes.start_new_workspace
                    val item = menu.add(Menu.NONE, 1, 0, stringRes)
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    // A custom action view does not trigger menu item selection on its own, so its
                    // click listener forwards to onMenuItemSelected.
                    val btnStart = MenuButton(requireContext())
                    btnStart.setText(getString(stringRes))
                    btnStart.setOnClickListener {
                        onMenuItemSelected(item)
                    }
                    item.actionView = btnStart
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    1 -> {
                        performContinue()
                        return true
                    }
                    android.R.id.home -> {
                        requireActivity().finish()
                    }
                }
                return false
            }

        }, viewLifecycleOwner)

        // The cast throws if the host is not an AppCompatActivity; the title is hidden, so the
        // toolbar shows only the up button and the start action.
        val appCompatActivity = requireActivity() as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolbar)
        val actionBar = appCompatActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }

    }

    private fun isReactivating(): Boolean {
        // Only the key's presence counts, which matches openLimitPage adding it only for a
        // non-null binder.
        return requireArguments().containsKey("reactivate_binder")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stored in the base class's contentView as well as returned.
        contentView = inflater.inflate(LayoutRes.fragment_reach_max_boards_limit, container, false)
        return contentView
    }

    private fun getTargetIntent(): Intent? {
        // API 33 added the typed overload. Older versions use the untyped one with a safe cast,
        // which gives null when the key is missing or holds something other than an Intent.
        return if (Build.VERSION.SDK_INT >= 33) {
            requireArguments().getParcelable("target_intent", Intent::class.java)
        } else {
            requireArguments().getParcelable<Parcelable>("target_intent") as? Intent
        }
    }

    private fun getReactivateBinder(): UserBinder? {
        return if (requireArguments().containsKey("reactivate_binder")) {
            // Reverses openLimitPage's Parcels.wrap of a UserBinderVO, and each call builds a new
            // UserBinder.
            val vo = Parcels.unwrap<UserBinderVO>(
                requireArguments().getParcelable("reactivate_binder")
            )
            vo.toUserBinder()
        } else null
    }

    /**
     * Suspends until the service reports a result. onError2 resumes with an
     * IllegalStateException, so on failure performContinue stops and the later steps do not run.
     */
    private suspend fun activateBinder(userBinder: UserBinder?, activate: Boolean) =
        suspendCancellableCoroutine<Void?> { continuation ->

            TermsManager.getInstance().newFileService()
                .activate(userBinder, activate, object : ResultListener<Void?> {
                    override fun onSuccess(v: Void?) {
                        Log.d("ReachMaxBoardsLimitFragment", "activateBinder: onCompleted")
                        // The null onCancellation argument means nothing extra runs if the result
                        // arrives after cancellation.
                        continuation.resume(v, null)
                    }

                    override fun onError2(code: Int, reason: String?) {
                        Log.e("ReachMaxBoardsLimitFragment", "activateBinder: $reason")
                        continuation.resumeWithException(IllegalStateException(reason))
                    }
                })
        }

    private fun performContinue() {
        Log.d("ReachMaxBoardsLimitFragment", "performContinue: ")
        // lifecycleScope cancels this work if the fragment is destroyed while a request is
        // pending.
        lifecycleScope.launch {
            try {
                // deactivate one board
                candidateBinder?.let {
                    // Because each activateBinder call suspends until its callback, deactivation
                    // completes before reactivation begins.
                    activateBinder(it, false)
                }

                // activate target board
                getReactivateBinder()?.let {
                    // Present only when the page was opened for reactivation; in the REACHED
                    // reactivation case this is the only step, because no candidate was chosen.
                    activateBinder(it, true)
                }
            } catch (e: IllegalStateException) {
                // CancellationException is an IllegalStateException; leaving the page must not
                // show it as a board error.
                if (e is CancellationException) throw e
                Log.e("ReachMaxBoardsLimitFragment", "performContinue: ${e.message}")
                e.message?.let {
                    // The toast shows the service's reason; with a null reason nothing is shown,
                    // but the page still stays open.
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                }
                // Skips starting the target intent and finishing, so the user stays on this page.
                return@launch
            }

            getTargetIntent()?.let {
                // Reached only after every step succeeds; with a null target intent the page just
                // finishes.
                startActivity(it)
            }

            requireActivity().finish()
        }
    }
}
