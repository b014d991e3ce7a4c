/*
 * Loads the binders for the action given in the arguments, trims them and lists their titles as
 * plain text rows. The presenter is made in onCreate and attached in onViewCreated before the load
 * starts, and its results come back through showBinders. A tap hands the binder to showBinder,
 * which either opens the folder picker or forwards the binder through the presenter; both paths
 * close the activity.
 */
package app.boardlist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model.UserBinder;
import app.ui.base.PresenterFragment;
import app.util4.BinderUtil;
import binder.folder.select.SelectFolderFragment;
import org.parceler.Parcels;

/**
 * Binder picker shown in a stack activity ("select_binder_fragment"). Its arguments name the
 * action ("action_id", "action_type") and what to offer ("show_current_binder" with the current
 * "UserBinderVO"). Picking a binder for a copy, move or save goes on to the folder picker in that
 * binder; for any other action the choice is posted through the presenter and the screen closes.
 */
public class SelectBinderFragment extends PresenterFragment<SelectBinderPresenter> implements BoardListView {
    /**
     * Backs the adapter; showBinders replaces its whole contents before each refresh.
     */
    private final List<UserBinder> binders = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView row = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated TextView, which is the whole row.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserBinder binder = binders.get(position);
            ((TextView) holder.itemView).setText(app.util4.BoardMeetUtil.getBoardTitle(binder.getBoard()));
            // The listener is set again on every bind, so a recycled row always picks the binder
            // now at its position.
            holder.itemView.setOnClickListener(v -> showBinder(binder));
        }

        @Override
        public int getItemCount() {
            return binders.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BoardListPresenter boardListPresenter = new BoardListPresenter();
        boardListPresenter.bindModel(null);
        // Made here rather than in onViewCreated, so the presenter already exists when the view
        // attaches to it.
        presenter = boardListPresenter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new FixedLinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        int action = getAction();
        // getInt returns 0 when "action_id" is absent, and getAction also returns 0 with no
        // arguments. In that case nothing is loaded and the list stays empty.
        if (action != 0) {
            presenter.loadBindersByAction(action);
        }
    }

    private int getAction() {
        return getArguments() == null ? 0 : getArguments().getInt("action_id");
    }

    @Override
    public void showBinders(Collection<UserBinder> result) {
        hideProgress();
        // The binders are filtered on a copy, so the collection the presenter passed in is left
        // unchanged.
        List<UserBinder> list = new ArrayList<>(result);
        BoardListPresenter.removeReadOnlyBinders(list, getAction());
        Bundle args = getArguments();
        // The key defaults to true, so the current binder is dropped only when the opener sets it
        // to false and also passes its UserBinderVO.
        if (args != null && !args.getBoolean("show_current_binder", true)) {
            UserBinderVO current = Parcels.unwrap(args.getParcelable("UserBinderVO"));
            if (current != null) {
                BoardListPresenter.removeCurrentBinder(list, current.toUserBinder().getBoardId());
            }
        }
        binders.clear();
        binders.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showBinder(UserBinder binder) {
        // Extras are added to a copy, which leaves this fragment's own arguments untouched.
        Bundle args = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        if (!TextUtils.isEmpty(args.getString("action_type"))) {
            // The picked binder overwrites any "UserBinderVO" the opener passed in as the current
            // binder.
            args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            UiUtils.startStackActivityWithName(getActivity(), Navigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        } else {
            presenter.forwardBinder(binder, args);
        }
        // Runs after either branch, so the picker closes whether it moved on to the folder picker
        // or forwarded the binder.
        getActivity().finish();
    }

    @Override
    public void showError(int errorCode, String message) {
        hideProgress();
        showToast(message);
    }
}
