/*
 * Renders a Page as one feed row with an icon thumbnail, a title, a "from" label and creator and
 * time info, on top of FeedItemViewHolder's common behaviour. bindInfo fills the row only when the
 * thumbnail flag set by setThumbnailVisible is on; otherwise it hides the attachment container.
 * Thumbnail clicks and child attachments are forwarded to an optional PageActionListener with the
 * holder's parent task and page. The close button uses view tags to reload GIF thumbnails.
 */
package app.binder.pages;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.util.Log;

import app.actionobject.FeedItemViewHolder;
import app.model.BinderFile;
import app.model.Page;
import app.model.Task;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.StringRes;
import app.util4.ChatFileUtils;
import app.util4.PageDrawUtils;
import app.util6.FileHelper;

/**
 * RecyclerViewHolder for page list.
 */
public class PageViewHolder extends FeedItemViewHolder<Page> {

    private final static String TAG = PageViewHolder.class.getSimpleName();

    private ViewGroup container;
    private RelativeLayout thumbnailLayout;
    private ImageView thumbnail;
    private TextView titleView;
    private TextView labelView;
    private ImageView closeButton;
    private PageActionListener itemListener;
    /**
     * Defaults to true; when false, bindInfo hides the container and sets no page fields.
     */
    private boolean showThumbnail = true;
    private View footer;

    /**
     * Receives the clicked or attached view, the holder's parent task and the bound page.
     */
    public interface PageActionListener {
        void onPageActionClick(View view, Task task, Page page);
    }

    public PageViewHolder(Context context, View itemView,
                          ItemActionListener listener,
                          View.OnClickListener commentListener) {

        this(context, itemView, listener, commentListener, false);
    }

    /**
     * hideDate is passed to the superclass both as given and negated, so hiding the date also
     * turns off the second option.
     */
    public PageViewHolder(Context context, View itemView,
                          ItemActionListener listener,
                          View.OnClickListener commentListener,
                          boolean hideDate) {

        super(context, itemView, listener, hideDate, !hideDate);
        container = (ViewGroup) itemView.findViewById(IdRes.attachment_container);
        thumbnail = (ImageView) itemView.findViewById(IdRes.iv_attachment_thumb);
        // The thumbnail starts hidden and becomes visible only in updateThumbnail during a bind.
        thumbnail.setVisibility(View.GONE);
        thumbnail.setOnClickListener(this);
        titleView = (TextView) itemView.findViewById(IdRes.tv_page_title);
        closeButton = (ImageView) itemView.findViewById(IdRes.iv_close_attachment_dialog);
        closeButton.setOnClickListener(this);
        thumbnailLayout = (RelativeLayout) itemView.findViewById(IdRes.layout_thumbnail_container);
        labelView = (TextView) itemView.findViewById(IdRes.tv_attachment_flag);
        footer = itemView.findViewById(IdRes.layout_footer_container);
    }

    @Override
    public void bindInfo(int position) {
        // In editable mode the row at position 0 is skipped entirely, including the superclass
        // bind.
        if (editable && position == 0) {
            return;
        }

        super.bindInfo(position);
        if (showThumbnail) {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            Page page = this.item;
            if (page != null) {
                updateThumbnail(true);
                BinderFile binder = page.getFile();
                String label;
                if (binder != null) {
                    // The label comes from the file when the page has one, otherwise from the page
                    // type. The title falls back to this label when it is empty. For example, an
                    // empty title with label "pdf" shows "pdf" as the title, and the label view is
                    // formatted with "PDF".
                    label = ChatFileUtils.getFileLabel(binder);
                } else {
                    label = PageDrawUtils.getTypeLabel(page);
                }

                String titleStr = PageDrawUtils.getItemTitle(page);
                if (TextUtils.isEmpty(titleStr)) {
                    titleStr = label;
                }

                titleView.setText(titleStr);
                long when = page.getCreatedTime();
                // Time info uses the page's creator and creation time rather than any file time.
                setTimeInfo(page.getCreator(), when);
                if (!TextUtils.isEmpty(label)) {
                    labelView.setText(context.getString(StringRes.From_XXX, label.toUpperCase()));
                } else {
                    labelView.setText(context.getString(StringRes.FROM_NOTES));
                }
            } else {
                Log.w(TAG, "onBindViewHolder: no base object!");
            }

        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onChildAttached(View view, int viewType) {
        if (itemListener != null) {
            itemListener.onPageActionClick(view, parent, item);
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == IdRes.iv_close_attachment_dialog) {
            // The page and target thumbnail are read from tags on the close button, not from this
            // holder. Only GIF pages reload the thumbnail and hide the button; other pages fall
            // through and do nothing.
            Page page = (Page) view.getTag(IdRes.iv_close_attachment_dialog_tag_id);
            ImageView thumbView = (ImageView) view.getTag(IdRes.iv_attachment_thumb_container_tag_id);
            if (page != null && page.isGif()) {
                PageDrawUtils.loadThumbnail(page, thumbView);
                view.setVisibility(View.GONE);
                return;
            }
        } else if (id == IdRes.iv_attachment_thumb) {
            if (itemListener != null) {
                itemListener.onPageActionClick(view, parent, item);
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Must be called only with a non-null item, as bindInfo ensures, because the page is
     * dereferenced at once. The icon comes from the file's type, or the notes default when there
     * is no file. The tag is set to "" and the layout background is cleared.
     */
    private void updateThumbnail(boolean isAttachedFile) {
        Page page = this.item;

        thumbnail.setVisibility(View.VISIBLE);
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }

        BinderFile binder = page.getFile();
        if (binder != null) {
            thumbnail.setImageResource(FileHelper.getFileIconResId(binder, false));
        } else {
            thumbnail.setImageResource(DrawableResources.ic_notes_default);
        }

        thumbnail.setTag(IdRes.iv_attachment_thumb_tag_id, "");
        if (thumbnailLayout != null) {
            thumbnailLayout.setBackgroundDrawable(null);
        }
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
    }

    public void setItemListener(PageActionListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Read only in bindInfo, so the change shows after the next bind.
     */
    public void setThumbnailVisible(boolean showThumbnail) {
        this.showThumbnail = showThumbnail;
    }
}
