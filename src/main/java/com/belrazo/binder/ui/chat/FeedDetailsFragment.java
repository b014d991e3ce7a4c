package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderFeedVO;

import org.parceler.Parcels;

import app.feed.message.ActionFactories;
import app.model.Feed;

/**
 * Shows the details of one chat feed: the details text of the action factory for the feed's
 * transaction type. The feed comes as a parcel-wrapped BinderFeedVO under "BinderFeedVO".
 */
public class FeedDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        TextView detailsView = new TextView(context);
        BinderFeedVO feedVO = getArguments() == null ? null
                : (BinderFeedVO) Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (feedVO != null) {
            Feed feed = feedVO.toBinderFeed();
            detailsView.setText(ActionFactories.INSTANCE.forType(feed.getTransactionType())
                    .forFeedDetails(context, feed).getText());
        }
        return detailsView;
    }
}
