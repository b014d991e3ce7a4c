/*
 * Declares the presenter operations for attaching content: lists of file paths or URIs into a
 * Folder, picked image and video info, removing and renaming a channel, entered text and an
 * attachment count. It extends Presenter with SRCreateView and UserBinder as its type arguments.
 */
package app.attach;

import android.net.Uri;

import app.media.ImageProcessor.ImageInfo;
import app.media.ImageProcessor.VideoInfo;
import app.ui.base.Presenter;

import java.util.List;

import app.model.Feed;
import app.model.Folder;
import app.model.UserBinder;

public interface SRAttachmentView extends Presenter<SRCreateView, UserBinder>{

    void attachFilePaths(Folder binder, List<String> filePaths);

    void attachUris(Folder binder, List<Uri> fileUrls);

    void onChannelRemoved(Feed feed);

    void onChannelRenamed(Feed feed, String newTitle);

    void onTextEntered(String text);

    void onPickedItem(ImageInfo imageInfo, Folder binder);

    void onPickedBinder(VideoInfo videoInfo, Folder parentBinder);

    void onPickedItems(List<ImageInfo> imageInfos, Folder parentBinder);

    void showAttachmentCount(int size);
}
