/*
 * Presenter contract for the ring screen, adding call rejection to binding and attaching.
 */
package app.call4;

import app.ui.base.Presenter;

import callinfo.PbxCallInfo;

public interface IncomingCallPresenter extends Presenter<IncomingCallView, PbxCallInfo> {
    void rejectCall();
}
