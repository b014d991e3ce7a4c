/*
 * Presenter contract for the steps screen, driving a StepsView with no model (Void).
 */
package app.process;

import app.ui.base.Presenter;

public interface StepsPresenter extends Presenter<StepsView, Void> {
}
