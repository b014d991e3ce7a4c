/*
 * Binds a BinderItem into a file row view. The constructor looks up the child views once, bindInfo
 * fills the title, type label and uploader time, and bindThumbnail swaps the thumbnail to a
 * file-type icon. Thumbnail taps and onChildAttached calls are forwarded to an
 * OnFileActionListener with the holder's item, menu-button taps load a GIF thumbnail from view
 * tags, and all other clicks go to the superclass. setShowInfo must be called before bindInfo to
 * take effect.
 */
package binder.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.actionobject.FeedItemViewHolder;
import app.res.IdRes;
import app.res.StringRes;
import app.util2.StringUtil;
import app.util4.ChatFileUtils;
import app.util4.PageDrawUtils;
import app.util6.FileHelper;
import app.model.BinderItem;
import app.model.Page;
import app.model.Resource;
import app.model.Task;
import app.model.UserProfile;

public class FileItemView extends FeedItemViewHolder<BinderItem> {
    private FileItemView.OnFileActionListener actionListener;
    private ViewGroup container;
    private ImageView thumbnail;
    private TextView titleView;
    private View actionArea;
    private ImageView menuButton;
    private RelativeLayout thumbnailContainer;
    private TextView sizeView;
    private boolean showInfo = true;

    public FileItemView(Context context, View root, FeedItemViewHolder.ItemActionListener parent, View.OnClickListener listener) {
        // A holder built this way is never selectable, so the superclass gets false and then true
        // for its last two flags.
        this(context, root, parent, listener, false);
    }

    public FileItemView(Context context, View root, FeedItemViewHolder.ItemActionListener parent, View.OnClickListener listener, boolean selectable) {
        // The last superclass argument is always the inverse of selectable.
        super(context, root, parent, selectable, !selectable);
        this.container = (ViewGroup) root.findViewById(IdRes.Oi);
        this.thumbnail = (ImageView) root.findViewById(IdRes.vg);
        // The holder handles thumbnail and menu-button clicks itself; onClick tells them apart by
        // view id.
        this.thumbnail.setOnClickListener(this);
        this.thumbnail.setVisibility(View.GONE);
        this.titleView = (TextView) root.findViewById(IdRes.OE);
        this.menuButton = (ImageView) root.findViewById(IdRes.xg);
        this.menuButton.setOnClickListener(this);
        this.thumbnailContainer = (RelativeLayout) root.findViewById(IdRes.Eh);
        this.sizeView = (TextView) root.findViewById(IdRes.UA);
        this.actionArea = root.findViewById(IdRes.Gk);
    }

    @Override
    public void setActive(boolean isActive) {
        super.setActive(isActive);
    }

    public void setActionListener(FileItemView.OnFileActionListener listener) {
        this.actionListener = listener;
    }

    public void setShowInfo(boolean visible) {
        this.showInfo = visible;
    }

    @Override
    public void bindInfo(int position) {
        // Binding is skipped for position 0 while editable; every other case binds the superclass
        // info first.
        if (!this.editable || position != 0) {
            super.bindInfo(position);
            if (this.showInfo) {
                if (this.container != null) {
                    this.container.setVisibility(View.VISIBLE);
                }

                this.bindThumbnail(false);
                // The uploader is the first page's creator; without a page or creator it falls
                // back to the profile held by the original resource, and stays null if neither
                // exists.
                UserProfile uploader = null;
                BinderItem file = this.item;
                String title = PageDrawUtils.getItemTitle(file);
                long createdTime = file.getCreatedTime();
                Page page = file.getFirstPage();
                if (page != null) {
                    uploader = page.getCreator();
                }

                if (uploader == null) {
                    Resource resource = file.getOriginalResource();
                    if (resource != null) {
                        uploader = resource.getResource();
                    }
                }

                this.titleView.setText(title);
                String extension = ChatFileUtils.getFileExtension(this.item);
                // Shows the upper-cased extension through the formatted string, so "pdf" becomes
                // "PDF"; with no extension a fallback string is shown, and the label is visible in
                // both cases.
                if (!StringUtil.isEmpty(extension)) {
                    this.sizeView.setVisibility(View.VISIBLE);
                    this.sizeView.setText(super.context.getString(StringRes.fF, extension.toUpperCase()));
                } else {
                    this.sizeView.setVisibility(View.VISIBLE);
                    this.sizeView.setText(super.context.getString(StringRes.Xr));
                }

                this.setTimeInfo(uploader, createdTime);
            } else if (this.container != null) {
                this.container.setVisibility(View.GONE);
            }

        }
    }

    private void bindThumbnail(boolean forceRefresh) {
        BinderItem file = this.item;
        if (file == null) {
            return;
        }

        if (this.thumbnail != null) {
            this.thumbnail.setVisibility(View.VISIBLE);
        }

        if (this.menuButton != null) {
            this.menuButton.setVisibility(View.GONE);
        }

        // The icon comes from FileHelper; the empty IdRes.rc tag and the cleared container
        // background reset whatever an earlier bind left on these views.
        this.thumbnail.setImageResource(FileHelper.getFileIconResId(file, false));
        this.thumbnail.setTag(IdRes.rc, "");
        if (this.thumbnailContainer != null) {
            this.thumbnailContainer.setBackground(null);
        }

    }

    @Override
    public void onChildAttached(View child, int position) {
        if (this.actionListener != null) {
            // The superclass's parent field is passed as the action;
            // FileDetailFragment.onFileAction opens the page view only when it is non-null.
            this.actionListener.onFileAction(child, this.parent, this.item);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.xg) {
            // The page and the target image view are read from the button's tags; only a GIF page
            // triggers loading, after which the button hides itself.
            Page page = (Page) v.getTag(IdRes.cw);
            ImageView thumb = (ImageView) v.getTag(IdRes.dw);
            if (page != null && page.isGif()) {
                PageDrawUtils.loadThumbnail(page, thumb);
                v.setVisibility(View.GONE);
            }
        } else if (id == IdRes.vg) {
            if (this.actionListener != null) {
                this.actionListener.onFileAction(v, this.parent, this.item);
            }
        } else {
            super.onClick(v);
        }

    }

    public interface OnFileActionListener {
        void onFileAction(View view, Task action, BinderItem file);
    }
}
