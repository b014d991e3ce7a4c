/*
 * Fills one file or folder cell from a BinderFileItem and turns taps on the cell and its buttons
 * into ItemListener calls or selection changes. The constructor looks up every optional sub-view
 * once, and most later steps check for null because different layouts carry different views. bind
 * stores the item and view mode, then sets the title, subtitle, background, dimming, checkbox,
 * buttons and thumbnail, and ends with signature status for signature items; bindTitle and
 * bindThumbnail read the stored item and mode. onClick reads the same stored item and the shared
 * ItemSelection, so it ignores taps until bind has run. setHighlighted only takes effect on the
 * next bind.
 */
package app.binder.file;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import files.ui.ItemListener;
import files.ui.ViewMode;

import app.kit.ApplicationDelegate;
import app.chatconfig.ChatConfig;
import app.meet3.MyProfileInteractorImpl;
import app.util6.FileHelper;
import theme.ThemeUtils;
import options.ViewerSettings;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.Page;
import app.model.SignatureRequest;
import app.model.Workflow;

import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.ChatFileUtils;
import app.util4.ImageLoadUtil;
import app.util4.PageDrawUtils;

public class BinderItemViewHolder extends BaseViewHolder
        implements View.OnClickListener {
    private static final String TAG = BinderItemViewHolder.class.getSimpleName();

    private final RelativeLayout container;
    private final CheckBox checkBox;
    private final TextView titleView;
    public final ImageView thumbnail;
    private final ImageView menuButton;
    private final ImageView actionButton;
    public final ImageView secondaryThumbnail;
    private final TextView subtitleView;
    private final ImageView lockIcon;
    private final TextView detailsText;
    private final ImageView badge;
    public final ProgressBar progressBar;
    private final ImageView hiddenIcon;
    private final ImageView overflowButton;
    private final ImageView statusIcon;
    private final ImageView infoIcon;
    private final TextView statusText;
    private final View statusPanel;
    private final Button primaryButton;
    private final Button secondaryButton;
    private final LinearLayout memberContainer;

    private View backgroundView;
    private ImageView playButton;

    /**
     * multiSelect lets folders show a checkbox and be toggled like files instead of opening on
     * tap; checkable gates the checkbox for non-folder items.
     */
    private final boolean multiSelect;
    private final boolean checkable;
    private ItemListener listener;

    /**
     * Set by bind; while it is null, onClick does nothing.
     */
    private BinderFileItem item;
    private boolean selectable = true;
    /**
     * Keeps a cell at full opacity during selection mode and makes bindThumbnail load the page
     * preview even in list mode; it is read only while bind runs.
     */
    private boolean highlighted = false;
    private ViewMode viewMode;
    /**
     * Fixed at construction; when it is false, bind hides the action button for every item until
     * the signature-status step, regardless of the overlay argument bind receives.
     */
    private boolean overlay;

    private RelativeLayout selectionBackground;

    /**
     * Builds a holder with multiSelect false and, through the five-argument constructor, checkable
     * true.
     */
    public BinderItemViewHolder(View itemView, ItemSelection selection,
                                ItemListener listener, View.OnCreateContextMenuListener contextMenu,
                                boolean overlay) {
        this(itemView, selection, false, listener, overlay);
    }

    public BinderItemViewHolder(View itemView, ItemSelection selection, boolean multiSelect,
                                boolean checkable, ItemListener listener, boolean overlay) {
        super(itemView, selection);

        this.multiSelect = multiSelect;
        this.checkable = checkable;
        this.listener = listener;
        this.overlay = overlay;

        // Taps on the cell body reach the last branch of onClick, which opens the item or toggles
        // its selection.
        itemView.setOnClickListener(this);

        // findViewById returns null for any id the inflated layout lacks, so click listeners are
        // attached only to views that exist.
        selectionBackground = itemView.findViewById(IdRes.selectionBackground);
        container = itemView.findViewById(IdRes.container);
        titleView = itemView.findViewById(IdRes.title);
        subtitleView = itemView.findViewById(IdRes.subtitle);
        menuButton = itemView.findViewById(IdRes.menuButton);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        thumbnail = itemView.findViewById(IdRes.thumbnail);
        checkBox = itemView.findViewById(IdRes.checkBox);
        secondaryThumbnail = itemView.findViewById(IdRes.secondaryThumbnail);
        actionButton = itemView.findViewById(IdRes.actionButton);
        if (actionButton != null) {
            actionButton.setOnClickListener(this);
        }
        detailsText = itemView.findViewById(IdRes.details);
        badge = itemView.findViewById(IdRes.badge);
        progressBar = itemView.findViewById(IdRes.progressBar);
        hiddenIcon = itemView.findViewById(IdRes.hiddenIcon);
        // hiddenIcon, lockIcon and statusIcon start hidden; of the three, only statusIcon is shown
        // again, by bind for other-type folders.
        if (hiddenIcon != null) {
            hiddenIcon.setVisibility(View.GONE);
        }

        lockIcon = itemView.findViewById(IdRes.lockIcon);
        if (lockIcon != null) {
            lockIcon.setVisibility(View.GONE);
        }

        overflowButton = itemView.findViewById(IdRes.overflowButton);
        if (overflowButton != null) {
            overflowButton.setOnClickListener(this);
        }
        infoIcon = itemView.findViewById(IdRes.infoIcon);

        playButton = itemView.findViewById(IdRes.playButton);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        statusText = itemView.findViewById(IdRes.statusText);
        statusPanel = itemView.findViewById(IdRes.statusPanel);
        memberContainer = itemView.findViewById(IdRes.memberContainer);
        primaryButton = itemView.findViewById(IdRes.primaryButton);
        secondaryButton = itemView.findViewById(IdRes.secondaryButton);
        if (primaryButton != null) {
            primaryButton.setOnClickListener(this);
        }

        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(this);
        }
        statusIcon = itemView.findViewById(IdRes.statusIcon);
        if (statusIcon != null) {
            statusIcon.setVisibility(View.GONE);
        }
        backgroundView = itemView.findViewById(IdRes.backgroundView);
    }


    /**
     * Delegates with checkable set to true.
     */
    public BinderItemViewHolder(View itemView, ItemSelection selection, boolean multiSelect,
                                ItemListener listener, boolean overlay) {
        this(itemView, selection, multiSelect, true, listener, overlay);
    }

    /**
     * Binds without ChatConfig or ViewerSettings; with no ViewerSettings, signature buttons on
     * boards that are neither inactive nor user-type fall back to enabled.
     */
    public void bindDefault(BinderFileItem item, int position, boolean overlay, ViewMode viewMode) {
        bind(item, position, overlay, null, viewMode, null);
    }

    /**
     * Each step sets a view's visibility or content in both directions, because a holder bound
     * again to another item would otherwise keep the previous item's state. The overlay argument
     * counts only for folder action buttons, while the overlay field counts for every item.
     */
    public void bind(BinderFileItem item, int position, boolean overlay,
                     ChatConfig config, ViewMode viewMode, ViewerSettings viewerSettings) {

        this.item = item;
        this.viewMode = viewMode;

        // Title
        if (titleView != null) {
            // Types 10, 30 and 20 show fixed folder names instead of the item's own name.
            if (item.getType() == 10) {
                titleView.setText(StringRes.privateFolderName);
            } else if (item.getType() == 30) {
                titleView.setText(StringRes.appFolderName);
            } else if (item.getType() == 20) {
                titleView.setText(StringRes.boardFolderName);
            } else {
                titleView.setText(item.getName());
            }
        }

        if (subtitleView != null) {
            if (item.getFileObject() != null && item.getFileObject().getFile() != null) {
                int pageCount = item.getFileObject().getFile().getPageCount();
                // The page count shows only from two pages up: 3 pages shows the formatted count
                // at 60% opacity, while 0 or 1 page hides the line.
                if (pageCount >= 2) {
                    subtitleView.setText(ApplicationDelegate.getContext().getString(StringRes.pageCountFormat, pageCount));
                    subtitleView.setAlpha(0.6f);
                    subtitleView.setVisibility(View.VISIBLE);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }

        // Runs after viewMode is stored, because bindTitle reads it to hide the details line in
        // tile mode.
        bindTitle(item);

        if (menuButton != null) {
            menuButton.setImageResource(viewMode == ViewMode.LIST ? DrawableResources.menuList : DrawableResources.menuTile);
        }

        if (viewMode == ViewMode.LIST) {
            if (container != null) {
                // Resource 0 removes the container background in list mode; tiles get the themed
                // background color instead.
                container.setBackgroundResource(0);
            }
        } else {
            if (container != null) {
                container.setBackgroundColor(ThemeUtils.getColor(container, ColorRes.background));
            }
        }

        if (container != null) {
            // During selection mode cells are dimmed to 0.3 unless highlighted; outside selection
            // mode every cell is fully opaque.
            float alpha = !selection.isSelectionMode() || highlighted ?
                    1.0f :
                    0.3f;
            container.setAlpha(alpha);
        }

        // Checkbox
        if (checkBox != null) {
            // Folders show a checkbox only in multi-select holders during selection mode; files
            // need selection mode, checkable, and either an editable item or a selection that
            // allows any item.
            if (item.isFolder()) {
                checkBox.setVisibility(multiSelect && selection.isSelectionMode() ?
                        View.VISIBLE :
                        View.GONE);
            } else {
                boolean canBeEdited = selection.isSelectionMode() && checkable
                        && (item.isEditable() || selection.allowsAnySelection());
                checkBox.setVisibility(canBeEdited ?
                        View.VISIBLE :
                        View.GONE);
                if (selectionBackground != null) {
                    // Selected files get the outlined drawable from createSelectionBackground;
                    // unselected files get the plain themed background.
                    if (selection.isItemSelected(position, 0L)) {
                        Drawable drawable = createSelectionBackground(selectionBackground);
                        selectionBackground.setBackground(drawable);
                    } else {
                        selectionBackground.setBackgroundColor(ThemeUtils.getColor(selectionBackground, ColorRes.background));
                    }
                }
            }
            // This runs for folders and files alike, so a folder's checkbox keeps following the
            // selection even while it is hidden.
            checkBox.setChecked(selection.isItemSelected(position, 0L));
        }

        if (actionButton != null) {
            // Hidden by default in selection mode, for items that are not editable or are of the
            // other or folder type, and whenever the holder was built without overlay.
            boolean defaultHidden = selection.isSelectionMode();
            if (!item.isEditable()
                    || item.isTypeOther()
                    || item.isTypeFolder()) {
                defaultHidden = true;
            }
            if (!this.overlay) {
                defaultHidden = true;
            }
            // Folders also need the overlay argument, and a type 10 folder further needs
            // ChatFileUtils.isWithinTime to pass for the id that BoardMeetUtil.getMyId derives
            // from config.
            if (item.isFolder()) {
                if (item.getType() == 10) {
                    boolean isOwner = ChatFileUtils.isWithinTime(item, BoardMeetUtil.getMyId(config));
                    actionButton.setVisibility(overlay && !defaultHidden && isOwner ?
                            View.VISIBLE :
                            View.GONE);
                } else {
                    actionButton.setVisibility(overlay && !defaultHidden ?
                            View.VISIBLE :
                            View.GONE);
                }
            } else {
                // Non-folder items depend only on defaultHidden.
                actionButton.setVisibility(defaultHidden ?
                        View.GONE :
                        View.VISIBLE);
            }
        }

        if (menuButton != null) {
            // Shown only outside selection mode and only when item.isHidden() returns true.
            menuButton.setVisibility(selection.isSelectionMode() || !item.isHidden() ?
                    View.GONE :
                    View.VISIBLE);
        }

        if (infoIcon != null) {
            infoIcon.setVisibility(!item.isEditable() ? View.GONE : View.VISIBLE);
        }

        boolean isList = (viewMode == ViewMode.LIST);

        if (item.isFolder()) {
            if (thumbnail != null) {
                if (item.isTypeOther()) {
                    thumbnail.setImageResource(isList ?
                            DrawableResources.otherFolderList :
                            DrawableResources.otherFolderTile);
                    // For other-type folders the status icon follows item.isSelected(); the
                    // remaining folders hide it.
                    statusIcon.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
                } else {
                    // Types 20 and 10 have their own folder images, and any other type uses the
                    // generic folder image; each comes in a list or tile variant chosen by view
                    // mode.
                    switch (item.getType()) {
                        case 20:
                            thumbnail.setImageResource(isList ?
                                    DrawableResources.boardFolderList :
                                    DrawableResources.boardFolderTile);
                            break;
                        case 10:
                            thumbnail.setImageResource(isList ?
                                    DrawableResources.privateFolderList :
                                    DrawableResources.privateFolderTile);
                            break;
                        default:
                            thumbnail.setImageResource(isList ?
                                    DrawableResources.folderList :
                                    DrawableResources.folderTile);
                            break;
                    }
                    statusIcon.setVisibility(View.GONE);
                }
            }
        } else {
            if (thumbnail != null) {
                // Both image slots are filled by bindThumbnail from the same page of the item.
                bindThumbnail(thumbnail, true);
            }

            if (secondaryThumbnail != null) {
                bindThumbnail(secondaryThumbnail, false);
            }
        }

        if (progressBar != null) {
            // Each bind hides the bar so that one left visible for a previous item does not carry
            // over, and replaces its tag with the bound item.
            progressBar.setVisibility(View.GONE);
            progressBar.setTag(item);
        }

        if (overflowButton != null) {
            // The overflow button is hidden for every item here, and no later step in bind shows
            // it.
            overflowButton.setVisibility(View.GONE);
        }

        // Signature items assume getTarget() is a SignDocument. Status 20 is in progress, 30 is
        // signed, 0 and 40 show as sent. Other statuses leave these views as they were left by the
        // last bind.
        if (item.isSignatureItem()) {
            SignDocument document = (SignDocument) item.getTarget();
            switch (document.getStatus2()) {
                case 20:
                    // Sign order is on when the document's board is user-type and its last
                    // workflow has status 30; it makes every listed member read waiting and keeps
                    // the status panel from showing.
                    boolean isSignOrder = false;
                    Board board = new Board(document.getBoardId());
                    if (board.isUserType()) {
                        Workflow lastWorkflow = board.getLastWorkflow();
                        if (lastWorkflow != null && lastWorkflow.getStatus() == 30) {
                            isSignOrder = true;
                        }
                    }
                    if (memberContainer != null) {
                        memberContainer.setVisibility(View.VISIBLE);
                        populateMembers(document, isSignOrder);
                    }
                    if (statusText != null) {
                        // INVISIBLE rather than GONE keeps the status text's space in the layout
                        // while the member list is shown.
                        statusText.setVisibility(View.INVISIBLE);
                    }
                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }
                    // The panel with the two buttons shows only when the pending signee is the
                    // host and has not submitted, sign order is off, and the current board is
                    // user-type or the current user is not external.
                    SignatureRequest request = document.getPendingSignee();
                    if (statusPanel != null && request != null) {
                        if (request.getActor().isHost() && !request.isSubmitted()) {
                            if (!isSignOrder) {
                                Board currentBoard = new Board();
                                // A second Board is built from the binder id of the item's target,
                                // separate from the document's board used for sign order.
                                currentBoard.setBoardId(item.getTarget().getBinderId());
                                if (currentBoard.isUserType()
                                        || !MyProfileInteractorImpl.getInstance().getCurrentUser().isExternal()) {
                                    statusPanel.setVisibility(View.VISIBLE);

                                    // Inactive boards disable both buttons before any other check,
                                    // user-type boards enable them, and other boards follow
                                    // ViewerSettings.isSigningEnabled().
                                    if (currentBoard.isInactive()) {
                                        secondaryButton.setEnabled(false);
                                        primaryButton.setEnabled(false);
                                        primaryButton.setTextColor(ThemeUtils.getColor(primaryButton, ColorRes.disabledText));
                                    } else if (currentBoard.isUserType()) {
                                        secondaryButton.setEnabled(true);
                                        primaryButton.setEnabled(true);
                                        primaryButton.setTextColor(ThemeUtils.getColor(primaryButton, ColorRes.primaryText));
                                    } else {
                                        // When there are no viewer settings, the buttons are
                                        // enabled and the text color is reset.
                                        if (viewerSettings != null) {
                                            secondaryButton.setEnabled(viewerSettings.isSigningEnabled());
                                            primaryButton.setEnabled(viewerSettings.isSigningEnabled());
                                            primaryButton.setTextColor(ThemeUtils.getColor(primaryButton,
                                                    viewerSettings.isSigningEnabled() ? ColorRes.primaryText : ColorRes.disabledText));
                                        } else {
                                            secondaryButton.setEnabled(true);
                                            primaryButton.setEnabled(true);
                                            primaryButton.setTextColor(ThemeUtils.getColor(primaryButton, ColorRes.primaryText));
                                        }
                                    }
                                    // Returning here only skips the statusPanel GONE below, which
                                    // runs whenever the panel was not shown; nothing follows the
                                    // switch.
                                    return;
                                }
                            }
                        }
                        statusPanel.setVisibility(View.GONE);
                    }
                    break;
                case 30:
                    // Signed documents show a text status instead of the member list and the
                    // button panel.
                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(StringRes.signed);
                    }

                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }

                    if (memberContainer != null) {
                        memberContainer.setVisibility(View.GONE);
                    }

                    if (statusPanel != null) {
                        statusPanel.setVisibility(View.GONE);
                    }
                    break;
                case 0:
                case 40:
                    if (memberContainer != null) {
                        memberContainer.setVisibility(View.GONE);
                    }

                    if (statusText != null) {
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(StringRes.sent);
                    }

                    if (actionButton != null) {
                        actionButton.setVisibility(View.VISIBLE);
                    }

                    if (statusPanel != null) {
                        statusPanel.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    }

    /**
     * Shows item.getId() formatted by AndroidUtils.formatDateTime inside the updated-format
     * string, and returns early when the cell has no details view or no item. It reads the
     * viewMode stored by the last bind and hides the line in tile mode.
     */
    public void bindTitle(BinderFileItem item) {
        if (detailsText == null) {
            return;
        }

        if (item == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        String creationDate = AndroidUtils.formatDateTime(ApplicationDelegate.getContext(), item.getId());
        sb.append(ApplicationDelegate.getFormattedString(StringRes.updatedFormat,
                creationDate));
        String text = sb.toString();
        detailsText.setText(text);

        boolean empty = TextUtils.isEmpty(text) || viewMode == ViewMode.TILE;
        detailsText.setVisibility(empty ?
                View.GONE :
                View.VISIBLE);
    }

    /**
     * Button ids are checked first and each returns after its own callback, so only taps on other
     * views, such as the cell itself, reach the open-or-select logic at the bottom. Positions come
     * from getLayoutPosition at the moment of the tap.
     */
    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }

        int id = v.getId();
        if (id == IdRes.actionButton) {
            if (listener != null) {
                listener.onItemDoubleTapped(actionButton, super.getLayoutPosition(), getItemId());
            }
            return;
        }

        if (id == IdRes.overflowButton) {
            if (listener != null) {
                listener.onItemHeld(itemView, super.getLayoutPosition(), getItemId());
            }
            return;
        }

        if (id == IdRes.playButton) {
            // The play button hides itself and loads the page stored in its tags by bindThumbnail
            // into the image view stored alongside it.
            v.setVisibility(View.GONE);
            Page page = (Page) v.getTag(IdRes.pageTag);
            ImageView target = (ImageView) v.getTag(IdRes.targetViewTag);
            PageDrawUtils.loadThumbnail(page, target);
            return;
        }

        if (id == IdRes.menuButton) {
            if (listener != null) {
                listener.onItemTapped(menuButton, super.getLayoutPosition(), getItemId());
            }
            return;
        }

        if (id == IdRes.primaryButton) {
            if (listener != null) {
                listener.onPositionSelected(getLayoutPosition());
            }
            return;
        }

        if (id == IdRes.secondaryButton) {
            if (listener != null) {
                listener.onPositionUnselected(getLayoutPosition());
            }
            return;
        }

        // Single-select holders open folders. Otherwise a tap toggles selection when the item is
        // editable or the selection allows any item and toggleSelection reports a change;
        // toggleSelection is not called unless the first condition holds, and in every other case
        // the item is opened.
        if (item.isFolder() && !multiSelect) {
            if (listener != null) {
                listener.onItemChosen(itemView, super.getLayoutPosition(), getItemId());
            }
        } else {
            if ((item.isEditable() || selection.allowsAnySelection()) && selection.toggleSelection(this)) {
                if (checkBox != null) {
                    // After the toggle, the checkbox and the outline follow the holder's own
                    // selected state, and the listener receives that same state.
                    checkBox.setChecked(super.isSelected());
                }

                if (selectionBackground != null) {
                    if (super.isSelected()) {
                        Drawable drawable = createSelectionBackground(selectionBackground);
                        selectionBackground.setBackground(drawable);
                    } else {
                        selectionBackground.setBackgroundColor(ThemeUtils.getColor(selectionBackground, ColorRes.background));
                    }
                }

                if (listener != null) {
                    listener.onItemSelectionChanged(itemView, super.getLayoutPosition(), getItemId(), super.isSelected());
                }
            } else {
                if (listener != null) {
                    listener.onItemChosen(itemView, super.getLayoutPosition(), getItemId());
                }
            }
        }
    }

    /**
     * Builds a new rectangle on each call, filled with the themed background and outlined by a
     * stroke of 2 dp in the selection stroke color, so selected cells differ from unselected ones
     * only by the outline.
     */
    private static Drawable createSelectionBackground(View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ThemeUtils.getColor(view, ColorRes.background));
        drawable.setStroke(UiUtils.dpToPx(view.getContext(), 2.0f), ThemeUtils.getColor(view, ColorRes.selectionStroke));
        return drawable;
    }

    /**
     * Keeps the checkbox in step when the selection state is set by code rather than by a tap.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (checkBox != null) {
            checkBox.setChecked(selected);
        }
    }

    /**
     * Chooses one of four paths: a file icon in list mode unless highlighted, a large file icon
     * when the item has no page, the default page thumbnail for page type 0, and otherwise a
     * preview chosen by page kind. The play button is hidden first, so only the GIF path can leave
     * it visible.
     */
    private void bindThumbnail(ImageView imageView, boolean primary) {
        Page page = item.getFileObject();

        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }

        if (viewMode != ViewMode.TILE && !highlighted) {
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (imageView != null) {
                BinderEntity target = item.getTarget();
                if (target instanceof BinderItem) {
                    // BinderItem targets get an icon from FileHelper.getFileIconResId; other
                    // targets fall back to the generic file icon.
                    imageView.setImageResource(FileHelper.getFileIconResId((BinderItem) target, false));
                } else {
                    imageView.setImageResource(DrawableResources.fileIcon);
                }
            }
        } else if (page == null) {
            // CENTER shows the icon at its own size instead of fitting it like the preview paths
            // do; the image tag is cleared as well.
            imageView.setTag(IdRes.imageTag, null);
            BinderEntity target = item.getTarget();
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (target instanceof BinderItem) {
                imageView.setImageResource(FileHelper.getFileIconResId((BinderItem) target, true));
            } else {
                imageView.setImageResource(DrawableResources.fileIconLarge);
            }
        } else if (page.getPageType() == 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoadUtil.loadPageThumbnailDefault(page, imageView);
            if (backgroundView != null) {
                backgroundView.setBackgroundColor(ThemeUtils.getColor(backgroundView, ColorRes.background));
            }
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (page.isGif()) {
                // Large GIFs are not loaded automatically without Wi-Fi; the play button loads them on demand
                if (!AndroidUtils.isWifiConnected() && !page.hasOriginalImageFile() && page.getOriginalResource() != null
                        && page.getOriginalResource().getContentLength() > 1024 * 1024 * 2) {
                    // The limit is 1024 * 1024 * 2 = 2,097,152 bytes. A 3 MB GIF off Wi-Fi with no
                    // local original shows the play button, whose tags keep the page and target
                    // for onClick, while the same GIF on Wi-Fi loads at once.
                    if (playButton != null) {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setTag(IdRes.pageTag, page);
                        playButton.setTag(IdRes.targetViewTag, imageView);
                    }
                } else {
                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }
                    PageDrawUtils.loadThumbnail(page, imageView);
                }
            } else if (page.getPageType() == 60 && !page.hasThumbnail()) {
                // Page type 60 without its own thumbnail gets the audio placeholder image and a
                // cleared image tag instead of a load.
                imageView.setTag(IdRes.imageTag, null);
                imageView.setImageResource(DrawableResources.audioPlaceholder);
            } else {
                ImageLoadUtil.loadPageThumbnailDefault(page, imageView);
            }
            // Non-zero page types get the same themed background behind the preview as type 0.
            if (backgroundView != null) {
                backgroundView.setBackgroundColor(ThemeUtils.getColor(backgroundView, ColorRes.background));
            }
        }
    }

    /**
     * Rebuilds the member list from scratch, one signeeItem row per entry of
     * getSigneesWithDueDate, so repeated binds do not stack rows. With sign order on, every row
     * reads waiting. Otherwise status codes 4, 5, 3, 1, 2 and 0 pick the text: signed and declined
     * rows add a smart-formatted date, declined rows add the reason, and status 2 reads your turn
     * only for the host actor. Other codes leave the status text as inflated.
     */
    private void populateMembers(SignDocument document, boolean isSignOrder) {
        memberContainer.removeAllViews();
        List<SignatureRequest> members = document.getSigneesWithDueDate();
        for (int i = 0, len = members.size(); i < len; i++) {
            SignatureRequest member = members.get(i);
            View view = LayoutInflater.from(memberContainer.getContext())
                    .inflate(LayoutRes.signeeItem, memberContainer, false);

            MXCoverView coverView = view.findViewById(IdRes.thumbnail);
            CoverImageHelper.setMemberCover(coverView, member.getActor(), false);

            TextView nameView = view.findViewById(IdRes.title);
            nameView.setText(ActorNameUtils.getFallbackName(member.getActor()));
            TextView statusView = view.findViewById(IdRes.memberStatus);
            TextView statusDate = view.findViewById(IdRes.memberStatusDate);
            TextView statusMessage = view.findViewById(IdRes.memberStatusMessage);
            // Date and message start hidden, and only the signed and declined cases show them.
            statusDate.setVisibility(View.GONE);
            statusMessage.setVisibility(View.GONE);

            if (isSignOrder) {
                statusView.setText(StringRes.waiting);
            } else {
                switch (member.getStatus()) {
                    case 4:
                        statusView.setText(StringRes.signed);
                        statusDate.setVisibility(View.VISIBLE);
                        statusDate.setText(memberContainer.getContext().getString(StringRes.signed) + " " +
                                AndroidUtils.formatSmartDate(statusDate.getContext(), member.getUpdatedTime()));
                        break;
                    case 5:
                        statusView.setText(StringRes.waiting);
                        break;
                    case 3:
                        statusView.setText(StringRes.declined);
                        statusDate.setVisibility(View.VISIBLE);
                        statusMessage.setVisibility(View.VISIBLE);
                        statusDate.setText(memberContainer.getContext().getString(StringRes.declinedOn) + " " +
                                AndroidUtils.formatSmartDate(statusDate.getContext(), member.getUpdatedTime()));
                        statusMessage.setText(ApplicationDelegate.getFormattedString(StringRes.declineReasonFormat, member.getMessage()));
                        break;
                    case 1:
                        statusView.setText(StringRes.viewed);
                        break;
                    case 2:
                        if (member.getActor().isHost()) {
                            statusView.setText(StringRes.yourTurn);
                        } else {
                            statusView.setText(StringRes.pending);
                        }
                        break;
                    case 0:
                        statusView.setText(StringRes.sent);
                        break;
                }
            }

            memberContainer.addView(view);
        }
    }

    public void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setSelectable(boolean isSelectable) {
        this.selectable = isSelectable;
    }

    /**
     * Takes effect at the next bind, where it changes the dimming and the thumbnail path.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
