/*
 * Mirrors thirty-three R.string ids under the same names. Code turns one into text with
 * Context.getString or Resources.getString, which picks the translation for the device's current
 * locale.
 */
package res;

import com.talmelor.pestdaily.R;

/** String resources of the app, under the names the code reads. */
public final class Strings {
    /**
     * Each constant is an int id, not text: String.valueOf on it yields the number. Methods with
     * an int overload, such as TextView.setText(int), resolve it themselves, and getString(id,
     * args) fills any format placeholders the string holds.
     */
    public static final int addDescription = R.string.addDescription;
    public static final int addDescriptionInFlow = R.string.addDescriptionInFlow;
    public static final int cancel = R.string.cancel;
    public static final int confirm = R.string.confirm;
    public static final int confirm_message = R.string.confirm_message;
    public static final int confirm_title = R.string.confirm_title;
    public static final int conversation_closed = R.string.conversation_closed;
    public static final int conversation_ended = R.string.conversation_ended;
    public static final int conversation_inactive = R.string.conversation_inactive;
    public static final int copyTo = R.string.copyTo;
    public static final int createAction = R.string.createAction;
    public static final int delete = R.string.delete;
    public static final int done = R.string.done;
    public static final int download = R.string.download;
    public static final int editDescription = R.string.editDescription;
    public static final int editDescriptionInFlow = R.string.editDescriptionInFlow;
    public static final int editPage = R.string.editPage;
    public static final int editWhiteboard = R.string.editWhiteboard;
    public static final int home = R.string.home;
    public static final int jumpToConversation = R.string.jumpToConversation;
    public static final int mobile = R.string.mobile;
    public static final int other = R.string.other;
    public static final int pageInfo = R.string.pageInfo;
    public static final int pending_approval = R.string.pending_approval;
    public static final int pending_approval_owner = R.string.pending_approval_owner;
    public static final int record = R.string.record;
    public static final int requestReview = R.string.requestReview;
    public static final int rotatePage = R.string.rotatePage;
    public static final int screenshot = R.string.screenshot;
    public static final int share = R.string.share;
    public static final int signDocument = R.string.signDocument;
    public static final int work = R.string.work;
    public static final int work_phone = R.string.work_phone;
}
