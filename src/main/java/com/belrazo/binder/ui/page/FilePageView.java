/*
 * Shows one binder file as a page, taking the file from the view's tag. It shows either a name and
 * size line with a type icon and status, or, for a vCard file, a contact card whose avatar and
 * name come from a card parsed in a VCardLoadTask. initView binds the children and starts with
 * message and progress hidden. onAttachedToWindow picks the panel on each attach.
 * notifyFileUpdated and setValidatingPassword act only when the item passed in equals the tag, so
 * each page reacts to its own file. The two buttons route through onClick, either to the page
 * control or to a contact card screen.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;

import java.util.List;

import app.media.VCardLoadTask;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.Resource;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.ChatFileUtils;
import app.util6.FileHelper;

import org.parceler.Parcels;

public class FilePageView extends PageView implements View.OnClickListener {
    private static final String TAG = FilePageView.class.getSimpleName();
    /**
     * Most uses below check these for null before touching them.
     */
    private TextView infoView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView statusView;
    private Button actionButton;
    private TextView messageView;
    private CircularProgressIndicator progressBar;
    /**
     * showFileInfo and the vCard branch of onAttachedToWindow each show one of these two
     * containers and hide the other.
     */
    private LinearLayout fileInfoContainer;
    private LinearLayout contactCardContainer;
    private MXAvatarImageView avatarView;
    private TextView nameView;
    private Button detailsButton;

    public FilePageView(Context context) {
        super(context);
        initView();
    }

    /**
     * Binds each child by id and sets the starting state: default status text, with message and
     * progress hidden. It registers this view as the click listener of both buttons, so onClick
     * tells them apart by id.
     */
    protected void initView() {
        infoView = (TextView) super.findViewById(IdRes.file_info_text);
        subtitleView = (TextView) super.findViewById(IdRes.file_subtitle_text);
        iconView = (ImageView) super.findViewById(IdRes.file_icon);
        statusView = (TextView) super.findViewById(IdRes.file_status_text);
        statusView.setText(StringRes.file_status_default);
        actionButton = (Button) super.findViewById(IdRes.btn_open_file);
        actionButton.setOnClickListener(this);
        messageView = (TextView) super.findViewById(IdRes.file_message_text);
        messageView.setVisibility(View.GONE);
        progressBar = (CircularProgressIndicator) super.findViewById(IdRes.file_progress);
        progressBar.setVisibility(View.GONE);
        fileInfoContainer = (LinearLayout) super.findViewById(IdRes.file_info_container);
        contactCardContainer = (LinearLayout) super.findViewById(IdRes.contact_card_container);
        avatarView = (MXAvatarImageView) super.findViewById(IdRes.contact_avatar);
        nameView = (TextView) super.findViewById(IdRes.contact_name_text);
        detailsButton = (Button) super.findViewById(IdRes.btn_contact_details);
        detailsButton.setOnClickListener(this);
    }

    /**
     * Turns the original resource's byte count into a short, readable size. With no original
     * resource it returns an empty string, so a file named "Plan" reads "Plan - ".
     */
    private String getFileSizeText(BinderItem file) {
        String size = "";
        final Resource thumbRes = file.getOriginalResource();
        if (thumbRes != null) {
            final long len = thumbRes.getContentLength();
            size = Formatter.formatFileSize(getContext(), len);
        }
        return size;
    }

    /**
     * The tag must be a BinderItem; the cast fails otherwise. The open button is shown only for
     * folders.
     */
    private void showFileInfo(Object object) {
        if (fileInfoContainer != null) {
            fileInfoContainer.setVisibility(View.VISIBLE);
        }
        if (contactCardContainer != null) {
            contactCardContainer.setVisibility(View.GONE);
        }
        BinderItem file = (BinderItem) object;
        // isFolder decides both the status text and whether the open button shows.
        boolean isFolder = FileHelper.isFolder(file);
        // Here the subtitle is hidden. The info line is written only when the subtitle view
        // exists, as "<name> - <size>".
        if (subtitleView != null) {
            subtitleView.setVisibility(View.GONE);
            if (infoView != null)
                infoView.setText(String.format("%s - %s", file.getName(), getFileSizeText(file)));
        }
        if (statusView != null) {
            statusView.setText(isFolder ? StringRes.folder_status : StringRes.file_status_default);
        }
        if (iconView != null) {
            iconView.setImageResource(FileHelper.getFileIconResId(file, true));
        }
        if (actionButton != null) {
            actionButton.setVisibility(isFolder ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Receives the loaded card. A null card falls back to the file panel built from the tag. A
     * card that arrives while the view is not shown, for example after detach, is dropped.
     */
    private void setContactInfo(VCard vCard) {
        if (vCard == null) {
            showFileInfo(getTag());
            return;
        }
        if (!isShown()) {
            return;
        }
        String name = vCard.getFormattedName().getValue();
        String firstName = vCard.getStructuredName().getGiven();
        String lastName = vCard.getStructuredName().getFamily();
        List<Photo> photos = vCard.getPhotos();
        // Only the first photo is used, with initials from the given and family names alongside
        // it. With no photo, a circular avatar with initials and no image is shown.
        if (photos != null && !photos.isEmpty()) {
            byte[] data = photos.get(0).getData();
            if (avatarView != null) {
                avatarView.setAvatarBytes(data, ActorNameUtils.buildInitials(firstName, lastName));
            }
        } else {
            if (avatarView != null) {
                avatarView.showCircularAvatar(null, ActorNameUtils.buildInitials(firstName, lastName));
            }
        }
        if (nameView != null)
            nameView.setText(name);
    }

    /**
     * Updates the view only for the tagged file; equals decides the match. The convert status then
     * picks the state of progress, message, open button and status. Status 30 changes none of
     * these, but every status, 30 included, goes on to show the subtitle and rewrite the info line
     * and icon.
     */
    @Override
    public void notifyFileUpdated(BinderItem file) {
        Object object = getTag();
        if (!(object instanceof BinderItem) || !object.equals(file)) {
            return;
        }
        int convertStatus = file.getFileConvertStatus();
        Log.i(TAG, "notifyFileUpdated: status={}", convertStatus);

        // Status 80: progress and message are hidden and the open button is shown.
        if (convertStatus == 80) {
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if (messageView != null)
                messageView.setVisibility(View.GONE);

            if (actionButton != null)
                actionButton.setVisibility(View.VISIBLE);
        } else if (file.getFileConvertStatus() == 20) {
            // Status 20: progress is shown, and the button, message and status line are hidden.
            if (actionButton != null)
                actionButton.setVisibility(View.GONE);

            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            if (messageView != null)
                messageView.setVisibility(View.GONE);

            if (statusView != null)
                statusView.setVisibility(View.GONE);
        } else if (file.getFileConvertStatus() != 30) {
            // Any status other than 80, 20 or 30: the status text is reset and progress, message
            // and button are all hidden.
            if (statusView != null) {
                statusView.setText(StringRes.file_status_default);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }

            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
        }
        // Unlike showFileInfo, this makes the subtitle visible. The tag is used because it equals
        // file.
        if (subtitleView != null) {
            subtitleView.setVisibility(View.VISIBLE);
            if (infoView != null)
                infoView.setText(String.format("%s - %s", ((BinderItem) object).getName(), getFileSizeText((BinderItem) object)));
        }
        if (iconView != null) {
            iconView.setImageResource((FileHelper.getFileIconResId((BinderItem) object, true)));
        }
    }

    /**
     * Chooses the panel on each attach. A vCard item gets the contact card at once while its
     * content path is resolved and parsed. Any other BinderItem gets the file panel. A tag that is
     * not a BinderItem leaves both panels as they are.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The message text takes the page control's branding color when a control is set.
        if (pageControl != null) {
            messageView.setTextColor(pageControl.getBrandingColor());
        }

        Object object = getTag();
        if (object instanceof BinderItem) {
            BinderItem file = (BinderItem) object;
            if (ChatFileUtils.isVCard(file)) {
                final Resource resource = file.getOriginalResource();
                // With no original resource, the method returns before the panels switch.
                if (resource == null) {
                    return;
                }
                // Of the three callbacks, only onStringProperty, which hands over the resolved
                // path, starts the load.
                resource.updateContentPath(new BinderEntity.AssigneeListener() {
                    @Override
                    public void onIntProperty(String filePath, int error, String description) {

                    }

                    @Override
                    public void onStringProperty(String filePath, final String resourcePath) {
                        // The first argument is true when the content length exceeds 64000. For
                        // example, 70000 gives true and 64000 gives false.
                        VCardLoadTask task = new VCardLoadTask(
                                resource.getContentLength() > 64000L,
                                new VCardLoadTask.VCardLoadListener() {
                                    @Override
                                    public void onLoaded(VCard vCard) {
                                        setContactInfo(vCard);
                                    }
                                });
                        // Runs on the shared thread pool, so pages can load in parallel instead of
                        // queueing on AsyncTask's default serial executor.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{resourcePath});
                    }

                    @Override
                    public void onLongProperty(String filePath, long current, long total) {

                    }
                });
                // The panels switch right away, before the card has loaded. setContactInfo fills
                // in the card or falls back to the file panel later.
                if (fileInfoContainer != null) {
                    fileInfoContainer.setVisibility(View.GONE);
                }
                if (contactCardContainer != null) {
                    contactCardContainer.setVisibility(View.VISIBLE);
                }
            } else {
                showFileInfo(object);
            }
        }
    }

    /**
     * The open button hands the tagged item to the page control, if one is set. The details button
     * copies the item into a BinderFileVO, wraps it with Parceler under the key "BinderFileVO" and
     * opens ContactCardFragment in an MXStackActivity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_open_file) {
            Object object = getTag();
            if (object instanceof BinderItem && pageControl != null) {
                pageControl.openFile((BinderItem) object);
            }
        } else if (id == IdRes.btn_contact_details) {
            Object object = getTag();
            if (object instanceof BinderItem) {
                Bundle arguments = new Bundle();
                BinderFileVO vo = new BinderFileVO();
                vo.copyFrom((BinderItem) object);
                arguments.putParcelable("BinderFileVO", Parcels.wrap(vo));
                UiUtils.startStackActivityWithFragmentName(getContext(), MXStackActivity.class, ContactCardFragment.class.getName(), arguments);
            }
        }
    }

    /**
     * For the tagged file only, this hides the open button and shows progress with the
     * validating-password message. A later notifyFileUpdated with any status other than 30 hides
     * the message again.
     */
    @Override
    public void setValidatingPassword(BinderItem file) {
        Object object = getTag();
        if (!(object instanceof BinderItem) || !object.equals(file)) {
            return;
        }

        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }

        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        if (messageView != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(StringRes.validating_password);
        }
    }

    @Override
    protected int getLayoutRes() {
        return LayoutRes.file_page_view;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
