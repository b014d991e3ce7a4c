/*
 * Presenter over a SectionView that also shows a titled toggle and its enabled state.
 */
package app.actions;

import app.ui.base.Presenter;

public interface SettingsView extends Presenter<SectionView, Void> {
    void showToggle(String title, Boolean value);
    void showTitle(String title);
    void setEnabled(boolean isEnabled);
}
