/*
 * Pager presenter that lists the live session's shared pages and follows the page being shared.
 * attachTag reads the binder, folder and item from PagerArguments, registers with the current
 * session's interactor for file and page events, and starts a MeetSessionSubscriber whose
 * page-switch event moves the view to the shared page. attachView then readies the view and loads
 * pages from the interactor, so attachTag must run first or loadPages finds no interactor and
 * shows nothing. Page create and delete events refresh the view, and file events are only logged.
 * pause tears down the subscriber so that a later attachTag builds a fresh one.
 */
package app.talvavia;

import com.belrazo.binder.ui.pager.PagerArguments;
import com.belrazo.binder.ui.pager.PagerPresenter;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.util.Log;

import java.util.List;

import app.meet.SessionManager;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Page;

import app.meet3.MeetSessionSubscriber;
import app.meet3.ResultListener;
import app.meet3.LiveSessionInteractor;

import session.ServiceLocator;

public class PririNixPresenterImpl extends PagerPresenter implements LiveSessionInteractor.FileListener {
	final static String TAG = "c";
	private LiveSessionInteractor pagerService;
	private MeetSessionSubscriber sharingPresenter;
	
	public PririNixPresenterImpl() {
	}
	
	@Override
	public void attachTag(final PagerArguments value) {
		Log.d(TAG, "PririNixPresenterImpl->initialize value=" + value + " PririNixPresenterImpl");
		binder = value.getBinder();
		// A missing binder is only logged; the subscriber below is created only when a binder is
		// present.
		if( binder == null || binder.getId() == null) {
			Log.e(TAG, "PririNixPresenterImpl->initialize binderId is null!");
		}
		folder = value.getFolder();
		currentItem = value.getItem();
		// With no session, pagerService stays null and currentItem keeps the item from the
		// arguments. With a session, currentItem is replaced by the shared page, so the view opens
		// on what is being shared.
		if (SessionManager.getInstance().getSession() != null) {
			pagerService = SessionManager.getInstance().getSession().getSessionInteractor();
			pagerService.addListener(this);
			currentItem = pagerService.getSharedPageInList();
		}
		// The null check stops a second attachTag from subscribing twice before pause has cleared
		// the subscriber.
		if(sharingPresenter == null && binder != null) {
			sharingPresenter = new MeetSessionSubscriber(ServiceLocator.getSdk(), binder.getId());
			sharingPresenter.setPageSharingListener(new MeetSessionSubscriber.PageSharingListener() {
				@Override
				public void onPageSharingSwitched() {
					Log.d(TAG, "onPageSharingSwitched PririNixPresenterImpl");
					// Either the interactor or the view may be missing when the event arrives, so
					// each step checks before moving the view.
					if (pagerService == null) return;
					currentItem = pagerService.getSharedPageInList();
					if (view == null || currentItem == null) return;
					view.setCurrentItem2(currentItem);
				}

				@Override
				public void onPageSharingStopped() {

				}

				@Override
				public void onLaserPointCleared(String message) {

				}

				@Override
				public void onLaserPointMoved(String itemId, long offset, long limit) {

				}

				@Override
				public void onVideoStatusUpdated(String itemId, int page, long clientId) {

				}
			});
			sharingPresenter.subscribeEvents();
		}

	}

	@Override
	public void attachView(final PagerView view) {
		Log.d(TAG, "onViewCreate");
		this.view = view;
		view.onViewReady();
		loadPages();

	}

	public void loadPages() {

		// The result arrives synchronously inside loadPages and uses view without a check, so view
		// must already be set. attachView sets it before calling here.
		this.loadPages(new ResultListener<List<BinderEntity>>() {

			@Override
			public void onSuccess(List<BinderEntity> items) {
				view.setListItems(items);
				Log.d(TAG, "reload() mOpenedPage=" + currentItem);
				view.setCurrentItem2(currentItem);
			}

			@Override
			public void onError2(int errorCode, String errorMessage) {

			}
		});
	}
	
	@Override
	public void loadPages(final ResultListener<List<BinderEntity>> listener) {
		Log.d(TAG, "reload");
		// With no interactor, neither onSuccess nor onError2 is called, and the caller simply gets
		// nothing.
		if(pagerService != null) {
			listener.onSuccess(pagerService.getPages());
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public void onPagesDeleted(List<Page> page) {
		Log.d(TAG, "onPageDeleted page=" + page.size());
		if (view == null) return;
		view.updateItems(null);
	}

	@Override
	public void pause() {
		Log.d(TAG, "cleanup");
		// Clearing the field after cleanup lets the null check in attachTag create a new
		// subscriber next time.
		super.pause();
		if(sharingPresenter != null) {
			sharingPresenter.cleanup();
			sharingPresenter = null;
		}
	}

	@Override
	public void onFileAdded(BinderItem file) {
		Log.d(TAG, "onFileCreated");
	}

	@Override
	public void onFileDeleted(BinderItem file) {
		Log.d(TAG, "onFileDeleted");
	}

	@Override
	public void onFileConvertFailed(BinderItem folder) {
	}

	@Override
	public void onFileUpdated(BinderItem file) {
		Log.d(TAG, "onFileUpdated");
	}

	@Override
	public void onPagesCreated(List<Page> page) {
		Log.d(TAG, "onPageCreated page=" + page.size());
		if (view == null) return;
		view.replaceItems(null);
	}

}
