/*
 * Keeps an annotation tools view in step with the user's stored tool selection. bindModel must run
 * first: it keeps the context, attaches a ToolStorePrefs store and registers this object as a
 * listener on the private "annotation_tools" preferences. attachView then pushes the store's saved
 * selection to the view at once, and later writes to the "ids" key are parsed here and pushed
 * again while a view is attached. detachView drops the view and unregisters the listener, and
 * destroy detaches and drops the store.
 */
package app.binder.fileviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import annotation.ToolItem;
import annotation.ToolStore;
import annotation.ToolStorePrefs;

public class AnnotationToolsPresenterImpl implements AnnotationToolsPresenter, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = AnnotationToolsPresenterImpl.class.getSimpleName();
    
    private Context context;
    private AnnotationToolsView view;
    private ToolStore toolStore;

    @Override
    public void detachView() {
        this.view = null;
        // Looks up the same preferences file by name as bindModel, so the listener registered
        // there is the one removed; context must already be set.
        SharedPreferences sharedPreferences = context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void bindModel(Context context) {
        this.context = context;
        toolStore = new ToolStorePrefs();
        toolStore.attach(this.context);
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("annotation_tools", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids" key is handled. Its value is a semicolon-separated list of integer tool
        // ids: "3;7" gives ToolItem(3, true) and ToolItem(7, true). An empty or missing value
        // yields an empty list, and that empty list is still sent to the view.
        if ("ids".equals(key)) {
            List<ToolItem> activeTools = new ArrayList<>();
            String selection = sharedPreferences.getString(key, "");
            if (!TextUtils.isEmpty(selection)) {
                String[] ids = selection.split(";");
                if (ids != null && ids.length > 0) {
                    for (String id : ids) {
                        // A non-numeric entry makes Integer.parseInt throw NumberFormatException
                        // inside the listener.
                        int active = Integer.parseInt(id);
                        activeTools.add(new ToolItem(active, true));
                    }
                }
            }
            if (view != null) {
                view.setActiveTools(activeTools);
            }
        }
    }

    @Override
    public void destroy() {
        if (toolStore != null) {
            toolStore.detach();
            toolStore = null;
        }
    }

    @Override
    public void attachView(AnnotationToolsView view) {
        this.view = view;
        // Relies on bindModel having created the store, and on destroy not having cleared it yet.
        final List<ToolItem> activeTools = toolStore.loadSelection();
        this.view.setActiveTools(activeTools);
    }

    @Override
    public List<ToolItem> getActiveTools() {
        return toolStore.loadSelection();
    }
}
