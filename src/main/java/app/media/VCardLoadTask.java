/*
 * Loads a vCard from a path in the background and hands it to the listener when done, passing null
 * on any failure. With isFile set, the file is read through readLogicalLine, which unfolds
 * continuation lines using the reader and pendingLine fields. The photo property is kept out of
 * the parsed text, then decoded by hand and added back to the card. Otherwise the whole file is
 * read as a string and the parsed card's first photo is used. In both paths an image wider or
 * taller than 360 pixels is scaled down and stored as PNG.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.util.org.apache.commons.codec.binary.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import app.util4.BitmapUtils;

public class VCardLoadTask extends AsyncTask<String, Void, VCard> {
    private static String TAG = VCardLoadTask.class.getName();
    private VCardLoadListener listener;
    private BufferedReader reader = null;
    private boolean isFile = false;
    /**
     * Raw line already read but not yet returned. It is held back because the next raw line may be
     * a continuation that must be joined onto it, and it survives between readLogicalLine calls.
     */
    private String pendingLine;

    public VCardLoadTask(boolean isFile, VCardLoadListener listener) {
        this.listener = listener;
        this.isFile = isFile;
    }

    @Override
    protected VCard doInBackground(String... params) {
        // Only the first argument is used.
        String path = params[0];
        if (path == null || path.isEmpty()) {
            Log.e(TAG, "Contact file path is empty.");
            return null;
        }

        String vCardContent = null;
        StringBuilder photo = null;
        if (isFile) {
            // Read the VCARD line by line, keeping the photo data apart from the rest.
            try {
                reader = new BufferedReader(new FileReader(path));
                StringBuilder vCardStringBuilder = new StringBuilder();
                String line = null;
                boolean isStartReadPhoto = false;
                // Each call returns one unfolded property, so a base64 photo folded over many raw
                // lines arrives here as a single line.
                while ((line = readLogicalLine()) != null) {
                    // A PHOTO; line also contains a colon, so this test must come first. Photo
                    // mode then lasts until the next line with a colon, so any colon-free line
                    // after the photo is added to the photo text.
                    if (line.contains("PHOTO;")) {
                        isStartReadPhoto = true;
                    } else if (line.contains(":")) {
                        isStartReadPhoto = false;
                    }
                    if (isStartReadPhoto) {
                        // Start to read photo data.
                        if (photo == null) {
                            photo = new StringBuilder();
                        }
                        // Photo lines are joined without newlines, so the parameters and the
                        // base64 payload form one string.
                        photo.append(line);
                    } else {
                        vCardStringBuilder.append(line + "\n");
                    }
                    // Check the The file end or not.
                    if (line.contains("END:VCARD")) {
                        break;
                    }
                }

                reader.close();
                vCardContent = vCardStringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            vCardContent = FileSizeUtils.readFileAsString(path);
        }

        if (vCardContent == null) {
            Log.e(TAG, "Can not get VCF file content.");
            return null;
        }

        // Only the first card is used; in the file path the read has already stopped at the first
        // END:VCARD.
        VCard vCard = Ezvcard.parse(vCardContent).first();
        if (vCard == null) {
            Log.e(TAG, "VCard is null, can not parse VCF file content.");
            return null;
        }
        // If the photo text carries none of the four encoding markers, neither branch runs and no
        // photo is added to the card.
        if (isFile && photo != null) {
            if (photo.toString().contains("ENCODING=BASE64") ||
                    photo.toString().contains("ENCODING=B") ||
                    photo.toString().contains("ENCODING=base64") ||
                    photo.toString().contains("ENCODING=b")) {
                /**
                 * Decode the photo data and add the photo to the vCard.
                 */
                String base64String = photo.substring(photo.indexOf(":"), photo.length());
                byte[] base64Bytes = Base64.decodeBase64(base64String.getBytes());
                BitmapFactory.Options photoOptions = new BitmapFactory.Options();
                // decodeByteArray fills outMimeType. Anything not PNG or GIF, including data that
                // fails to decode, is typed as JPEG.
                Bitmap decodePhoto = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length, photoOptions);
                ImageType photoType = "image/png".equals(photoOptions.outMimeType) ? ImageType.PNG
                        : "image/gif".equals(photoOptions.outMimeType) ? ImageType.GIF : ImageType.JPEG;
                // Example: a 720x480 photo exceeds 360 in width, so it is scaled and re-encoded as
                // PNG. A 360x360 photo keeps its original bytes and type.
                if (decodePhoto != null && (decodePhoto.getWidth() > 360 || decodePhoto.getHeight() > 360)) {
                    // Need scale the Bitmap image.
                    Bitmap scaledBitmap = BitmapUtils.scaleBitmap(decodePhoto, 360, 360);
                    base64Bytes = BitmapUtils.toPngBytes(scaledBitmap);
                    photoType = ImageType.PNG;
                    if (scaledBitmap != null) {
                        scaledBitmap.recycle();
                    }
                }
                if (decodePhoto != null) {
                    decodePhoto.recycle();
                }

                // If the bytes could not be decoded as a bitmap, they are still stored unchanged
                // under the chosen type.
                Photo photoVCardProperty = new Photo(base64Bytes, photoType);
                vCard.addPhoto(photoVCardProperty);
            }
        } else {
            // Also reached for a file with no photo line. Only the first photo is scaled, and a
            // scaled photo is stored as PNG.
            List<Photo> photos = vCard.getPhotos();
            if (photos != null && !photos.isEmpty() && photos.get(0).getData() != null) {  // Process the photo property.
                Photo photoVCardProperty = photos.get(0);

                ImageType type = photoVCardProperty.getContentType();
                byte[] decodedByte = photoVCardProperty.getData();
                // If the data is not a decodable image, decodedBitmap is null and the photo is
                // left as parsed.
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);

                if (decodedBitmap != null) {
                    if (decodedBitmap.getWidth() > 360 || decodedBitmap.getHeight() > 360) {
                        // Need scale the Bitmap image.
                        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(decodedBitmap, 360, 360);
                        decodedByte = BitmapUtils.toPngBytes(scaledBitmap);
                        photoVCardProperty.setData(decodedByte, ImageType.PNG);

                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                    }
                    if (decodedBitmap != null) {
                        decodedBitmap.recycle();
                    }
                }
            }
        }
        return vCard;
    }

    /**
     * Needs reader opened first. Example: for the lines "PHOTO;ENCODING=b:AAA", " BBB",
     * "END:VCARD", the first call holds the PHOTO line, joins BBB to it, then holds END:VCARD and
     * returns "PHOTO;ENCODING=b:AAABBB". The next call returns END:VCARD, and the call after that
     * returns null.
     */
    protected String readLogicalLine() throws IOException {
        StringBuilder sb = null;
        for (; ; ) {
            String s = reader.readLine();
            if (s == null) {
                // At end of input a held line is returned on its own, and the next call returns
                // null.
                if (sb == null && pendingLine != null) {
                    s = pendingLine;
                    pendingLine = null;
                    return s;
                }
                break;
            }
            // A blank line ends a line being built, otherwise flushes a held line, otherwise is
            // skipped.
            if (s.length() == 0) {
                if (sb != null) {
                    break;
                }
                if (pendingLine != null) {
                    s = pendingLine;
                    pendingLine = null;
                    return s;
                }
                continue;
            }
            if (s.charAt(0) == ' ' || s.charAt(0) == '\t') {
                if (sb != null) {
                    sb.append(s.substring(1));
                } else {
                    // On the first continuation line, the held line becomes the start of the
                    // joined text, with the leading space or tab dropped from each continuation.
                    sb = new StringBuilder();
                    sb.append(pendingLine);
                    pendingLine = null;
                    sb.append(s.substring(1));
                }
            } else {
                // A new property line hands back the held one and is kept for the next call.
                if (pendingLine != null) {
                    String previous = pendingLine;
                    pendingLine = s;
                    return previous;
                }
                pendingLine = s;
                // A builder exists, so the joined line is complete, and s stays held for the next
                // call.
                if (sb != null)
                    break;
            }
        }
        return (sb != null) ? sb.toString() : null;
    }

    @Override
    protected void onPostExecute(VCard vCard) {
        // AsyncTask runs this on the main thread, so the listener may touch the UI.
        super.onPostExecute(vCard);
        if (listener != null) {
            listener.onLoaded(vCard);
        }
    }

    public interface VCardLoadListener {
        void onLoaded(VCard vCard);
    }
}
