/*
 * Binds one chat message row that shows either an audio clip or rich text with a link preview
 * card. The audio part has a play button, a progress bar and a time label. bindInfo picks the
 * branch from the item's media flag. A tap on the play button goes through onPlayClicked, which
 * asks the item's presenter for the media and passes the returned path to the shared AudioPlayer,
 * with this holder registered as its listener. The player's progress, completion and stop
 * callbacks store a MediaState, a percent and a remaining time in the FolderSelection wrappers,
 * and updateProgressDisplay redraws the controls from playbackItem.
 */
package chat.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import java.net.MalformedURLException;
import java.net.URL;

import binder.folder.selection.FolderSelection;

import app.actionobject.FeedItemViewHolder;

import app.kit.ApplicationDelegate;

import app.chat.item.MediaState;

import app.model.BinderEntity;
import app.model.MessageEntity;

import com.talmelor.pestdaily.R;

import app.richtext.ContentItem;

import theme.ThemeUtils;

import app.time.TimeFormat;

import ui.AudioPlayer;

import app.util4.BinderUtil;
import app.util4.ImageLoadUtil;
import app.util4.LinkPreviewUtil;
import app.util4.TextViewUtil;

public class AudioMessageView extends FeedItemViewHolder<MessageEntity> implements AudioPlayer.DownloadStateListener {
    private static final String TAG = AudioMessageView.class.getSimpleName();
    private FlexibleRichTextView messageText;
    public ConstraintLayout linkPreviewLayout;
    public ConstraintLayout linkLoadingLayout;
    public ConstraintLayout linkContentLayout;
    private AppCompatTextView linkUrlText;
    private AppCompatTextView linkTitleText;
    private AppCompatTextView linkDescriptionText;
    private ImageView linkImageView;
    private ImageView linkPlaceholderView;
    private ImageView linkIconView;
    private ProgressBar linkProgressBar;
    /**
     * Applied to the message text only when non-null; null leaves the view's own ellipsizing in
     * place.
     */
    private TextUtils.TruncateAt ellipsizeMode;
    /**
     * Applied as the text's line limit only when non-zero; 0 leaves the view's own setting.
     */
    private int maxLines;

    private LinearLayout audioLayout;
    private ImageView playIcon;
    private ProgressBar downloadProgressBar;
    private ProgressBar playProgressBar;
    private TextView durationText;
    /**
     * Wraps the bound item and holds its MediaState, percent index and time values; it is rebuilt
     * on each setItem and read by updateProgressDisplay.
     */
    private FolderSelection playbackItem;
    /**
     * The AudioPlayer instance fetched on a play tap; it stays null until the first tap, so
     * stopPlayback does nothing before then.
     */
    private AudioPlayer downloadManager;
    /**
     * The selection whose playback was last started from this holder. It lets a second tap on the
     * same clip be told apart from a tap on a new one, and it is cleared on completion or on a
     * stop from here.
     */
    private FolderSelection pendingSelection;
    private ContentClickListener contentClickListener;
    private ActionListener actionListener;

    public AudioMessageView(Context context, View row, ItemActionListener listener,
                            ContentClickListener clickListener, ActionListener actionListener, View.OnClickListener fullViewListener) {
        // Delegates with showTime false.
        this(context, row, listener, clickListener, actionListener, fullViewListener, false);
    }

