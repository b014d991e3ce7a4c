/*
 * Shows a fixed layout whose toolbar arrow goes back and whose continue button opens
 * ContactUsActivity with the domain from the SignupData given to newInstance. That SignupData is
 * read only when continue is tapped, not in onCreate.
 */
package signup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.ui.base.BaseFragment
import com.talmelor.pestdaily.R
import com.belrazo.mepwl.contactus.ContactUsActivity

class InvalidUserTypeFragment : BaseFragment()
{

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        return inflater.inflate(R.layout.fragment_invalid_user_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(rootView: View)
    {
        rootView.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(::onBackClicked)
        rootView.findViewById<Button>(R.id.btn_continue).setOnClickListener(::onContinueClicked)
    }

    private fun onContinueClicked(v: View?)
    {
        // Without arguments the tap does nothing; with arguments but no SignupData the contact
        // screen still opens, with a null domain.
        arguments?.let {
            // The typed getParcelable overload exists only from API 33 on
            val signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                it.getParcelable(
                    ARG_SIGNUP_DATA, SignupData::class.java
                )
            } else
            {
                it.getParcelable<Parcelable>(ARG_SIGNUP_DATA) as? SignupData
            }
            startActivity(ContactUsActivity.createIntent(requireContext(), signupData?.domain))
        }
    }

    private fun onBackClicked(v: View?)
    {
        val activity = activity
        // Routing through the dispatcher gives registered back callbacks the first chance to
        // handle the press.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun defaultTitle(): String
    {
        return "InvalidUserTypeFragment"
    }

    companion object
    {
        private const val ARG_SIGNUP_DATA = "signup_data"

        @JvmStatic
        fun newInstance(signupData: SignupData): InvalidUserTypeFragment
        {
            // Stores the data under the key that onContinueClicked reads back; the arguments
            // bundle survives fragment recreation.
            return InvalidUserTypeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_SIGNUP_DATA, signupData)
                }
            }
        }
    }
}
