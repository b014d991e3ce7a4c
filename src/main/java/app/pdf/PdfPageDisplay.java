/*
 * View side of a PDF page: show the file background with rotation, toggle actions, show progress.
 */
package app.pdf;

import com.belrazo.binder.ui.page.PageActionListener;

public interface PdfPageDisplay extends PageActionListener {
    void showBackground3( String filePath, int rotation);

    void showActions();

    void hideActions();

    void updateProgress(int x, int y);
}
