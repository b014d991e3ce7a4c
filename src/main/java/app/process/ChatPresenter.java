package app.process;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderInteractorImpl;
import app.meet3.ResultListener;
import app.model.BinderTransaction;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;
import app.ui.base.Presenter;

import com.belrazo.util.Log;

import java.util.List;

// Presenter that resolves a process entry by component/binder ids and wires updates into the view
public class ChatPresenter implements Presenter<ChatView, Void> {

    private ChatView view;
    private ApiClient service;

    /**
     * Fetches the detailed binder list for the given binder id and invokes the
     * provided listener with the transaction matching txId.
     * If the service is not initialized, a BinderInteractor wrapper will be created.
     */
    private void fetchTransaction(final String binderId,
                                  final String txId,
                                  final ResultListener<Object> listener) {
        // Wraps the Object listener, resolving the list result to the single transaction with a
        // matching sequence, or null.
        final ResultListener<List<BinderTransaction>> listListener = new ResultListener<List<BinderTransaction>>() {
            @Override
            public void onSuccess(List<BinderTransaction> transactions) {
                BinderTransaction target = findTransactionById(txId, transactions);
                listener.onSuccess(target);
            }

            @Override
            public void onError2(int code, String message) {
                listener.onError2(code, message);
            }
        };
        ApiClient.FullListenerAdapter extListener = new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                if (service != null) {
                    service.fetchLists(listListener);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (listener != null) {
                    listener.onError2(code, message);
                }
            }

            @Override
            public void onWarning(int code, String message) {
                if (listener != null) {
                    listener.onError2(code, message);
                }
            }
        };

        // The event listener is set on every call, so results reach the current call's txId and
        // callback.
        if (service == null) {
            service = new BinderActionsFactory();
        }
        service.setEventListener(extListener);
        // The null second argument means results arrive only through the event listener set above.
        service.fetchDetails(binderId, null);
    }

    /**
     * Open/load the page for the given binder transaction.
     *
     * @param transaction binder transaction to load
     */
    private void showTransaction(BinderTransaction transaction) {
        if (service != null) {
            service.fetchPage(transaction, new ResultListener<Task>() {
                @Override
                public void onSuccess(Task task) {
                    if (view != null && task != null) {
                        view.onDetailsLoaded(task);
                    }
                }

                @Override
                public void onError2(int code, String message) {
                }
            });
        }
    }

    /**
     * Returns the transaction whose sequence string equals {@code txId} from the provided list, or null if none found.
     */
    private BinderTransaction findTransactionById(String txId, List<? extends BinderTransaction> transactions) {
        for (BinderTransaction tx : transactions) {
            // Matching compares the sequence as a decimal string, so txId must have no leading
            // zeros or extra whitespace.
            if (String.valueOf(tx.getSequence()).equals(txId)) {
                return tx;
            }
        }
        return null;
    }

    /**
     * Resolve a UserBinder by token and, via callback, find the matching BinderTransaction or delegate fetching to the service.
     *
     * @param binderId board identifier
     * @param txId transaction identifier
     * @param callback callback invoked with the matching BinderTransaction, or null
     */
    public void lookupTransaction(final String binderId, final String txId, final ResultListener<Object> callback) {
        (new BinderInteractorImpl())
                .getItemByToken(binderId, new ResultListener<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder binder) {
                        // A null binder is reported as a successful lookup with a null result,
                        // which openTransaction logs.
                        if (binder == null) {
                            callback.onSuccess(null);
                        } else if (binder.isTransaction()) {
                            List<? extends BinderTransaction> rows = binder.retrieveTransactions();
                            BinderTransaction result = findTransactionById(txId, rows);
                            callback.onSuccess(result);
                        } else {
                            fetchTransaction(binderId, txId, callback);
                        }
                    }

                    @Override
                    public void onError2(int code, String message) {
                        callback.onError2(code, message);
                    }
                });
    }

    @Override
    public void destroy() {
        // The service is cleared after disconnecting, so a later fetch creates a fresh interactor.
        if (service != null) {
            service.disconnect();
            service = null;
        }

    }

    public void openTransaction(String binderId, String txId) {
        this.lookupTransaction(binderId, txId, new ResultListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                if (result == null) {
                    Log.i("ChatContract.Presenter", "Can not find transaction. binderId = {} txId = {}", binderId, txId);
                } else if (result instanceof Transaction) {
                    if (view != null) {
                        view.onEntryReceived((Transaction) result);
                    }
                } else if (result instanceof BinderTransaction) {
                    showTransaction((BinderTransaction) result);
                }

            }

            @Override
            public void onError2(int code, String message) {
            }
        });
    }

    public void attachView(ChatView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void bindModel(Void aVoid) {

    }

}
