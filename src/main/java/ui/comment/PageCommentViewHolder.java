/*
 * Shows one position comment in a feed list: a preview of the commented page with the comment's
 * marker, and a row with the author's avatar, name, time and rich text. setArguments, when used,
 * must come before setItem, which takes the page from the argument ids or from the comment.
 * bindInfo posts the preview load to the preview view's queue, then fills or hides the row; the
 * preview may wait for an asynchronous thumbnail path before drawing. Clicking the preview opens a
 * page view.
 */
package ui.comment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.actionobject.FeedItemViewHolder;
import app.kit.ApplicationDelegate;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Board;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.Page;
import app.model.PositionComment;
import app.res.IdRes;
import app.richtext.ContentItem;
import app.util4.ActorNameUtils;
import app.util4.AvatarUtil;
import app.util4.BinderUtil;
import app.util4.DateFormatter;
import app.util4.PageDrawUtils;

import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import java.net.MalformedURLException;
import java.net.URL;

public class PageCommentViewHolder extends FeedItemViewHolder<PositionComment> {
    private Page pageRequest;
    /**
     * Marker position from the arguments, already truncated to whole numbers; used only when the
     * comment has no id.
     */
    private float positionX;
    private float positionY;
    private Bundle arguments;

    private RelativeLayout container;
    private MXAvatarImageView avatar;
    private NameAndTimeTextView nameAndTime;
    private FlexibleRichTextView richText;
    private PositionCommentPreview preview;

    public PageCommentViewHolder(Context context, View itemView, ItemActionListener itemActionListener) {
        this(context, itemView, itemActionListener, false);
    }

