/*
 * Runs global searches and turns the replies into SearchResult objects. searchItems and
 * searchAggregated differ only in how the criteria fill the GLOBAL_SEARCH request: a JSON payload
 * in one, the criteria writing into the request in the other. Both pass the reply to
 * handleSearchResults. cancelSearch sends GLOBAL_SEARCH_CLEAR_CACHE, optionally naming a result
 * sequence, and ignores the reply.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class GlobalSearchInteractor implements ItemSearchService {

    private static final String TAG = "GlobalSearchInteractor";
    private BinderSdkApi apiClient = ServiceLocator.getBinderSdkApi();
    private Map<String, UserBinder> resultsCache = new HashMap<>();

    public GlobalSearchInteractor() {
    }

    @Override
    public void cleanup(){
    }

    /**
     * criteria must be non-null, since toJson is called on it directly. The request's object id is
     * the SDK's user id.
     */
    @Override
    public void searchItems(SearchCriteria criteria, final ResultListener<SearchResult> listener) {
        Log.d(TAG, "search: criteria={}", criteria);
        ApiRequest req = new ApiRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());

        req.setData(criteria.toJson());

        Log.d(TAG, "search: req={}", req);
        apiClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String feedId) {
                handleSearchResults(response, listener);
            }
        });
    }

    /**
     * A null response becomes a synthetic error 500, so the listener still hears back; other
     * failures pass on the server's code and description. On success, sequence and count come from
     * the top level, and missing data yields an empty result.
     */
    private void handleSearchResults(JsonResponse response, ResultListener<SearchResult> listener) {
        if (response == null) {
            Log.w(TAG, "handleSearchResults: invalid response!");
            if (listener != null) {
                listener.onError(500, "search failed");
            }
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            SearchResult searchResult = new SearchResult();
            JsonData data = response.getData();
            if (data != null) {
                searchResult.setSequence(data.getString("sequence"));
                searchResult.setTotalCount(data.getInt("count"));
                List<JsonData> itemList = data.getObjectList("result");
                if (itemList != null) {
                    for (JsonData json : itemList) {
                        // Each result entry becomes a BoardItem. The id fields and feed sequence
                        // are copied only when present, while item_type is read for every entry.
                        BoardItem item = new BoardItem();
                        if (json.has("board_id")) {
                            item.setBoardId(json.getString("board_id"));
                        }

                        if (json.has("userboard_id")) {
                            item.setUserBoardId(json.getString("userboard_id"));
                        }
                        if (json.has("item_object_id")) {
                            // item_object_id is stored as the item's org id.
                            item.setOrgId(json.getString("item_object_id"));
                        }

                        if (json.has("item_id")) {
                            item.setItemId(json.getString("item_id"));
                        }
                        if (json.has("feed_sequence")) {
                            item.setFeedSequence(json.getLong("feed_sequence"));
                        }
                        item.setType(json.getString("item_type"));
                        searchResult.addItem(item);
                    }
                }
            }

            if (listener != null) {
                listener.onSuccess(searchResult);
            }
        } else {
            if (listener != null) {
                listener.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * searchId travels as the "sequence" value, the same key a search reply's sequence is read
     * from. An empty id sends the request without it, and the reply is received and discarded.
     */
    @Override
    public void cancelSearch(String searchId) {
        Log.d(TAG, "clearCache: criteriaId={}", searchId);
        ApiRequest req = new ApiRequest("GLOBAL_SEARCH_CLEAR_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(searchId)) {
            req.putData("sequence", searchId);
        }

        Log.d(TAG, "clearCache: req={}", req);
        apiClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String feedId) {
            }
        });
    }

    /**
     * Same flow as searchItems, except the criteria write themselves into the request through
     * applyToRequest.
     */
    @Override
    public void searchAggregated(AggregatedCriteria criteria, final ResultListener<SearchResult> listener) {
        Log.d(TAG, "searchAggregated: criteria={}", criteria);
        ApiRequest req = new ApiRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(apiClient.getUserId());

        criteria.applyToRequest(req);

        Log.d(TAG, "searchAggregated: req={}", req);
        apiClient.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String feedId) {
                handleSearchResults(response, listener);
            }
        });
    }
}
