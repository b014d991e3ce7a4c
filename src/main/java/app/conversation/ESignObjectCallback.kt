/*
 * Finishes opening a mock e-sign step after an asynchronous lookup. On success it fills the bundle
 * handed in by the caller with the returned document, the signees, the binder ids and the step
 * ids. It then lets the fragment add its step extras and starts the e-sign screen from that
 * fragment. On error it only logs, so no screen opens.
 */
package app.conversation

import android.os.Bundle
import com.belrazo.binder.ui.pageview.sign.ESignActivity
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import com.belrazo.util.Log
import org.parceler.Parcels
import app.model.SignDocument
import app.model.SignatureFile
import app.model.WorkflowStep
import app.model.Workflow
import app.meet3.ResultListener
import java.util.ArrayList

class ESignObjectCallback(
  private val bundle: Bundle,
  private val step: WorkflowStep,
  private val fragment: WorkflowFragment,
  private val document: SignatureFile,
  private val workflow: Workflow
) : ResultListener<SignDocument> {

  override fun onSuccess(originalFile: SignDocument?) {
    Log.d("WorkflowFragment", "findESignObject: success")
    val fileVO = BinderFileVO()
    fileVO.copyFrom(originalFile)
    bundle.putParcelable("BinderFileVO", Parcels.wrap(fileVO))
    bundle.putString("binderId", originalFile?.objectId)
    // The flag is true only when the step's status is 0; any other status stores false.
    bundle.putBoolean(
      "workflow_step_object_mock",
      step.status == 0
    )
    bundle.putString(
      "workflow_binder_id",
      fragment.mUserBinder.boardId
    )
    // Signees come from the step's signature file, not from the returned document; a null list
    // gives an empty one, so the extra is still written.
    val realSignees = ArrayList<BinderSigneeVO>()
    if (document.signees != null) {
      for (signature in document.signees) {
        val signeeVO = BinderSigneeVO()
        signeeVO.copyFrom(signature)
        realSignees.add(signeeVO)
      }
    }
    Log.d("WorkflowFragment", "openESignTemplate: signees=$realSignees")
    bundle.putParcelable(
      "workflow_esign_real_signees",
      Parcels.wrap(realSignees)
    )
    // The same step id is stored under this key and under the skip-sequential-order step key
    // below.
    bundle.putString(
      "workflow_step_id",
      step.id
    )
    bundle.putString(
      "work_flow_binder_id_for_skip_sequential_order",
      workflow.binderId
    )
    bundle.putString(
      "work_flow_step_id_for_skip_sequential_order",
      step.id
    )
    // Called last before the intent is built, so the bundle passed on includes whatever it adds.
    fragment.addStepExtras(step, bundle)
    val intent = ESignActivity.createIntent(
      fragment.requireActivity(),
      originalFile?.objectId,
      originalFile,
      4,
      bundle
    )
    fragment.startActivity(intent)
  }

  override fun onError2(errCode: Int, errMsg: String?) {
    Log.e(
      "WorkflowFragment",
      "findESignObject: errorCode=$errCode, message=$errMsg"
    )
  }
}