    public AudioMessageView(Context context, View row, ItemActionListener listener,
                            ContentClickListener clickListener, ActionListener actionListener, View.OnClickListener fullViewListener, boolean showTime) {
        // The last two flags passed up are opposites, so exactly one of them is true.
        super(context, row, listener, showTime, !showTime);
        messageText = row.findViewById(R.id.message_text);
        messageText.setImgClickable(true);
        messageText.setTextColor(ThemeUtils.getColor(messageText, R.attr.text_body2));
        // Both width limits are the screen width minus 32 dp; for example, if 32 dp converts to 96
        // px on a 1080 px wide screen, both become 984 px.
        messageText.setContentWidth((int) UiUtils.getScreenSize(this.context).first - UiUtils.dpToPx(context, 32.0F));
        messageText.setMaxWidth((int) UiUtils.getScreenSize(this.context).first - UiUtils.dpToPx(context, 32.0F));
        messageText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(view);
                }
            }

            @Override
            public void onTextClick(View view) {
                if (actionListener != null) {
                    actionListener.onContentAction(view);
                }
            }

            @Override
            public void onImageClick(ImageView imageView) {
                UiUtils.openImageTag(AudioMessageView.this.context, imageView);
            }

            @Override
            public void onContentItemClick(ContentItem contentItem) {
            }

            @Override
            public boolean onViewLongClick(View view) {
                // Long presses are forwarded to the row so its own long-click handling runs;
                // returning true consumes the event.
                row.performLongClick();
                return true;
            }
        });
        messageText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                row.performLongClick();
                return true;
            }
        });
        linkPreviewLayout = row.findViewById(R.id.link_preview_layout);
        linkLoadingLayout = row.findViewById(R.id.link_preview_loading_layout);
        linkContentLayout = row.findViewById(R.id.link_preview_content_layout);
        linkUrlText = row.findViewById(R.id.link_preview_url_text_view);
        linkTitleText = row.findViewById(R.id.link_preview_title_text_view);
        linkDescriptionText = row.findViewById(R.id.link_preview_description_text_view);
        linkImageView = row.findViewById(R.id.link_preview_image_view);
        linkPlaceholderView = row.findViewById(R.id.link_preview_placeholder_view);
        linkIconView = row.findViewById(R.id.link_preview_loading_icon_view);
        linkProgressBar = row.findViewById(R.id.link_loading_progress_bar);
        audioLayout = row.findViewById(R.id.audio_view_group);
        playIcon = row.findViewById(R.id.play_button);
        downloadProgressBar = row.findViewById(R.id.download_progress_bar);
        playProgressBar = row.findViewById(R.id.play_progress_bar);
        durationText = row.findViewById(R.id.play_text_view);
        this.contentClickListener = clickListener;
        this.actionListener = actionListener;
    }

    /**
     * Toggles playback for item. A tap on the pending clip while the player plays stops it.
     * Otherwise any current playback is stopped, its pending state is reset, and the clip is
     * requested through its presenter. A null item does nothing.
     */
    private void onPlayClicked(View view, FolderSelection item) {
        if (item == null) {
            return;
        }
        // Refetched on each tap and kept for the callbacks below and for stopPlayback.
        downloadManager = AudioPlayer.getInstance(ApplicationDelegate.getContext());
        if (isPendingFor(item)) {
            if (downloadManager != null) {
                downloadManager.stopPlayback();
            }
            setPlayerState(MediaState.NORMAL);
            pendingSelection = null;
            return;
        }
        if (isDownloading()) {
            if (downloadManager != null) {
                downloadManager.stopPlayback();
            }
            // Puts this holder's display back to NORMAL and drops its pending clip before the new
            // one replaces it.
            resetPendingState();
        }
        // Set before the request so that onPlaybackProgress, which only stores progress when a
        // pending selection exists, has a target once playback starts.
        pendingSelection = item;
        item.getPresenter().uploadMedia(new BinderEntity.AssigneeListener() {
            @Override
            public void onStringProperty(String id, String path) {
                // Receives the path of the fetched media and starts playback with this holder
                // registered for progress, completion and stop callbacks.
                if (downloadManager != null) {
                    downloadManager.setPlaybackListener(AudioMessageView.this);
                    downloadManager.play(path);
                }
            }

            @Override
            public void onLongProperty(String id, long current, long total) {
                // Any progress report from the transfer switches the display to DOWNLOAD; the
                // current and total counts themselves are not shown.
                setPlayerState(MediaState.DOWNLOAD);
            }

            @Override
            public void onIntProperty(String id, int code, String message) {
            }
        });
    }


    private boolean isPendingFor(FolderSelection item) {
        // True only when item equals the pending selection and the shared player is currently
        // playing.
        return pendingSelection != null && pendingSelection.equals(item) && AudioPlayer.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private boolean isDownloading() {
        // Reports whether the shared player is playing anything at all, whatever the clip.
        return AudioPlayer.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private void resetPendingState() {
        if (pendingSelection != null) {
            setPlayerState(MediaState.NORMAL);
            pendingSelection = null;
        }
    }

    private void refreshLinkPreview() {
        // 4: nothing to preview, 1: still loading, 2: loading failed, otherwise: preview ready
        int cacheStatus = LinkPreviewUtil.getCacheStatus(item);
        if (cacheStatus == 4) {
            linkPreviewLayout.setVisibility(View.GONE);
        } else {
            // If the status is not 4 but no preview is cached, the card keeps whatever visibility
            // it already had.
            LinkPreviewUtil.Preview preview = LinkPreviewUtil.readCache(item);
            if (preview != null) {
                linkPreviewLayout.setVisibility(View.VISIBLE);
                linkPreviewLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A malformed URL only prints the stack trace, and nothing is opened.
                            URL url = new URL(preview.getUrl());
                            UiUtils.openUrl(ApplicationDelegate.getContext(), url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (cacheStatus == 1) {
                    linkLoadingLayout.setVisibility(View.VISIBLE);
                    linkContentLayout.setVisibility(View.GONE);
                    linkProgressBar.setVisibility(View.VISIBLE);
                    linkIconView.setVisibility(View.GONE);
                    // While the preview is loading, and after it fails, only the host part of the
                    // URL is shown.
                    linkUrlText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    linkUrlText.setTextColor(ThemeUtils.getColor(linkUrlText, R.attr.info));
                    // Rechecks after 10 seconds. Each pass that still finds status 1 schedules
                    // another, so polling goes on until the status changes. The Handler is bound
                    // to the calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLinkPreview();
                        }
                    }, 10 * 1000);
                } else if (cacheStatus == 2) {
                    linkLoadingLayout.setVisibility(View.VISIBLE);
                    linkContentLayout.setVisibility(View.GONE);
                    linkIconView.setVisibility(View.VISIBLE);
                    linkProgressBar.setVisibility(View.GONE);
                    linkUrlText.setText(LinkPreviewUtil.extractHost(preview.getUrl()));
                    linkUrlText.setTextColor(ThemeUtils.getColor(linkUrlText, R.attr.text_body2));
                } else {
                    linkLoadingLayout.setVisibility(View.GONE);
                    linkContentLayout.setVisibility(View.VISIBLE);
                    if (linkTitleText != null) {
                        linkTitleText.setText(preview.getTitle());
                    }
                    if (linkDescriptionText != null) {
                        linkDescriptionText.setText(preview.getSubtitle());
                    }
                    // A null or empty image URL shows the placeholder drawable instead of loading
                    // an image.
                    if (TextUtils.isEmpty(preview.getImage())) {
                        linkImageView.setVisibility(View.GONE);
                        linkPlaceholderView.setVisibility(View.VISIBLE);
                        linkPlaceholderView.setImageResource(R.drawable.link_preview_placeholder);
                    } else {
                        linkImageView.setVisibility(View.VISIBLE);
                        linkPlaceholderView.setVisibility(View.GONE);
                        ImageLoadUtil.loadRoundedImage(preview.getImage(),
                                linkImageView,
                                ApplicationDelegate.getDimensionPixelSize2(R.dimen.link_preview_image_radius));
                    }
                }
                // In dark mode on API 29 and later, the card is recoloured; its background must be
                // a GradientDrawable for the cast. The white text overrides the colours set above
                // for the loading and failed states.
                if (AndroidUtils.isDarkMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    GradientDrawable gradientDrawable = (GradientDrawable) linkPreviewLayout.getBackground();
                    gradientDrawable.setColor(ApplicationDelegate.getColor2(R.color.link_preview_background_dark));
                    linkPreviewLayout.setBackground(gradientDrawable);
                    linkTitleText.setTextColor(Color.WHITE);
                    linkDescriptionText.setTextColor(Color.WHITE);
                    linkUrlText.setTextColor(Color.WHITE);
                    linkPlaceholderView.setColorFilter(ApplicationDelegate.getColor2(R.color.link_preview_icon_dark));
                    linkIconView.setColorFilter(ApplicationDelegate.getColor2(R.color.link_preview_icon_dark));
                }
            }
        }
    }

    private void setPlayerState(MediaState state) {
        // playbackItem must already be set by setItem, since the state is written into it before
        // the redraw.
        playbackItem.setEntry(state);
        updateProgressDisplay();
    }

    @Override
    public void setItem(MessageEntity item) {
        super.setItem(item);
        // A fresh wrapper is made on each bind, so state kept on the previous wrapper does not
        // carry over to the new item.
        this.playbackItem = FolderSelection.of(this.item);
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
    }

    public void stopPlayback() {
        // Acts only while the player is playing: it releases the player, stops it and puts this
        // holder back to NORMAL.
        if (downloadManager != null && downloadManager.isPlaying()) {
            downloadManager.release();
            downloadManager.stopPlayback();
            setPlayerState(MediaState.NORMAL);
            pendingSelection = null;
        }
    }

    public void updateProgressDisplay() {
        // With no playback item, the display falls back to NORMAL with a total time of 0.
        long totalTime = 0L;
        MediaState state = null;
        if (playbackItem != null) {
            // The value from getPresenterId is used as the clip's total duration.
            totalTime = playbackItem.getPresenterId();
            state = playbackItem.getEntry();
        }
        if (downloadProgressBar != null) {
            // Hidden first so that only the DOWNLOAD branch shows the spinner.
            downloadProgressBar.setVisibility(View.GONE);
        }
        if (state == null) {
            state = MediaState.NORMAL;
        }
        if (state == MediaState.NORMAL) {
            playIcon.setImageResource(R.drawable.ic_play);
            String time = TimeFormat.format(totalTime, "m:ss");
            durationText.setText(time);
            ViewGroup.LayoutParams params = playProgressBar.getLayoutParams();
            // The bar's width is derived from the total duration, so the width changes with clip
            // length.
            int progressBarWidth = TextViewUtil.calculateOffset(totalTime);
            params.width = progressBarWidth;
            playProgressBar.setLayoutParams(params);
            playProgressBar.setProgress(0);
        } else if (state == MediaState.DOWNLOAD) {
            playIcon.setImageResource(R.drawable.ic_play);
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.VISIBLE);
            }
            String time = TimeFormat.format(totalTime, "m:ss");
            durationText.setText(time);
            playProgressBar.setProgress(0);
        } else if (state == MediaState.PLAYING) {
            playIcon.setImageResource(R.drawable.ic_pause);
            // The index is the percent and the time is the remaining time, both stored by
            // onPlaybackProgress, so the label counts down as the clip plays.
            playProgressBar.setProgress(playbackItem.getIndex());
            String time = TimeFormat.format((long) playbackItem.getProgress(), "m:ss");
            durationText.setText(time);
        } else {
            // Any other state clears the icon and shows 0.
            playIcon.setImageResource(0);
            durationText.setText("0");
            playProgressBar.setProgress(0);
            if (downloadProgressBar != null) {
                downloadProgressBar.setVisibility(View.GONE);
            }
        }
        // User interaction on the app delegate is enabled while playing and disabled in every
        // other state, on each redraw.
        if (state == MediaState.PLAYING) {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(true);
        } else {
            ApplicationDelegate.getInstance().setUserInteractionEnabled(false);
        }

    }

    @Override
    public void onChildAttached(View view, int position) {
    }

    @Override
    public void bindInfo(int position) {
        // In editable mode the first position is left unbound, and even the base binding is
        // skipped.
        if (editable && position == 0) {
            return;
        }
        super.bindInfo(position);
        if (item != null) {
            // The name and time view is hidden in both branches.
            nameAndTimeView.setVisibility(View.GONE);
            if (item.isHasMedia()) {
                audioLayout.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
                updateProgressDisplay();
                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads playbackItem at tap time, so the tap uses the wrapper from the
                        // latest setItem.
                        onPlayClicked(v, playbackItem);
                    }
                });
            } else {
                messageText.setVisibility(View.VISIBLE);
                if (maxLines != 0) {
                    messageText.setMaxLines(maxLines);
                }
                if (ellipsizeMode != null) {
                    messageText.setEllipsize(ellipsizeMode);
                }
                String msg = BinderUtil.getTitle(item);
                // Modified messages get a fixed tag appended to the title before it is passed to
                // the rich text view.
                if (item.isModified()) {
                    msg = msg + "~!@#_EDIT_TAG_~!@#";
                }
                messageText.setText(msg);
                // The preview is refreshed only in the text branch; the audio branch leaves the
                // card as it was.
                refreshLinkPreview();
                audioLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPlaybackProgress(float maxTime, float currentTime) {
        // Every progress callback sets PLAYING, but the index and remaining time are stored only
        // when a pending selection exists.
        setPlayerState(MediaState.PLAYING);
        if (pendingSelection != null) {
            // Example: maxTime 60000 and currentTime 15000 leave 45000, which is not below 400, so
            // the index is 25 and the stored remaining time is 45000.
            float progressTime = maxTime - currentTime;
            // close to the end: show the bar as full
            if (progressTime < 400) {
                // With under 400 left, the index becomes 100 and the remaining time 0; if maxTime
                // is 0, the division gives NaN and the int cast turns it into 0.
                int index = (int) (100 * maxTime / maxTime);
                pendingSelection.setIndex(index);
                pendingSelection.setProgress(maxTime - maxTime);
            } else {
                int index = (int) (100 * currentTime / maxTime);
                pendingSelection.setIndex(index);
                pendingSelection.setProgress(maxTime - currentTime);
            }
            updateProgressDisplay();
        }
    }

    @Override
    public void onPlaybackComplete() {
        // Completion resets the display and forgets the pending clip.
        setPlayerState(MediaState.NORMAL);
        pendingSelection = null;
    }

    @Override
    public void onPlaybackStopped() {
        // Unlike completion, a stop keeps pendingSelection, so a later progress callback still
        // updates it.
        setPlayerState(MediaState.NORMAL);
    }

    /**
     * Receives clicks on views embedded in the message text.
     */
    public interface ContentClickListener {
        void onContentClick(View view);
    }

    /**
     * Receives taps on the message text.
     */
    public interface ActionListener {
        void onContentAction(View view);
    }

}
