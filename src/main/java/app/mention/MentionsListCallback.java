/*
 * Receives one page of mention feeds from the repository for fetchMentionsList2 and records the
 * paging state on the view model. It then hands the feeds to MentionsFilterTask for filtering.
 * Errors go straight to mentionsResult as FAILED. The loadMore flag is kept so the filter task
 * knows whether to append or replace.
 */
package app.mention;

import static app.mention.MentionsViewModel.PAGE_SIZE;
import static app.mention.MentionsViewModel.TAG;

import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.Feed;

import app.meet3.ResultListener;

import app.resource.LoadResult;

class MentionsListCallback implements ResultListener<HashMap<Long, List<Feed>>> {
    final MentionsViewModel viewModel;
    final boolean loadMore;

    @Override
    public void onSuccess(HashMap<Long, List<Feed>> result) {
        Log.d(TAG, "fetchMentionsList() onCompleted");
        List<Feed> list = new ArrayList<>(0);
        Iterator<Map.Entry<Long, List<Feed>>> iterator = result.entrySet().iterator();
        // Only the first entry the map's iterator yields is used, and its key becomes the cursor
        // for the next load. hasMore is set from the unfiltered count: with PAGE_SIZE 200, 200
        // feeds gives true and 150 gives false.
        if (iterator.hasNext()) {
            Map.Entry<Long, List<Feed>> entry = iterator.next();
            viewModel.cursor = entry.getKey();
            list.addAll(entry.getValue());
            viewModel.hasMore.set(list.size() >= PAGE_SIZE);
        }

        ThreadUtils.executeByCpu(new MentionsFilterTask(this, list));
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.e(TAG, "fetchMentionsList() onError, errorCode={}, message={}", errorCode, message);
        viewModel.mentionsResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, message));
    }

    MentionsListCallback(MentionsViewModel viewModel, boolean loadMore) {
        this.viewModel = viewModel;
        this.loadMore = loadMore;
    }
}
