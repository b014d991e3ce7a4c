package com.belrazo.binder.ui.action

import acknowledge.AdditionalOptionsFragment

/**
 * The action's options screen: the same option switches as AdditionalOptionsFragment, shown for
 * the view model it is handed.
 */
class ActionOptionsFragment : AdditionalOptionsFragment() {

    companion object {
        val TAG: String = ActionOptionsFragment::class.java.simpleName

        /** The view model is set as a property, not saved in arguments, as in AdditionalOptionsFragment. */
        fun newInstance(viewModel: ActionViewModel<*>): ActionOptionsFragment {
            return ActionOptionsFragment().apply {
                this.viewModel = viewModel
            }
        }
    }
}
