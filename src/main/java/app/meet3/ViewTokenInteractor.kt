/*
 * Resolves a view token to a board and finds single objects in that board by sequence number.
 * setViewToken stores the token, and readBinder exchanges it for a board through a
 * READ_BOARD_BY_ACCESS_TOKEN request. onBoardRead caches that board in accessBinder. Each find
 * method checks the cache first. When the cache is empty, it reads the board and then calls itself
 * again. It then hands a lookup callback to a list loader, and that callback scans the returned
 * list for the wanted sequence. Request and loader errors reach the caller through onError2.
 */
package app.meet3

import android.text.TextUtils
import com.belrazo.util.Log
import app.model.Base
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.WorkflowTask
import api.json.ApiRequest
import api.json.JsonResponse
import session.ServiceLocator
import java.util.UUID

class ViewTokenInteractor {

    /**
     * setViewToken must run before any readBinder call that misses the cache; reading this
     * lateinit property while it is unset throws UninitializedPropertyAccessException.
     */
    private lateinit var viewToken: String
    /**
     * Once set, this cached board answers every later read, and calling setViewToken again does
     * not clear it.
     */
    private lateinit var accessBinder: Board

    fun setViewToken(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    fun readBinder(domain: String?, callback: ResultListener<Board>?) {
        Log.d(TAG,"readBinder: ")
        // A cached board is returned at once, with no request, and the domain argument is ignored.
        if(::accessBinder.isInitialized){
            callback?.onSuccess(accessBinder)
        }else {
            val req = ApiRequest("READ_BOARD_BY_ACCESS_TOKEN")
            req.requestId = UUID.randomUUID().toString()
            req.putData("access_token", viewToken)
            // The domain option is sent only when domain is neither null nor empty.
            if (!TextUtils.isEmpty(domain))
                req.putOption("domain", domain)
            Log.i(TAG, "readBinder: req={}", req)
            ServiceLocator.client().sendRequest(req) { response, errorInfo ->
                onBoardRead(callback, response, errorInfo)
            }
        }
    }

    /**
     * Reports the first item whose sequence equals the wanted one. A null list, no match, or a
     * match that is not a WorkflowTask all produce onSuccess(null).
     */
    private class TodoLookupCallback(private val callback: ResultListener<WorkflowTask>?, val sequence:Long): ResultListener<List<Base>> {
        override fun onSuccess(data: List<Base>?) {
            var todo: Base? = null
            loop@ for (base in data ?: emptyList()) {
                if(sequence == base.sequence){
                    todo = base
                    break@loop
                }
            }
            callback?.onSuccess(todo as? WorkflowTask)
        }

        override fun onError2(errorCode: Int, errorMessage: String?) {
            callback?.onError2(errorCode,errorMessage)
        }

    }

    /**
     * Same first-match scan over transactions; a null list or no match gives onSuccess(null).
     */
    private class TransactionLookupCallback(private val callback: ResultListener<BinderTransaction>?, val sequence:Long): ResultListener<List<BinderTransaction>> {
        override fun onSuccess(data: List<BinderTransaction>?) {
            var transaction: BinderTransaction? = null
            loop@ for (t in data ?: emptyList()) {
                if(sequence == t.sequence){
                    transaction = t
                    break@loop
                }
            }
            callback?.onSuccess(transaction)
        }

        override fun onError2(errorCode: Int, errorMessage: String?) {
            callback?.onError2(errorCode,errorMessage)
        }

    }

    /**
     * Same first-match scan over sign documents, with null when nothing matches.
     */
    private class ESignLookupCallback(private val callback: ResultListener<SignDocument>?, val sequence:Long): ResultListener<List<SignDocument>> {
        override fun onSuccess(data: List<SignDocument>?) {
            var document: SignDocument? = null
            loop@ for (t in data ?: emptyList()) {
                if(sequence == t.sequence){
                    document = t
                    break@loop
                }
            }
            callback?.onSuccess(document)
        }

        override fun onError2(errorCode: Int, errorMessage: String?) {
            callback?.onError2(errorCode,errorMessage)
        }

    }

    /**
     * With a cached board, a new BinderTodoListInteractor is subscribed to it with a null
     * listener, and its loadArchivedTodos result is scanned for the sequence. Without a cached
     * board, the board is read with no domain and the method retries. The retry takes the cached
     * branch, because readBinder reports success only from the cache or after onBoardRead has set
     * accessBinder.
     */
    fun findTodoObject(sequence: Long, callback: ResultListener<WorkflowTask>?) {
        Log.d(TAG, "findTodoObject: sequence=" + sequence)
        //already read the access token
        if (::accessBinder.isInitialized) {
            val todoListInteractor = BinderTodoListInteractor()
            todoListInteractor.subscribeTodos(accessBinder,null)
            todoListInteractor.loadArchivedTodos(TodoLookupCallback(callback, sequence))
        } else {
            //read the access token first
            readBinder(null,object : ResultListener<Board> {

                override fun onSuccess(data: Board?) {
                    findTodoObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    callback?.onError2(errorCode,errorMessage)
                }
            })
        }
    }

    /**
     * Same read-then-retry pattern as findTodoObject; the lookup uses a new FileManager bound to
     * the board with null listeners and scans its retrieveSignatureFiles result.
     */
    fun findESignObject(sequence: Long, callback: ResultListener<SignDocument>?) {
        Log.d(TAG, "findESignObject: ")
        //already read the access token
        if (::accessBinder.isInitialized) {
            val fileMgr = FileManager()
            fileMgr.initWithListeners(accessBinder,null,null)
            fileMgr.retrieveSignatureFiles(ESignLookupCallback(callback, sequence))
        } else {
            //read the access token first
            readBinder(null,object : ResultListener<Board> {

                override fun onSuccess(data: Board?) {
                    findESignObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    callback?.onError2(errorCode,errorMessage)
                }
            })
        }
    }

    /**
     * Same read-then-retry pattern, scanning the retrieveTransactions2 result of a
     * BinderActionsFactory built on the cached board.
     */
    fun findTransactionObject(sequence: Long, callback: ResultListener<BinderTransaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=" + sequence)
        //already read the access token
        if (::accessBinder.isInitialized) {
            val binderInteractor = BinderActionsFactory(accessBinder)
            binderInteractor.retrieveTransactions2(TransactionLookupCallback(callback, sequence))
        } else {
            //read the access token first
            readBinder(null,object : ResultListener<Board> {

                override fun onSuccess(data: Board?) {
                    findTransactionObject(sequence, callback)
                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    callback?.onError2(errorCode,errorMessage)
                }
            })
        }
    }

    /**
     * On SUCCESS, this scans the keys of response.data for access_board_id and caches a Board
     * built from that key's string value. A successful response without that key gives
     * onError2(404, "cannot access the board"). Any other status forwards the response's errorCode
     * and errorDescription.
     */
    private fun onBoardRead(callback: ResultListener<Board>?, response: JsonResponse, errorInfo: String?) {
        if(response.status == JsonResponse.ResponseStatus.SUCCESS){
            if(response.data != null){
                val keys = response.data.keys()
                if(keys != null){
                    keys.forEach {
                        key->
                        if(key == "access_board_id"){
                            accessBinder = Board(response.data.getString(key))
                        }
                    }
                }
            }
            if(::accessBinder.isInitialized) {
                callback?.onSuccess(accessBinder)
            } else {
                callback?.onError2(404, "cannot access the board")
            }
        }else{
            callback?.onError2(response.errorCode,response.errorDescription)
        }
    }

    companion object {
        private const val TAG = "ViewTokenInteractor"
    }
}
