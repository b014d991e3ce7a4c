/*
 * Hosts one tab of a global search, the tab's item kinds being fixed by the "type" argument, and
 * renders what a SearchPresenterImpl reports back through the GlobalSearchView methods. The
 * presenter is created in onCreate, but the view is only attached at the end of onViewCreated,
 * after every widget has been looked up. The last keyword, contacts, channels and date range are
 * stored by search, so refreshSearch and the scroll-to-end load-more can repeat the query.
 * Progress, result counts and link taps are reported to an optional SearchCallback. The empty,
 * error and loading states share one empty layout whose hint, button and link are switched per
 * state.
 */
package com.belrazo.binder.ui.search.global;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.Navigator;

import app.kit.ApplicationDelegate;
import app.meet3.ItemSearchService;
import app.model.BinderTransaction;
import app.model.Task;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.ui.base.PresenterFragment;
import theme.ThemeUtils;

import ui.filter.SearchPresenter;
import ui.filter.SearchPresenterImpl;
import ui.filter.GlobalSearchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners set before the view exists are kept in fields and applied in onViewCreated, so setters
 * may be called right after newInstance.
 */
public class GlobalSearchFragment extends PresenterFragment<SearchPresenter> implements GlobalSearchView, GlobalSearchAdapter.ItemSelectionListener {

    private RecyclerView recyclerView;
    private GlobalSearchAdapter adapter;
    private ProgressBar progressBar;
    private ConstraintLayout emptyLayout;
    private LinearLayout contentLayout;
    private TextView hintText;
    private MaterialButton actionButton;
    private TextView linkText;
    private View.OnClickListener buttonClickListener;
    private View.OnClickListener itemClickListener;
    private SearchPresenter presenter2;
    private SearchCallback callback;
    /**
     * Raw "type" argument, also echoed back in every SearchCallback.onLoadRequested call.
     */
    private String type;
    /**
     * Comma-separated item kinds sent to the presenter; stays null when the type matches none of
     * the four known values.
     */
    private String typeFilter;
    /**
     * Parameters of the last search call, reused by refreshSearch and by load-more.
     */
    private String keyword;
    private List<String> contactIds;
    private List<String> channelIds;
    private ItemSearchService.DateRange filter;
    private boolean isScrolling;

