/*
 * Continues the logout path after the client is unlinked: success switches the presenter to the
 * stored session, and failure shows a generic error on the presenter's current view.
 */
package signup;

import app.ui.listener.ResultCallback;

class SwitchSessionCallback implements ResultCallback<Void> {
   final LoginPresenter presenter;
   final String session;

   @Override
   public void onError2(int code, String errorMsg) {
      if(this.presenter.view != null) {
         this.presenter.view.onRequestFailed();
      }

   }

   SwitchSessionCallback(LoginPresenter presenter, String session) {
      this.presenter = presenter;
      this.session = session;
   }

   @Override
   public void onSuccess(Void result) {
      presenter.switchToSession(this.session);
   }
}
