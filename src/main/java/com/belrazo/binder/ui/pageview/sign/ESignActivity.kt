/*
 * Hosts one signing screen, chosen by the "arg_type" extra, inside a container. In edit mode it
 * also subscribes an ActionObjectSubscriber to the target document and answers EventBus events
 * with blocking dialogs. The companion factories build the launch Intents and store the caller in
 * the static contextFrom. Finishing the flow later uses contextFrom to decide how far to unwind.
 * The EventBus and local-broadcast registrations made in onCreate are released in onDestroy, and
 * contextFrom is cleared once the activity is finishing.
 */
package com.belrazo.binder.ui.pageview.sign

import app.actionobject.ActionObjectSubscriber
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.annotation.AnnotationState
import app.ui.base.BaseFragmentHostActivity
import app.ui.base.BaseViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.EntityVO
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.action.ActionViewModel
import esign.SignatureNextFragment
import esign.SignatureFinishFragment
import esign.SelectSignersFragment
import esign.SignatureFileViewFragment
import app.meetings.model.BusEvent
import app.model.SignDocument
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.AppManager

class ESignActivity : BaseFragmentHostActivity() {
    /**
     * Created only in edit mode when a target can be built, so it can stay null; onDestroy cleans
     * it up with a null-safe call.
     */
    private var presenter: ActionObjectSubscriber? = null

    /**
     * Built once on the first showFlowDialog call and reused, so its message stays fixed after
     * that. If code 225 arrives first, a later 232 still shows the formatted text, not the
     * finished text.
     */
    private var flowDialog: AlertDialog? = null

    private var closeDialog: AlertDialog? = null

