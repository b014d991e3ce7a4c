/*
 * Wraps a transaction that belongs to a UserBoard and answers board-level questions by delegating
 * to that board. getValues turns the JSON list view into a flat array of display strings and
 * caches it. submitStep finds the step's primary action and sends its button id to the store, then
 * reports the outcome to an optional listener. Equality and hashing combine the inherited identity
 * with the board's id.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import com.belrazo.util.Log;
import app.meet3.ResultListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import app.model.BinderTransaction.StepAction;

public final class Transaction extends BinderTransaction {
    /**
     * Keys are matched ignoring case, so "ID" or "Amount_Color" are skipped as well.
     */
    private static final String[] EXCLUDED_KEYS = new String[] { "id", "amount_color"};
    private final String TAG = Transaction.class.getSimpleName();
    private final UserBoard board;
    /**
     * Stays null until a parse succeeds, so a malformed list view is parsed again on each later
     * call.
     */
    private String[] values;

    /**
     * For each object in the array, every value whose key is not excluded is added with toString,
     * in the order keys() yields them. For example, [{"id":1,"title":"Rent","amount":20}] gives
     * "Rent" and "20".
     */
    public String[] getValues() {
        if (values == null) {
            try {
                LinkedList<String> values = new LinkedList<String>();
                JSONArray array = new JSONArray(getListView());
                for (int i = 0, c = array.length(); i < c; ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    Iterator<String> it = obj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        boolean excluded =  false;
                        for (String k: EXCLUDED_KEYS) {
                            if (k.equalsIgnoreCase(key)) {
                                excluded = true;
                                break;
                            }
                        }
                        if (!excluded) {
                            Object value = obj.get(key);
                            values.add(value.toString());
                        }
                    }
                }
                // The cache is assigned only after the whole array has been read, so a failure
                // partway through never leaves partial results cached.
                this.values = values.toArray(new String[0]);
            } catch (Exception e) {
                // In this case the method returns null.
                Log.w(TAG, "Malformed listview, {}", getListView());
            }
        }
        return values;
    }

    /**
     * The first action marked primary supplies the button id. If there is none, or its id is
     * empty, the listener gets error -1 and no request is sent. The listener may be null.
     */
    public void submitStep(Step step, final ResultListener<Void> listener) {
        String btnId = null;
        for (StepAction action: step.getActions()) {
            if (action.isPrimary) {
                btnId = action.id;
                break;
            }
        }
        if (TextUtils.isEmpty(btnId)) {
            Log.w(TAG, "Malformed step, {}" + step);
            if (listener != null) {
                listener.onError2(-1, "Empty button ID");
            }
            return;
        }
        ApiRequest request = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        // A new random request id is made for every submission.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(entityId);
        request.putData("step_id",step.getId());
        request.putData("btn_id", btnId);
        Log.d(TAG, "submit step, req={}", request);
        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
                Log.d(TAG, "submit step, resp={}", response);
                // A success status maps to onSuccess(null). Any other status passes the response's
                // error code and description to onError2.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (listener != null ) {
                        listener.onSuccess(null);
                    }
                } else if (listener != null) {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private Transaction(String boardId, String transactionId, UserBoard board) {
        super(boardId, transactionId);
        this.board = board;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only exact Transaction instances can be equal. The inherited fields and the board id
        // must also match.
        if (o == null || Transaction.class != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Transaction that = (Transaction) o;

        return board.getBoardId().equals(that.board.getBoardId());
    }

    static Transaction create(UserBoard board, String transactionId) {
        // The board's inner id is passed to the superclass, while getDisplayId and equality use
        // getBoardId.
        String boardId = board.getInnerBoardId();
        return new Transaction(boardId, transactionId, board);
    }

    @Override
    public final String getDisplayId() {
        return board.getBoardId();
    }

    @Override
    public int getPermissionLevel() {
        // This is a fixed value and does not depend on the board.
        return 300;
    }

    public int getBoardUnreadCount() {
        return board.getFeedUnreadCount();
    }

    public UserBoard getBoard() {
        return board;
    }

    public boolean isAccessedBeforeCreated() {
        // This is also true when the access time equals the creation time.
        return board.getAccessedTime() <= getCreatedTime();
    }

    @Override
    public int hashCode() {
        // The hash uses the same parts that equals compares, so equal transactions hash alike.
        return Objects.hash(super.hashCode(), board.getBoardId());
    }
}
