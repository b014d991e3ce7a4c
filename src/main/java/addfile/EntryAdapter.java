/*
 * Supplies a RecyclerView with an array of file-import entries, choosing one of two row layouts
 * per entry and binding its icon, title and click listener. Entries without an icon resource show
 * a rounded placeholder first. An asynchronous name lookup on the last path segment of their
 * subtitle may then replace that placeholder with an image loaded from the returned value. The
 * array starts empty and is replaced by setEntries, and sortEntries reorders it in place.
 */
package addfile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.kit.ApplicationDelegate;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.Arrays;
import java.util.Comparator;

import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.LayoutRes;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

/**
 * The adapter for <code>RecyclerView</code> in <code>FileImportFragment</code>
 *
 */
class EntryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * The context instance
     */
    private final Context context;
    /**
     * Moves entries with id 40 toward the front, and puts an o2 with id 24 ahead of o1; every
     * other pair compares equal. The id 24 check runs first, so comparing o1 id 40 with o2 id 24
     * returns 1 and the id 24 entry is ordered first.
     */
    private Comparator<AddFileEntry> comparator = new Comparator<AddFileEntry>() {
        @Override
        public int compare(AddFileEntry o1, AddFileEntry o2) {
            if(o2.getId() == 24){
                return 1;
            }else if(o1.getId() == 40){
                return -1;
            }else if(o2.getId() == 40){
                return 1;
            }
            return 0;
        }
    };

    /**
     * Creates an instance of <code>EntryAdapter</code>
     */
    public EntryAdapter(Context context) {
        this.context = context;
    }

    /**
     * The action entries
     */
    private AddFileEntry[] entries = new AddFileEntry[]{};

    @Override
    public int getItemViewType(int position) {
        // The value returned here becomes viewType in onCreateViewHolder, where 0 picks the
        // primary layout and 1 the secondary one.
        if (AddFileUtils.isVisibleType(entries[position].getId())) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        AddFileEntry entry = entries[position];
        if (entry.getIconRes() != 0) {
            holder.iconView.setImageResource(entry.getIconRes());
        } else {
            // The same rounded-corner options are reused for the later lookup result, so both
            // images share the corner radius.
            RequestOptions options = RequestOptions.bitmapTransform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners(context.getResources().getDimensionPixelSize(DimenIds.iconCornerRadius)));
            RequestManager listener = com.bumptech.glide.Glide.with(ApplicationDelegate.getContext()).applyDefaultRequestOptions(options);
            ((RequestBuilder) listener.load(DrawableResources.lowerDrawableQ5).placeholder(DrawableResources.lowerDrawableQ5).error(DrawableResources.lowerDrawableQ5)).into(holder.iconView);
            String url = entry.getSubtitle();
            if(!TextUtils.isEmpty(url)){
                // For "a/b/c" the lookup key is "c"; a subtitle without "/" gives -1 and no lookup
                // runs.
                int index = url.lastIndexOf("/");
                if(index >= 0 && index < url.length()) {
                    MyProfileInteractorImpl.getInstance().lookupName(url.substring(index + 1), new ResultListener<String>() {
                        @Override
                        public void onSuccess(String userId) {
                            // The holder may have been recycled for another row before the
                            // callback arrives. The image is loaded only if the holder still sits
                            // at a valid position holding this same entry object.
                            int boundPosition = holder.getAdapterPosition();
                            if(!TextUtils.isEmpty(userId) && boundPosition != RecyclerView.NO_POSITION
                                    && boundPosition < entries.length && entries[boundPosition] == entry){
                                 ((RequestBuilder) com.bumptech.glide.Glide.with(ApplicationDelegate.getContext()).applyDefaultRequestOptions(options)
                                    .load(userId).placeholder(DrawableResources.lowerDrawableQ5).error(DrawableResources.lowerDrawableQ5)).into(holder.iconView);
                            }
                        }

                        // On failure the placeholder stays shown.
                        @Override
                        public void onError2(int resultCode, String errMessage) {

                        }
                    });
                }
            }
        }
        holder.titleView.setText(entry.getLabel());
        // The listener is set on every bind because recycled holders would otherwise keep the
        // previous entry's listener.
        holder.itemView.setOnClickListener(entry.getListener());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
        View view = null;
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(LayoutRes.primaryEntryItem, container, false);
        } else {
            view = LayoutInflater.from(context).inflate(LayoutRes.secondaryEntryItem, container, false);
        }
        return new ItemViewHolder(view);
    }

    public void sortEntries(){
        if(entries != null && entries.length > 0){
            // This sorts the array passed to setEntries itself, so the caller's array is reordered
            // as well.
            Arrays.sort(entries, comparator);
        }
    }

    @Override
    public int getItemCount() {
        return entries.length;
    }

    /**
     * Sets the action entries.
     *
     * @param entries The action entries.
     */
    public void setEntries(AddFileEntry[] entries) {
        // The array is stored by reference, not copied.
        this.entries = entries;
    }
}