    /**
     * Registered with LocalBroadcastManager, so it only sees in-process broadcasts with this
     * action, and it finishes only this activity.
     */
    private val closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("action_close_page_from_content_library" == intent.action) {
                Log.i("ESignActivity", "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY")
                this@ESignActivity.finish()
            }
        }
    }

    /**
     * Both 223 and 224 route here; the isShowing check stops a second show while the dialog is up.
     */
    private fun showCloseDialog() {
        if (closeDialog == null) {
            closeDialog = MaterialAlertDialogBuilder(this)
                .setTitle(StringRes.dialog_title)
                .setMessage(getString(StringRes.message_format, getString(StringRes.message_arg)))
                .setCancelable(false)
                .setPositiveButton(StringRes.positive_button) { dialog: DialogInterface?, which: Int -> onCloseConfirmed() }
                .create()
        }
        if (closeDialog != null && !closeDialog!!.isShowing) {
            closeDialog!!.show()
        }
    }

    /**
     * The finished message is used only when fromStepAction and flowFinish are both true, as for
     * code 232. Every other combination, such as 225 (true, false) or 226 (false), gets the
     * formatted message.
     */
    private fun showFlowDialog(fromStepAction: Boolean, flowFinish: Boolean? = false) {
        if (flowDialog == null) {
            var msg = ""
            if (fromStepAction) {
                msg = if (flowFinish == true) {
                    getString(StringRes.flow_finished_message)
                } else {
                    getString(StringRes.message_format, getString(StringRes.message_arg))
                }
            } else {
                msg = getString(StringRes.message_format, getString(StringRes.message_arg))
            }
            // Built on AppManager's current activity rather than this one, so the dialog attaches
            // to whatever screen is in front.
            flowDialog = MaterialAlertDialogBuilder(AppManager.getInstance().currentActivity())
                .setTitle(StringRes.dialog_title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(StringRes.positive_button) { dialog: DialogInterface?, which: Int -> onFlowFinished() }
                .create()
        }
        if (flowDialog != null && !flowDialog!!.isShowing) {
            flowDialog!!.show()
        }
    }

    /**
     * Falls back to finishing only this activity when contextFrom is null or is not an Activity,
     * for example an Application context or a reference already cleared in onPause.
     */
    private fun onFlowFinished() {
        Log.d("ESignActivity", "onSubscribeEvent: ACTION_FLOW_FINISHED, contextFrom=$contextFrom")
        val from = contextFrom
        if (from is Activity) {
            AppManager.getInstance().popActivitiesExcept(from)
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These two registrations are paired with the unregister calls in onDestroy.
        val filter = IntentFilter("action_close_page_from_content_library")
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, filter)
        EventBus.getDefault().register(this)
        setContentView(LayoutRes.activity_esign)
        run {

            // A missing extra defaults to 2, the file-view fragment.
            val arg_type =
                intent.getIntExtra("arg_type", 2)
            var frag: BaseViewFragment? = null
            // Runs only on a fresh start; on recreation the fragment manager restores the earlier
            // fragment. An arg_type outside 1–4 leaves frag null and the container empty.
            if (savedInstanceState == null) when (arg_type) {
                1 ->
                    frag = SignatureNextFragment.newInstance(intent.getExtras())

                2 ->
                    frag = SignatureFileViewFragment.newInstance(
                        intent.getExtras()
                    )

                3 ->
                    frag = SignatureFinishFragment.newInstance(intent.getExtras())

                4 -> {
                    // Annotation is turned off through the shared AnnotationState singleton, not
                    // just for this screen.
                    AnnotationState.getInstance().setEnabled(false)
                    frag = SelectSignersFragment.newInstance(intent.getExtras())
                }
            }
            val isEdit = intent.getBooleanExtra("e_sign_is_edit", false)
            if (isEdit) {
                // Without a workflow binder id, the target comes from the marshalled BinderFileVO
                // extra; with one, a SignDocument is built from the workflow binder id and mock
                // signature id.
                if (TextUtils.isEmpty(intent.getStringExtra("workflow_binder_id"))) {
                    var parcelable: Parcelable? = null
                    // API 33 and later use the class-typed overload of getParcelableExtra.
                    if (Build.VERSION.SDK_INT >= 33) {
                        parcelable = intent.getParcelableExtra(
                            "BinderFileVO",
                            Parcelable::class.java
                        )
                    } else {
                        parcelable =
                            intent.getParcelableExtra<Parcelable>("BinderFileVO")
                    }
                    // When nothing unwraps into a BinderFileVO, vo stays null and no presenter is
                    // created.
                    var vo: EntityVO? = Parcels.unwrap<EntityVO?>(parcelable) as BinderFileVO?
                    if (vo != null) {
                        presenter = ActionObjectSubscriber()
                        val signatureFile = (vo as BinderFileVO?)!!.toSignatureFile()
                        presenter!!.subscribe(signatureFile)
                    }
                } else {
                    //for workflow
                    val orgBinderId = intent.getStringExtra("workflow_binder_id")
                    val orgSignatureId = intent.getStringExtra("mock_signature_id")
                    val temp = SignDocument()
                    temp.setBinderId(orgBinderId)
                    temp.setId(orgSignatureId)
                    presenter = ActionObjectSubscriber()
                    presenter!!.subscribe(temp)
                }
            }
            if (frag != null) {
                supportFragmentManager.beginTransaction()
                    .add(
                        IdRes.container, frag
                    )
                    .commit()
                // Runs the add right away, so the fragment is attached before onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }


    override fun onDestroy() {
        // contextFrom is cleared only when finishing. A configuration-change destroy keeps the
        // static reference for the recreated instance.
        if (this.isFinishing && contextFrom != null) {
            Log.d("ESignActivity", "onDestroy: releasing " + contextFrom + "...")
            contextFrom = null
        }
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver)
        if (flowDialog != null && flowDialog!!.isShowing) {
            flowDialog!!.dismiss()
        }
        if (closeDialog != null && closeDialog!!.isShowing) {
            closeDialog!!.dismiss()
        }
        presenter?.cleanup()
    }

    override fun onPause() {
        super.onPause()
        // Clearing it here already, on the pause that precedes a finish, means onFlowFinished
        // afterwards takes the finish() fallback.
        if (this.isFinishing && contextFrom != null) {
            Log.d("ESignActivity", "onPause: releasing " + contextFrom + "...")
            contextFrom = null
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Events are dropped unless edit mode is on. createIntent always enables it and
        // createIntentBasic always disables it; a null intent lets events through.
        if (intent != null && !intent.getBooleanExtra("e_sign_is_edit", false)) {
            return
        }
        when (event.code) {
            223, 224 -> showCloseDialog()
            225 -> showFlowDialog(true)
            226 -> showFlowDialog(false)
            232 -> showFlowDialog(true, true)
        }
    }

    private fun onCloseConfirmed() {
        finish()
    }

    /**
     * contextFrom is static, so it is shared by all instances, and each factory call overwrites
     * it.
     */
    companion object IntentFactory {
        private var contextFrom: Context? = null

        @JvmStatic
        fun createIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignDocument?,
            type: Int,
            arg: Bundle
        ): Intent {
            bindContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            // arg is added first, so the explicit "binderId", "arg_type" and "e_sign_is_edit" put
            // afterwards replace any same-named keys in it.
            intent.putExtras(arg)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                // Only the object id and item id are carried. The value is wrapped with Parceler
                // and unwrapped in onCreate when no workflow binder id is present.
                val vo: EntityVO = BinderFileVO()
                vo.setObjectId(signatureFile.getObjectId())
                vo.setItemId(signatureFile.getId())
                intent.putExtra(
                    "BinderFileVO", Parcels.wrap(vo)
                )
            }
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", true)
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        /**
         * @param isEdit if true, edit mode
         */
        @JvmStatic
        fun createEditIntent(
            context: Context,
            binderId: String?,
            signatureFile: SignDocument?,
            orgSignatureId: String?,
            orgBinderId: String?,
            type: Int,
            isEdit: Boolean,
            args: Bundle?
        ): Intent {
            bindContext(context)
            val intent = Intent(context, ESignActivity::class.java)
            intent.putExtra("binderId", binderId)
            if (signatureFile != null) {
                val vo: EntityVO = BinderFileVO()
                vo.setObjectId(signatureFile.getObjectId())
                vo.setItemId(signatureFile.getId())
                intent.putExtra(
                    "BinderFileVO", Parcels.wrap(vo)
                )
            }
            intent.putExtra("edit_org_binder_id", orgBinderId)
            intent.putExtra("edit_org_signature_id", orgSignatureId)
            intent.putExtra("arg_type", type)
            intent.putExtra("e_sign_is_edit", isEdit)
            // args is merged last here, so any of its keys override the extras set above. This is
            // the reverse of createIntent.
            if (args != null) {
                intent.putExtras(args)
            }
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }

        /**
         * only have doc id and binder id
         */
        @JvmStatic
        fun createIntentBasic(
            context: Context, binderId: String?,
            signatureFile: SignDocument?, type: Int
        ): Intent {
            // With isEdit false, onCreate subscribes nothing and onSubscribeEvent ignores every
            // event.
            return createEditIntent(
                context,
                binderId,
                signatureFile,
                null,
                null,
                type,
                false,
                null
            )
        }

        fun bindContext(context: Context?) {
            contextFrom = context
        }
    }
}
