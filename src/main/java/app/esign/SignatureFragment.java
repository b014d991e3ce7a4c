package app.esign;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFileVO;

import org.parceler.Parcels;

import app.actionobject.AbsFlowDetailsFragment;
import app.actionobject.BinderFilePresenter;
import app.actionobject.FeedView;
import app.model.BinderEntity;
import app.model.Board;
import app.model.SignatureFile;
import app.model.Task;
import app.res.IdRes;
import app.res.LayoutRes;

/**
 * Details screen of a file sent for signature: the signature card above the file's feed. The file
 * comes as a BinderFileVO under "BinderFileVO", its binder id under "binderId"; the card reads the
 * workflow_* arguments itself.
 */
public class SignatureFragment extends AbsFlowDetailsFragment<BinderFilePresenter, SignatureFile, TodoFlowViewHolder> {
    public static final String TAG = "SignatureFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinderFileVO vo = Parcels.unwrap(getArguments().getParcelable(BinderFileVO.NAME));
        String binderId = getArguments().getString("binderId");
        if (vo != null) {
            binderItem = vo.toSignatureFile();
            presenter.setBaseObject(binderItem);
        }
        if (binderId != null) {
            binder = new Board(binderId);
            presenter.setBinderId(binderId);
        }
    }

    @Override
    protected BinderFilePresenter createBinderPresenter() {
        return new BinderFilePresenter<FeedView, SignatureFile>() {
        };
    }

    @Override
    protected void onViewInflated() {
        toolbar = findView(IdRes.wx);
        toolbar.setVisibility(shouldShowToolbar2() ? View.VISIBLE : View.GONE);
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    protected TodoFlowViewHolder createDetailsView() {
        View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.item_signee, recyclerView, false);
        TodoFlowViewHolder holder = new TodoFlowViewHolder(getContext(), view, this, getArguments());
        // The card shows the file given (the list binds it before the binder has loaded).
        holder.setItem(binderItem);
        return holder;
    }

    public TodoFlowViewHolder getSignatureViewHolder() {
        return pageView;
    }

    /** Sets the card's state before it is bound again; a removed file shows read-only. */
    protected void reloadSignature() {
        if (pageView != null) {
            pageView.readOnly = isReadOnly();
        }
    }

    @Override
    public void showBinderInfo(Task flow) {
        reloadSignature();
        super.showBinderInfo(flow);
    }

    @Override
    public void onOpenItem(BinderEntity entity) {
        Navigator.navigateToSignatureAttachment(getActivity(), binder, binderItem, entity);
    }

    @Override
    public void clearList() {
        if (shouldRefreshMenu() && getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    protected boolean shouldRefreshMenu() {
        return true;
    }

    protected boolean shouldShowToolbar2() {
        return true;
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }
}
