/*
 * Implements PageReader with PdfiumCore. openDocument opens the file read-only and loads it,
 * renderPage draws one page into a new bitmap scaled to fit the requested box, and close frees the
 * last bitmap and the document. openDocument must succeed before rendering.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.belrazo.util.Log;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

public class PdfiumReader implements PageReader {
    private Bitmap bitmap;
    private final PdfiumCore core;
    private PdfDocument document;
    public PdfiumReader(Context context){
        core = new PdfiumCore(context);
    }
    @Override
    public Bitmap renderPage(int pageIndex, int drawWidth, int drawHeight) {
        Log.i("PdfiumPdfReader","getBitmap(), pdfDocument={}", document);
        core.openPage(document, pageIndex);
        float pageWidth = core.getPageWidthPoint(document, pageIndex);
        float pageHeight = core.getPageHeightPoint(document, pageIndex);

        float ratioH = (float) drawWidth / pageWidth;
        float ratioV = (float) drawHeight / pageHeight;
        // Takes the smaller ratio so the page fits inside the box with its aspect ratio kept: a
        // 612x792-point page in a 1080x1920 box gives a ratio of about 1.765 and a 1080x1397
        // bitmap.
        float ratio = ratioH > ratioV ? ratioV : ratioH;

        int newWidth = (int) (ratio * pageWidth);
        int newHeight = (int) (ratio * pageHeight);

        bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // -1 is opaque white in ARGB and forms the backdrop under the page content; the final true
        // passed to renderPageBitmap asks Pdfium to draw annotations too.
        bitmap.eraseColor(-1);
        core.renderPageBitmap(document, bitmap, pageIndex, 0, 0,
                newWidth, newHeight, true);
        return bitmap;
    }

    @Override
    public int openDocument(String pdfPath,String password){
        Log.i("PdfiumPdfReader","open(), path={}", pdfPath);
        ParcelFileDescriptor pfd = null;
        try {
            File pdfFile = new File(pdfPath);
            pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            document = core.newDocument(pfd, password);
            // the descriptor stays open while the document is in use
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns -1 after an IOException, having closed the descriptor if it was opened.
        return -1;
    }
    @Override
    public void close(){
        if(bitmap != null){
            // This is the last bitmap that renderPage returned, which a caller may still be
            // showing.
            bitmap.recycle();
            bitmap = null;
        }
        core.closeDocument(document);
    }
}
