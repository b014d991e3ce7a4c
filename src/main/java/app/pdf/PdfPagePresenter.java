/*
 * Presenter type binding the page callbacks to a PdfPageDisplay view.
 */
package app.pdf;

import com.belrazo.binder.ui.page.PageCallback;

public interface PdfPagePresenter extends PageCallback<PdfPageDisplay> {
}
