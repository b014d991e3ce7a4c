/*
 * Shows a paged list of files found across boards, driven by a PagedPresenter that pushes pages,
 * totals and progress back through the PagedView methods here. The fragment's handler posts
 * refreshRunnable and pollRunnable to ask the presenter to refresh or load more, for example when
 * scrolling stops near the end. Tapping a row loads the full entity through a
 * ConversationBinderLoader behind a cancelable progress dialog, then opens the page view. A
 * long-press records the row position for a context menu that offers copy and share actions. The
 * action-bar button opens a filter screen, and the index it returns is passed to the presenter.
 */
package app.overview.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binder.file.Lifecycle;
import app.boardlist.SelectBinderFragment;
import app.kit.ApplicationDelegate;
import app.meet.config.MeetFeatureConfig;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Folder;
import app.model.Page;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.ui.base.BaseViewFragment;
import app.util2.StringUtil;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.DateTimeUtils;
import app.util4.PageDrawUtils;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.util6.FileHelper;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import share.ExportManager;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/**
 * Implements PagedView so the presenter, attached in onViewCreated and detached in onDestroyView,
 * can drive the list, empty view and progress views below.
 */
public class FileListFragment extends BaseViewFragment implements PagedView {

	/**	Progress view */
	private View progressView;

	/**	When there are no cards to show, this view is displayed instead of the recycler view. */
	private View emptyView;

	/**	The icon in the empty view. */
	private ImageView emptyIcon;

	/**	The title in the empty view */
	private TextView emptyTitle;

	/**	The subtitle in the empty view */
	private TextView emptySubtitle;

	/**	The list view containing file stacks */
	private RecyclerView fileList;

	/** Our adapter */
	private FileAdapter adapter;

	/** Adapter position of the row that was last long-pressed, used by the context menu. */
	private int contextMenuPosition = -1;

	/**
	 * Lives in the options menu's action view, so it stays null until onCreateOptionsMenu runs;
	 * showPage checks for null before using it.
	 */
	private Button actionButton;

	/** MVP presenter */
	private PagedPresenter presenter;

	/**
	 * When true, the next onResume cancels both pending callbacks and clears the presenter's
	 * selection. pickBinder sets it false so returning from the filter screen keeps the selection,
	 * and copyFileTo sets it true before leaving for the page view.
	 */
	private boolean reloadOnResume = true;

	/* Our handler */
	private final Handler handler = new Handler();

	/* Refreshes the list */
	private final Runnable refreshRunnable = new Runnable() {
		public void run() {
			presenter.refresh();
		}
	};

	/**
	 * The single in-flight entity load. openFile cancels any earlier one before creating a new
	 * one, and it is also released on success, on error, on dialog dismissal and in onDestroyView.
	 */
	private ConversationBinderLoader pendingRequest;

	/* Polls for data */
	private final Runnable pollRunnable = new Runnable() {
		// Posted with a 1000 ms delay by showTotal and removed whenever loading must stop.
		public void run() {
			presenter.loadMore();
		}
	};

