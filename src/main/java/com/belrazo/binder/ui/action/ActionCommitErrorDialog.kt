/*
 * Turns an ActionCommitError into a Material alert dialog whose title and message depend on the
 * error code, the exact server message and the action type held by the view model. Each branch
 * also sets finishOnDismiss. When it is set, the dialog offers only OK, which invokes onDismiss.
 * Otherwise OK just closes the dialog and Retry calls viewModel.commit() again. A null error shows
 * nothing.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.pestdaily.R
import app.util4.BinderActionUtil

private const val TAG = "NewActionFragment"

fun showCommitErrorDialog(
    commitError: ActionCommitError?,
    context: Context,
    viewModel: ActionViewModel<*>,
    onDismiss: (() -> Unit)? = null
) {
    Log.d(TAG, "showCommitErrorDialog: ")
    // A null error means there is nothing to report, so no dialog is built.
    if (commitError == null) {
        return
    }
    val builder = MaterialAlertDialogBuilder(context)
    var finishOnDismiss = false
    // Messages are matched by exact string, so a 409, 404 or 2083 carrying any other message falls
    // back to the generic Error/check_code pair, which keeps the Retry button.
    when (commitError.errorCode) {
        3000 -> builder.setTitle(R.string.Prohibit_Operation)
            .setMessage(
                R.string.The_membership_of_board_has_been_changed_by_workflow
            )
        409 -> {
            // Example: code 409 with message "Unable to save changes" and action type 200 gives
            // the title Start_failed and the start failure text naming the workflow, with only an
            // OK button.
            if (commitError.message == "Unable to save changes") {
                // Type 200 is named with the generic workflow string, and other types get their
                // name from BinderActionUtil using the subtype.
                val actionType = if (viewModel.actionData.type == 200) {
                    context.getString(R.string.workflow)
                } else {
                    BinderActionUtil.getTypeDisplayName(viewModel.actionData.type, viewModel.actionData.subType)
                }
                builder.setTitle(R.string.Start_failed).setMessage(
                    context.getString(
                        R.string.Unable_to_start_with_action_type,
                        actionType
                    )
                )
                finishOnDismiss = true
            } else {
                builder.setTitle(R.string.Error).setMessage(R.string.check_code)
            }
        }
        // Names the action type the same way as the 409 branch, but the title is Unable_to_edit.
        404 -> if (commitError.message == "Action was deleted") {
            val actionType = if (viewModel.actionData.type == 200) {
                context.getString(R.string.workflow)
            } else {
                BinderActionUtil.getTypeDisplayName(viewModel.actionData.type, viewModel.actionData.subType)
            }
            builder.setTitle(context.getString(R.string.Unable_to_edit))
                .setMessage(
                    context.getString(
                        R.string.Unable_to_start_with_action_type,
                        actionType
                    )
                )
            finishOnDismiss = true
        } else {
            builder.setTitle(R.string.Error).setMessage(R.string.check_code)
        }
        2083 -> if (commitError.message == "Editor type internal only") {
            builder.setTitle(context.getString(R.string.Step_instance_was_changed_by_editing_action))
                .setMessage(context.getString(R.string.Your_edits_has_been_saved))
            finishOnDismiss = true
        } else {
            builder.setTitle(R.string.Error).setMessage(R.string.check_code)
        }
        else -> {
            builder.setTitle(R.string.Error)
            // Unrecognised codes: type 75 gets the workflow start failure message and ends on
            // dismiss, while every other type keeps Retry.
            if (viewModel.actionData.type != 75) {
                builder.setMessage(R.string.check_code)
            } else {
                builder.setMessage(R.string.unable_to_start_workflow_2)
                finishOnDismiss = true
            }
        }
    }
    Log.d(TAG, "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
    // Without the flag, dismissing leaves the screen open so the user can retry the same commit.
    if (finishOnDismiss) {
        builder.setPositiveButton(R.string.OK) { _, _ ->
            onDismiss?.invoke()
        }.show()
    } else {
        builder.setPositiveButton(R.string.OK, null)
            .setNegativeButton(R.string.Retry) { _, _ ->
                viewModel.commit()
            }
            .show()
    }
}
