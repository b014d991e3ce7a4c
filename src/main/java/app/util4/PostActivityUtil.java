/*
 * Builds activity-log events for binder files, transactions, e-sign requests, to-dos and user
 * sessions, and sends them. Structured details are turned into JSON with Gson. Every event goes
 * through logEvent or logEventDetailed, which posts through a new UserActivityInteractorImpl per
 * call. The file events first fetch the binder asynchronously to add its title. They post from
 * both the success and the error callback, so the event is still sent when the fetch fails, only
 * without a title. Nothing is returned to callers.
 */
package app.util4;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import app.model.BinderItem;
import app.model.Board;
import app.model.SignDocument;
import app.model.Page;
import app.model.Resource;
import app.model.SignatureRequest;
import app.model.UserBinder;
import app.model.WorkflowTask;
import app.meet3.AccountOperation;
import app.meet3.ResultListener;
import app.meet3.UserActivityInteractorImpl;
import session.ServiceLocator;

import app.activitylog.ClipRecordedLog;
import app.activitylog.ESignRequestLog;
import app.activitylog.FileDownloadedLog;
import app.activitylog.FileScannedLog;
import app.activitylog.FenvaRiaLog;
import app.activitylog.ToDoLog;
import app.activitylog.TransactionActionLog;

public class PostActivityUtil {

    /**
     * The user agent comes from ServiceLocator, and userId is null when called through logEvent. A
     * separate interactor is made for each event and cancelled in both callbacks, so it is
     * released whichever way the call ends. Errors are only logged, with no retry.
     */
    public static void logEventDetailed(String userId, String category, String action,
                                        String objectId, String detail){
        Log.i("PostActivityUtil", "detail=" + detail);

        String userAgent = ServiceLocator.getUserAgent();
        final AccountOperation account = new UserActivityInteractorImpl();

        account.addAccountWithCredentials(userId, category, action, userAgent, objectId,
            detail, new ResultListener<Void>(){

                @Override
                public void onSuccess(Void result) {
                    account.cancel();
                }

                @Override
                public void onError2(int errCode, String errMsg) {
                    Log.e("PostActivityUtil","postActivityLog errorCode = {}, message = {}",errCode, errMsg);
                    account.cancel();
                }
            });
    }

    public static void logClipRecorded(final BinderItem ho, final String source) {
        if (ho == null || ho.getOriginalResource() == null) {
            return;
        }

        // The log record is filled before the fetch; the callback only adds the binder title, if
        // one comes back.
        final ClipRecordedLog bindLog = new ClipRecordedLog();
        bindLog.setName(ho.getName());
        bindLog.setUrl(ho.getOriginalResource() == null ? "" : ho.getOriginalResource().getUrl());
        bindLog.setBinderId(ho.getBoardId());
        bindLog.setSequence(ho.getOriginalResource() == null ? 0 : ho.getOriginalResource().getSequence());
        bindLog.setSource(source);

        // Both callbacks post the same event; the error path only lacks the title.
        BoardMeetUtil.fetchBinder(ho.getBoardId(), new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    bindLog.setTitle(BoardMeetUtil.buildMeetTitle(userBinder));
                }

                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, ClipRecordedLog.class);

