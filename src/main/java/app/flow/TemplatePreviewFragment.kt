/*
 * Shows a template's workflow steps as a read-only WorkflowStepsFragment, with editing turned off
 * and the edit action ignored. newInstance copies the template into a UserBinderVO and stores it,
 * wrapped by Parceler, under the "UserBinderVO" argument key. getUserBinder reads it back, and
 * prepareStepArguments uses it to pass the workflow's role labels on to each step.
 */
package app.flow

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import app.conversation.WorkflowStepsFragment
import app.model.UserBinder
import app.model.UserProfile
import app.model.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import org.parceler.Parcels

class TemplatePreviewFragment : WorkflowStepsFragment() {

    override fun isReadOnly(): Boolean {
        return true
    }

    override fun isEditable(): Boolean {
        return false
    }

    override fun onEditClicked() {
        // nothing to do in the template preview
    }

    override fun prepareStepArguments(step: WorkflowStep, args: Bundle?) {
        if (args != null) {
            args.putInt("workflow_preview_type", 100)
        }
        // Each call to getUserBinder unwraps the arguments again, so this check and the next line
        // each rebuild the binder.
        if (getUserBinder() != null) {
            val userBinder: UserBinder? = getUserBinder()
            val labels = userBinder?.workflow?.roleLabels
            if (labels != null && args != null) {
                args.putParcelable("workflow_role_labels", Parcels.wrap(labels))
            }
        }
    }

    override fun getAssignees(step: WorkflowStep): List<UserProfile> {
        return step.assignees
    }

    override fun onError(errorCode: Int, message: String?) {
        // Only codes 403 and 404 close the page; any other error is ignored here.
        if (errorCode == 403 || errorCode == 404) {
            exitPage()
        }
    }

    private fun getUserBinder(): UserBinder? {
        val args = getArguments()
        val parcelable: Parcelable? = if (args != null) {
            // API 33 added the class-checked getParcelable overload; older releases use the
            // untyped one.
            if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                args.getParcelable<Parcelable>("UserBinderVO") as? Parcelable
            }
        } else {
            null
        }
        // Throws ClassCastException if the stored object is not a UserBinderVO.
        val vo = Parcels.unwrap<Any>(parcelable) as UserBinderVO?
        return vo?.toUserBinder()
    }

    companion object Factory {
        fun newInstance(template: UserBinder?): Fragment {
            val fragment = TemplatePreviewFragment()
            // A null template leaves the fragment without arguments, so getUserBinder finds no
            // Bundle and no role labels are passed to the steps.
            if (template != null) {
                val bundle = Bundle()
                val binderVO = UserBinderVO()
                binderVO.copyFrom(template)
                bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO))
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
