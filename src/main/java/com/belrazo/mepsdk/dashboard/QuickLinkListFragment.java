/*
 * Full-screen list of quick links. The FileAdapter is created expanded in onCreate and attached in
 * onViewCreated, which then loads local links synchronously and subscription links asynchronously.
 * On success, the subscription links come first and the local ones follow; on error, only the
 * local links are shown. Tapping a link forwards it to the globally registered chat action
 * listener.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.util.Log;

import app.actions.ActionLink;

import java.util.List;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;

import app.ui.base.BaseViewFragment;

import app.util5.QuickLinksUtil;

import app.meet3.ResultListener;

/**
 * This fragment presents the quicklink list.
 *
 */
public class QuickLinkListFragment extends BaseViewFragment implements FileAdapter.FileClickListener {
    private RecyclerView recyclerView;
    private FileAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileAdapter(getHostContext(), 2, this);
        adapter.setExpanded(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.fragment_quick_link_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(view1 -> onNavigationClick(view1));

        recyclerView = view.findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        loadQuickLinks();
    }

    private void loadQuickLinks() {
        // Local links are ready before the async call, so both callbacks can use them.
        List<ActionLink> links = QuickLinksUtil.loadQuickLinks(1);
        QuickLinksUtil.loadSubscriptionQuickLinks(new ResultListener<List<ActionLink>>() {
            @Override
            public void onSuccess(List<ActionLink> subLinks) {
                if (subLinks != null) {
                    // Appends the local links into the list returned by the callback. A null
                    // result passes null on, which hides the list even when local links exist.
                    subLinks.addAll(links);
                }
                setQuickLinks(subLinks);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e("QuickLinkListFragment", "onError: errorCode={}, message={}", errorCode, message);
                setQuickLinks(links);
            }
        });
    }

    /**
     * Null or empty input hides the list and leaves the adapter as it was.
     */
    public void setQuickLinks(List<ActionLink> links) {
        if (links == null || links.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            return;
        }

        adapter.setItems(links);
    }

    /**
     * The toolbar's navigation closes the whole host activity.
     */
    private void onNavigationClick(View view) {
        requireActivity().finish();
    }

    @Override
    public void onFileClick(ActionLink file) {
        MepClientInternal.ChatActionListener actionListener = MepClientInternal.getChatActionListener();
        if (actionListener != null) {
            actionListener.onChatAction(null, null, file, null);
        }
    }
}