	/**
	 * Loads the row image with center crop and rounded corners. If the first page exists and has
	 * page type 0, it loads thumbnailPath, or a placeholder drawn from that page when the path is
	 * empty, and allows force-dark. Otherwise, including when there is no first page, it loads
	 * thumbnailPath or a file-type icon resource picked from the display name, and disables
	 * force-dark on Android 10+.
	 */
	private void loadThumbnail(ImageView view, String thumbnailPath, BinderItem e) {
		BaseRequestOptions<RequestOptions> options = new RequestOptions();
		// CenterCrop runs before RoundedCorners, so the corners are cut from the already cropped
		// image.
		options.transform(new CenterCrop(), new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.O)));
		Page firstPage = e.getFirstPage();
		if ((firstPage != null) && (firstPage.getPageType() == 0)) {
			//If SDK 29+, ignore Dark Force if image can be Loaded (For Android 10+)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				view.setForceDarkAllowed(true);
			}

			Glide.with(ApplicationDelegate.getAppContext())
									.load(StringUtil.isEmpty(thumbnailPath) ? PageDrawUtils.createPlaceholderDrawable(e.getFirstPage()) : (Object) thumbnailPath)
									.apply(options)
									.into(view);

		} else {
			//If SDK 29+, No Night mode for fileIcon images (For Android 10+)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				view.setForceDarkAllowed(false);
			}
			// The Object cast lets the conditional hold either an Integer resource id or a String
			// path, and Glide's load(Object) handles both.
			Glide.with(ApplicationDelegate.getAppContext())
									.load(TextUtils.isEmpty(thumbnailPath) ? Integer.valueOf(ChatFileUtils.getFileIconResource(FileHelper.getDisplayName(e))) : (Object) thumbnailPath)
									.apply(options)
									.into(view);
		}
	}

	/**
	 * On success, a non-null entity leads to copyFileTo and a null one shows the error dialog. On
	 * error, code 3000 with a network connection and any code other than 3000 both show the
	 * network dialog, while 3000 with no connection shows the retry dialog. Every retry button
	 * calls openFile again with the same item.
	 */
	private void openFile(final ItemSearchService.BoardItem boardItem) {
		final BinderItem e = (BinderItem) boardItem.toEntity();
		final FragmentActivity activity = getHostActivity();

		// Cancelling first keeps only one loader alive when rows are tapped in quick succession or
		// a retry restarts the load.
		cancelPendingRequest();
		pendingRequest = new ConversationBinderLoader(
				boardItem.getBoardId(),
				"file",
				e.getSequence(),
				new ResultListener<BinderEntity>() {
					@Override
					public void onSuccess(BinderEntity mEntity) {
						cancelPendingRequest();
						ProgressDialogManager.dismissDialog();
						if (mEntity != null) {
							copyFileTo(boardItem);
						} else {
							showErrorDialog();
						}
					}

					@Override
					public void onError2(int i, String s) {
						cancelPendingRequest();
						ProgressDialogManager.dismissDialog();

						if (i != 3000) {
							showNetworkDialog(this::retryOnDialog);
						} else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getAppContext())) {
							showNetworkDialog(this::retryWhenConnected);
						} else {
							showRetryDialog(this::retryOnFailure);
						}
					}

					private void retryOnDialog(DialogInterface dialog, int which) {
						openFile(boardItem);
					}

					private void retryWhenConnected(DialogInterface dialog, int which) {
						openFile(boardItem);
					}

					private void retryOnFailure(DialogInterface dialog, int which) {
						openFile(boardItem);
					}
				}
		);

		// Without a host activity the load still runs but shows no dialog. With one, dismissing
		// the cancelable dialog cancels the load through onDialogDismissed.
		if (activity != null) {
			ProgressDialogManager.showCancelableWithListener(
					activity,
					true,
					dialog -> onDialogDismissed(dialog)
			);
		}
		pendingRequest.load();
	}

	/**
	 * Opens FilterFragment in a stacked activity for request code 2021, passing the presenter's
	 * item count and optionLabels; the result comes back in onActivityResult.
	 */
	private void pickBinder() {
		UiUtils.startStackActivityForResultFromFragmentSimple(
				requireContext(),
				this,
				2021,
				Navigator.getActivityClass(8),
				FilterFragment.class.getName(),
				FilterFragment.createArgs(StringRes.jn, presenter.getItemCount(), optionLabels)
		);

		reloadOnResume = false;
	}

	/**
	 * The negative button only closes the dialog and the positive button runs retry. Nothing is
	 * shown if the fragment has no host activity; showNetworkDialog behaves the same way.
	 */
	private void showRetryDialog(DialogInterface.OnClickListener retry) {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(StringRes.Th)
						.setMessage(StringRes.Oj)
						.setNegativeButton(StringRes.u6, null)
						.setPositiveButton(StringRes.Bl, retry);
		builder.show();
	}

	private void showErrorDialog() {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(StringRes.ii)
						.setMessage(StringRes.tp)
						.setPositiveButton(StringRes.u6, null);
		builder.show();
	}

	/**
	 * Opens the page view for the tapped file. It stamps the board id onto the entity and onto its
	 * parent folder, if there is one, wraps that folder in a BinderFolderVO, and passes the item's
	 * feed sequence.
	 */
	private void copyFileTo(final ItemSearchService.BoardItem boardItem) {
		final BinderItem feedEntity = (BinderItem) boardItem.toEntity();
		final String boardId = boardItem.getBoardId();
		final Board board = new Board(boardId);

		// binderEntity is the same reference as feedEntity, so setBoardId changes that object and
		// does not work on a copy.
		BinderItem binderEntity = feedEntity;
		binderEntity.setBoardId(boardId);

		Folder parentFolder = ((BinderItem) boardItem.toEntity()).getParent();
		BinderFolderVO parentVo = null;
		if (parentFolder != null) {
			parentFolder.setBoardId(boardId);
			parentVo = new BinderFolderVO();
			parentVo.copyFrom(parentFolder);
		}
		Navigator.navigateToPageView4(getHostActivity(), board, binderEntity, false, boardItem.getFeedSequence(), parentVo);
		reloadOnResume = true;
	}

	private void showNetworkDialog(DialogInterface.OnClickListener retry) {
		FragmentActivity activity = getHostActivity();
		if (activity == null) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(StringRes.Dn)
						.setMessage(StringRes.et)
						.setNegativeButton(StringRes.u6, null)
						.setPositiveButton(StringRes.Bl, retry);
		builder.show();
	}

	/**
	 * Both retry handlers from showTotal simply ask the presenter for the next page again.
	 */
	private void onRetryFirst(DialogInterface dialog, int which) {
		presenter.loadMore();
	}

	private void onRetryFallback(DialogInterface dialog, int which) {
		presenter.loadMore();
	}

	/**
	 * Controls whether the copy entry (item id 100) is added to the row context menu.
	 */
	private boolean canUpload() {
		return SessionManager.getInstance().getMessageManager().isCopyFileEnabled();
	}

	/**
	 * The share entry (item id 200) needs both the message-manager setting and the meet feature
	 * flag.
	 */
	private boolean canShareFile() {
		return SessionManager.getInstance().getMessageManager().isShareFileEnabled() && MeetFeatureConfig.isDocumentSharingEnabled();
	}

	private void onActionButtonClicked(View v) {
		pickBinder();
	}

	/**
	 * Dismissing the progress dialog cancels the load, so a closed dialog is never followed by
	 * navigation.
	 */
	private void onDialogDismissed(DialogInterface dialog) {
		cancelPendingRequest();
	}

	/**
	 * For an empty page, the list is hidden and the empty view is shown. A presenter count of zero
	 * or more enables the button and picks one title and subtitle pair; a negative count disables
	 * the button and picks the other pair. For a non-empty page, the items and footer flag go to
	 * the adapter.
	 */
	@Override
	public void showPage(List<ItemSearchService.BoardItem> items, boolean hasFooter) {
		if (items.isEmpty()) {
			boolean hasTotal = presenter.getItemCount() >= 0;

			fileList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			if (actionButton != null) {
				actionButton.setEnabled(hasTotal);
			}

			emptyIcon.setImageResource(DrawableResources.I2);
			if (hasTotal) {
				emptyTitle.setText(StringRes.Yh);
				emptySubtitle.setText(StringRes.L3);
			} else {
				emptyTitle.setText(StringRes.bi);
				emptySubtitle.setText(StringRes.mb);
			}
		} else {
			emptyView.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			if (actionButton != null) {
				actionButton.setEnabled(true);
			}

			this.adapter.items = items;
			this.adapter.showFooter = hasFooter;
			// The banner is only considered when the count is negative, for example -1. It is then
			// shown unless a dismissal has stored false under the preference key, which defaults
			// to true.
			this.adapter.showBanner = presenter.getItemCount() < 0;

			// hide banner permanently
			FragmentActivity activity = getHostActivity();
			if (this.adapter.showBanner && activity != null) {
				this.adapter.showBanner =
						(Boolean) SharedPrefsUtil.getValue(activity, "show_overview_files_banner", Boolean.TRUE);
			}

			// A full refresh is needed because the items list is replaced wholesale and the banner
			// may appear or disappear.
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * With the value 3000 and a network connection, it shows progress and polls loadMore after
	 * 1000 ms. With 3000 and no connection it offers the retry dialog, and with any other value it
	 * offers the network dialog.
	 */
	@Override
	public void showTotal(int total) {
		if (total != 3000) {
			showNetworkDialog(this::onRetryFirst);
		} else if (AndroidUtils.isNetworkConnected(ApplicationDelegate.getAppContext())) {
			showProgress();
			handler.postDelayed(pollRunnable, 1000);
		} else {
			showRetryDialog(this::onRetryFallback);
		}
	}

	/**
	 * Shows only a short snackbar at the bottom, and only once contentView is set. hideProgress is
	 * what hides progressView.
	 */
	@Override
	public void dismissProgress() {
		if (contentView != null) {
			SnackbarUtils.showStringResAtBottom(contentView, StringRes.pn, Snackbar.LENGTH_SHORT);
		}
	}

	/**
	 * Removing the callback first means repeated calls leave a single refresh pending, which fires
	 * 1000 ms after the last call.
	 */
	@Override
	public void showEmpty() {
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 1000);
	}

	/**
	 * Handles the FilterFragment result started by pickBinder. A result other than RESULT_OK is
	 * ignored. Missing data or a missing extra gives index -1, which restores the default button
	 * label; any other index uses the second label formatted with 1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (2021 == requestCode) {
			if (Activity.RESULT_OK != resultCode) {
				return;
			}

			int index = -1;
			if (data != null) {
				index = data.getIntExtra("selected_index", -1);
			}

			// Stop data loading
			handler.removeCallbacks(pollRunnable);
			handler.removeCallbacks(refreshRunnable);

			// Notify the presenter.
			presenter.onItemClick(index);

			// Update button title
			String title = index == -1 ?
					getString(StringRes.pa) : getString(StringRes.qa, 1);
			actionButton.setText(title);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only group 123, which onCreateContextMenu uses, is handled here; other groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != 123) {
			return super.onContextItemSelected(item);
		}

		// The banner takes the first row when it is shown
		int adapterIndex = adapter.showBanner ? contextMenuPosition - 1 : contextMenuPosition;
		ItemSearchService.BoardItem boardItem = adapter.items.get(adapterIndex);
		BinderEntity e = boardItem.toEntity();

		switch (item.getItemId()) {
			// Opens SelectBinderFragment with only folders listed and the copy action arguments,
			// passing the file's object id and item id in a Parceler-wrapped BinderFileVO.
			case 100:
				Bundle args = new Bundle();
				args.putString("sourceBoardId", boardItem.getBoardId());
				args.putBoolean("only_show_folders", true);

				args.putInt("action_module", 6);
				args.putString("action_type", "action_copy");
				args.putInt("action_id", 124);

				EntityVO vo = new BinderFileVO();
				vo.setObjectId(e.getObjectId());
				vo.setItemId(e.getId());
				Parcelable wrapper = Parcels.wrap(vo);
				args.putParcelable("entity", wrapper);
				UiUtils.startStackActivityWithName(
						getHostActivity(),
						Navigator.getActivityClass(8),
						SelectBinderFragment.class.getName(),
						args,
						"select_binder_fragment"
				);
				return true;
			// ExportManager is a shared singleton, so release() runs before the new activity,
			// target and binder are set. The cast requires the presenter to implement Lifecycle,
			// otherwise it throws ClassCastException.
			case 200:
				ExportManager.getInstance().release();
				ExportManager.getInstance().setActivity(getHostActivity());
				ExportManager.getInstance().setTarget(e);
				ExportManager.getInstance().setBinder((Lifecycle) presenter);
				ExportManager.getInstance().showShareDialog(true, false, null, 0);
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The adapter and presenter are created once per fragment instance, before any view exists.
	 * The presenter gets the shared static file pager plus two new pagers narrowed to files
	 * created by me and files created by others.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FileAdapter();
		presenter = new FilesListPresenter(
				RepoFactory.getFileRepo(),
				RepoFactory.createFileRepo(ItemSearchService.AggregatedCriteria::createdByMeOnly, "YouCreatedFileRepo"),
				RepoFactory.createFileRepo(ItemSearchService.AggregatedCriteria::createdByOthersOnly, "OthersCreatedFileRepo")
		);
		presenter.bindModel(null);
	}

	/**
	 * Adds the copy and share entries under group 123, depending on the permission checks; when
	 * both checks fail the menu stays empty. contextMenuPosition was set by the row's long-click
	 * listener.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu,
			View v,
			ContextMenu.ContextMenuInfo menuInfo
	) {
		// The position recorded by the last long-press on a row maps into items after the
		// banner offset.
		List<ItemSearchService.BoardItem> list = adapter.items;
		int adapterIndex = adapter.showBanner ? contextMenuPosition - 1 : contextMenuPosition;
		ItemSearchService.BoardItem boardItem = list.get(adapterIndex);

		if (canUpload()) {
			menu.add(123, 100, 0, StringRes.d5);
		}
		if (canShareFile()) {
			menu.add(123, 200, 0, StringRes.cn);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState
	) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(LayoutRes.A1, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(MenuRes.X, menu);

		// The button is taken from the menu item's action view; it starts with the default label
		// and opens the filter screen on click.
		MenuItem menuItem = menu.findItem(IdRes.fm);
		View root = menuItem.getActionView();
		actionButton = (Button) root.findViewById(IdRes.G3);
		actionButton.setText(StringRes.pa);
		actionButton.setOnClickListener(this::onActionButtonClicked);
	}

	/**
	 * Removing both callbacks and cancelling the load means no runnable or loader callback reaches
	 * the presenter after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		presenter.destroy();
		presenter.detachView();
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(pollRunnable);
		cancelPendingRequest();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (reloadOnResume) {
			handler.removeCallbacks(refreshRunnable);
			handler.removeCallbacks(pollRunnable);
			presenter.clearSelection();

			reloadOnResume = false;
		}
	}

	/**
	 * Sets up the action-bar title, looks up the views, and wires the list with its adapter,
	 * context-menu listener and scroll listener.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.setHasOptionsMenu(true);

		if (requireActivity() instanceof AppCompatActivity) {
			final AppCompatActivity activity = (AppCompatActivity) requireActivity();
			activity.getSupportActionBar().setTitle(StringRes.ka);
		}

		contentView = view;
		progressView = view.findViewById(IdRes.xo);
		emptyView = view.findViewById(IdRes.do__3);
		emptyIcon = (ImageView) view.findViewById(IdRes.eo);
		emptyTitle = (TextView) view.findViewById(IdRes.go);
		emptySubtitle = (TextView) view.findViewById(IdRes.fo);
		fileList = (RecyclerView) view.findViewById(IdRes.oo);
		fileList.setLayoutManager(new LinearLayoutManager(getContext()));
		fileList.setAdapter(adapter);
		// Rows are long-clickable, so a long-press builds the context menu through this fragment's
		// onCreateContextMenu.
		fileList.setOnCreateContextMenuListener(this);
		// Acts only when scrolling becomes idle. Example with 10 items, a banner and a footer:
		// positions 1 to 10 are items and 11 is the footer. A last visible position of 10 cancels
		// the refresh, and 11 posts it immediately. Without a banner, position 10 is already the
		// footer and triggers the refresh.
		fileList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				if (newState != RecyclerView.SCROLL_STATE_IDLE) {
					return;
				}

				LinearLayoutManager layoutManager =
						(LinearLayoutManager) recyclerView.getLayoutManager();

				if (layoutManager == null) {
					return;
				}

				final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

				if (lastVisiblePosition < adapter.items.size()) {
					handler.removeCallbacks(refreshRunnable);
				} else if (lastVisiblePosition <= adapter.items.size()
						&& adapter.showBanner) {
					handler.removeCallbacks(refreshRunnable);
				} else {
					handler.removeCallbacks(refreshRunnable);
					handler.post(refreshRunnable);
				}
			}
		});
		// The presenter is attached only after every view field is set, since its callbacks such
		// as showPage and showProgress use them.
		presenter.attachView(this);
	}

	@Override
	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	/**
	 * The null check makes this idempotent, so the several paths that call it can overlap without
	 * harm.
	 */
	private void cancelPendingRequest() {
		if (null != pendingRequest) {
			pendingRequest.cleanup();
			pendingRequest = null;
		}
	}

	/**
	 * The labels are passed to FilterFragment by pickBinder in this order.
	 */
	private final static int optionLabels[] = {
			StringRes.k5,
			StringRes.j5
	};

	/**
	 * Uses view type 0 for the banner, 1 for a file row and 2 for the progress footer. With the
	 * banner, position 0 is the banner, 1 to size are items and size+1 is the footer. Without it,
	 * 0 to size-1 are items and size is the footer.
	 */
	private class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<ItemSearchService.BoardItem> items = new ArrayList<>();
		private boolean showFooter = false;
		private boolean showBanner = false;

		private final UnreadBinderIndex preferences = SessionManager.getInstance().getSyncManager();

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return showBanner ? 0 : 1;
			}

			if (position == items.size()) {
				return showBanner ? 1 : 2;
			}

			if (position == (items.size() + 1)) {
				return 2;
			}

			return 1;
		}

		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			if (vh instanceof FileViewHolder) {
				FileViewHolder viewHolder = (FileViewHolder) vh;

				// The banner occupies position 0, so items are shifted by one when it is shown.
				final ItemSearchService.BoardItem boardItem = showBanner
						? items.get(position - 1) : items.get(position);

				final BinderItem binder = (BinderItem) boardItem.toEntity();

				bindThumbnail(viewHolder, binder);

				String chatTitle = BoardMeetUtil.buildChatTitle(boardItem.getInnerBoard());
				viewHolder.sharedBy.setText(getString(StringRes.ey, chatTitle));
				viewHolder.name.setText(binder.getName());
				viewHolder.details.setText(DateTimeUtils.formatDateTime(binder.getCreatedTime())
						+ " • " + ActorNameUtils.getFallbackName(binder.getCreator()));

				// The divider is hidden only on the last adapter position. When a footer follows,
				// the last file row keeps its divider.
				viewHolder.divider.setVisibility(position >= getItemCount() - 1 ? View.GONE : View.VISIBLE);
				viewHolder.itemView.setOnClickListener((View v) -> onItemClicked(boardItem, v));
				// Returning false leaves the long-press unhandled, so Android goes on to build the
				// context menu. getAdapterPosition reads the holder's current position at press
				// time rather than the position it was bound at.
				viewHolder.itemView.setOnLongClickListener((View v) -> {
					contextMenuPosition = vh.getAdapterPosition();
					return false;
				});
			} else if (vh instanceof BannerViewHolder) {
				BannerViewHolder viewHolder = (BannerViewHolder) vh;
				viewHolder.dismissButton.setOnClickListener(this::onBannerDismissed);
			}
		}

		/**
		 * The thumbnail's tag holds the binder id, so asynchronous callbacks only load into the
		 * view if it was not recycled for another binder. With no first page, loadThumbnail falls
		 * back to the icon. With an empty path, ensureThumbnailPath is requested and both its
		 * success and error callbacks load, so a still-empty path ends in the placeholder.
		 * Progress callbacks are ignored. The file-type icon is loaded in every case.
		 */
		private void bindThumbnail(FileViewHolder viewHolder, BinderItem binder) {
			if (viewHolder.thumbnail != null) {
				viewHolder.thumbnail.setTag(binder.getId());
				Page page = binder.getFirstPage();
				if (page == null) {
					if (binder.getId().equals(viewHolder.thumbnail.getTag())) {
						loadThumbnail(viewHolder.thumbnail, null, binder);
					}
				} else if (TextUtils.isEmpty(page.getThumbnailPath())) {
					binder.getFirstPage().ensureThumbnailPath(new BinderEntity.AssigneeListener() {
						@Override
						public void onStringProperty(String requestId, String eventJson) {
							if (binder.getId().equals(viewHolder.thumbnail.getTag())) {
								loadThumbnail(viewHolder.thumbnail, page.getThumbnailPath(), binder);
							}
						}

						@Override
						public void onIntProperty(String requestId, int errorCode, String errorMessage) {
							if (binder.getId().equals(viewHolder.thumbnail.getTag())) {
								loadThumbnail(viewHolder.thumbnail, page.getThumbnailPath(), binder);
							}
						}

						@Override
						public void onLongProperty(String requestId, long current, long total) {

						}
					});
				} else {
					if (binder.getId().equals(viewHolder.thumbnail.getTag())) {
						loadThumbnail(viewHolder.thumbnail, page.getThumbnailPath(), binder);
					}
				}
			}

			Glide.with(ApplicationDelegate.getAppContext())
									.load(FileHelper.getFileIconType(binder))
									.transform(new RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.H)))
									.into(viewHolder.fileIcon);
		}

		/**
		 * Type 0 inflates the banner and type 2 the progress footer; every other type becomes a
		 * file row.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			if (viewType == 0) {
				View view = inflater.inflate(LayoutRes.n5, parent, false);
				return new BannerViewHolder(view);
			}

			if (viewType == 2) {
				View view = inflater.inflate(LayoutRes.p8, parent, false);
				return new ProgressViewHolder(view);
			}

			View view = inflater.inflate(LayoutRes.j4, parent, false);
			return new FileViewHolder(view);
		}

		/**
		 * Example: 10 items with a footer and a banner give a count of 12.
		 */
		@Override
		public int getItemCount() {
			return items.size() + (showFooter ? 1 : 0) + (showBanner ? 1 : 0);
		}

		private void onItemClicked(ItemSearchService.BoardItem boardItem, View v) {
			openFile(boardItem);
		}

		/**
		 * Persists false so that later showPage calls keep the banner hidden as well.
		 */
		private void onBannerDismissed(View v) {
			FragmentActivity activity = getHostActivity();
			showBanner = false;

			if (activity != null) {
				SharedPrefsUtil.putValue(activity, "show_overview_files_banner", Boolean.FALSE);
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Holder for the footer row (type 2); the adapter binds nothing to it.
	 */
	private static class ProgressViewHolder extends RecyclerView.ViewHolder {
		public ProgressViewHolder(View itemView) {
			super(itemView);

			CircularProgressIndicator progressBar = itemView.findViewById(IdRes.Wk);
		}
	}

	/**
	 * Views are looked up once per holder. Long-clicking is enabled so rows can open the context
	 * menu.
	 */
	private static class FileViewHolder extends RecyclerView.ViewHolder {

		private final AppCompatImageView thumbnail;
		private final AppCompatImageView fileIcon;
		private final TextView sharedBy;
		private final TextView name;
		private final TextView details;
		private final View divider;

		public FileViewHolder(View itemView) {
			super(itemView);
			thumbnail = itemView.findViewById(IdRes.lo);
			fileIcon = itemView.findViewById(IdRes.mo);
			sharedBy = itemView.findViewById(IdRes.ho);
			name = itemView.findViewById(IdRes.jo);
			details = itemView.findViewById(IdRes.ko);
			divider = itemView.findViewById(IdRes.io);
			itemView.setLongClickable(true);
		}
	}

	/**
	 * Holder for the banner row (type 0); only its dismiss button is wired, in onBindViewHolder.
	 */
	private static class BannerViewHolder extends RecyclerView.ViewHolder {

		private final View dismissButton;

		public BannerViewHolder(View itemView) {
			super(itemView);
			dismissButton = itemView.findViewById(IdRes.Eb);
		}
	}
}
