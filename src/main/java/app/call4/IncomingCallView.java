/*
 * View contract the ring presenter uses to close the incoming call screen.
 */
package app.call4;

import app.ui.base.BaseView;

public interface IncomingCallView extends BaseView {

    void dismiss();
}
