/*
 * handleActivityResult turns an activity result into a Message through toMessage, and process then
 * runs it through ImageProcessor and delivers the processed Message to the callback. The second
 * overload puts a confirmation step before processing when a binder is given. A result other than
 * RESULT_OK, a request code not listed here, or missing data for a code that needs it produces no
 * message, so nothing is processed and the callback is never called.
 */
package app.util4;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import app.kit.ApplicationDelegate;
import app.media.ImageProcessor;
import app.model.Folder;
import app.model.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;

/**
 * Turns the results of the camera, gallery and place requests into ImageProcessor work; the
 * processed result comes back to the callback as a message with what 1012 (1013 for a recording)
 * and arg1 naming the action: 1 taken photo, 2 picked photos, 4 picked video, 5 taken video,
 * 8 geolocation.
 */
public class PhotoPicker {

    /**
     * Receives only a non-null processed message.
     */
    public interface PhotoRequestCallback {
        void onPhotoRequestComplete(Message msg);
    }

    /** Request codes the callers start these actions with. */
    private static final int REQUEST_TAKE_PHOTO = 3;
    private static final int REQUEST_PICK_VIDEOS = 5;
    private static final int REQUEST_TAKE_VIDEO = 6;
    private static final int REQUEST_PLACE = 10;
    private static final int REQUEST_PICK_PHOTOS = 12;

    /**
     * A jpeg file of that name in the pictures folder.
     */
    public static String createPhotoFile(String baseName) {
        // For example, baseName "IMG_1" gives the absolute path of IMG_1.jpg in the pictures
        // folder.
        return new File(ApplicationDelegate.getPicturesFolder(), baseName + ".jpg").getAbsolutePath();
    }

    public static void handleActivityResult(Context context, PhotoRequestCallback callback, int requestCode,
                                            int resultCode, Intent data) {
        Message msg = toMessage(requestCode, resultCode, data);
        if (msg != null) {
            process(context, callback, msg);
        }
    }

    /**
     * As above; when confirm is set the user confirms the upload into the binder's folder first.
     */
    public static void handleActivityResult(final Context context, final PhotoRequestCallback callback, int requestCode,
                                            int resultCode, Intent data, boolean confirm, UserBinder binder, Folder folder) {
        final Message msg = toMessage(requestCode, resultCode, data);
        if (msg == null) {
            return;
        }
        // Without a binder no dialog is shown, whatever confirm says.
        if (binder == null) {
            process(context, callback, msg);
            return;
        }
        // The message is processed only if confirmBeforeAction invokes this listener.
        AndroidUtils.confirmBeforeAction(context, confirm, binder, folder, (dialog, which) -> process(context, callback, msg));
    }

    private static Message toMessage(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result gives null before any message is taken.
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO: {
                // The intent is not read for a taken photo, so a null data is accepted here; the
                // photo is expected at a fixed file.
                ImageProcessor.ImageInfo info = new ImageProcessor.ImageInfo();
                // CameraIntents.takePicture writes to this file
                info.path = new File(ApplicationDelegate.getDataPath(), "taken_picture.jpg").getAbsolutePath();
                msg.arg1 = 1;
                msg.obj = info;
                break;
            }
            case REQUEST_PICK_PHOTOS: {
                if (data == null) {
                    return null;
                }
                ArrayList<Intent> photos = new ArrayList<>();
                // Several picked items arrive as ClipData, a single one as the intent's data; each
                // uri is wrapped in its own Intent. If neither is set the list stays empty but is
                // still sent with arg1 2.
                ClipData clip = data.getClipData();
                if (clip != null) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        photos.add(new Intent().setData(clip.getItemAt(i).getUri()));
                    }
                } else if (data.getData() != null) {
                    photos.add(new Intent().setData(data.getData()));
                }
                bundle.putSerializable("data", photos);
                msg.arg1 = 2;
                break;
            }
            case REQUEST_PICK_VIDEOS:
            case REQUEST_TAKE_VIDEO:
                if (data == null) {
                    return null;
                }
                bundle.putParcelable("data", data);
                // Request 5 maps to action 4 and request 6 to action 5.
                msg.arg1 = requestCode == REQUEST_PICK_VIDEOS ? 4 : 5;
                break;
            case REQUEST_PLACE:
                if (data == null) {
                    return null;
                }
                bundle.putParcelable("data", data);
                msg.arg1 = 8;
                // The place result carries an empty ImageInfo as obj, unlike the video results.
                msg.obj = new ImageProcessor.ImageInfo();
                break;
            default:
                return null;
        }
        // The bundle holds the "data" entry for every case except a taken photo, whose bundle is
        // empty.
        msg.setData(bundle);
        return msg;
    }

    private static void process(Context context, final PhotoRequestCallback callback, Message msg) {
        // onPostExecute receives the Message that ImageProcessor produced from msg.
        new ImageProcessor(context) {
            @Override
            protected void onPostExecute(Message result) {
                // A null result or a null callback drops the result without notice.
                if (result != null && callback != null) {
                    callback.onPhotoRequestComplete(result);
                }
            }
        }.execute(msg);
    }
}
