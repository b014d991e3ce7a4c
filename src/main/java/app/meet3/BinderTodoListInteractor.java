package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.model.Base;
import app.model.Board;
import app.model.BinderEntity;
import app.model.MeetRoom;
import app.model.WorkflowTask;
import session.ServiceLocator;
import todo.TodoFactory;
import util.StringUtils;

public class BinderTodoListInteractor implements TodoInteractor {
    /**
     * The target binder and the event receiver are both set only by subscribeTodos. cleanup nulls
     * the listener, so later deltas are dropped.
     */
    private Board binder;
    private TodoListener listener;

    private BinderSdkApi connection;
    /**
     * Holds the id of the live subscription, or null or empty when there is none.
     * unsubscribeTodoList uses it to leave the subscription and then clears it.
     */
    private String subscriptionId;

    private Map<String, Base> todoCache = new HashMap<>();

    public BinderTodoListInteractor() {
        this.connection = ServiceLocator.getBinderSdkApi();
    }

    @Override
    public void loadTodos(final ResultCallback<List<Base>> callback) {
        // Drops any earlier subscription first, so calling loadTodos twice leaves only the newer
        // one.
        unsubscribeTodoList();

        // Subscription
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        // The random id is both the subscription key passed to loadBinder and the request id. It
        // ties pushed replies to this listener and lets unsubscribeTodoList leave the subscription
        // later.
        subscriptionId = UUID.randomUUID().toString();
        BinderSdkApi.ProgressListener listener = new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse rsp, String rspId) {
                handleTodoListResponse(rsp, callback);
            }