                PostActivityUtil.logEvent("FILE_ACTIONS", "CLIP_RECORDED", ho.getBoardId(),
                    detail);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, ClipRecordedLog.class);
                PostActivityUtil.logEvent("FILE_ACTIONS", "CLIP_RECORDED", ho.getBoardId(),
                    detail);
            }
        });
    }

    /**
     * Assignee names are joined with commas in step order, so steps for two people give "A,B".
     * Every step must have a non-null assignee. The event is keyed by the transaction's display
     * id.
     */
    public static void logFenvaRiaBooked(BinderTransaction trx) {
        if (trx == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<BinderTransaction.Step> steps = trx.fetchSteps();
        if (steps != null && !steps.isEmpty()) {
            for (BinderTransaction.Step step : steps) {
                names.add(step.getAssignee().getName());
            }
        }
        String assignee = StringUtils.join(names, ",");

        FenvaRiaLog meetReqLog = new FenvaRiaLog();
        meetReqLog.setTitle(trx.getTitle());
        meetReqLog.setSubTitle(trx.getSubTitle());
        meetReqLog.setDisplayId(trx.getDisplayId());
        meetReqLog.setSequence(trx.getSequence());
        meetReqLog.setAssignees(assignee);

        Gson gson = new Gson();
        String detail = gson.toJson(meetReqLog);

        PostActivityUtil.logEvent("TRANSACTIONS", "MEET_REQUEST_BOOKED", trx.getDisplayId(),
            detail);
    }

    /**
     * Joins assignees the same way as logFenvaRiaBooked, but the detail holds only title, subtitle
     * and actors.
     */
    public static void logTransactionActed(BinderTransaction trx) {
        if (trx == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<BinderTransaction.Step> steps = trx.fetchSteps();
        if (steps != null && !steps.isEmpty()) {
            for (BinderTransaction.Step step : steps) {
                names.add(step.getAssignee().getName());
            }
        }
        String assignee = StringUtils.join(names, ",");

        TransactionActionLog log = new TransactionActionLog();
        log.setTitle(trx.getTitle());
        log.setSubTitle(trx.getSubTitle());
        log.setActors(assignee);

        Gson gson = new Gson();
        String detail = gson.toJson(log);
        PostActivityUtil.logEvent("TRANSACTIONS", "ACTED_ON_TRANSACTION", trx.getDisplayId(),
            detail);
    }

    /**
     * Same flow as logClipRecorded, with the FILE_SCANNED action.
     */
    public static void logFileScanned(final BinderItem ho, final String source) {
        if (ho == null || ho.getOriginalResource() == null) {
            return;
        }

        final FileScannedLog bindLog = new FileScannedLog();
        bindLog.setName(ho.getName());
        bindLog.setUrl(ho.getOriginalResource() == null ? "" : ho.getOriginalResource().getUrl());
        bindLog.setBinderId(ho.getBoardId());
        bindLog.setSequence(ho.getOriginalResource() == null ? 0 : ho.getOriginalResource().getSequence());
        bindLog.setSource(source);

        BoardMeetUtil.fetchBinder(ho.getBoardId(), new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    bindLog.setTitle(BoardMeetUtil.buildMeetTitle(userBinder));
                }

                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, FileScannedLog.class);

                PostActivityUtil.logEvent("FILE_ACTIONS", "FILE_SCANNED", ho.getBoardId(), detail);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, FileScannedLog.class);
                PostActivityUtil.logEvent("FILE_ACTIONS", "FILE_SCANNED", ho.getBoardId(), detail);
            }
        });
    }

    /**
     * Runs synchronously with no binder fetch; the caller supplies binderId, which is also used as
     * the event's object id.
     */
    public static void logESignRequestCreated(SignDocument ho, String binderId) {
        if (ho == null) {
            return;
        }

        final ESignRequestLog bindLog = new ESignRequestLog();

        bindLog.setName(ho.getName());
        bindLog.setSequence(ho.getSequence());
        bindLog.setBinderId(binderId);

        List<SignatureRequest> signees = ho.getSignees();
        if (signees != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < signees.size(); i++) {
                SignatureRequest request = signees.get(i);
                sb.append(request.getActor().getName());
                // A comma goes between names but not after the last one, so three signees give
                // "A,B,C". A null signee list leaves signers unset.
                if (i != signees.size() - 1) {
                    sb.append(",");
                }
            }
            bindLog.setSigners(sb.toString());
        }

        Gson gson = new Gson();
        String detail = gson.toJson(bindLog);
        PostActivityUtil.logEvent("E_SIGNATURE", "ESIGN_REQUEST_CREATED", binderId, detail);
    }

    /**
     * The detail is the bare task name, not JSON. Both arguments must be non-null.
     */
    public static void logToDoCreated(Board ho, WorkflowTask workflowTask) {
        Log.d("PostActivityUtil", "postCreateTodoActivityLog: ");
        String detail = workflowTask.getName();
        PostActivityUtil.logEvent("TO_DOS", "TO_DO_CREATED", ho.getBoardId(), detail);
    }

    /**
     * Unlike the clip and scan events, this does not stop when the item has no original resource;
     * content type and resource sequence are then empty strings.
     */
    public static void logFileDownloaded(BinderItem ho) {
        if (ho == null) {
            return;
        }

        Resource res = ho.getOriginalResource();
        String contentType = (res != null ? res.getContentType() : "");
        String binderId = ho.getBoardId();
        final FileDownloadedLog bindLog = new FileDownloadedLog();
        List<Page> pages = ho.getPages();
        if (pages != null && !pages.isEmpty()) {
            Page page = pages.get(0);
            bindLog.setPageType(page.getPageTypeString());
            // When the item has no binder id, the first page's binder id is used. Both the fetch
            // and the posted object id (read back from bindLog) use this resolved id.
            if (TextUtils.isEmpty(binderId)) {
                binderId = page.getBinderId();
            }
        }
        bindLog.setName(ho.getName());
        bindLog.setResourceSequence(res != null ? String.valueOf(res.getSequence()) : "");
        bindLog.setBinderId(binderId);
        bindLog.setSequence(ho.getSequence());
        bindLog.setContentType(contentType);
        // Only SignDocument items count as server files.
        bindLog.setServerFile(ho instanceof SignDocument);

        BoardMeetUtil.fetchBinder(binderId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userBinder != null) {
                    bindLog.setTitle(BoardMeetUtil.buildMeetTitle(userBinder));
                }

                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, FileDownloadedLog.class);
                PostActivityUtil.logEvent("FILE_ACTIONS", "FILE_DOWNLOADED", bindLog.getBinderId(),
                    detail);
            }

            @Override
            public void onError2(int errCode, String errMsg) {
                Gson gson = new Gson();
                String detail = gson.toJson(bindLog, FileDownloadedLog.class);
                PostActivityUtil.logEvent("FILE_ACTIONS", "FILE_DOWNLOADED", bindLog.getBinderId(),
                    detail);
            }
        });
    }

    /**
     * Both titles come from BoardMeetUtil.buildMeetTitle, and the event is keyed by the
     * destination binder. It differs from logToDoForwarded only in the action name. All arguments
     * must be non-null.
     */
    public static void logToDoCopied(UserBinder fromBinder, UserBinder toBinder,
                                     WorkflowTask workflowTask) {
        ToDoLog eventLog = new ToDoLog();
        eventLog.setFromTitle(BoardMeetUtil.buildMeetTitle(fromBinder));
        eventLog.setToTitle(BoardMeetUtil.buildMeetTitle(toBinder));
        eventLog.setTaskTitle(workflowTask.getName());
        Gson gson = new Gson();
        PostActivityUtil.logEvent("TO_DOS", "TO_DO_COPIED", toBinder.getBoardId(),
            gson.toJson(eventLog));
    }

    public static void logToDoForwarded(UserBinder fromBinder, UserBinder toBinder,
                                        WorkflowTask workflowTask) {
        ToDoLog eventLog = new ToDoLog();
        eventLog.setFromTitle(BoardMeetUtil.buildMeetTitle(fromBinder));
        eventLog.setToTitle(BoardMeetUtil.buildMeetTitle(toBinder));
        eventLog.setTaskTitle(workflowTask.getName());
        Gson gson = new Gson();
        PostActivityUtil.logEvent("TO_DOS", "TO_DO_FORWARDED", toBinder.getBoardId(),
            gson.toJson(eventLog));
    }

    public static void logEvent(String category, String action, String objectId, String detail) {
        logEventDetailed(null,category,action,objectId,detail);
    }

    /**
     * Sends no user id, an empty object id and an empty detail.
     */
    public static void logSessionExpired() {
        logEvent("USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }

    /**
     * Same event as logSessionExpired, but attributed to the given user.
     */
    public static void logSessionExpiredFor(String userId) {
        logEventDetailed(userId, "USER_SESSIONS", "USER_SESSION_EXPIRED", "", "");
    }
}
