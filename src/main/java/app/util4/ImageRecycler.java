package app.util4;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class ImageRecycler
 * Helps to release images and view resources of groups of views that are registered under a key.
 */
public class ImageRecycler {

    private static final String TAG = "s0";
    /**
     * These maps are weak on their keys, so a group is dropped once its key is collected. The
     * lists only hold weak references to views. Neither map is synchronized, so all calls are
     * expected on one thread.
     */
    private static Map<Object, List<WeakReference<ImageView>>> imageViewMap;
    private static Map<Object, List<WeakReference<View>>> viewMap;

    /**
     * Add a view with a key. The key could be an instance of an adapter,
     * an instance of a RecyclerView.ViewHolder or any other object. Call
     * {@code ImageRecycler.recycleViews} with the same key to release the resources of the views.
     *
     * @param key  the key to group the views.
     * @param view the view.
     */
    public static void addViewForKey(Object key, View view) {
        // A null key is allowed and forms its own group.
        if (view == null) {
            return;
        }
        if (viewMap == null) {
            viewMap = new WeakHashMap<>();
        }
        List<WeakReference<View>> list = viewMap.get(key);
        if (list == null) {
            list = new ArrayList<>();
            viewMap.put(key, list);
        }
        list.add(new WeakReference<>(view));
    }


    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Clear the images of all ImageViews with the given key, e.g: an instance of an adapter,
     * an instance of a RecyclerView.ViewHolder or any other object.
     *
     * @param key the key to identify the ImageViews.
     */
    public static void recycleImageViews(Object key) {
        if (imageViewMap == null) {
            return;
        }
        List<WeakReference<ImageView>> list = imageViewMap.get(key);
        if (list == null) {
            return;
        }
        Log.d(TAG, "recycle() with key: " + key);
        // Views that were already collected come back as null and are skipped by clearImage.
        for (WeakReference<ImageView> ref : list) {
            ImageView imageView = ref.get();
            clearImage(imageView);
        }
        // The group is cleared and removed so a later call with the same key does nothing.
        list.clear();
        imageViewMap.remove(key);
    }

    public static void recycleViews(Object key) {
        if (viewMap == null) {
            return;
        }
        List<WeakReference<View>> list = viewMap.get(key);
        if (list == null) {
            return;
        }
        // A collected view is passed on as null to releaseViewResources.
        for (WeakReference<View> ref : list) {
            View view = ref.get();
            AndroidUtils.releaseViewResources(view);
        }
        list.clear();
        viewMap.remove(key);
    }

    public static void clearImage(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(null);
    }

    public static void recycle(Bitmap bitmap) {
        recycleBitmap(bitmap);
    }
}
