/*
 * Shows a PDF page as the background bitmap of the inherited annotation view. When the view is
 * attached, it hands the Page in its tag to a presenter, which resolves the file path and calls
 * showBackground3. That opens the file through PdfiumReader and renders it at the view's size in
 * an AsyncTask, or waits for onSizeChanged if no size is known yet. Double-tap and pinch end
 * re-render at the size the annotation view asks for, capped at 4000 pixels per side. Detaching
 * cancels a running render, drops the presenter and closes the reader.
 */
package app.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ScaleGestureDetector;

import app.model.Page;

import com.belrazo.binder.ui.page.PageCallback;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.util.Log;

public class PdfPageContainer extends ImagePageContainer implements PdfPageDisplay {
    private AsyncTask<Void, Void, Bitmap> renderTask;
    private PageReader reader;

    private String filePath;
    private int viewWidth;
    private int viewHeight;


    /**
     * Size of the last requested render; reRender2 compares it with the 4000 cap.
     */
    private int	renderWidth;
    private int	renderHeight;

    /**
     * Holds the rotation passed to showBackground3 and is handed to
     * addBackgroundBitmapWithRotation; the reader itself is always asked for page 0.
     */
    private int pageIndex = 0;
    private PdfPagePresenter presenter5;
    /**
     * Set only from the openDocument result in showBackground3; renderBitmap does nothing until it
     * is true.
     */
    private boolean pdfOpened = false;

    public PdfPageContainer(Context context, boolean addAnnotation) {
        super(context);
        initView();
    }

    protected void initView() {
        reader = new PdfiumReader(getContext());
        Log.d("PdfPageContainer", "init(), mReader={}",reader);
        presenter5 = new PdfPagePresenterImpl();
    }

    private void render2(){
        Log.d("PdfPageContainer", "render()");
        renderWidth = viewWidth;
        renderHeight = viewHeight;
        renderBitmap( renderWidth, renderHeight, true, true );

    }
    private void reRender2(){
        Log.d("PdfPageContainer", "reRender()");
        // Once either side has reached the cap, later zoom gestures skip rendering: a request for
        // 5000x3000 renders 4000x3000, and the next double tap does nothing.
        if( renderWidth != 4000 && renderHeight != 4000 ) {
            int[] em = this.annotationView.getBitmapSizeForPDFRender();
            renderWidth = Math.min( 4000, em[0] );
            renderHeight = Math.min( 4000, em[1] );
            renderBitmap( renderWidth, renderHeight, false, false );
        }
    }
    private void renderBitmap(final int dispWidth, final int dispHeight, final boolean resetBounds,final boolean hideActions ) {
        if(annotationView == null){
            Log.w("PdfPageContainer", "render(), <mAnnotationView> is null!");
            return;
        }
        if( !pdfOpened ){
            Log.w("PdfPageContainer", "Pdf file not open");
            return;
        }
        if( dispWidth <= 0 || dispHeight <= 0 ) return;
        if( hideActions ) {
            hideActions();
        }
        // While a render runs, new requests are dropped, not queued, so a resize or zoom that
        // arrives during it is not rendered.
        if( renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING ) return;

        renderTask = new AsyncTask<Void, Void, Bitmap>(){
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;

                Log.i("PdfPageContainer","doInBackground createBitmap width="+dispWidth+" ,height="+dispHeight);
                if(dispWidth > 0 && dispHeight > 0){
                    bitmap = reader.renderPage(0,dispWidth, dispHeight);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                showActions();
                if(null != bitmap && !bitmap.isRecycled()){
                    annotationView.addBackgroundBitmapWithRotation(bitmap, pageIndex, resetBounds );
                }else{
                    Log.w("PdfPageContainer", "render(), <bitmap> is null or recycled!");
                    annotationView.addBackgroundBitmap(null);
                }
                try{
                    // If the view is not attached when the render completes, the reader is closed
                    // here; isAttachedToWindow exists only from API 19, so older platforms land in
                    // the catch.
                    if( !isAttachedToWindow() ){
                        Log.d("PdfPageContainer","isAttachedToWindow====false");
                        if( reader != null ) reader.close();
                    } else{
                        Log.d("PdfPageContainer","isAttachedToWindow====TRUE");
                    }
                }catch (NoSuchMethodError e){
                    e.printStackTrace();
                }
            }
        };
        renderTask.execute();
    }

    @Override
    public void showBackground3(String filePath2, int rotation){
        Log.d("PdfPageContainer", "showBackground()");
        this.filePath = filePath2;
        this.pageIndex = rotation;
        // A result of 0 from openDocument means success; an empty path leaves pdfOpened as it was.
        if(!TextUtils.isEmpty(filePath2) && null != reader){
            pdfOpened = (reader.openDocument(filePath2,null) == 0);
        }else{
            Log.w("PdfPageContainer", "path is null");
        }

        if(annotationView != null){
            annotationView.addBackgroundBitmap(null);
        }
        // If the view has no size yet, render2 asks for a 0x0 render, which renderBitmap drops;
        // onSizeChanged renders later because filePath is now set.
        render2();
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("PdfPageContainer", "onAttachedToWindow()");
        Object itemData = super.getTag();
        // attachView requests the file path only when a Page has been set, so setPage must come
        // first.
        if (presenter5 == null) {
            presenter5 = new PdfPagePresenterImpl();
        }
        if (itemData instanceof Page){
            presenter5.setPage((Page) itemData);
        }
        presenter5.attachView(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("PdfPageContainer", "onDetachedFromWindow(), mReader={}, isPdfOpened={}",reader, pdfOpened);
         // A cancelled AsyncTask does not call onPostExecute, so its bitmap is never added.
         if( renderTask != null && renderTask.getStatus() == AsyncTask.Status.RUNNING ){
             renderTask.cancel(true);
         }
        PageCallback presenter = presenter5;
        if (presenter != null) {
            presenter.detachView();
            presenter.release();

            // After detaching the presenter is gone; onAttachedToWindow creates a new one when
            // the view is attached again.
            presenter5 = null;
        }
        if(annotationView != null){
            annotationView.addBackgroundBitmap(null);
        }
        super.onDetachedFromWindow();
        if(reader != null && pdfOpened){
            reader.close();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first non-zero size triggers a render; later size changes just record the new
        // size.
        if( viewWidth == 0 && viewHeight == 0 && w > 0 && h > 0 ){
            viewWidth = w;
            viewHeight = h;
            if(!TextUtils.isEmpty(filePath) ){
                render2();
            }else{
                if(annotationView != null){
                    annotationView.addBackgroundBitmap(null);
                }
            }
        }else if( w > 0 && h > 0 ){
            viewWidth = w;
            viewHeight = h;
        }
    }
    @Override
    public boolean canShowComments() {
        return false;
    }
    @Override
    protected void onDoubleTapEvent() {
        reRender2();
    }
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        reRender2();
    }
}
