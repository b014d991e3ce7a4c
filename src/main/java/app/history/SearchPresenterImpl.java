/*
 * Keeps up to five recent search queries per user as one comma-joined string in private shared
 * preferences. Searches run against the session's transaction repository, and results go to an
 * attached HistorySearchView. bindModel must be called first, since it builds the preference key
 * and fetches the preferences and repository that the other methods use.
 */
package app.history;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.Transaction;
import app.sync.SessionManager;
import app.sync.TransactionBoardSync;

public class SearchPresenterImpl implements SearchPresenter {
    private HistorySearchView view;
    private TransactionBoardSync repository;
    private SharedPreferences prefs;
    /**
     * Prefix only; bindModel appends the user id, e.g. user 42 gives "User_id_42".
     */
    private String historyKey = "User_id_";


    @Override
    public void loadHistory() {
        String historyString = prefs.getString(historyKey, "");
        // With nothing stored, showHistory is not called, so the view keeps its current state.
        if (!TextUtils.isEmpty(historyString)) {
            String[] history = historyString.split(",");
            if (view != null) view.showHistory(Arrays.asList(history));
        }
    }

    @Override
    public void saveAndSearch(String keywords, boolean isOpenFilter, boolean selectedFilter) {
        String historyString = prefs.getString(historyKey, "");
        if (TextUtils.isEmpty(historyString)) {
            prefs.edit().putString(historyKey, keywords).commit();
        } else {
            List<String> history = Arrays.asList(historyString.split(","));
            // A query already saved is neither added again nor moved to the front.
            if (!history.contains(keywords)) {
                // newest first; once five entries are stored the oldest one is dropped
                String save;
                if (history.size() >= 5) {
                    // E.g. stored "a,b,c,d,e" plus "f" gives "f,a,b,c,d": the text after the last
                    // comma is cut off. With "a,b,c", adding "d" gives "d,a,b,c".
                    save = keywords + "," + historyString.substring(0, historyString.lastIndexOf(","));
                } else {
                    save = keywords + "," + historyString;
                }
                prefs.edit().putString(historyKey, save).commit();
            }
        }

        Boolean fo;

        // The closed flag reaches the repository only for an open search; otherwise null is
        // passed.
        if (isOpenFilter) {
            fo = selectedFilter;
        } else {
            fo = null;
        }

        List<Transaction> results = repository.getMatches(fo, keywords);

        if (view != null) {
            view.showResults(new ArrayList<>(results));
        }
    }

    @Override
    public void bindModel(Void model) {
        // the search history is kept per signed-in user
        String userId = MyProfileInteractorImpl.getInstance().getConfig().getUserId();
        historyKey = historyKey + userId;
        repository = SessionManager.getInstance().getUserManager();

        this.prefs = ApplicationDelegate.getContext().getSharedPreferences
                ("Transaction_search_history", ApplicationDelegate.getContext().MODE_PRIVATE);
    }

    @Override
    public void attachView(HistorySearchView v) {
        this.view = v;
        this.loadHistory();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void destroy() {
        this.prefs = null;

    }
}
