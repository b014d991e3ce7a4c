/*
 * Lets a user build the ordered list of signers for an e-signature document. The add button
 * launches a contact picker. Its result goes through onContactsPicked, sometimes through an
 * asynchronous access check in SignerResultCallback, and then to addSigner, which appends to
 * signerAdapter and refreshes the visible controls. A presenter is created in onCreate and
 * attached in onViewCreated, and it calls back through showFields, setMepSigning and showDocument.
 * The Next action hands the adapter's items to presenter.saveSignFields. The toggle switch
 * controls selection mode, long-press dragging and presenter editability. isEdit, binderId,
 * binderIdentity and realSignees are set from the arguments in onCreate, before any view exists.
 */
package esign;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.base.BaseViewFragment;

import app.model.Board;
import app.model.BinderFile;
import app.model.SignDocument;
import app.model.SignatureRequest;
import app.model.GroupMembership;
import app.model.UserProfile;

import res.AttrRes;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.meet3.ResultListener;

import app.assignee.AssigneePickerFragment;
import app.annotation.AnnotationState;
import app.kit.ApplicationDelegate;
import app.util4.BinderActionUtil;
import app.chat.item.ContactInfo;

import org.parceler.Parcels;
import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

/**
 * Implements SignEditorView so the presenter can call back into the screen; it is also the click
 * listener for the add button and the checked-change listener for the toggle switch.
 */
