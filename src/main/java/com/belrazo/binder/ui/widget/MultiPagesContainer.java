package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.binder.file.BinderItemAdapter;
import app.model.Page;

/**
 * The file viewer's list of a file's pages; a tap on a page goes to the preview click listener.
 */
public class MultiPagesContainer extends RecyclerView {
    private final BinderItemAdapter adapter = new BinderItemAdapter();

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setOnPreviewClickListener(BinderItemAdapter.ItemListener listener) {
        adapter.setListener(listener);
    }

    public void setListItems(List<Page> pages) {
        // The adapter has no items before this, so it is attached only now.
        adapter.setItems(pages);
        if (getAdapter() == null) {
            setAdapter(adapter);
        }
    }
}
