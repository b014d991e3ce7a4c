/*
 * Opens a document by path, renders a page into a bitmap of a given size, and closes it.
 */
package app.pdf;

import android.graphics.Bitmap;

public interface PageReader {
    int openDocument( String filePath, String password );

    Bitmap renderPage(int pageIndex, int drawWidth, int drawHeight );

    void close();
}
