package com.belrazo.binder.ui.form

import entity.StepDraft
import com.belrazo.binder.ui.action.TransactionViewModel
import com.belrazo.util.Log
import app.model.BinderTransaction

/**
 * Builds the single step of a new form: copied from the template's first step, or a default Fill
 * Out Form button.
 */
class NewFormViewModel : TransactionViewModel() {
    init {
        // Action type 50 marks this view model's transactions as forms.
        actionConfig.type = 50;
    }

    private fun addDefaultAction(step: StepDraft) {
        Log.d("NewFormViewModel", "newForm: ")
        // Default order 100 and style 0, the button style as mapped from templates below.
        step.order = 100
        step.style = 0

        step.actions.add(
                BinderTransaction.StepAction(
                        "Button1",
                        "branding",
                        "Fill Out Form",
                        "this is payload field",
                        "Fill Out Form",
                        false,
                        false,
                        false,
                        "ACTION_TYPE_FILL_FORM")
        )
    }

    override fun prepareActionView() {
        Log.d("NewFormViewModel", "generateSteps: ")
        // Cleared first so repeated preparation leaves exactly one step.
        actionConfig.steps.clear()
        val configStep = StepDraft()
        // Requires at least one assignee; an empty list throws here.
        configStep.member = assignees[0].user
        // copy actions from the source template if there is one, otherwise create a default button action
        val source = sourceObject
        if (source != null) { // create form from template
            // Only the first template step is copied; a template without steps falls back to the
            // default action.
            val originalSteps = source.fetchSteps()
            if (originalSteps.isNotEmpty()) {
                Log.d("NewFormViewModel", "generateSteps: create form from template")
                val binderStep: BinderTransaction.Step = originalSteps[0]
                //copy order number
                configStep.order = binderStep.orderNumber
                //copy style
                when (binderStep.getActionStyle()) {
                    "button" -> {
                        configStep.style = 0
                    }
                    "checkbox" -> {
                        configStep.style = 10
                    }
                    else -> {}
                }
                //copy actions from template
                configStep.actions.addAll(binderStep.actions)
            } else {
                addDefaultAction(configStep)
            }
        } else {
            addDefaultAction(configStep)
        }
        actionConfig.steps.add(configStep)
        // set cardname from source if have
        actionConfig.card = sourceObject?.cardName ?: ""
    }
}
