/*
 * Shows a prompt screen for a pending group member during sign-up. newInstance puts the sign-up
 * data and a Parceler-wrapped copy of the member into the arguments. onCreate copies that data
 * into the inherited signupData, and the continue button unwraps the member and passes both to
 * navigateToRegistration. The toolbar's navigation button goes back through the activity's back
 * dispatcher.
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
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import org.parceler.Parcels
import app.model.BizGroupMember

class PendingUserPromptFragment : BaseSignupFragment() {
    companion object{
        @JvmStatic
        fun newInstance(signupData: SignupData, groupMember: BizGroupMember): PendingUserPromptFragment {
            val fragment = PendingUserPromptFragment()
            val args = Bundle()
            args.putParcelable("signup_data", signupData)
            val vo = BizGroupMemberVO()
            vo.copyFrom(groupMember)
            args.putParcelable("BizGroupMemberVO", Parcels.wrap(vo))
            fragment.arguments = args
            return fragment
        }

        private fun onBackClicked(fragment: PendingUserPromptFragment, view: View) {
            fragment.activity?.onBackPressedDispatcher?.onBackPressed()
        }

        private fun onContinueClicked(fragment: PendingUserPromptFragment, view: View) {
            // requireArguments throws if the fragment was created without arguments.
            val args = fragment.requireArguments()
            // API 33 and up uses the typed getParcelable; older versions use the untyped call with
            // a safe cast.
            val parcelable = if (Build.VERSION.SDK_INT >= 33) args.getParcelable(
                "BizGroupMemberVO", Parcelable::class.java)
            else args.getParcelable("BizGroupMemberVO") as? Parcelable
            val vo = Parcels.unwrap<Any>(parcelable) as BizGroupMemberVO?
            if (vo != null) {
                val member = vo.toBizGroupMember()
                fragment.navigateToRegistration(fragment.signupData, member)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        if (args != null){
            // When arguments or data are missing, signupData keeps its default type 100.
            val data = (if (android.os.Build.VERSION.SDK_INT >= 33) args.getParcelable("signup_data",
                signup.SignupData::class.java) else args.getParcelable("signup_data") as? signup.SignupData)
            if (data != null){
                signupData.copyFrom(data)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.bindViews(view)
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackClicked(this, it) }
        val continueBtn = view.findViewById<Button>(R.id.btn_continue)
        continueBtn.setOnClickListener { onContinueClicked(this, it) }
    }


    override fun defaultTitle() = "PendingUserPromptFragment"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, because the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_pending_user_signup, container, false)
    }
}