    /**
     * The empty layout is shown unless the adapter holds at least two items, so a count of 1 gives
     * 1 - 1 = 0, which is not greater than 0, and the layout stays visible. It also undoes what
     * showLoadError changed: the button is visible again, the hint text is reset and the link is
     * hidden.
     */
    private void updateEmptyState() {
        if (adapter != null && emptyLayout != null) {
            int count = adapter.getItemCount();
            emptyLayout.setVisibility(count - 1 > 0 ? View.GONE : View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            hintText.setText(ApplicationDelegate.getStringResource(StringRes.global_search_empty_hint));
            linkText.setVisibility(View.GONE);
        }
    }

    /**
     * Renders a detached view to a bitmap: measuring with UNSPECIFIED lets it take its natural
     * size, and layout at that size is needed before the drawing cache holds anything.
     */
    private Bitmap captureView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * onCreate reads the "type" key set here to choose typeFilter.
     */
    public static GlobalSearchFragment newInstance(String type) {
        Bundle args = new Bundle();
        args.putString("type", type);
        GlobalSearchFragment fragment = new GlobalSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showProgress() {
        if (callback != null) {
            callback.onLoadRequested(type, 0, true);
        }

        if (adapter != null) {
            adapter.setItems(new ArrayList<ItemSearchService.BoardItem>());
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showLoadError() {
        if (callback != null) {
            callback.onLoadRequested(type, 0, false);
        }

        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        if (hintText != null) {
            hintText.setText(StringRes.global_search_error_hint);
        }

        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }

        if (linkText != null) {
            linkText.setVisibility(View.VISIBLE);
            showLinkText(ApplicationDelegate.getStringResource(StringRes.global_search_error_link), ApplicationDelegate.getStringResource(StringRes.global_search_error_prefix));
        }

        // Shrinks the content block to wrap its children for the error layout; updateEmptyState
        // does not restore these params.
        if (contentLayout != null) {
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void appendResults(List<ItemSearchService.BoardItem> binders) {
        if (adapter != null) {
            adapter.appendItems(binders);
        }

        updateEmptyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter2 = new SearchPresenterImpl();
        presenter2.bindModel(null);

        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getString("type");
            // An absent "type" key leaves type null, and equals on it would then throw, so the
            // argument is expected whenever arguments exist.
            if (type.equals("search_type_message")) {
                typeFilter = "message";
            } else if (type.equals("search_type_files")) {
                typeFilter = "file";
            } else if (type.equals("search_type_actions")) {
                typeFilter = "esign,todo,transaction,approval,acknowledge,file_request,form_request,docusign,meet_request,intergration";
            } else if (type.equals("search_type_meetings")) {
                typeFilter = "meeting";
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(IdRes.search_result_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // requireActivity throws if the fragment is detached; onViewCreated only runs while
        // attached.
        adapter = new GlobalSearchAdapter(requireActivity());
        adapter.setActionListener(this);
        if (itemClickListener != null) {
            adapter.setHeaderClickListener(itemClickListener);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    // 获取当前最后一个可见的Item位置
                    int lastVisibleItem = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    // 当滑动到最后一个 Item 时执行加载更多
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        // 执行加载更多逻辑
                        search(keyword, contactIds, channelIds, filter, true);
                    }
                } else {
                    isScrolling = true;
                }
            }
        });
        progressBar = view.findViewById(IdRes.search_progress);
        emptyLayout = view.findViewById(IdRes.search_empty_layout);
        contentLayout = view.findViewById(IdRes.search_empty_content);
        hintText = view.findViewById(IdRes.search_empty_hint);
        actionButton = view.findViewById(IdRes.search_empty_button);
        actionButton.setOnClickListener(buttonClickListener);
        linkText = view.findViewById(IdRes.search_empty_link);
        // Attached last so presenter callbacks find every widget already bound.
        presenter2.attachView(this);
    }

    /**
     * Parameters are saved even if the presenter is not yet created, so a later refreshSearch
     * still has them.
     */
    public void search(String keyword, List<String> contactIds, List<String> channelIds, ItemSearchService.DateRange filter, boolean loadMore) {
        this.keyword = keyword;
        this.contactIds = contactIds;
        this.channelIds = channelIds;
        this.filter = filter;
        if (presenter2 != null) {
            presenter2.searchFiles(keyword, typeFilter, contactIds, channelIds, filter, loadMore);
        }
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.buttonClickListener = listener;
        if (actionButton != null) {
            actionButton.setOnClickListener(buttonClickListener);
        }
    }

    /**
     * Builds text2 followed by text1, makes the text1 part clickable, and draws that part as a
     * bitmap of a TextView in the theme's link color. For text2 "Failed. " (8 chars) and text1
     * "Retry" (5 chars), both spans cover characters 8 to 13.
     */
    public void showLinkText(String text1, String text2) {
        StringBuffer fullText = new StringBuffer(text2);
        fullText.append(text1);
        SpannableString spannableString = new SpannableString(fullText);
        TextView textView = new TextView(getContext());
        textView.setText(text1);
        textView.setTextColor(ThemeUtils.resolveColor(textView, ColorRes.linkTextColor));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if(callback != null) {
                    callback.onItemClick();
                }
            }
        };
        // indexOf finds the first occurrence, so this range matches the image span only when text1
        // does not also appear inside text2.
        spannableString.setSpan(clickableSpan, fullText.indexOf(text1), fullText.indexOf(text1) + text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Bitmap textBitmap = captureView(textView);
        BitmapDrawable textDrawable = new BitmapDrawable(textBitmap);
        // After captureView has laid the view out, getWidth and getHeight equal its measured size,
        // so the drawable matches the bitmap.
        textDrawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());

        ImageSpan imageSpan = new ImageSpan(textDrawable);
        spannableString.setSpan(imageSpan, fullText.length() - text1.length(), fullText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        linkText.setText(spannableString);
        // Color 0 is transparent, which removes the highlight shown while the link is pressed.
        linkText.setHighlightColor(0);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Forwards both values straight to the adapter's setSelectionMode.
     */
    public void updateUnread(boolean b, int count) {
        if (adapter != null) {
            adapter.setSelectionMode(b, count);
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
        if (adapter != null) {
            adapter.setHeaderClickListener(listener);
        }
    }

    /**
     * Replaces the whole list and returns to the top before reporting the new count to the
     * callback.
     */
    @Override
    public void showResults(List<ItemSearchService.BoardItem> binders) {
        if (adapter != null) {
            adapter.setItems(binders);
        }
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (callback != null) {
            callback.onLoadRequested(type, binders.size(), false);
        }

        updateEmptyState();
    }

    @Override
    public void onItemSelected(BinderTransaction binder) {
        presenter2.loadInitialData(binder);
    }

    @Override
    public void showKeyword(String keyword) {
        adapter.setKeyword(keyword);
    }

    /**
     * Reruns the stored query from the first page, because load-more is false.
     */
    public void refreshSearch() {
        search(keyword, contactIds, channelIds, filter, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_global_search_result, container, false);
    }

    public void setCallback(SearchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showTask(Task task) {
        Navigator.navigateToTask(getContext(), task, false);
    }

    /**
     * onLoadRequested receives this fragment's type, a result count and whether loading is under
     * way; onItemClick fires when the error link is tapped.
     */
    interface SearchCallback {
        void onLoadRequested(String type, int resultCount, boolean isLoading);

        void onItemClick();
    }
}