public class SelectSignersFragment extends BaseViewFragment implements SignEditorView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String tag = "SelectSignersFragment";

    /**
     * Read from the e_sign_is_edit argument. It selects the template-edit flow (setTemplate,
     * deleteDocument on leave, SignatureNextFragment in showDocument) or the new-document flow
     * (setDocument, saveDocument, ESignActivity).
     */
    private boolean isEdit = false;
    private SignDocument signatureFile;
    private String binderId;
    private Board binderIdentity;
    /**
     * Set only when the arguments hold workflow_binder_id and a non-empty signee list; it is then
     * passed to presenter.setFieldList. Otherwise it stays null.
     */
    private List<SignatureRequest> realSignees;

    private SignEditorPresenter presenter;
    private TextView emptyHint;
    private AppCompatTextView placeholderText;
    private MaterialButton nextButton;

    /**
     * Null until onCreateOptionsMenu runs; updateVisibility checks it before calling
     * setNextEnabled, which dereferences it without a check.
     */
    private MenuItem nextMenuItem;
    private DragableRecyclerView signerList;
    private SignerListAdapter signerAdapter;
    private TextView leftLabel;
    private TextView rightLabel;
    private CompoundButton toggleSwitch;

    /**
     * Registered in the constructor because registerForActivityResult has to be called before the
     * fragment is created; every result is forwarded to onContactsPicked.
     */
    private final ActivityResultLauncher<Intent> contactPicker;

    public SelectSignersFragment() {
        contactPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            onContactsPicked(result);
        });
    }

    /**
     * Positive answer of the leave dialog. In edit mode the presenter deletes the document,
     * otherwise it saves it; dialog and which are not used.
     */
    private void onSignerDialogConfirm(DialogInterface dialog, int which) {
        if (isEdit) {
            presenter.deleteDocument();
        } else {
            presenter.saveDocument();
        }
    }

    /**
     * Copies the caller's bundle into a new one, so later puts or removals on the caller's bundle
     * do not change this fragment's arguments.
     */
    public static SelectSignersFragment newInstance(Bundle bundle) {
        Bundle b = new Bundle();
        b.putAll(bundle);
        SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Shown from the toolbar's navigation button. Only the positive button acts; the negative
     * button just dismisses.
     */
    private void showLeaveDialog() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(StringRes.leave_dialog_title)
                .setMessage(StringRes.leave_dialog_message)
                .setPositiveButton(StringRes.leave_dialog_positive, (dialog, which) -> {
                    onSignerDialogConfirm(dialog, which);
                })
                .setNegativeButton(StringRes.leave_dialog_negative, null)
                .show();
    }

    /**
     * visible=true means the list has signers: the placeholder is hidden, the toggle labels and
     * switch appear, and Next is enabled. The toggle row uses INVISIBLE rather than GONE, so it
     * keeps its space. Each view is null-checked because it is assigned only in onViewCreated or
     * onCreateOptionsMenu.
     */
    private void updateVisibility(boolean visible) {
        if (placeholderText != null) {
            placeholderText.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (leftLabel != null) {
            leftLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (rightLabel != null) {
            rightLabel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (toggleSwitch != null) {
            toggleSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        if (nextMenuItem != null) {
            setNextEnabled(visible);
        }
    }

    /**
     * Enables the MenuButton action view installed in onCreateOptionsMenu, not the MenuItem
     * itself, since that view receives the clicks. nextMenuItem must already be non-null.
     */
    private void setNextEnabled(Boolean enabled) {
        Log.d(tag, "updateNextMenu: enabled=$enabled");
        if (nextMenuItem.getActionView() != null) {
            nextMenuItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Package-private so SignerResultCallback can call it after the access check succeeds. Both
     * membership extras come from the picker's result intent and default to false when absent.
     */
    final void addSigner(ActivityResult result, UserProfile contact) {
        // Set on each user edit in this class: adding, removing, reordering and toggling.
        AnnotationState.getInstance().setEnabled(true);
        boolean isBoardMember = result.getData().getBooleanExtra("is_board_member", false);
        boolean isTeamBoardMember = result.getData().getBooleanExtra("is_team_board_member", false);
        // Linear scan by user id. For example, if the list holds users A and B and B is picked
        // again, the loop stops at B and nothing is added.
        boolean isDuplicated = false;
        List<UserProfile> addedSigners = signerAdapter.getItems();
        if (addedSigners != null) {
            Iterator<UserProfile> it = addedSigners.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                UserProfile signer = it.next();
                if (contact.getUserId().equals(signer.getUserId())) {
                    isDuplicated = true;
                    break;
                }
            }
        }

        // There are three outcomes. A duplicate only refreshes visibility. A contact who is not a
        // board member is added by onAddConfirmed after the user confirms the dialog. A board
        // member is added at once, with a status alert shown first for team board members.
        if (isDuplicated) {
            updateVisibility(true);
        } else if (!isBoardMember) {
            AndroidUtils.showDeleteConfirmDialog(requireActivity(), (dialog, which) -> {
                onAddConfirmed(contact, dialog, which);
            });
        } else {
            if (isTeamBoardMember) {
                AndroidUtils.showStatusAlert(requireContext(), contact.isRestricted());
            }
            signerAdapter.addItem(contact);
            updateVisibility(true);
        }
    }

    /**
     * Builds the picker launch intent: a stack activity hosting AssigneePickerFragment, with that
     * fragment's arguments nested under primary_fragment_args. A new Board holding only binderId
     * is wrapped as a BinderObjectVO.
     */
    private Intent buildContactIntent() {
        Board binder = new Board(this.binderId);
        Intent intent = new Intent(this.requireActivity(), MXStackActivity.class);
        intent.putExtra("primary_fragment_clazz", AssigneePickerFragment.class.getName());
        Bundle bundle = new Bundle();

        bundle.putInt("invite_type", 28);
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binder)));
        bundle.putBoolean("is_create_edit", true);
        intent.putExtra("primary_fragment_args", bundle);
        return intent;
    }

    /**
     * Must run after contentView is inflated. Checked changes go to onCheckedChanged, while clicks
     * only set the annotation state.
     */
    private void initToggle() {
        leftLabel = contentView.findViewById(IdRes.left_label);
        rightLabel = contentView.findViewById(IdRes.right_label);
        toggleSwitch = contentView.findViewById(IdRes.toggle_switch);
        toggleSwitch.setOnCheckedChangeListener(this);
        toggleSwitch.setOnClickListener(SelectSignersFragment::onToggleClick);
    }

    /**
     * Sets up the swipe-to-delete, drag-capable list and creates signerAdapter. In edit mode the
     * adapter is preloaded from binderIdentity.
     */
    private void initList() {
        signerList = contentView.findViewById(IdRes.signer_list);
        signerList.setItemAnimator(null);
        // The layout manager catches any exception thrown during layout and logs it, so an
        // adapter/layout inconsistency is logged instead of ending the screen.
        signerList.setLayoutManager(new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(tag, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });

        // Each row gets a single swipe item, Delete. Its index 0 is the value onSwipeItemClick
        // tests as direction.
        signerList.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
                deleteItem.setBackground(ColorRes.swipe_delete_background);
                deleteItem.setWidth(ApplicationDelegate.getDimensionPixelSize2(DimenIds.swipe_menu_width));
                deleteItem.setTitle(ApplicationDelegate.getStringResource(StringRes.delete));
                deleteItem.setTitleSize(18);
                // MaterialColors falls back to color 0 when the theme does not define the
                // attribute.
                deleteItem.setTitleColor(MaterialColors.getColor(requireContext(), AttrRes.swipe_menu_title_color, 0));
                menu.addMenuItem(deleteItem);
            }
        });

        signerList.setSwipeEnable(true);
        signerList.setLongPressDragEnabled(true);

        signerAdapter = new SignerListAdapter();

        if (isEdit) {
            // The list returned by getUsers(true) is extended in place, so the adapter gets the
            // users followed by all members. Entries in both lists are not de-duplicated here.
            List<GroupMembership> signees = binderIdentity.getUsers(true);
            signees.addAll(binderIdentity.getAllMembers());
            signerAdapter.setSigners(signees);
        }

        signerList.setAdapter(signerAdapter);

        // onItemMoved records both positions and moves the adapter item at once. onItemReleased
        // resets the positions, clears the highlight set in onItemSelected and rebinds every row.
        signerList.setOnItemDragListener(new DragableRecyclerView.ItemDragListener() {
            @Override
            public boolean isDragEnabled() {
                return false;
            }

            @Override
            public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder toHolder, int toPos, int fromX, int fromY) {
                fromPosition = fromPos;
                toPosition = toPos;
                signerAdapter.moveItem(fromPosition, toPosition);
            }

            @Override
            public void onItemReleased(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                fromPosition = 0;
                toPosition = 0;
                if (viewHolder != null) {
                    // Color 0 is fully transparent, which removes the drag highlight.
                    viewHolder.itemView.setBackgroundColor(0);
                }
                AnnotationState.getInstance().setEnabled(true);
                signerAdapter.notifyItemRangeChanged(0, signerAdapter.getItemCount());
            }

            @Override
            public void onItemSelected(RecyclerView.ViewHolder viewHolder, int drawable) {
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(DrawableResources.drag_item_background);
                }
            }
        });

        signerList.setOnSwipedMenuItemClickListener((position, holder, menu, index) -> {
            onSwipeItemClick(position, holder, menu, index);
        });
    }

    /**
     * Confirmation path for a contact who is not a board member; it matches the last branch of
     * addSigner but without the status alert.
     */
    private void onAddConfirmed(UserProfile contact, DialogInterface dialog, int which) {
        signerAdapter.addItem(contact);
        updateVisibility(true);
    }

    /**
     * Positions of the drag move in progress; both are reset to 0 on release.
     */
    int fromPosition;
    private int toPosition;

    /**
     * Only swipe item 0 (Delete) removes the row. After removal, the empty hint is hidden once
     * hasFilledItems() is false. When no items remain, updateVisibility(false) shows the
     * placeholder, hides the toggle row and disables Next.
     */
    private void onSwipeItemClick(int position, RecyclerView.ViewHolder holder, SwipeMenu menu, int direction) {
        if (direction == 0 && signerAdapter != null) {
            AnnotationState.getInstance().setEnabled(true);
            signerAdapter.removeItem(position);
            if (!signerAdapter.hasFilledItems()) {
                emptyHint.setVisibility(View.GONE);
            }
            if (signerAdapter.getItems().size() == 0) {
                updateVisibility(false);
            }
        }
    }

    /**
     * Accepts only a result code of -1 (Activity.RESULT_OK) that carries data, and uses only the
     * first returned contact. For a binder that is not user-type, the access check runs
     * asynchronously and SignerResultCallback adds the signer on success; otherwise the signer is
     * added at once.
     */
    private void onContactsPicked(ActivityResult result) {
        if (result.getResultCode() == -1 && result.getData() != null) {
            UserProfile contact = null;
            List<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null && !contacts.isEmpty()) {
                contact = contacts.get(0).getUser();
            }

            if (contact == null) {
                return;
            }
            contact.setSortKey(null);
            if (!binderIdentity.isUserType()) {
                BinderActionUtil.checkAssigneeAccess(requireActivity(), contact, new SignerResultCallback(this, result, contact));
            } else {
                addSigner(result, contact);
            }
        }
    }

    /**
     * Keeps the inflated view in contentView, which initList, initToggle and onViewCreated search
     * for their views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
        return contentView = inflater.inflate(LayoutRes.fragment_select_signers, parent, false);
    }

    /**
     * getArguments() is dereferenced without a check, so the fragment needs arguments, as
     * newInstance provides. Workflow launches supply workflow_binder_id and optional real signees,
     * each converted to a SignatureRequest. Other launches supply binderId.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> signees = Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (signees != null && !signees.isEmpty()) {
                realSignees = new ArrayList<>(signees.size());
                for (BinderSigneeVO signee : signees) {
                    SignatureRequest realSignee = signee.toBinderSignee();
                    realSignees.add(realSignee);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }

        isEdit = getArguments().getBoolean("e_sign_is_edit", false);
        BinderFileVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (vo != null) {
            signatureFile = vo.toSignatureFile();
        }

        // binderIdentity is a new Board carrying only the id. It is the presenter's model and is
        // also read by initList and onContactsPicked.
        binderIdentity = new Board();
        binderIdentity.setBoardId(binderId);

        presenter = new SignEditorPresenterImpl();
        presenter.bindModel(binderIdentity);
        if (realSignees != null) {
            presenter.setFieldList(realSignees);
        }
    }

    /**
     * Replaces the Next item's view with a MenuButton whose clicks go back through
     * onOptionsItemSelected. Next starts disabled until updateVisibility(true) enables it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(MenuRes.select_signers, menu);
        nextMenuItem = menu.findItem(IdRes.menu_next);

        MenuButton nextMenuBtn = new MenuButton(requireContext());
        nextMenuBtn.setText(getString(StringRes.next));
        nextMenuBtn.setOnClickListener(this::onNextClick);
        nextMenuItem.setActionView(nextMenuBtn);
        setNextEnabled(Boolean.FALSE);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The presenter is destroyed and released only here. onDestroyView just detaches it, so a
     * recreated view can attach it again in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Saving runs when the adapter is null or hasFilledItems() is false; when hasFilledItems() is
     * true the empty hint is shown instead. In edit mode the items are saved directly. Otherwise a
     * progress indicator is shown; with the switch off, signing is first updated to false and the
     * items are saved only on success. super is called in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.menu_next && (signerAdapter == null || !signerAdapter.hasFilledItems())) {
            if (presenter != null) {
                if (isEdit) {
                    presenter.saveSignFields(signerAdapter.getItems());
                } else {
                    showProgress();
                    if (!toggleSwitch.isChecked()) {
                        presenter.updateSigning(false, new ResultListener<Void>() {

                            @Override
                            public void onSuccess(Void result) {
                                presenter.saveSignFields(signerAdapter.getItems());
                            }

                            @Override
                            public void onError2(int error, String message) {
                                hideProgress();
                                // Error code 3000 selects the quota wording in showError.
                                showError(error == 3000);
                            }
                        });
                    } else {
                        presenter.saveSignFields(signerAdapter.getItems());
                    }
                }
            }
        } else if (item.getItemId() == IdRes.menu_next && signerAdapter != null && signerAdapter.hasFilledItems()) {
            emptyHint.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order matters. initList and initToggle create the adapter and the switch, and the
     * presenter's mode and document are set, before attachView, so presenter callbacks find them
     * ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar myToolbar = view.findViewById(IdRes.toolbar);
        // The host is cast to AppCompatActivity to install the toolbar as its action bar with an
        // up arrow.
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(myToolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        myToolbar.setNavigationOnClickListener(this::onBackClick);

        initList();
        initToggle();

        placeholderText = contentView.findViewById(IdRes.placeholder_text);

        nextButton = contentView.findViewById(IdRes.add_signer_button);
        nextButton.setOnClickListener(SelectSignersFragment.this);

        emptyHint = contentView.findViewById(IdRes.empty_hint);

        presenter.setMepMode(isEdit);
        if (isEdit) {
            presenter.setTemplate(signatureFile);
        } else {
            presenter.setDocument(signatureFile);
        }
        presenter.attachView(this);
    }

    /**
     * Replaces the adapter's items with the presenter's list; it does nothing before initList has
     * created the adapter.
     */
    @Override
    public void showFields(List<UserProfile> fields) {
        if (signerAdapter != null) {
            signerAdapter.setItems(fields);
        }
    }

    /**
     * Shows the toggle row, enables Next and the add button, and sets the switch. setChecked also
     * fires onCheckedChanged when the value changes.
     */
    @Override
    public void setMepSigning(boolean signing) {
        updateVisibility(true);
        if (toggleSwitch != null) {
            toggleSwitch.setChecked(signing);
        }
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void setSigningEnabled(boolean enabled) {

    }

    /**
     * Both successful save and showSignerList close the host activity.
     */
    @Override
    public void showSaved() {
        requireActivity().finish();
    }

    @Override
    public void showSaveError() {

    }

    @Override
    public void showSignerList() {
        requireActivity().finish();
    }

    /**
     * In edit mode, pushes SignatureNextFragment onto the parent manager's back stack. It forwards
     * the workflow ids from the arguments, the new id and file, and the original binder and
     * signature ids; signatureFile must be non-null here. Otherwise it opens ESignActivity for the
     * document.
     */
    @Override
    public void showDocument(String id, SignDocument file) {
        if (isEdit) {
            Bundle args = new Bundle();
            if (getArguments().containsKey("workflow_binder_id")) {
                args.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            }
            args.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            args.putString("mock_signature_id", getArguments().getString("mock_signature_id"));
            args.putString("work_flow_binder_id_for_skip_sequential_order", getArguments().getString("work_flow_binder_id_for_skip_sequential_order"));
            args.putString("work_flow_step_id_for_skip_sequential_order", getArguments().getString("work_flow_step_id_for_skip_sequential_order"));
            args.putString("binderId", id);
            BinderFileVO bfVo = new BinderFileVO();
            bfVo.copyFrom(file);
            args.putParcelable("BinderFileVO", Parcels.wrap(bfVo));
            args.putString("edit_org_binder_id", binderId);
            args.putString("edit_org_signature_id", signatureFile.getId());
            args.putBoolean("e_sign_is_edit", true);

            SignatureNextFragment fragment = SignatureNextFragment.newInstance(args);

            getParentFragmentManager().beginTransaction().add(IdRes.fragment_container, fragment, "edit_esign").addToBackStack(null).commit();

        } else {
            startActivity(ESignActivity.createIntentBasic(requireActivity(), id, file, 1));
        }
    }

    /**
     * Chooses quota-specific or generic title and message; the positive button asks the presenter
     * to refresh.
     */
    @Override
    public void showError(boolean quotaExceeded) {
        String title = ApplicationDelegate.getStringResource(quotaExceeded ? StringRes.quota_error_title : StringRes.error_title);
        String message = ApplicationDelegate.getStringResource(quotaExceeded ? StringRes.quota_error_message : StringRes.error_message);

        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.error_dialog_negative, null)
                .setPositiveButton(StringRes.error_dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.refresh();
                    }
                })
                .show();
    }

    /**
     * Sends the action view's click through the same handling as a normal menu selection.
     */
    private void onNextClick(View v) {
        onOptionsItemSelected(nextMenuItem);
    }

    private void onBackClick(View v) {
        showLeaveDialog();
    }

    private static void onToggleClick(View v) {
        AnnotationState.getInstance().setEnabled(true);
    }

    /**
     * The switch state drives three things at once: selection mode in the adapter, long-press drag
     * in the list and editability in the presenter. notifyDataSetChanged rebinds all rows so the
     * new mode is shown.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (signerAdapter != null) {
            signerAdapter.setSelectionMode(isChecked);
            signerAdapter.notifyDataSetChanged();
        }

        if (signerList != null) {
            signerList.setLongPressDragEnabled(isChecked);
        }

        if (presenter != null) {
            presenter.setEditable(isChecked);
        }
    }

    /**
     * Only the add-signer button registers this listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.add_signer_button) {
            contactPicker.launch(buildContactIntent());
        }
    }

}
