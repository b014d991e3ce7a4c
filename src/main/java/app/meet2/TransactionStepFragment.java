/*
 * Lists the read attachments that the transaction returns for one selected step and action, and
 * enables a done button once every row's id is in the shared attendee id list. onCreate builds the
 * presenter from the fragment arguments and selects the step and action. onViewCreated builds the
 * adapter, then binds the presenter, which pushes the list through showSteps. Rows marked read
 * arrive through addSelectedItem.
 */
package app.meet2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.BinderTransactionVO;

import java.util.List;

import attachment.MandatoryReadAttachment;
import app.ui.base.BaseViewFragment;
import app.ui.base.PresenterFragment;
import app.meetings.model.BusEvent;
import org.greenrobot.eventbus.EventBus;
import app.kit.ApplicationDelegate;
import app.model.BinderTransaction;
import org.parceler.Parcels;
import permission.PermissionRequester;
import app.res.IdRes;
import app.res.LayoutRes;

public class TransactionStepFragment extends PresenterFragment<TransactionStepPresenter> implements TransactionStepView, View.OnClickListener {
    public final static String TAG = TransactionStepFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private Button doneButton;
    private StepItemAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterDataObserver;

    protected final PermissionRequester<BaseViewFragment> presenterHolder = PermissionRequester.createForFragmentHost(this);

    /**
     * Returns null when there are no arguments, the key is absent or the unwrapped object is null.
     * The presenter and the adapter each get the result of a separate unwrap and conversion.
     */
    private BinderTransaction getTransactionArgument() {
        if (this.getArguments() == null) {
            return null;
        }

        if (this.getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = (BinderTransactionVO) Parcels.unwrap(this.getArguments().getParcelable("arg_binder_transaction"));
            if (vo != null) {
                return vo.toBinderTransaction();
            }
        }
        return null;
    }

    @Override
    public void showSteps(List<BinderTransaction.ReadAttachment> readAttachmentList) {
        // The adapter exists before this runs, because the presenter calls showSteps only from
        // bindView, which runs at the end of onViewCreated.
        if (adapter != null) {
            adapter.setData(readAttachmentList);
            if (doneButton != null) {
                // The row set decides what allRowsRead checks, so the button is rechecked after
                // each data change. An empty list enables it.
                doneButton.setEnabled(allRowsRead());
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.bt_done) {
            EventBus.getDefault().post(new BusEvent(210));
            this.getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_transaction_step, container, false);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new TransactionStepPresenter();
        presenter.setTransaction(getTransactionArgument());
        // setTransaction must come first because selectStep searches that transaction. A missing
        // key yields an empty id, so selectStep selects nothing and no list is ever shown.
        String flowId = this.getArguments().containsKey("arg_transaction_step_id") ? getArguments().getString("arg_transaction_step_id") : "";
        String stepActionId = this.getArguments().containsKey("arg_transaction_stepaction_id") ? getArguments().getString("arg_transaction_stepaction_id") : "";
        presenter.selectStep(flowId, stepActionId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(IdRes.tool_bar);
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) this.getActivity();
        // A null activity skips the toolbar setup. A host that is not an AppCompatActivity makes
        // the cast throw.
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar supportActionBar = activity.getSupportActionBar();
            if (null != supportActionBar) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // This lets the up arrow reach onOptionsItemSelected, which finishes the activity.
                setHasOptionsMenu(true);
            }
        }
        this.recyclerView = view.findViewById(IdRes.recycler_view);
        this.adapter = new StepItemAdapter(this.getActivity(), getTransactionArgument());
        if (getArguments() != null) {
            this.adapter.setFromTransactionOverview(getArguments().getBoolean("extra_is_from_transaction_overview", false));
        }
        // The instance is kept in a field so that onDestroyView can unregister this same object.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };
        adapter.registerAdapterDataObserver(adapterDataObserver);

        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.setAdapter(adapter);

        doneButton = view.findViewById(IdRes.bt_done);
        doneButton.setOnClickListener(this);

        // Binding last ensures the adapter and the done button exist before the presenter calls
        // showSteps.
        if (this.presenter != null) {
            this.presenter.bindView(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        super.unregisterForContextMenu(this.recyclerView);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void addSelectedItem(MandatoryReadAttachment selectedItem) {
        // The id goes into the list held by the ApplicationDelegate singleton, which allRowsRead
        // reads back. Ids already present are added again without a check.
        ApplicationDelegate.getInstance().getAttendeeIds().add(selectedItem.itemId);
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            if (doneButton != null) {
                doneButton.setEnabled(allRowsRead());
            }
        }
    }

    /** Whether the id of every row is in the attendee set, which may also hold other ids. */
    private boolean allRowsRead() {
        List<String> readIds = ApplicationDelegate.getInstance().getAttendeeIds();
        // For example, with rows a and b and attendee ids [a, x], b is missing, so the result is
        // false; after b is added, the result is true. With zero rows the loop never runs and the
        // result is true.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!readIds.contains(adapter.getItem(i).reference.getId())) {
                return false;
            }
        }
        return true;
    }

}