    public PageCommentViewHolder(Context context, View itemView, ItemActionListener itemActionListener, boolean compact) {
        super(context, itemView, itemActionListener, compact);

        preview = itemView.findViewById(IdRes.po_comment_preview);
        // Compact holders get no preview click handling.
        if (!compact) {
            preview.setOnClickListener(this::onPreviewClicked);
        }

        container = itemView.findViewById(IdRes.rl_comment_item_container);
        // Hidden until bindInfo decides the row applies.
        container.setVisibility(View.GONE);
        avatar = itemView.findViewById(IdRes.avatar_imgview);
        nameAndTime = itemView.findViewById(IdRes.name_and_time_view);
        richText = itemView.findViewById(IdRes.rich_text_view);
        richText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onImageClick(ImageView imageView) {
                // The image's tag holds its link; a string that is not a valid URL prints a stack
                // trace and openUrl then receives null.
                String imagLink = (String) imageView.getTag();
                if (!TextUtils.isEmpty(imagLink)) {
                    URL url = null;
                    try {
                        url = new URL(imagLink);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    UiUtils.openUrl(ApplicationDelegate.getContext(), url);
                }
            }

            @Override
            public void onViewClick(View view) {
            }

            @Override
            public void onTextClick(View view) {
            }

            @Override
            public void onContentItemClick(ContentItem contentItem) {
            }

            // Long presses in the rich text, here and in the listener below, are redirected to the
            // item view so the row's own long-click handling runs.
            @Override
            public boolean onViewLongClick(View view) {
                itemView.performLongClick();
                return true;
            }
        });
        richText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                itemView.performLongClick();
                return true;
            }
        });
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public void setItem(PositionComment positionComment) {
        super.setItem(positionComment);

        // All four keys are required; with any missing, the comment's own page is used and
        // positionX and positionY keep earlier values.
        if (arguments != null &&
                arguments.containsKey("pageId") &&
                arguments.containsKey("binderId") &&
                arguments.containsKey("x") &&
                arguments.containsKey("y")) {
            String boardId = arguments.getString("binderId");
            String pageId = arguments.getString("pageId");
            pageRequest = new Page();
            pageRequest.setBinderId(boardId);
            pageRequest.setId(pageId);

            // The float is cast to int, then stored as float, dropping the fraction, e.g. 12.7
            // becomes 12.0.
            positionX = (int) arguments.getFloat("x");
            positionY = (int) arguments.getFloat("y");
        } else {
            pageRequest = item.getPage();
        }
    }

    @Override
    public void bindInfo(int position) {
        super.bindInfo(position);
        // Posting delays the preview until the message queue runs, after the row below is filled.
        preview.post(new Runnable() {
            @Override
            public void run() {
                loadBinderThenPreview();
            }
        });

        // Compact holders show the row only when the parent type is 0; a null item or empty board
        // id hides it too. The preview load is already posted either way.
        if(compact && parent.getType() != 0 || item == null || TextUtils.isEmpty(item.getBinderId())){
            container.setVisibility(View.GONE);
            return;
        }
        container.setVisibility(View.VISIBLE);

        GroupMembership user = item.getActor();
        if (nameAndTime != null) {
            nameAndTime.setNameAndTime(ActorNameUtils.getUserNameForMode(user, new Board(item.getBinderId())),
                    DateFormatter.formatTodayOrDate(item.getCreatedTime()));
        }
        String path = null;
        if (user != null) {
            path = AvatarUtil.getAvatarName(user);
        }

        if (avatar != null) {
            avatar.showAvatarImage(path, ActorNameUtils.getAvatarInitials(user));
        }

        if(richText!=null){
            String content =BinderUtil.getTitle(item);
            if(item.isEdited()){
                // Edited comments get a fixed edit tag appended before the text reaches the rich
                // text view.
                content = content+ "~!@#_EDIT_TAG_~!@#";
            }
            richText.setText(content);
        }
    }

    private void loadBinderThenPreview() {
        if (pageRequest != null) {
            String thumbnailPath = pageRequest.getThumbnailPath();
            if (TextUtils.isEmpty(thumbnailPath)) {
                // request captures the page at call time; if setItem has replaced pageRequest when
                // the path arrives, the result is dropped so a reused holder does not draw another
                // comment's page.
                final Page request = pageRequest;
                pageRequest.ensureThumbnailPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onStringProperty(String objectID, String thumbnailPath) {
                        if (request == pageRequest) {
                            showPreview(thumbnailPath);
                        }
                    }

                    @Override
                    public void onLongProperty(String objectID, long size, long progress) {
                    }

                    @Override
                    public void onIntProperty(String objectID, int error, String errorMsg) {
                    }
                });
            } else {
                showPreview(thumbnailPath);
            }
        }
    }

    private void showPreview(String path) {
        int indexNumber = 0;
        int x = (int) positionX;
        int y = (int) positionY;
        // A comment with an id supplies its own marker index and position; otherwise index 0 and
        // the argument position are used.
        if (!TextUtils.isEmpty(item.getId())) {
            indexNumber = item.getPositionCommentIndex();
            x = item.getX();
            y = item.getY();
        }
        // Without a thumbnail, a placeholder drawable built from the page is turned into a bitmap
        // and drawn at the page's width, height and rotation.
        if (TextUtils.isEmpty(path)) {
            final Drawable placeholderDrawable = PageDrawUtils.createPlaceholderDrawable(pageRequest);
            preview.showPositionComment(AndroidUtils.drawableToBitmap(placeholderDrawable),
                    indexNumber, (int) pageRequest.getWidth(),
                    (int) pageRequest.getHeight(),
                    x,
                    y,
                    pageRequest.getRotate());
        } else {
            preview.showPositionCommentFromFile(path, indexNumber, (int) pageRequest.getWidth(),
                    (int) pageRequest.getHeight(),
                    x,
                    y,
                    pageRequest.getRotate());
        }
    }

    private void onPreviewClicked(View v) {
        if (parent != null) {
            Board board = new Board();
            board.setBinderId(parent.getBinderId());
            Page page = item.getPage();
            // Pages whose folder is of type 20 open with the extended page view
            if (page != null) {
                final BinderItem binder = page.getFile();
                if (binder != null) {
                    // This local parent is the page file's folder and hides the holder's parent
                    // field within this block.
                    final Folder parent = binder.getParent();
                    if (parent != null && parent.getFolderType() == 20) {
                        Navigator.navigateToPageView3(activity, board, page, true, true, true);
                        return;
                    }
                }
            }
            // Pages without a file or folder, or in a folder of any other type, use the default
            // page view.
            Navigator.navigateToPageViewDefault(context, board, item.getPage());
        }
    }
}