            @Override
            public void onError(JsonResponse rsp, String eid) {
                handleTodoListUpdate(rsp);
            }
        };
        connection.loadBinder(subscriptionId, listener);

        request.setRequestId(subscriptionId);
        request.setObjectId(binder.getBinderId());
        request.setSubscribe(true);
        request.putData("property", "todos");

        Log.i("BinderTodoListInteractor", "subscribe(), req={}", request);
        connection.cancelRequest(request);
    }


    @Override
    public void loadArchivedTodos(final ResultCallback<List<Base>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("property", "todos");

        Log.i("BinderTodoListInteractor", "retrieveAllTodoList(), req={}", request);
        connection.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse rsp, String eid) {
                handleTodoListResponse(rsp, callback);
            }
        });
    }

    @Override
    public void createTodoFull(final String name, String note, List<String> mentionedUserIds,
                               int editableEditorType, int completableEditorType, final boolean silent, final ResultCallback<WorkflowTask> callback) {
        // A null or empty name throws before anything is sent.
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }

        ApiRequest request = new ApiRequest("CREATE_TODO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("name", name);

        // Optional fields are left out of the request when absent: an empty note, a null or empty
        // mention list, and -1 for either editor type.
        if (!TextUtils.isEmpty(note)) {
            request.putData("note", note);
        }

        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            request.putData("mentioned_user_ids", mentionedUserIds);
        }

        if (editableEditorType != -1) {
            request.putData("editable_editor_type", editableEditorType);
        }

        if (completableEditorType != -1) {
            request.putData("completable_editor_type", completableEditorType);
        }

        Log.i("BinderTodoListInteractor", "createTodo(), req={}", request);
        JsonResponse rsp = connection.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse rsp, String eid) {
                if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (!silent) {
                        handleTodoResponse(rsp, callback);
                    }
                } else if (callback != null) {
                    callback.onError2(rsp.getErrorCode(), rsp.getErrorDescription());
                }
            }
        });

        // In silent mode, success is reported at once from the pending reply that sendRequest
        // returns, and a later failure still reaches the callback through the listener above. If
        // that reply is not pending, a silent success is never reported.
        if (rsp.isPending() && silent) {
            handleTodoResponse(rsp, callback);
        }
    }

    @Override
    public void subscribeTodos(Board binder, TodoListener listener) {
        // For MeetRoom binders only a warning is logged; the binder is still stored and used.
        if (binder instanceof MeetRoom) {
            Log.w("BinderTodoListInteractor", "init: inner binder not support offline!");
        }
        this.binder = binder;
        this.listener = listener;
    }

    public void retrieveOpenedTodoList2(final ResultCallback<List<Base>> callback) {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getBinderId());
        request.putData("property", "todos");
        request.addFilter("is_open");

        Log.i("BinderTodoListInteractor", "retrieveOpenedTodoList(), req={}", request);
        connection.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse rsp, String eid) {
                handleTodoListResponse(rsp, callback);
            }
        });
    }

    @Override
    public void cleanup() {
        // Leaves the subscription and nulls the listener, so any delta arriving afterwards is
        // parsed but reaches no one.
        unsubscribeTodoList();
        listener = null;
    }

    @Override
    @Deprecated
    public void createTodo3(String name, String note, List<String> mentionedUserIds, int editableEditorType, int completableEditorType, ResultCallback<WorkflowTask> callback) {
        // Forwards with silent set to true, so success comes from the pending reply rather than
        // from the server's final answer.
        this.createTodoFull(name, note, mentionedUserIds, editableEditorType, completableEditorType, true, callback);
    }

    private void handleTodoResponse(JsonResponse rsp, ResultCallback<WorkflowTask> callback) {
        JsonData data = rsp.getData();
        BinderEntity entity = null;
        if (data != null) {
            String id = data.getString("todo_id");
            entity = new WorkflowTask();
            entity.setId(id);
            entity.setBinderId(binder.getBinderId());
        }

        if (callback != null) {
            ((ResultCallback) callback).onSuccess(entity);
        }
    }

    /**
     * On success, maps each id in the data string array to its cached entity, or creates one,
     * keeping the server's order. A reply with no id array gives an empty list, not an error. On
     * failure, only the error code and description reach the callback.
     */
    private void handleTodoListResponse(JsonResponse rsp, ResultCallback<List<Base>> callback) {
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List entityList = new ArrayList<>();

            String[] ids = rsp.getStringArray("data");
            if (ids != null) {
                for (String id : ids) {
                    Base taskEntity = todoCache.get(id);
                    if (taskEntity == null) {
                        String todo_type = connection.getStringValue(binder.getBinderId(), id, "todo_type");
                        taskEntity = TodoFactory.create(todo_type);
                        taskEntity.setId(id);
                        taskEntity.setBinderId(binder.getBinderId());
                        ((Map) todoCache).put(id, taskEntity);
                    }
                    entityList.add(taskEntity);
                }
            }

            if (callback != null) {
                callback.onSuccess(entityList);
            }
        } else {
            if (callback != null) {
                callback.onError2(rsp.getErrorCode(), rsp.getErrorDescription());
            }
        }
    }

    private void handleTodoListUpdate(JsonResponse rsp) {
        if (rsp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = rsp.getData();

            List<Base> added = null;
            List<Base> updated = null;
            List<Base> deleted = null;

            if (data != null) {
                List<JsonData> jsonDataList = data.getObjectList("todos");
                if (jsonDataList != null) {
                    for (JsonData jsonData : jsonDataList) {
                        String todoId = jsonData.getString("id");
                        // The type is looked up for every entry, though only an ADD for an
                        // uncached id uses it.
                        String type = connection.getStringValue(binder.getBinderId(), todoId, "todo_type");
                        String op = jsonData.getString("operation");
                        if ("ADD".equals(op)) {
                            Base taskEntity = todoCache.get(todoId);
                            if (taskEntity == null) {
                                taskEntity = TodoFactory.create(type);
                                taskEntity.setId(todoId);
                                taskEntity.setBinderId(binder.getBinderId());
                                ((Map) todoCache).put(todoId, taskEntity);
                            }

                            if (added == null) {
                                added = new ArrayList<>();
                            }
                            added.add(taskEntity);
                        } else if ("UPDATE".equals(op)) {
                            Base taskEntity = todoCache.get(todoId);
                            if (taskEntity != null) {
                                if (updated == null) {
                                    updated = new ArrayList<>();
                                }
                                updated.add(taskEntity);
                            }
                        } else if ("DELETE".equals(op)) {
                            Base taskEntity = todoCache.remove(todoId);
                            if (taskEntity != null) {
                                if (deleted == null) {
                                    deleted = new ArrayList<>();
                                }
                                deleted.add(taskEntity);
                            }
                        }
                    }
                }
            }

            if (listener != null) {
                if (added != null && !added.isEmpty()) {
                    listener.onTodosLoaded(added);
                }

                if (updated != null && !updated.isEmpty()) {
                    listener.onTodosChanged(updated);
                }

                if (deleted != null && !deleted.isEmpty()) {
                    listener.onTodosAdded(deleted);
                }
            }
        }
    }

    private void unsubscribeTodoList() {
        // Repeated calls, or calls made before any subscription, do nothing. Clearing the id keeps
        // leaveBinder to one call per subscription.
        if (!StringUtils.isEmpty(subscriptionId)) {
            connection.leaveBinder(subscriptionId);
            subscriptionId = null;
        }
    }
}
