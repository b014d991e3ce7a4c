/*
 * Runs image and video preparation off the main thread. doInBackground reads the request Message,
 * switches on arg1, and returns a new Message that carries the same arg1, a what of 1012 for image
 * actions or 1013 for action 3, and an obj holding the filled ImageInfo, list of ImageInfo or
 * VideoInfo. Image actions all go through processBitmap2, which finds a path and file name, may
 * copy content into the cache, decodes and rotates the bitmap, and writes JPEG files whose names
 * and sizes it stores back into ImageInfo. Video actions use MediaMetadataRetriever to read the
 * duration and one frame, then save a background image scaled to fit 1024x1024 and a 380x336
 * thumbnail. The request Message is kept in currentMessage for the length of one doInBackground
 * call.
 */
package app.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import app.place.PlaceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util4.TextValidator;
import app.util4.FileUriUtils;
import app.util4.ImageRecycler;
import app.util4.BitmapUtils;
import app.util4.PhotoPicker;
import app.util4.BitmapUtil;

import org.json.JSONException;
import org.json.JSONObject;

import app.util6.UriUtils;

import app.util.FileNameUtils;

import app.files.FileInfo;

import app.kit.ApplicationDelegate;

/**
 * The input is the request Message and the result is the reply Message; no progress values are
 * published.
 */
public class ImageProcessor extends AsyncTask<Message, Integer, Message> {

    private static final String TAG = "ImageProcessor";

    /**
     * Used for the content resolver and for the isFinishing check in action 2. Actions 2, 6, 7 and
     * 8 stop early when it is null.
     */
    private final Context context;
    /**
     * Set from messages[0] at the start of doInBackground, and read by every case of its switch.
     */
    private Message currentMessage;

    public ImageProcessor(Context context) {
        this.context = context;
    }


