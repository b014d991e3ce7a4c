/*
 * Opens the screen that matches a clicked workflow step. Used as a (Workflow, WorkflowStep)
 * function, it branches on the step's type code. Signature steps go to the e-sign screen, either
 * directly in edit mode or, for mock objects, after an asynchronous lookup handled by
 * ESignObjectCallback. Other listed codes open action or envelope screens, and unlisted codes do
 * nothing.
 */
package app.conversation

import android.os.Bundle
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import app.model.WorkflowTask
import app.model.BinderTransaction
import app.model.SignatureFile
import app.model.WorkflowStep
import app.model.Workflow
import app.meet3.ViewTokenInteractor

internal class StepClickHandler(
  private val fragment: WorkflowFragment,
  private val actionMode: Int
) : (Workflow, WorkflowStep) -> Unit {
  override fun invoke(workflow: Workflow, step: WorkflowStep) {
    this.apply(workflow, step)
  }

  fun apply(workflow: Workflow, step: WorkflowStep) {
    // check the step type
    when (step.type) {
      50 -> {
        // A mock signature is looked up by the file's sequence, using the step's temporary board
        // view token; the screen opens from the callback, and never opens if the lookup fails.
        if (step.baseObject!!.isMock) {
          val bundle = Bundle()
          bundle.putString(
            "mock_signature_id",
            step.baseObject!!.id
          )

          val interactor = ViewTokenInteractor()
          interactor.setViewToken(step.tmpBoardViewToken)
          interactor.findESignObject(
            (step.baseObject as SignatureFile).sequence,
            ESignObjectCallback(bundle, step, fragment, step.baseObject as SignatureFile, workflow)
          )
        } else {
          // Non-mock signatures open at once, with a bundle that carries only the binder and step
          // ids under the skip-sequential-order keys.
          val bundle = Bundle()
          bundle.putString("work_flow_binder_id_for_skip_sequential_order", workflow.binderId)
          bundle.putString(
            "work_flow_step_id_for_skip_sequential_order", step.id
          )
          // open it with editor mode
          val intent = ESignActivity.createEditIntent(
            fragment.requireActivity(),
            step.objectId,
            step.baseObject as SignatureFile,
            null,
            null,
            4,
            true,
            bundle
          )
          fragment.startActivity(intent)
        }
      }

      // Each branch casts baseObject to the type its screen needs, so a step whose object has
      // another type throws ClassCastException.
      20, 30, 31, 40, 41, 73, 74 -> {
        val intent = NewActionActivity.createTransactionActionIntent(
          fragment.requireContext(),
          step.objectId,
          step.baseObject as BinderTransaction,
          actionMode
        )
        fragment.startActivity(intent)
      }

      60 -> {
        val intent = NewActionActivity.createTodoActionIntent(
          fragment.requireContext(),
          step.objectId,
          step.baseObject as WorkflowTask,
          actionMode
        )
        fragment.startActivity(intent)
      }

      70 -> {
        val intent = NewEnvelopeActivity.createFromAction(
          fragment.requireContext(),
          step.objectId,
          step.baseObject as BinderTransaction
        )
        fragment.startActivity(intent)
      }
    }
  }
}
