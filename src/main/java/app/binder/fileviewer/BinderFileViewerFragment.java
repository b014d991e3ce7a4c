/*
 * Shows the pages of one binder file and lets the user pick one. onCreate reads a BinderFileVO
 * from the "vo" argument, builds a SignFile or a plain BinderFile carrying the same item and
 * object ids, and binds it to a FileViewerPresenterImpl. onViewCreated wires the toolbar and page
 * container, then attaches itself so the presenter pushes the file's pages into the container.
 * Picking a page posts it on the default EventBus and finishes the host activity. The close button
 * also finishes the activity.
 */
package app.binder.fileviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import app.meetings.model.BusEvent;

import app.binder.file.BinderItemAdapter;

import org.parceler.Parcels;

import java.util.List;

import app.ui.base.BaseViewFragment;

import app.model.BinderFile;
import app.model.Page;
import app.model.SignFile;

import app.res.IdRes;
import app.res.LayoutRes;

import org.greenrobot.eventbus.EventBus;

public class BinderFileViewerFragment extends BaseViewFragment implements FileViewerView, BinderItemAdapter.ItemListener, View.OnClickListener {

    private MultiPagesContainer pagesContainer;
    private FileViewerPresenter presenter;
    private BinderFile file;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new FileViewerPresenterImpl();
        BinderFileVO binderFile = loadBinderFile();
        // Requires fragment arguments holding a "vo" parcel, since loadBinderFile returns null
        // without arguments and the result is used directly.
        if (binderFile.isSignFile()) {
            file = new SignFile();
        } else {
            file = new BinderFile();
        }
        file.setItemId(binderFile.getItemId());
        file.setObjectId(binderFile.getObjectId());
        presenter.bindModel(file);
    }

    private BinderFileVO loadBinderFile() {
        if (getArguments() == null) {
            return null;
        }
        return (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("vo"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated layout in the inherited contentView field as well as returning it.
        contentView = inflater.inflate(LayoutRes.fragment_binder_file_viewer, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(view1 -> onBackClicked(view1));
        toolbar.setTitle(file.getName());
        pagesContainer = (MultiPagesContainer) view.findViewById(IdRes.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        // Must follow the pagesContainer assignment, because attachView calls setListItems at once
        // and that writes to the container.
        presenter.attachView(this);
        view.findViewById(IdRes.btn_close).setOnClickListener(this);
    }

    private void onBackClicked(View view) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    @Override
    public void setListItems(List<Page> pages) {
        pagesContainer.setListItems(pages);
    }

    @Override
    public void onItemClicked(Page page) {
        // Sends the picked page with event code 169 to any EventBus subscriber before the activity
        // closes.
        BusEvent event = new BusEvent(page, 169);
        EventBus.getDefault().post(event);
        UiUtils.finishActivity(getHostActivity());
    }

    @Override
    public void onSelectionChanged(Page page, boolean selected) {
    }

    @Override
    public void onClick(View v) {
        UiUtils.finishActivity(getHostActivity());
    }
}
