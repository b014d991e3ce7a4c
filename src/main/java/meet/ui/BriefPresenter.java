package meet.ui;

import app.ui.base.Presenter;

/** Presenter of the floating view of a live meeting. */
public interface BriefPresenter extends Presenter<BriefView, Void> {
}
