/*
 * Shows a screen for a user whose organization already exists, and fills its subtitle with the
 * organization's brand name once that is known. The SignupData given to newInstance is read back
 * in onCreate. Its domain goes to SignupViewModel.checkDomain from onViewCreated, and the org
 * config returns through signupDataResult into handleSignupResult. On continue, the domain and
 * email are copied into this fragment's own arguments bundle, which is then handed to the activity
 * if it implements LoginHost.
 */
package signup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.resource.LoadResult
import app.ui.base.BaseFragment
import com.talmelor.pestdaily.R
import com.belrazo.mepwl.login.LoginHost
import app.model.OrgConfig

class ExistingUserSignupFragment : BaseFragment()
{

    /**
     * Scoped to this fragment, so the ViewModel and its last signupDataResult survive
     * configuration changes.
     */
    private val viewModel: SignupViewModel by lazy {
        ViewModelProvider(this, SignupViewModelFactory())[SignupViewModel::class.java]
    }

    private var signupData: SignupData? = null
    /**
     * Assigned in initViews, and handleSignupResult writes to it, so initViews must run before any
     * result is handled.
     */
    private lateinit var mSubtitleTv: TextView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The typed getParcelable overload exists only from API 33 on
            signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                it.getParcelable(
                    ARG_SIGNUP_DATA, SignupData::class.java
                )
            } else
            {
                it.getParcelable<Parcelable>(ARG_SIGNUP_DATA) as? SignupData
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // LiveData delivers values only once the view lifecycle is started, which is after
        // initViews has run, so registering the observer first does not race the view lookup.
        viewModel.signupDataResult.observe(
            viewLifecycleOwner,
            { result ->
                handleSignupResult(result)
            })
        initViews(view)
        viewModel.checkDomain(signupData?.domain)
    }

    private fun initViews(view: View)
    {
        view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { v ->
                onBackClicked(
                    v
                )
            }
        mSubtitleTv = view.findViewById(R.id.tv_subtitle)
        view.findViewById<Button>(R.id.btn_continue)
            .setOnClickListener { v ->
                onContinueClicked(
                    v
                )
            }
    }

    private fun onContinueClicked(v: View?)
    {
        // This is the same Bundle instance as the fragment's arguments, so the puts below change
        // them in place. With no arguments nothing is written and null is passed on.
        val callbackArgs = arguments
        signupData?.let {
            callbackArgs?.putString("domain", it.domain)
            callbackArgs?.putString("email", it.email)
        }
        val callbacks = activity
        // With any other host activity, or when detached, the tap has no effect.
        if (callbacks is LoginHost)
        {
            callbacks.showSingleOrgLoginFragment(callbackArgs, resolveTitle())
        }
    }

    private fun handleSignupResult(result: LoadResult<OrgConfig>)
    {
        // REQUESTING falls into the empty branch and leaves the subtitle untouched while the
        // lookup runs.
        when (result.state)
        {
            // The welcome text is only filled in when the result carries a brand name; otherwise
            // the subtitle stays as laid out.
            LoadResult.LoadState.COMPLETED, LoadResult.LoadState.FAILED ->
            {
                showWelcomeSubtitle(result.data)
            }

            else ->
            {
            }
        }
    }

    private fun showWelcomeSubtitle(orgInfo: OrgConfig?)
    {
        val brandName = orgInfo?.brandName ?: return
        mSubtitleTv.text = getString(
            R.string.Welcome_back_to_x_Please_log_in_to_continue,
            brandName
        )
    }


    private fun onBackClicked(v: View?)
    {
        // Going through the dispatcher lets registered back callbacks handle the press before the
        // default behaviour.
        val activity = activity
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        return inflater.inflate(R.layout.fragment_existing_user_signup, container, false)
    }

    override fun defaultTitle(): String
    {
        return "ExistingUserSignupFragment"
    }

    companion object
    {
        private const val ARG_SIGNUP_DATA = "signup_data"

        @JvmStatic
        fun newInstance(signupData: SignupData): ExistingUserSignupFragment
        {
            // Kept as a Parcelable in arguments so it survives fragment recreation; onCreate reads
            // it back under the same key.
            return ExistingUserSignupFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SIGNUP_DATA, signupData)
                }
            }
        }
    }
}