    /**
     * Copies the uri content into targetPath in 1 KB chunks and overwrites any existing file. A
     * null stream returns early without creating the file. Any exception is printed, and the
     * target file is removed so no partial copy remains. Both streams are always closed.
     */
    public static void copyUriToFile(
            Context context,
            Uri       originalUri,
            String    targetPath
    ) {
        InputStream
            in = null;
        OutputStream
            out = null;
        try {
            in = context.getContentResolver().openInputStream(originalUri);
            if (in == null) {

                return;
            }
            File file = new File(targetPath);

            out = new FileOutputStream(file);
            byte[]
                buf    = new byte[1024];
            int size;
            while ((size = in.read(buf)) != -1) {
                out.write(buf, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The output stream is closed before the delete so the file is no longer held open.
            // The finally block then closes it a second time.
            IOUtilsCompat.closeQuietly(out);
            new File(targetPath).delete();
        } finally {
            IOUtilsCompat.closeQuietly(in);
            IOUtilsCompat.closeQuietly(out);
        }
    }

    private String extractFilePathFromUri2(Uri uri) {
        if (uri == null) {
            return null;
        }
        String
            filePath = null;
        String
            scheme   = uri.getScheme();

        Log.i(TAG, "extractFilePathFromUri(), scheme = " + scheme);

        if (scheme == null) {
            filePath = uri.getPath();
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            filePath = FileUriUtils.getPathFromUri(context, uri);
        } else {
            filePath = uri.getPath();
        }

        Log.i(TAG, "extractFilePathFromUri(), path = " + filePath);

        return filePath;
    }

    /**
     * Fills info in place. It settles a path and file name, reads the bounds, and copies the
     * content to the cache when bOriginal is set or the file is a GIF. When genThumb is set it
     * decodes, rotates and writes the image and preview files. It then sets gif, imageName,
     * thumbnailName, width and height from imagePath. delete removes info.path at the end; every
     * caller in this class passes false.
     */
    private void processBitmap2(
        ImageInfo info,
        boolean   delete,
        boolean   genThumb,
        boolean   bOriginal
    ) {
        Log.d(TAG, "processBitmap(), delete = {}, generateThumbnail = {}, useOriginalSize = {}", delete, genThumb, bOriginal);

        // Nothing can be read when both path and uri are missing, so info is left untouched.
        if (info == null || (TextUtils.isEmpty(info.path) && info.uri == null)) {

            return;
        }

        // Decided before path is filled in below, so an ImageInfo with both a path and a uri is
        // still read through the uri. Action 2 builds entries of exactly this kind for content
        // uris.
        boolean
            bUsePath = !TextUtils.isEmpty(info.path) && info.uri == null;
        Log.d(TAG, "processBitmap: usePath = {}", bUsePath);

        InputStream
            in      = null;
        Bitmap
            bitmap  = null;
        ContentResolver
            res     = context.getContentResolver();

        // A path resolved here only feeds fileName. Reading still follows bUsePath.
        if (TextUtils.isEmpty(info.path)) {
            info.path = FileUriUtils.getPathFromUri(context, info.uri);
        }

        // fileName is the last path segment. Without a path it falls back to the uri's display
        // name, with lastPathSegment removing any directory part.
        if (TextUtils.isEmpty(info.path) == false) {
            info.fileName = TextValidator.getLastPathSegment(info.path);
        } else {
            if (info.uri != null) {
                info.fileName = lastPathSegment(FileInfo.fromUri(context, info.uri).getName());
            }
        }

        // baseName names every output file; for "IMG_1.jpg" the preview becomes "IMG_1_Preview".
        String
            baseName = bUsePath ?
                FileNameUtils.getBaseName(info.path) : FileNameUtils.getBaseName(info.fileName);
        if (!bUsePath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                in = res.openInputStream(info.uri);
                if (in != null) {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // The GIF check is based only on fileName, so it depends on the extension found above.
        boolean
            isGif = AndroidUtils.isGifFile(info.fileName);
        BitmapFactory.Options
                bitmapOptions = new BitmapFactory.Options();
        // This first pass fills only the dimensions in bitmapOptions. The same options object is
        // reused for the full decode below, once inJustDecodeBounds is set back to false.
        bitmapOptions.inJustDecodeBounds = true;

        if (bUsePath) {
            BitmapFactory.decodeFile(info.path, bitmapOptions);
        } else {
            try {
                in = res.openInputStream(info.uri);
                BitmapFactory.decodeStream(in, null, bitmapOptions);
                // Originals and GIFs are kept byte for byte, so the uri content is copied to a
                // cache file. info.path then points at that copy, and the copy becomes imagePath
                // when no rotation is needed. When the copy fails, path and imagePath stay unset.
                if (bOriginal || isGif) {


                    info.path = ApplicationDelegate.getContext().getCacheDir() + "/" + info.fileName;

                    copyUriToFile(context, info.uri, info.path);
                    if (!new File(info.path).exists()) {
                        info.path = null;
                        return;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        // The full decode happens only when genThumb is set. Rotation comes from the file for path
        // input. For uri input it is read only on API 24 and newer, and stays 0 otherwise.
        if (genThumb) {
            bitmapOptions.inJustDecodeBounds = false;
            int rotation = 0;
            if (bUsePath) {
                bitmap = BitmapFactory.decodeFile(info.path, bitmapOptions);
                rotation = AndroidUtils.getImagePathRotation(info.path);
            } else {
                try {
                    in = res.openInputStream(info.uri);
                    bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    rotation = AndroidUtils.getImageRotation(context, info.uri);
                }
            }

            // Rotated pixels are written out, so the saved files are upright and the width and
            // height read back later reflect the rotation.
            if (bitmap != null && rotation != 0)
                bitmap = AndroidUtils.rotateBitmap(rotation, bitmap);
            // Originals and GIFs keep their file as it is unless a rotation was applied. In that
            // case the decoded bitmap is re-encoded as a new JPEG photo file.
            if (bOriginal || isGif) {
                if (rotation != 0 && bitmap != null) {
                    info.imagePath = BitmapUtil.saveAsJpeg(bitmap, new File(PhotoPicker.createPhotoFile(baseName)));
                } else {


                    info.imagePath = info.path;
                }
            } else {
                // Images that are not originals are always written as a new JPEG file, even when
                // no rotation is needed.
                info.imagePath = BitmapUtil.compressToFile(bitmap, false, Bitmap.CompressFormat.JPEG, new File(PhotoPicker.createPhotoFile(baseName)));
            }

            // The preview is always written from the same decoded bitmap, under the name
            // "<baseName>_Preview".
            info.previewPath = BitmapUtil.compressForUpload(bitmap, 0, new File(PhotoPicker.createPhotoFile(String.format("%s_Preview", baseName))));

        }
        info.gif = isGif;

        // When genThumb is false, imagePath is whatever the caller already set, so the name,
        // thumbnail name and size all come from that value.
        info.imageName = TextValidator.getLastPathSegment(info.imagePath);
        info.thumbnailName = FileNameUtils.getThumbnailName(info.imageName);

        // The size is read from the final file, not from the bounds pass. width and height keep
        // their old values when readImageSize returns null.
        Pair<Integer, Integer> size = BitmapUtils.readImageSize(info.imagePath);
        if (size != null) {
            info.width = size.first;
            info.height = size.second;
        }

        if (delete) {
            File file = new File(info.path);
            try {
                FileUtilsCompat.forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The bitmap is recycled only after every file that is written from it has been saved.
        ImageRecycler.recycleBitmap(bitmap);
    }

    /**
     * Returns null when there is no request. Otherwise it always returns the new Message, even
     * after an early break; in that case obj stays null. An arg1 outside 1 to 8 gives a Message
     * with arg1 copied and what left at its default.
     */
    @Override
    protected Message doInBackground(Message... messages) {
        if (messages == null || messages.length == 0 || (currentMessage = messages[0]) == null) {
            return null;
        }

        Message
            msg = Message.obtain();
        msg.arg1 = currentMessage.arg1;

        switch (currentMessage.arg1) {

            // Action 1 takes an ImageInfo from obj. It is processed with a generated image file
            // and without keeping the original.
            case 1: {

                msg.what = 1012;
                ImageInfo
                    info = (ImageInfo) currentMessage.obj;

                if (info == null) {
                    break;
                }

                processImage(info, false, true);
                msg.obj = info;

                break;
            }
            // Action 2 takes a list of Intents under "data" and an "original_size" flag, which
            // defaults to true. Each usable picture becomes one ImageInfo in the returned list.
            case 2: {

                msg.what = 1012;
                Bundle
                    data = currentMessage.getData();

                if (data == null) {
                    break;
                }

                boolean
                    bOriginal = data.getBoolean("original_size", true);
                List<ImageInfo>
                    infoList = new ArrayList<>();
                List
                    photoList = (List) data.getSerializable("data");

                if (context == null) {
                    break;
                }

                for (Iterator iterator = photoList.iterator(); iterator.hasNext(); ) {
                    Intent
                        intent = (Intent) iterator.next();

                    Uri
                        uri = intent.getData();

                    if (uri == null) {
                        continue;
                    }
                    String
                        path = uri.toString();
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    ImageInfo
                        info = new ImageInfo();
                    // A string that starts with the path separator is a plain file path with no
                    // scheme. It is used as it is, and no uri is stored.
                    if (path.charAt(0) == File.separatorChar) {
                        info.path = path;
                    } else {
                        info.uri = uri;

                        // The uri is kept alongside the resolved path. processBitmap2 therefore
                        // reads through the uri, because bUsePath is false whenever a uri is set.
                        info.path = FileUriUtils.getPathFromUri(context, uri);
                    }

                    Log.i(TAG, "ACTION_PICK_PHOTOS - path = " + info.path);
                    if (info.path != null || info.uri != null) {
                        info.originalSize = bOriginal;
                        infoList.add(info);

                        // Once the hosting Activity is finishing, the loop ends, and later intents
                        // in the list are not read.
                        if (context instanceof Activity && ((Activity) context).isFinishing()) {
                            Log.i(TAG, "context is destroy");
                            break;
                        }
                        processBitmap2(info, false, true, bOriginal);
                        // A picture whose copy failed has no imagePath and is left out.
                        if (info.imagePath == null) {
                            infoList.remove(info);
                        }
                    } else {
                        Log.e(TAG, "ACTION_PICK_PHOTOS - file path is invalid");
                    }

                }

                msg.obj = infoList;
                break;

            }
            // Action 3 takes a VideoInfo whose path must name an existing file. The background and
            // thumbnail images are written into the same directory as that file.
            case 3: {

                msg.what = 1013;
                VideoInfo
                    info = (VideoInfo) currentMessage.obj;

                if (info == null) {
                    break;
                }
                if (TextUtils.isEmpty(info.path)) {
                    break;
                }

                File
                    file = new File(info.path);
                if (!file.exists()) {
                    Log.e(TAG, "file not found");
                    break;
                }

                File
                    parentFile = file.getParentFile();
                MediaMetadataRetriever
                    retriever = new MediaMetadataRetriever();

                try {
                    retriever.setDataSource(info.path);
                    String
                        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // When the duration is missing or not a number, length keeps its earlier
                    // value, so the frame search starts from that value.
                    try {
                        info.length = Long.parseLong(duration);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // start 3 seconds past the length and step back one second at a time until a frame is found
                    float
                        seconds = info.length / 1000.0f + 3.0f;
                    Log.d(TAG, "doInBackground seconds =" + seconds);
                    Bitmap
                        frame = retriever.getFrameAtTime((int) (seconds * 1000.0f * 1000.0f));
                    // Worked example: a length of 10000 ms gives a start of 13 s, which is
                    // 13,000,000 µs. Each miss steps back one second: 12, 11, and so on. Once
                    // seconds is no longer above 0 and still no frame was found, the retriever's
                    // default frame is used.
                    while (frame == null) {
                        seconds -= 1.0f;
                        frame = retriever.getFrameAtTime((int) (seconds * 1000.0f * 1000.0f));
                        if (seconds > 0.0f && frame == null) {
                            continue;
                        }
                        if (frame == null) {
                            frame = retriever.getFrameAtTime();
                        }
                        break;
                    }

                    if (frame != null) {
                        // One timestamp prefixes both the background and the thumbnail names,
                        // which ties the two files together.
                        String
                            curTime = String.valueOf(System.currentTimeMillis());

                        File
                            file1 = new File(parentFile, curTime + "background.jpg");
                        // The background size is fitted from the width and height the caller
                        // passed in. Both values are then replaced with the dimensions of the
                        // saved background.
                        int[]
                            size = fitSize(info.width, info.height, 1024, 1024);

                        info.backgroundPath = BitmapUtils.saveScaledBitmap(frame, file1, size[0], size[1], 85);
                        File
                            file2 = new File(file.getParentFile(), curTime + "thumbnail.jpg");

                        info.thumbnailPath = BitmapUtils.saveThumbnail(frame, file2, 380, 336, 90);

                        BitmapFactory.Options
                            options = BitmapUtils.readBitmapOptions(info.backgroundPath);
                        info.width = options.outWidth;
                        info.height = options.outHeight;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ACTION_CREATE_RECORD - ", e);
                } finally {
                    try {
                        // On API 29 and newer the retriever is closed; older versions release it
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            retriever.close();
                        } else {
                            retriever.release();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                msg.obj = info;
                break;

            }
            // Actions 4 and 5 read an Intent under "data" and use only its first uri. Name, size
            // and extension come from VideoInfo.fromUri. Width and height are taken from the frame
            // at the retriever's default time, before it is fitted to 1024x1024.
            case 4:
            case 5: {

                msg.what = 1012;
                Bundle
                    data = currentMessage.getData();
                if (data == null) {
                    break;
                }

                Intent
                    intent = data.getParcelable("data");
                List<Uri>
                    uris = FileSizeUtils.getUrisFromIntent(intent);
                if (uris.size() < 1) {
                    break;
                }

                Uri
                    uri = uris.get(0);
                VideoInfo
                    info = VideoInfo.fromUri(context, uri);
                info.uri = uri;
                Log.d(TAG, "Process video, uri={}", uri);
                MediaMetadataRetriever
                    retriever = new MediaMetadataRetriever();

                try {
                    try {
                        retriever.setDataSource(context, uri);
                        String
                            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            info.length = Long.parseLong(duration);
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                        }

                        Bitmap
                            frame = retriever.getFrameAtTime();
                        if (frame != null) {
                            info.width = frame.getWidth();
                            info.height = frame.getHeight();

                            String
                                curTime = String.valueOf(System.currentTimeMillis());

                            // These images go to the shared pictures folder, because a uri source
                            // has no directory of its own.
                            File
                                file1 = new File(ApplicationDelegate.getPicturesFolder(), curTime + "background.jpg");
                            int[]
                                size = fitSize(info.width, info.height, 1024, 1024);


                            info.backgroundPath = BitmapUtils.saveScaledBitmap(frame, file1, size[0], size[1], 85);
                            File
                                file2 = new File(ApplicationDelegate.getPicturesFolder(), curTime + "thumbnail.jpg");

                            info.thumbnailPath = BitmapUtils.saveThumbnail(frame, file2, 380, 336, 90);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO", e);
                    }

                } finally {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            retriever.close();
                        } else {
                            retriever.release();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                Log.i(TAG, "ACTION_TAKE_VIDEO/ACTION_PICK_VIDEO, info: {}", info);
                msg.obj = info;
                break;

            }
            // Action 6 takes the picture's uri from the Intent and clears path, so processBitmap2
            // reads the uri. Because bOriginal is true, the content is copied to the cache and
            // that copy becomes imagePath unless a rotation applies.
            case 6: {

                msg.what = 1012;

                if (currentMessage.obj == null) {
                    break;
                }

                Bundle
                    data = currentMessage.getData();
                if (data == null) {
                    break;
                }

                ImageInfo
                    info = (ImageInfo) currentMessage.obj;
                Intent
                    intent = data.getParcelable("data");
                if (context == null) {
                    break;
                }
                info.uri = intent.getData();
                info.path = null;
                processBitmap2(info, false, true, true);
                msg.obj = info;
                break;

            }
            // Action 7 sets path from the Intent's uri but passes genThumb as false. No image or
            // preview is written, and imagePath stays whatever the caller had already put there.
            case 7: {
                msg.what = 1012;
                if (currentMessage.obj == null) {
                    break;
                }

                Bundle
                    data = currentMessage.getData();
                if (data == null) {
                    break;
                }

                ImageInfo
                    info   = (ImageInfo) currentMessage.obj;
                Intent
                    intent = data.getParcelable("data");
                if (context == null) {
                    break;
                }

                String
                    path = extractFilePathFromUri2(intent.getData());
                if (TextUtils.isEmpty(path)) {
                    Log.e(TAG, "ACTION_INSERT_PICTURE - file path is invalid");

                    break;
                }

                info.path = path;
                processImage(info, false, false);
                msg.obj = info;
                break;
            }
            // Action 8 reads a PlaceInfo from the "place" extra and uses its original path as the
            // image. It stores {"title","address","location":{"lat","lng"}} as a JSON string under
            // "geo_location" in metadata. Latitude and longitude are written as strings.
            case 8: {

                msg.what = 1012;

                if (currentMessage.obj == null) {
                    break;
                }

                Bundle
                    data = currentMessage.getData();
                if (data == null) {
                    break;
                }

                ImageInfo
                    info   = (ImageInfo) currentMessage.obj;
                Intent
                    intent = data.getParcelable("data");
                if (context == null) {
                    break;
                }

                PlaceInfo
                    tmp = (PlaceInfo) intent.getSerializableExtra("place");
                String
                    path = tmp.getOriginalPath();
                if (TextUtils.isEmpty(path)) {
                    Log.e(TAG, "ACTION_GEO_LOCATION - file path is invalid");

                    break;
                }

                info.path = path;
                JSONObject
                    location   = new JSONObject();
                JSONObject
                    jsonObject = new JSONObject();

                try {
                    location.put("lat", String.valueOf(tmp.getLatitude()));
                    location.put("lng", String.valueOf(tmp.getLongitude()));

                    jsonObject.put("title", tmp.getTitle());
                    jsonObject.put("address", tmp.getAddress());
                    jsonObject.put("location", location);
                } catch (JSONException e) {
                    // When a put fails, the JSON built up to that point is still stored.
                    e.printStackTrace();
                }
                Map<String, String>
                    geoLocation = new HashMap<>();
                geoLocation.put("geo_location", jsonObject.toString());
                info.metadata = geoLocation;
                processImage(info, false, true);
                msg.obj = info;


                break;
            }
        }

        return msg;
    }

    /**
     * Returns the size unchanged when it fits. Otherwise both sides are scaled by the smaller of
     * the two ratios, which keeps the aspect ratio, and the results are truncated to ints.
     * Example: 2000x1000 inside 1024x1024 gives ratios 0.512 and 1.024, so the scale is 0.512 and
     * the result is 1024x512.
     */
    public static int[] fitSize(
        int      width,
        int      height,
        int      maxWidth,
        int      maxHeight
    ) {
        int[]
            size = new int[2];

        if (width <= maxWidth && height <= maxHeight) {
            size[0] = width;
            size[1] = height;
        } else {
            float
                scaleWidth  = maxWidth / (float) width;
            float
                scaleHeight = maxHeight / (float) height;
            float
                scale = Math.min(scaleWidth, scaleHeight);
            size[0] = (int) (width * scale);
            size[1] = (int) (height * scale);
        }

        return size;
    }

    /**
     * Shorthand for processBitmap2 that never keeps the original size.
     */
    private void processImage(
        ImageInfo info,
        boolean   delete,
        boolean   genThumb
    ) {
        processBitmap2(info, delete, genThumb, false);
    }

    /**
     * Keeps only the final name, so "dir/a.jpg" becomes "a.jpg". A name of "." or ".." becomes the
     * empty string, so that it cannot point at a directory.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        String
            segment = new File(name).getName();
        if (".".equals(segment) || "..".equals(segment)) {
            return "";
        }
        return segment;
    }


    /**
     * Request and result for the image actions. path is the source file or its cache copy.
     * imagePath is the file to use. previewPath, imageName, thumbnailName, width, height and gif
     * are filled by processBitmap2.
     */
    public static class ImageInfo implements Serializable {
        public Uri uri;
        public String path;
        public String previewPath;
        public String imagePath;
        public int width;
        public int height;
        public boolean originalSize;
        public Map<String, String> metadata;
        public boolean gif;
        public String fileName;
        public String imageName;
        public String thumbnailName;
        public String sourcePath;
        public boolean useSource;
        /** Image type checked against the allowed file types; null when unknown, which any check allows. */
        public String mimeType;
        /** Path of the untouched original, uploaded alongside when keepOriginal is set; null when none. */
        public String originalPath;
        public boolean keepOriginal;
        /** Rotation in degrees still to apply; 0 when the pixels are already upright. */
        public int rotation;
    }

    /**
     * Request and result for the video actions. length is the duration in milliseconds, and width
     * and height become the saved image's dimensions.
     */
    public static class VideoInfo
    implements Serializable
    {
        /**
         * Always returns a VideoInfo holding uri. With a null context or uri, nothing else is
         * filled in. A failed size query is printed and size stays 0. Name and extension are still
         * looked up afterwards.
         */
        public static VideoInfo fromUri(
            Context context,
            Uri     uri
        ) {
            VideoInfo
                info = new VideoInfo(uri);

            if (context == null || uri == null) {

                return info;
            }
            ContentResolver
                resolver = context.getContentResolver();
            Cursor
                cursor = null;

            try {

                cursor = resolver.query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int
                        columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // A null SIZE value leaves size at 0. Any other value is parsed from its
                    // string form.
                    if (!cursor.isNull(columnIndex)) {
                        info.setSize(Long.valueOf(cursor.getString(columnIndex)));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            String name = UriUtils.getFileNameFromUri(context, uri);
            info.setName(name);

            String extension = UriUtils.getMimeExtension(context, uri);
            info.setExtension(extension);
            return info;
        }


        public Uri    uri;
        public String path;
        public String backgroundPath;
        public String thumbnailPath;
        public int    width;
        public int    height;
        public long   startTime;

        /**
         * Used by the log line in actions 4 and 5. It leaves out extension.
         */
        @Override
        public String toString() {
            return "VideoInfo{" +
                    "path='" + path + '\'' + ", uri=" + uri + ", backgroupPath='" + backgroundPath + '\'' + ", thumbnailPath='" + thumbnailPath + '\'' + ", width=" + width + ", height=" + height + ", startTime=" + startTime + ", length=" + length + ", name='" + name + '\'' + ", size=" + size + '}';
        }

        public long   length;
        private String extension;
            public String getName() {
                return name;
            }

            public long getSize() {
                return size;
            }

            public String getExtension() {
                return extension;
            }

            public VideoInfo() {
            }

            /**
             * Used only by fromUri, so that uri is set before any query runs.
             */
            private VideoInfo(Uri uri) {
                this.uri = uri;
            }

            public String name;

            public void setExtension(String str) {
                extension = str;
            }

            public void setName(String str) {
                name = str;
            }

            public void setSize(long size) {
                this.size = size;
            }

            public long size;

    }
}
