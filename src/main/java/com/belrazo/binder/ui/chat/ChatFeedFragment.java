/*
 * Shows, in a RecyclerView, the item records a ChatFeedPresenter loads for one feed passed in the
 * arguments. onViewCreated unwraps the feed, binds its room to both the adapter and the presenter,
 * attaches itself and starts the load. The presenter then calls showFeeds with the whole list and
 * onItemClick for each changed record. onDestroyView detaches and destroys the presenter.
 */
package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderFeedVO;

import java.util.List;

import app.ui.base.BaseViewFragment;
import app.meet3.ApiClient;
import app.model.Feed;
import org.parceler.Parcels;
import app.res.IdRes;
import app.res.LayoutRes;

public class ChatFeedFragment extends BaseViewFragment implements ChatFeedView, View.OnClickListener {
    private ChatFeedContract presenter;
    private ParticipantReadAdapter adapter;
    private RecyclerView recyclerView;

    private Feed binderFeed;

    @Override
    public void onItemClick(ApiClient.ItemRecord item) {
        if (adapter != null) {
            adapter.updateParticipant(item);
        }
    }

    @Override
    public void showFeeds(List<ApiClient.ItemRecord> list) {
        if (adapter != null) {
            adapter.setParticipants(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the view and releases the presenter's repository through destroy.
        if (presenter != null) {
            presenter.detachView();
            presenter.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolBar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // setup presenter
        presenter = new ChatFeedPresenter();

        // setup adapter
        recyclerView = this.contentView.findViewById(IdRes.rv_read_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ParticipantReadAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // The arguments must contain a BinderFeedVO parcel. If that parcel or its feed is null,
        // the presenter is never bound or attached and the list stays empty.
        BinderFeedVO vo = (BinderFeedVO) Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));

        if (vo != null) {
            binderFeed = vo.toBinderFeed();

            if (binderFeed != null) {
                adapter.setListener(binderFeed.getRoom());
                // bindModel must come before attachView, which builds the repository from the
                // bound board and reads its id. loadFeed must follow attachView because it needs
                // that repository.
                presenter.bindModel(binderFeed.getRoom());
                presenter.attachView(this);
                presenter.loadFeed(binderFeed);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is set here because onViewCreated finds the RecyclerView through it.
        this.contentView = inflater.inflate(LayoutRes.fragment_chat_feed, container, false);
        return this.contentView;
    }
}
