/*
 * Click listener for buttons of actions marked forceRead in transactions that are not type 75; it
 * keeps the button, transaction, step and action it was built with.
 */
package com.belrazo.binder.ui.action;

import android.view.View;
import android.widget.Button;

import app.model.BinderTransaction;

public final class StepDetailActionClickListener implements View.OnClickListener
{
   public final ActionDetailsViewHolder controller;
   public final Button button;
   public final BinderTransaction item;
   /**
    * Holds the step the button belongs to; validator holds the step action it triggers.
    */
   public final BinderTransaction.Step callback;
   public final BinderTransaction.StepAction validator;

   public StepDetailActionClickListener(ActionDetailsViewHolder controller, Button button, BinderTransaction item, BinderTransaction.Step callback, BinderTransaction.StepAction validator)
   {
      this.controller = controller;
      this.button = button;
      this.item = item;
      this.callback = callback;
      this.validator = validator;
   }

   @Override
   public final void onClick(View view)
   {
      // handleLaunchClick only forwards to the holder's openStepDetail, so the step detail opens
      // in place of a submit.
      ActionDetailsViewHolder.handleLaunchClick(this.controller, this.button, this.item, this.callback, this.validator, view);
   }
}
