/*
 * Turns one fetched page of mention feeds into wrappers on a CPU thread and publishes them to the
 * owning view model. doInBackground filters the feeds through toWrappers. onSuccess then replaces
 * or extends the view model's mentions list, depending on the callback's loadMore flag. onFail
 * reports a FAILED result.
 */
package app.mention;

import com.blankj.utilcode.util.ThreadUtils;

import java.util.List;

import app.resource.LoadResult;

class MentionsFilterTask extends ThreadUtils.Task<List<BinderFeedWrapper>> {
    final List feeds;
    final MentionsListCallback callback;

    MentionsFilterTask(MentionsListCallback callback, List feeds) {
        this.callback = callback;
        this.feeds = feeds;
    }

    @Override
    public List<BinderFeedWrapper> doInBackground() throws Throwable {
        return callback.viewModel.toWrappers(feeds);
    }

    @Override
    public void onSuccess(final List<BinderFeedWrapper> result) {
        if (callback.loadMore) {
            callback.viewModel.mentionsResult.setValue(new LoadResult<>(result, LoadResult.LoadState.LOAD_MORE_COMPLETED));
        } else {
            callback.viewModel.mentionsResult.setValue(new LoadResult<>(result, LoadResult.LoadState.COMPLETED));
            callback.viewModel.mentions.clear();
        }
        // toWrappers returns null for an empty page, so a fresh load with nothing to show leaves
        // mentions empty.
        if (result != null) {
            callback.viewModel.mentions.addAll(result);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFail(Throwable error) {
        callback.viewModel.mentionsResult.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, error));
    }
}
