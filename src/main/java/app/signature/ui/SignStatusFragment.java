/*
 * Lists a signature document's signees with each one's status, name and avatar, and lets a
 * permitted user reassign a signee. onCreate reads the document, preview settings and binder id
 * from the arguments and gives the binder to a new SignStatusPresenterImpl. onViewCreated builds
 * the adapter and then attaches the view, which makes the presenter call refreshSignees. A
 * reassignment runs through showMenu, startSigning, the invite launcher, onSignResult,
 * SignCallback and SubmitCallback, and SignState carries the binder, signee, assignee and step
 * item between them. In mock mode, rows are matched to real signees by sequence number.
 */
package app.signature.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.common.ListItemAdapter;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.result.contract.ContactPickerContract;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.BinderActionUtil;

import app.util6.CollectionUtils;

import app.model.BinderEntity;
import app.model.Board;
import app.model.SignDocument;
import app.model.GroupMembership;
import app.model.SignatureRequest;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.Workflow;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.ui.base.PresenterDialogFragment;

import app.sync.SessionManager;

import app.meetings.model.BusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignStatusFragment extends PresenterDialogFragment<SignStatusPresenter> implements SignStatusView {
    /**
     * Read from the arguments in onCreate. When true, the step item id comes from a separate
     * argument and resolveSignee swaps each displayed row for the real signee with the same
     * sequence.
     */
    public boolean mockMode = false;

    /**
     * Shared with SignCallback and SubmitCallback. onCreate sets binderId and stepItemId once,
     * startSigning fills selectedSignee and assignee, and SubmitCallback clears those two after a
     * successful reassignment.
     */
    public static final class SignState {
        public String binderId;
        public SignatureRequest selectedSignee;
        public GroupMembership assignee;
        public String stepItemId;
    }

    SignState state = new SignState();

    private SignerAdapter adapter;
    private SignDocument signatureFile;
    private String fileName;
    /**
     * Keys are signee sequence numbers. Values are the assignee strings that bindAssigneeName
     * searches for role keys.
     */
    private SparseArray<String> mSigneeMapping;
    /**
     * Real signees from the arguments, used only to resolve mock rows. Null when none were
     * supplied.
     */
    private List<SignatureRequest> signees;

    /**
     * Role key to display label, read only when previewType is 100.
     */
    private Map<String, String> showFirstRole;
    /**
     * Role key to assigned user, read only when previewType is 101.
     */
    private Map<String, UserObjectVO> assignedRoles;
    /**
     * 100, 101 and 102 each select a naming branch in bindAssigneeName, and any other value falls
     * through to the signee's own actor. Defaults to 102 when the argument is missing.
     */
    private int previewType;

    /**
     * Created in a field initializer so registration happens before the fragment starts, as
     * registerForActivityResult requires. Results are routed to onSignResult.
     */
    private final ActivityResultLauncher<Intent> signLauncher =
            registerForActivityResult(new ContactPickerContract(), this::onSignResult);

    /**
     * Shows the reassign menu only for signees with status 1 or 2 in an editable chat. The creator
     * and the signee's actor must also pass BinderActionUtil.canReassignAction. Without a binder
     * id, or with the feature off outside a user-type board, the answer is false.
     */
    private boolean canSign(SignatureRequest signee) {
        if (getArguments() == null) {
            return false;
        }

        if (TextUtils.isEmpty(state.binderId)) {
            return false;
        }

        // A fresh Board is built from the id. The feature check only blocks boards that are not
        // user-type.
        Board binder = new Board(state.binderId);
        if (!SessionManager.getInstance().getMessageManager().isFeatureEnabled() && !binder.isUserType()) {
            return false;
        }

        int status = signee.getStatus();
        if (status == 2 || status == 1) {
            GroupMembership host = binder.getOwner();
            // The actor check runs against the real signee, so in mock mode it concerns the actual
            // user rather than the displayed row.
            SignatureRequest originalSignee = resolveSignee(signee);
            UserProfile rejectedUser = originalSignee.getActor();
            // This dereferences signatureFile, which onCreate sets whenever arguments exist. The
            // getArguments check above covers that.
            boolean allowCancel = BinderActionUtil.canReassignAction(host, signatureFile.getCreator(), rejectedUser, true);
            if (allowCancel) {
                return BoardMeetUtil.isEditableChat(binder);
            }
        }
        return false;
    }

    // In mock mode, maps a displayed signee to the real signee with the same sequence
    private SignatureRequest resolveSignee(SignatureRequest signee) {
        if (mockMode) {
            // With no real signees, or none with a matching sequence, the displayed signee is
            // returned unchanged. Example: a mock row with sequence 2 resolves to the first real
            // signee whose sequence is 2.
            if (CollectionUtils.isEmpty(signees)) {
                return signee;
            }
            for (SignatureRequest originalSignee : signees) {
                if (originalSignee.getSequence() == signee.getSequence()) {
                    return originalSignee;
                }
            }
        }
        return signee;
    }

    /**
     * Results that arrive with no signee selected are dropped, for example after SubmitCallback
     * cleared the state. Otherwise BinderActionUtil.handleInviteResult receives the result, the
     * binder id and a new SignCallback.
     */
    private void onSignResult(ActivityResult result) {
        if (state.selectedSignee == null) {
            return;
        }

        BinderActionUtil.handleInviteResult(result, state.binderId, new SignCallback(this));
    }

    /**
     * Stores the real signee, then finds the board member behind its actor so the picker and the
     * later submit know the current assignee. An actor that is already a GroupMembership is used
     * directly. Any other actor is matched by user id, first in getMembers and then in
     * getAllMembers. A null actor, or one found in neither list, leaves assignee null. The picker
     * is launched in every case, and its last argument is true for boards that are not user-type.
     */
    final void startSigning(SignatureRequest selectedSignee) {
        state.selectedSignee = resolveSignee(selectedSignee);

        // search for signee in board
        UserProfile signee = state.selectedSignee.getActor();
        if (signee == null) {
            state.assignee = null;
        } else {
            if (!(signee instanceof GroupMembership)) {
                state.assignee = null;
                Board binder = new Board(state.binderId);
                List<GroupMembership> members = binder.getMembers();
                // The first member with an equal user id wins, and later duplicates are ignored.
                for (GroupMembership member : members) {
                    if (member.getUserId().equals(signee.getUserId())) {
                        state.assignee = member;
                        break;
                    }
                }
                // Falls back to allMembers when the signee is not among the current members. If it
                // is in neither list, assignee stays null.
                if (state.assignee == null) {
                    // check group membership on allMembers
                    List<GroupMembership> allMembers = binder.getAllMembers();
                    for (GroupMembership member : allMembers) {
                        if (member.getUserId().equals(signee.getUserId())) {
                            state.assignee = member;
                            break;
                        }
                    }
                }
            } else {
                state.assignee = (GroupMembership) signee;
            }
        }

        Board binder = new Board(state.binderId);
        signLauncher.launch(BinderActionUtil.createBinderInviteIntent(requireActivity(), state.binderId, state.assignee, !binder.isUserType()));
    }

    @Override
    public void refreshSignees() {
        adapter.clear();
        adapter.addAll(signatureFile.getSigneesWithDueDate());
        setListAdapter(adapter);
    }

    @Override
    public void showConfirmDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        builder.setMessage(getString(StringRes.file_deleted_message, fileName))
                .setPositiveButton(StringRes.ok, (dialog, which) -> onConfirmClick(dialog, which))
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        BinderFileVO binderFile = null;
        // The presenter must exist before the setBinder and bindModel calls below.
        presenter = new SignStatusPresenterImpl();
        EventBus.getDefault().register(this);

        if (getArguments() != null) {
            binderFile = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFile.toSignatureFile();
            fileName = signatureFile.getName();
            mSigneeMapping = Parcels.unwrap(getArguments().getParcelable("workflow_esign_signees"));
            previewType = getArguments().getInt("workflow_preview_type", 102);
            assignedRoles = Parcels.unwrap(getArguments().getParcelable("workflow_assigned_roles"));
            showFirstRole = Parcels.unwrap(getArguments().getParcelable("workflow_role_labels"));

            mockMode = getArguments().getBoolean("workflow_step_object_mock");
            // Mock steps take their item id from a separate argument, while real ones use the
            // document's own id. Either way the id becomes stepItemId, which the submit call
            // sends.
            if (mockMode) {
                state.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
            } else {
                state.stepItemId = signatureFile.getId();
            }

            List<BinderSigneeVO> realSignees = Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));

            if (realSignees != null && !realSignees.isEmpty()) {
                Log.d("SignStatusFragment", "onCreate: init with real signees");
                signees = new ArrayList<>(realSignees.size());
                for (BinderSigneeVO signeeVO : realSignees) {
                    BinderEntity signee = signeeVO.toBinderSignee();
                    ((List) signees).add(signee);
                    // Only the first non-empty binder id among the real signees is kept.
                    if (TextUtils.isEmpty(state.binderId)) {
                        state.binderId = signee.getBinderId();
                    }
                }
            }
        }

        // These lookups are skipped when there are no arguments, like the block above.
        UserBinderVO userBinderVO = getArguments() != null ? Parcels.unwrap(getArguments().getParcelable("UserBinderVO")) : null;
        if (userBinderVO != null) {
            UserBinder binder = userBinderVO.toUserBinder();
            Board boardImpl = new Board();
            String boardId = binder.getBoardId();
            boardImpl.setBinderId(boardId);
            presenter.setBinder(boardImpl);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = boardImpl.getBinderId();
            }
        }
        String binderId = getArguments() != null ? getArguments().getString("key_binder_id", "") : "";
        if (!TextUtils.isEmpty(binderId)) {
            Board boardImpl = new Board();
            boardImpl.setBinderId(binderId);
            presenter.setBinder(boardImpl);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binderId;
            }
        }

        // bindModel creates the ApiClient that attachView uses when a board id is set, so it has
        // to run here, before onViewCreated.
        if (binderFile != null) {
            presenter.bindModel(binderFile);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops bus events from reaching a destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the whole host activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Event type 221 reloads signees only when real signees were supplied. It also rebinds the
        // list to a fresh SignDocument for the step item.
        if (event.getType() == 221) {
            // Without real signees this event is ignored.
            if (signees != null && signees.size() > 0) {
                SignDocument file = new SignDocument();
                file.setObjectId(state.stepItemId);

                file.setBinderId(state.binderId);

                signees = file.getSignees();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The blank title is set before the first toolbar child is inspected. If that
                // child is a TextView it gets middle ellipsizing, and then the document name
                // replaces the blank title.
                actionBar.setTitle(" ");
                View child = toolbar.getChildAt(0);
                if (child instanceof TextView) {
                    ((TextView)child).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                actionBar.setTitle(signatureFile.getName());
            }

        }

        adapter = new SignerAdapter(getContext());
        presenter.attachView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the inherited contentView field, which SubmitCallback uses as the anchor for
        // its snackbar.
        contentView = inflater.inflate(LayoutRes.fragment_sign_status, container, false);
        return contentView;
    }

    /**
     * Returns the status of the last workflow on the presenter's board. Returns 0 when there is no
     * presenter, board or workflow. bindSignee compares the result with 30.
     */
    protected int getBinderRole() {
        if (presenter == null || presenter.getBinder() == null) {
            return 0;
        }
        Workflow wkf = presenter.getBinder().getLastWorkflow();
        if (wkf != null) {
            return wkf.getStatus();
        }
        return 0;
    }

    private void showAlert() {
        UiUtils.finishActivity(getActivity());
    }

    /**
     * Button handler for the deletion dialog. It ignores its arguments and closes the activity.
     */
    private void onConfirmClick(DialogInterface dialog, int which) {
        showAlert();
    }

    /**
     * Binds SignatureRequest rows. newView inflates each row and caches its children in a
     * ViewHolder stored as the view's tag, and bindView reads that holder back to fill the row.
     */
    private class SignerAdapter extends ListItemAdapter<SignatureRequest> {

        public SignerAdapter(Context context) {
            super(context);
        }

        /**
         * Rows are reused, so the time, comment and divider views are reset first. The status text
         * is then set from the signee status, and the menu appears only where canSign allows it.
         */
        private void bindSignee(ViewHolder holder, SignatureRequest signee) {

            bindAssigneeName(signee, holder);

            holder.timeText.setVisibility(View.GONE);
            holder.commentText.setVisibility(View.GONE);
            holder.bottomDivider.setVisibility(View.INVISIBLE);

            // When the workflow status is 30 and the file is not rejected, every row reads
            // fulfilled and the menu button is hidden.
            if (getBinderRole() != 30 || signatureFile.isRejected()) {
                // Status values outside 0 to 5 match no case and leave the status text from this
                // row's previous binding.
                int status = signee.getStatus();
                switch (status) {
                    case 0:
                        holder.statusText.setText(StringRes.sign_status_waiting);
                        break;
                    case 1:
                        // With role 30, status 1 only gets here when the file is rejected. In that
                        // case the row shows fulfilled instead of assigned.
                        if (getBinderRole() == 30) {
                            holder.statusText.setText(StringRes.sign_status_fulfilled);
                        } else {
                            holder.statusText.setText(StringRes.sign_status_assigned);
                        }
                        break;
                    case 2:
                        if (signee.getActor().isHost()) {
                            holder.statusText.setText(StringRes.sign_status_completed_by_host);
                        } else {
                            holder.statusText.setText(StringRes.sign_status_completed);
                        }
                        break;
                    case 3:
                        holder.statusText.setText(StringRes.sign_status_rejected);

                        holder.timeText.setVisibility(View.VISIBLE);
                        holder.commentText.setVisibility(View.VISIBLE);

                        Context context = holder.statusText.getContext();
                        // A rejected row shows the rejected_at label, two spaces and the
                        // formatSmartDate text for the signee's update time.
                        String timeText = context.getString(StringRes.rejected_at) + "  " + AndroidUtils.formatSmartDate(holder.timeText.getContext(), signee.getUpdatedTime());
                        holder.timeText.setText(timeText);

                        String msgText = signee.getMessage();
                        if (!TextUtils.isEmpty(msgText)) {
                            // Wraps the message in double quotes. The comment view is hidden when
                            // the message is empty.
                            holder.commentText.setText(String.format("\"%s\"", msgText));
                        } else {
                            holder.commentText.setVisibility(View.GONE);
                        }

                        break;
                    case 4:
                        holder.statusText.setText(StringRes.sign_status_declined);

                        holder.timeText.setVisibility(View.VISIBLE);

                        Context context2 = holder.statusText.getContext();
                        // A declined row uses the declined status label, a single space and the
                        // date as its time text, and shows no comment.
                        String timeText2 = context2.getString(StringRes.sign_status_declined) + " " + AndroidUtils.formatSmartDate(holder.timeText.getContext(), signee.getUpdatedTime());
                        holder.timeText.setText(timeText2);

                        break;
                    case 5:
                        holder.statusText.setText(StringRes.sign_status_fulfilled);
                        break;
                }

                // The listener is cleared in the other branch so a reused row cannot keep a
                // previous signee's handler.
                if (canSign(signee)) {
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.menuButton.setOnClickListener((v) -> showMenu(holder, signee, v));
                } else {
                    holder.menuButton.setVisibility(View.INVISIBLE);
                    holder.menuButton.setOnClickListener(null);
                }

            } else {
                holder.statusText.setText(StringRes.sign_status_fulfilled);
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.menuButton.setOnClickListener(null);
            }

        }

        private boolean onMenuItemClick(SignatureRequest signee, MenuItem item) {
            // 2022 is the id that showMenu gives the reassign entry. Any other item is still
            // reported as handled.
            if (item.getItemId() == 2022) {
                startSigning(signee);
            }
            return true;
        }

        private void showMenu(ViewHolder holder, SignatureRequest signee, View v) {
            // Builds a one-entry popup anchored on the row's menu button. The id added here must
            // match the check in onMenuItemClick.
            PopupMenu menu = new PopupMenu(requireActivity(), holder.menuButton);
            menu.getMenu().add(Menu.NONE, 2022, Menu.NONE, StringRes.reassign);
            menu.setOnMenuItemClickListener((item) -> onMenuItemClick(signee, item));
            menu.show();
        }

        private class ViewHolder {
            MXCoverView coverView;
            TextView nameText;
            TextView statusText;
            TextView commentText;
            TextView timeText;
            View topDivier;
            View bottomDivider;
            ImageView menuButton;
        }

        /**
         * Chooses the name and avatar according to previewType. For 100 and 101, the signee's
         * sequence is looked up in mSigneeMapping, and the first role key contained in that value
         * decides the row. With 100 the row shows the role label over an empty profile's cover;
         * with 101 it shows the assigned user. For 102 it shows the real signee's actor, or in
         * mock mode with extra_sr_flow_binder_id, the first role label from that board's last
         * workflow whose key appears in the actor's user id. Anything unmatched falls through to
         * the bottom.
         */
        private void bindAssigneeName(SignatureRequest signee, ViewHolder holder) {
            String assignee = "";
            if (previewType == 100) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (signee.getSequence() == mSigneeMapping.keyAt(i)) {
                            assignee = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", showFirstRole);
                if (showFirstRole != null) {
                    for (String role : showFirstRole.keySet()) {
                        // An empty assignee matches no role. When the assignee contains several
                        // keys, the map's iteration order decides which label is shown.
                        if (!TextUtils.isEmpty(assignee) && assignee.contains(role)) {
                            Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            UserProfile temp = new UserProfile();
                            CoverImageHelper.setMemberCover(holder.coverView, temp, false);
                            holder.nameText.setText(showFirstRole.get(role));
                            return;
                        }
                    }
                }
            } else if (previewType == 101) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (signee.getSequence() == mSigneeMapping.keyAt(i)) {
                            assignee = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String role : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(assignee) && assignee.contains(role)) {
                            UserObjectVO assignedRole = assignedRoles.get(role);
                            // A role mapped to null does not stop the search, and later roles are
                            // still tried.
                            if (assignedRole != null) {
                                UserProfile temp = assignedRole.toUserObject();
                                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                CoverImageHelper.setMemberCover(holder.coverView, temp, false);
                                holder.nameText.setText(ActorNameUtils.getFallbackName(temp));
                                return;
                            }
                        }
                    }
                }
            } else if (previewType == 102) {
                UserProfile actor = resolveSignee(signee).getActor();
                if (actor != null) {
                    CoverImageHelper.setMemberCover(holder.coverView, actor, false);
                    // Outside mock mode, or without a document or arguments, the actor's fallback
                    // name is shown.
                    if (signatureFile == null || !mockMode || getArguments() == null) {
                        holder.nameText.setText(ActorNameUtils.getFallbackName(actor));
                        return;
                    }
                    if (!getArguments().containsKey("extra_sr_flow_binder_id")) {
                        holder.nameText.setText(ActorNameUtils.getFallbackName(actor));
                        return;
                    }
                    Board flowBinder = new Board();
                    flowBinder.setBinderId(getArguments().getString("extra_sr_flow_binder_id"));
                    Workflow wkf = flowBinder.getLastWorkflow();
                    Map<String, String> roles = wkf != null ? wkf.getRoleLabels() : null;
                    if (roles != null) {
                        for (String role : roles.keySet()) {
                            // Example: if the actor's user id contains a role key, the label
                            // stored under that key is shown instead of the actor's name.
                            if (!TextUtils.isEmpty(actor.getUserId()) && actor.getUserId().contains(role)) {
                                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                String roleName = roles.get(role);
                                holder.nameText.setText(roleName);
                                return;
                            }
                        }
                    }
                    holder.nameText.setText(ActorNameUtils.getFallbackName(actor));
                    return;
                }
            }
            // Reached when no preview branch returned, including 102 with a null actor. It uses
            // the displayed signee, not the resolved one.
            UserProfile actor = signee.getActor();
            CoverImageHelper.setMemberCover(holder.coverView, actor, false);
            holder.nameText.setText(ActorNameUtils.getFallbackName(actor));
        }
        @Override
        protected void bindView(View view, Context context, int position) {
            SignatureRequest signee = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            bindSignee(holder, signee);
            // Only the first row hides its top divider.
            holder.topDivier.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {

            // Looking the children up once and keeping them in the tag spares bindView from
            // repeated findViewById calls.
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_sign_status, null);
            holder.coverView = (MXCoverView) view.findViewById(IdRes.cover_view);
            holder.nameText = (TextView) view.findViewById(IdRes.name_text);
            holder.timeText = (TextView) view.findViewById(IdRes.time_text);
            holder.commentText = (TextView) view.findViewById(IdRes.comment_text);
            holder.menuButton = view.findViewById(IdRes.menu_button);
            holder.statusText = (TextView) view.findViewById(IdRes.status_text);
            holder.topDivier = view.findViewById(IdRes.top_divider);
            holder.bottomDivider = view.findViewById(IdRes.bottom_divider);
            view.setTag(holder);
            return view;
        }
    }
}
