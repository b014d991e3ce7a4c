/*
 * Shows a just-recorded clip before it is kept or discarded. The arguments give the file path,
 * name, duration, board and folder. When a board is present, a presenter is created and bound to
 * it. Once the view exists, the video is read for its real duration, size and a frame. That frame
 * is saved as a background image and a thumbnail beside the video, and the thumbnail is shown with
 * the duration and file size. Play opens the video. Delete or back removes the file, while
 * subclasses add posting through the presenter.
 */
package app.clip;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.chat.item.RecordingFile;
import app.chat3.ChatController;
import app.chatconfig.ChatConfig;
import app.core.KeyValueCache;
import app.kit.ApplicationDelegate;
import app.media.ImageProcessor;
import app.model.BinderFile;
import app.model.Board;
import app.model.Folder;
import com.talmelor.pestdaily.R;
import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.BaseViewFragment;
import app.util4.BitmapUtils;
import app.util4.FileUriUtils;

import java.io.File;
import java.io.IOException;

public abstract class ClipPreviewFragment extends BaseViewFragment
        implements ClipPreviewView, View.OnClickListener, BaseFragmentHostActivity.BackInterceptor {

    private static final String TAG = ClipPreviewFragment.class.getSimpleName();

    private ImageView thumbnailView;
    private TextView sizeView;
    private Button saveButton;
    private Button deleteButton;
    /**
     * Only the board id is filled in from the arguments; it decides whether a presenter exists and
     * is needed to open the created file.
     */
    private Board entity = null;
    protected Folder folder = null;

    private ChatController chatController;
    private ChatConfig chatSession;

    // Clip model
    protected RecordingFile clipInfo;

    // Clip control Presenter (MVP design pattern)
    protected ClipPresenter presenter;


    /**
     * Missing arguments leave zero length and empty name and path; later steps skip file work when
     * the path is empty.
     */
    private void readArguments() {
        clipInfo = new RecordingFile();
        Bundle extras = getArguments();
        if (extras != null) {
            clipInfo.setLength(extras.getLong("duration", 0));
            clipInfo.setName(extras.getString("recordName", ""));
            clipInfo.setPath(extras.getString("path", ""));
            //try to obtain Board instance for save
            Object obj = Parcels.unwrap(extras.getParcelable("entity"));
            if (obj != null && obj instanceof EntityVO) {
                entity = new Board();
                entity.setId(((EntityVO) obj).getObjectId());
            }
            obj = Parcels.unwrap(extras.getParcelable("folder"));
            if (obj != null && obj instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) obj).toBinderFolder();
            }
        }
        // The presenter is bound here, during onCreate, and attached in onViewCreated, which is
        // the order ClipPresenterImpl needs.
        if (entity != null) {
            // init presenter
            presenter = new ClipPresenterImpl();
            presenter.bindModel(entity);

            // This lookup uses the board's user board id as the cache key.
            chatController = (ChatController) KeyValueCache.getInstance().get(entity.getUserBoard().getId(), "ChatController");
            if (chatController != null)
                chatSession = chatController.getHandler();
        }
    }

    /****************************************************************************
     * MVP view
     ****************************************************************************/

    @Override
    public void onFileCreated(BinderFile file) {
        // Opens the created file on the board's page view; skipped when the board or file is
        // missing.
        if (entity != null && file != null) {
            Navigator.navigateToPageView(getBaseActivity(), entity, file, true);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_play_clip) {
            // Play back the recorded file
            if (!TextUtils.isEmpty(clipInfo.getPath())) {
                Uri fileUri = FileUriUtils.getFileUri(ApplicationDelegate.getContext(), new File(clipInfo.getPath()));
                UiUtils.openVideo(ApplicationDelegate.getContext(), fileUri);
            }
        } else if (id == R.id.btn_delete_clip) {
            // Remove stored file
            deleteClip();
            // Finishes the host activity right after the file is removed.
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        // An optional "message" argument is shown once in an alert dialog when the fragment is
        // created.
        String message = (getArguments() != null) ? getArguments().getString("message") : null;
        if (message != null && !message.isEmpty()) {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this.getBaseActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, this);

            AlertDialogFragment dialog = builder.build();
            this.showDialogFragment(dialog, "dialog_message");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter drops its view before the views go away, so late upload results don't
        // touch them.
        if (presenter != null)
            presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Toolbar navigation goes back
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getBaseActivity() != null)
                    getBaseActivity().onBackPressed();
            }
        });
        thumbnailView = view.findViewById(R.id.thumbnail_image);
        sizeView = view.findViewById(R.id.content_size);

        view.findViewById(R.id.btn_play_clip).setOnClickListener(this);

        saveButton = (Button) view.findViewById(R.id.btn_post_clip);
        saveButton.setOnClickListener(this);

        deleteButton = (Button) view.findViewById(R.id.btn_delete_clip);
        deleteButton.setOnClickListener(this);

        // Metadata is read and the clip info filled before the presenter is attached, so any post
        // request sends the extracted values.
        loadClip();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        AndroidUtils.handleErrorCode(getContext(), errorCode, errorMsg);
    }

    @Override
    public void dismiss() {
        UiUtils.finishActivity(getBaseActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_clip_preview, container, false);

        return contentView;
    }

    @Override
    public boolean handleBackPressed() {
        // Leaving by back discards the recording: the file at the clip path is deleted before
        // false is returned.
        deleteClip();
        return false;
    }

    private void loadClip() {
        extractClipMetadata(clipInfo);
        showClipInfo();
    }

    /**
     * Fills length, width, height, background path and thumbnail path from the video file. It
     * returns early with nothing changed when the path is empty or the file is missing, and it
     * logs any failure while reading.
     */
    private void extractClipMetadata(RecordingFile clip) {
        // Sanity checks
        if (TextUtils.isEmpty(clip.getPath()))
            return;
        File videoFile = new File(clip.getPath());
        if (!videoFile.exists())
            return;
        // The background and thumbnail images are written into the same directory as the video.
        File userDir = videoFile.getParentFile();

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // Obtain media meta data from saved MP4
            mmr.setDataSource(clip.getPath());

            String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // The duration comes back in milliseconds. If it is missing or unparsable, the
                // length read from the arguments is kept.
                clip.setLength(Long.parseLong(time));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // 0.5e6 microseconds is 500000, so the first frame tried is half a second into the
            // clip.
            Bitmap clipBitmap = mmr.getFrameAtTime((int) 0.5e6);
            if (clipBitmap == null) {
                // If no frame is returned at half a second, a negative time is tried and then the
                // retriever's default frame.
                clipBitmap = mmr.getFrameAtTime((int) -0.5e6);
                if (clipBitmap == null)
                    clipBitmap = mmr.getFrameAtTime();
            }

            // Width, height and both images are set only when some frame was found.
            if (clipBitmap != null) {
                String strWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    clip.setWidth(Integer.parseInt(strWidth));
                } catch (NumberFormatException nfe) {
                    // A missing width value also lands here, because parsing null throws
                    // NumberFormatException, so the width falls back to 1024; the height below
                    // works the same way.
                    clip.setWidth(1024);
                }
                String strHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    clip.setHeight(Integer.parseInt(strHeight));
                } catch (NumberFormatException nfe) {
                    clip.setHeight(1024);
                }

                // Store it as image for upload/sending
                String prefix = String.valueOf(System.currentTimeMillis());
                File backFile = new File(userDir, prefix + "background.jpg");
                int[] backSize = ImageProcessor.fitSize(clip.getWidth(), clip.getHeight(), 1024, 1024);
                // The background is scaled to fit within 1024 by 1024 at JPEG quality 85.
                clip.setBackgroundPath(BitmapUtils.saveScaledBitmap(clipBitmap, backFile, backSize[0], backSize[1], 85));

                // Create thumbnail
                File thumbnailFile = new File(videoFile.getParentFile(), prefix + "thumbnail.jpg");
                // The thumbnail is fitted within 380 by 336 and saved at quality 90.
                int[] size = ImageProcessor.fitSize(clip.getWidth(), clip.getHeight(), 380, 336);
                clip.setThumbnailPath(BitmapUtils.saveThumbnail(clipBitmap, thumbnailFile, size[0], size[1], 90));
            }
        } catch (Exception e) {
            Log.e(TAG, "createRecord()", e);
        } finally {
            try {
                // On API 29 and above the retriever is closed, which can throw IOException; older
                // levels call release instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    mmr.close();
                } else {
                    mmr.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showClipInfo() {
        // Also bails out when the fragment is detached, since the views may no longer be usable.
        if (clipInfo == null || super.isDetached()) {
            return;
        }
        thumbnailView.setImageDrawable(Drawable.createFromPath(clipInfo.getThumbnailPath()));

        String sizeStr = null;
        if (!TextUtils.isEmpty(clipInfo.getPath())) {
            File file = new File(clipInfo.getPath());
            if (file.exists()) {
                long size = FileUtilsCompat.sizeOf(file);
                sizeStr = FileUtilsCompat.byteCountToDisplaySize(size);
            }
        }
        // A missing file or an empty size string is shown as "0".
        if (TextUtils.isEmpty(sizeStr))
            sizeStr = "0";
        // Shows the text as "duration | size", using the length from metadata when it was read.
        sizeView.setText(String.format("%s | %s", AndroidUtils.formatDuration(clipInfo.getLength()), sizeStr));
    }

    private void deleteClip() {
        // Does nothing when there is no path, and a failed delete is only printed, so leaving the
        // screen never throws.
        if (clipInfo != null && !TextUtils.isEmpty(clipInfo.getPath())) {
            Log.i(TAG, "deleting clip: {}", clipInfo.getPath());
            try {
                FileUtilsCompat.forceDelete(new File(clipInfo.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
