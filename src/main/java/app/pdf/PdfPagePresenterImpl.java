/*
 * Links one Page to a PdfPageDisplay. setPage stores the page and binds a PageManager board
 * listener. attachView hides the view's actions and asks the page for its local file path; the
 * callbacks then forward progress, errors and the final path, with the rotation, to the view. All
 * board callbacks except onClosed are ignored, and onClosed redraws the background from the path
 * kept by the path callback.
 */
package app.pdf;

import java.util.List;

import app.annotation.AnnotationState;
import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.model.BinderEntity;
import app.model.Element;
import app.model.Page;
import app.model.PositionComment;

public class PdfPagePresenterImpl implements PdfPagePresenter, BoardInteractor.BoardListener {
    private BoardInteractor loader;
    private Page document;
    private String documentPath;
    private PdfPageDisplay view;

    @Override
    public void setPage(Page document) {
        this.document = document;
        // A null page is replaced by an empty Page, so attachView still has one to query.
        if (this.document == null) {
            this.document = new Page();
        }
        loader = new PageManager();
        loader.bindListener(document, this);
        loader.clearBoards();
    }

    @Override
    public void release() {
        // Called by the container after detachView; the next setPage builds a new loader.
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }


    @Override
    public void attachView(PdfPageDisplay view) {
        this.view = view;
        this.view.hideActions();
        if (this.document != null) {
            this.document.ensureVectorPath(new BinderEntity.AssigneeListener() {
                @Override
                public void onStringProperty(String requestId, String path) {
                    documentPath = path;
                    // The view may have been detached before this callback arrives, so each
                    // callback checks it first.
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.showActions();
                        // Rotation is reduced modulo 360, so 450 becomes 90.
                        PdfPagePresenterImpl.this.view.showBackground3(path, (int) (document.getRotate() % 360));
                    }
                }

                @Override
                public void onLongProperty(String requestId, long current, long total) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.updateProgress((int) current, (int) total);
                    }
                }

                @Override
                public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                    if (PdfPagePresenterImpl.this.view != null) {
                        PdfPagePresenterImpl.this.view.showActions();
                    }
                }
            });
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onListLoaded(List<PositionComment> positionComments) {
    }

    @Override
    public void onItemsChanged(List<Element> boards) {
    }

    @Override
    public void onBoardsLoaded(List<Element> boards) {
    }

    @Override
    public void onBoardListLoaded(List<PositionComment> positionComments) {
    }

    @Override
    public void onUpdated(List<PositionComment> positionComments) {
    }

    @Override
    public void onUsersLoaded(List<Element> users) {
    }

    @Override
    public void onSynced() {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onClosed() {
        // Redraws only for a non-zero page type while the annotation mode is 0; documentPath is
        // still null if the path callback has not run yet.
        if (view != null && document.getPageType() != 0) {
            if (AnnotationState.getInstance().getMode() != 0)
                return;
            view.showBackground3(documentPath, (int) (document.getRotate() % 360));
        }
    }
}
