package app.util4;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Opens the system picker for images or videos; the result comes back to the fragment's
 * onActivityResult under the request code, where PhotoPicker.handleActivityResult takes it.
 */
public class MediaPicker {

    public static void pickImages(Fragment fragment, int requestCode, boolean multiple) {
        pick(fragment, "image/*", requestCode, multiple);
    }

    public static void pickVideos(Fragment fragment, int requestCode, boolean multiple) {
        pick(fragment, "video/*", requestCode, multiple);
    }

    private static void pick(Fragment fragment, String type, int requestCode, boolean multiple) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        fragment.startActivityForResult(intent, requestCode);
    }
}
