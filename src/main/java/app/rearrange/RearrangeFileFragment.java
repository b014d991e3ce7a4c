/*
 * Screen for reordering and deleting a file's pages before saving them as a new file. onCreate
 * reads the file from the "vo" argument and binds it to a RearrangePresenter. onViewCreated sets
 * up the toolbar, grid and buttons, then attaches the view, which makes the presenter call
 * setListItems to build the drag adapter. Long-press drags reorder pages, taps select them, and
 * Delete removes the selection. Done compares the list with the original pages; if it differs, it
 * asks for a name, checks that name through the presenter, has the presenter create the file, and
 * closes the screen on onSaveSuccess.
 */
package app.rearrange;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.util.Log;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;

import java.util.List;

import app.ui.base.PresenterFragment;

import app.util4.PageDrawUtils;

import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.SignDocument;
import app.model.Page;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.meet3.ResultListener;

import app.kit.ApplicationDelegate;

import org.parceler.Parcels;
import app.util.FileNameUtils;

import app.util6.FileHelper;

public class RearrangeFileFragment extends PresenterFragment<RearrangePresenter> implements RearrangeView, RearrangeAdapter.ItemActionListener, View.OnClickListener {
    private DragRecyclerView recyclerView;
    private RearrangeAdapter adapter;
    private Button doneButton;
    private Button deleteButton;
    private TextView pageCountText;

    private BinderItem file;
    private List<Page> originalPages; // used to check if list changed

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(LayoutRes.rearrangeFragment, container, false);
        return contentView;

    }

    private BinderItem getFileFromArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return null;
        }
        // The argument is a Parceler-wrapped BinderFileVO. Sign files become a signature document
        // and all others a plain binder file. The result is null when there are no arguments or no
        // "vo" entry.
        Object entity = Parcels.unwrap(arguments.getParcelable("vo"));
        if (entity != null) {
            BinderFileVO vo = (BinderFileVO) entity;
            if (vo.isSignFile()) {
                return vo.toSignatureFile();
            } else {
                return vo.toBinderFile();
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = getFileFromArguments();
        if (file != null) {
            originalPages = file.getPages();
        }

        // The presenter is created and bound even when no file was found.
        presenter = new RearrangePresenter();
        presenter.bindModel(file);
    }

    @Override
    public void onDestroy() {
        // The presenter is released only here; onDestroyView just detaches it, because the
        // fragment can outlive its view.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching makes presenter callbacks skip the view once it is gone. Dropping the
            // observer stops adapter changes from touching the old widgets.
            presenter.detachView();
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));

        MenuItem doneItem = toolbar.getMenu().findItem(IdRes.doneMenuItem);
        View actionView = doneItem.getActionView();
        // Done lives in the toolbar menu item's action view. It stays disabled until updateHeader
        // sees at least one page.
        doneButton = (Button) actionView.findViewById(IdRes.doneActionButton);
        doneButton.setText(StringRes.doneText);
        doneButton.setOnClickListener(v -> onDoneClicked(v));
        setDoneEnabled(false);

        pageCountText = (TextView) view.findViewById(IdRes.pageCountText);

        recyclerView = (DragRecyclerView) view.findViewById(IdRes.recyclerView);
        // Two-column grid.
        final GridLayoutManager layout = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layout);

        deleteButton = (Button) view.findViewById(IdRes.deleteButton);
        deleteButton.setOnClickListener(this);

        // This must come last, because attaching makes the presenter call setListItems, which uses
        // recyclerView and the buttons set up above.
        presenter.attachView(this);
    }

    private void onNavigateBack(View view) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    private boolean hasChanges() {
        boolean changed = false;
        if (adapter != null) {
            List<Page> items = adapter.getData();
            // A change is reported only when both lists exist and the current one is non-empty;
            // otherwise the result is false. The lists compare by size, then element by element in
            // order, so a pure reorder counts as a change. For example, [A, B, C] against [B, A,
            // C] has equal sizes but equals is false, so the result is true.
            if (items != null && items.size() > 0 && originalPages != null) {
                changed = (originalPages.size() != items.size());
                if (!changed) {
                    changed = !originalPages.equals(items);
                }
            }
        }
        return changed;
    }

    private void onDoneClicked(View view) {
        // Without changes, Done just closes the screen and saves nothing.
        if(hasChanges()) {
            // show alert dialog for file name input (Done from toolbar)
            showRenameDialog(null, false);
        } else {
            UiUtils.finishActivity(getHostActivity());
        }
    }

    private void onDeleteClicked() {
        if (adapter != null) {
            adapter.deleteSelected();
        }
    }

    private void saveFileAs(final String filename) {
        // If the source file was deleted meanwhile, nothing is saved and the screen closes.
        if (file != null && file.isDeleted()) {
            Log.w("RearrangeFileFragment", "performFinish: the original file is deleted!");
            UiUtils.finishActivity(getHostActivity());
            return;
        }

        String originalName = PageDrawUtils.getItemTitle(file);
        // The checked name takes the extension of the original title, or pdf when the title is
        // empty: typing "notes" for "report.docx" checks "notes.docx". createFileFromPages is
        // still passed the typed name without the extension.
        String fileName = !TextUtils.isEmpty(originalName) ? String.format("%s.%s", filename, FileNameUtils.getExtension(originalName)) : String.format("%s.pdf", filename);

        // check if a file with name already exists in the same folder with selected file
        presenter.checkFileExists(fileName, new ResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean exists) {
                Log.i("RearrangeFileFragment", "checkFileExists: {}", exists);
                // If the name is free and pages remain, the file is created. If the name is taken,
                // the dialog reopens with the typed name and a message quoting it. With no adapter
                // and a free name, nothing happens.
                if (adapter != null && !exists) {
                    List<Page> pages = adapter.getData();
                    if (pages != null && pages.size() > 0) {
                        presenter.createFileFromPages(pages, filename);
                    } else {
                        Log.w("RearrangeFileFragment", "performFinish: cannot create a file with empty pages!");
                    }
                } else {
                    if (exists) {
                        showRenameDialog(filename, true);
                    }
                }
            }
            @Override
            public void onError2(int errorCode, String errorMessage) {
                // A 404 reopens the dialog empty; other errors are shown to the user.
                if (errorCode == 404) {
                    showRenameDialog(null, false);
                } else if (getContext() != null) {
                    Log.w("RearrangeFileFragment", "checkFileExists failed: {} {}", errorCode, errorMessage);
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onSaveSuccess() {
        // This runs only from the presenter's create callback, after the new file was created.
        UiUtils.showLongToastRes(getContext(), StringRes.saveSuccess);
        UiUtils.finishActivity(getHostActivity());
    }

    private void showRenameDialog(String filename, boolean needRename) {
        // The fragment is both the button listener and the target, so the callbacks below
        // recognise this dialog by its "rename_dlg" tag.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setPositiveButton(StringRes.okButton, this);
        builder.setNegativeButton(StringRes.cancelButton, this);

        Bundle args = new Bundle();
        // The entity goes into the args only when a file is loaded, and onPositiveButtonClick
        // saves only if it finds the entity.
        if (file != null) {
            BinderFileVO file1 = new BinderFileVO();
            file1.setItemId(file.getId());
            file1.setObjectId(file.getObjectId());
            file1.setSignFile(file instanceof SignDocument);
            args.putParcelable("entity", Parcels.wrap(file1));
        }
        String origName = PageDrawUtils.getItemTitle(file);
        // On a name clash, the typed name stays as the default and is quoted in the message.
        // Otherwise the default is the original title without its extension, with the generic
        // message.
        if (needRename) {
            if (!TextUtils.isEmpty(filename)) {
                builder.setMessageText(ApplicationDelegate.getFormattedString(StringRes.renameMessageFormat, filename));
            }
            args.putString("defaultText", filename);
        } else {
            builder.setMessage(StringRes.renameMessage);
            args.putString("defaultText", FileHelper.removeExtension(origName));
        }
        // In both cases the extension comes from the original title.
        args.putString("extension", FileNameUtils.getExtension(origName));

        builder.setArguments(args);
        builder.setTargetFragment(this);
        builder.setTitle(StringRes.renameTitle);
        AlertDialogFragment dialog = builder.create();
        showDialogFragment(dialog, "rename_dlg");
    }

    @Override
    public void onNegativeButtonClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            // Cancel only hides the keyboard; nothing is saved.
            AndroidUtils.hideSoftKeyboard2(getContext(), dialog.getContentView().findViewById(IdRes.renameInput));
        }
    }

    @Override
    public View onCreateCustomView(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {

            // The view is inflated without a parent because the dialog hosts it.
            View contentView = getHostActivity().getLayoutInflater().inflate(
                    LayoutRes.renameDialog, null);

            EditText field = (EditText) contentView.findViewById(IdRes.renameInput);
            field.setSingleLine();

            Bundle args = dialog.getArguments();
            if (args != null) {
                field.setText(args.getString("defaultText", ""));
            }
            // Selecting the prefilled name lets typing replace all of it.
            field.selectAll();

            return contentView;
        }
        return null;
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        final String tag = dialog.getTag();
        if ("rename_dlg".equals(tag)) {
            EditText field = (EditText) dialog.getContentView().findViewById(IdRes.renameInput);
            UiUtils.hideKeyboardForView(getHostActivity(), field);
            String newName = field.getText().toString();

            // A blank or whitespace-only name reopens the dialog with the original name. Leading
            // and trailing spaces are removed before saving.
            if (!TextUtils.isEmpty(newName.trim())) {
                Bundle args = dialog.getArguments();
                if (args != null) {
                    Object rawEntity = Parcels.unwrap(args.getParcelable("entity"));
                    // Saving goes ahead only when the args hold a BinderFileVO, which happens only
                    // when showRenameDialog had a file.
                    if (rawEntity instanceof BinderFileVO) {
                        BinderEntity file = new BinderItem();
                        EntityVO vo = (BinderFileVO) rawEntity;
                        file.setItemId(vo.getItemId());
                        file.setObjectId(vo.getObjectId());
                        saveFileAs(newName.trim());
                    }
                }
            } else {
                // show rename dialog again
                showRenameDialog(null, false);
            }
        }
    }

    /**
     * Plain clicks need no action here, since with selection mode on, taps arrive through
     * onItemSelectionChanged.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
    }

    @Override
    public void onItemSelectionChanged(View view, int position, long id, boolean selected) {
        // Each toggle refreshes the count and the delete button, because toggling a single holder
        // does not notify the adapter.
        updateHeader();
        updateDeleteButton();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.deleteButton) {
            onDeleteClicked();
        }
    }

    @Override
    public void setListItems(List<Page> pages) {
        // Called from presenter.attachView; the new adapter works on the page list the presenter
        // passes in.
        adapter = new RearrangeAdapter(getContext(), this, pages);
        adapter.setOnItemDragListener(new com.wonshinhyo.dragrecyclerview.SimpleDragListener() {
            @Override
            public void onDrop(int fromPosition, int toPosition) {
                // Selection is tracked by position, so after a move the stored positions would
                // point at other pages. Clearing it and redrawing avoids that, and the redraw also
                // fires the observer.
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onSwiped(int position) {

            }
        });
        // The observer is registered before setSelectionMode, so that call's redraw, if the mode
        // changes, already updates the header and buttons.
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setAdapter(adapter);
        // A drag starts with a long press anywhere on the item; there is no drag handle and no
        // swipe. Selection mode makes taps select pages.
        adapter.setLongPressDragEnabled(true);
        adapter.setHandleDragEnabled(false);
        adapter.setSwipeEnabled(false);
        adapter.setSelectionMode(true);

    }

    /**
     * Only full data-set notifications are handled, which is what the adapter methods and the drop
     * listener send.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateDeleteButton();
            updateHeader();
        }
    };

    private void updateDeleteButton() {
        final int selectionCount = (adapter != null) ? adapter.getSelectedCount() : 0;
        // Delete is enabled when at least one page is selected but not all of them, so at least
        // one page always remains. With 5 pages, 2 selected enables it and 5 selected disables it.
        boolean enabled = (selectionCount > 0 && selectionCount != adapter.getItemCount());
        if (deleteButton != null) {
            deleteButton.setEnabled(enabled);
        }
    }

    private void updateHeader() {
        final int selected = (adapter != null) ? adapter.getSelectedCount() : 0;
        if (pageCountText != null) {
            // The header reads the selected count followed by the label, for example "3 " plus the
            // label. Done stays enabled while any pages remain.
            String info = String.format("%d %s", selected, ApplicationDelegate.getStringResource(StringRes.selectedLabel));
            pageCountText.setText(info);
        }
        setDoneEnabled((adapter != null && adapter.getItemCount() > 0));
    }

    private void setDoneEnabled(boolean enabled) {
        // doneButton is assigned in onViewCreated before the first call here.
        doneButton.setEnabled(enabled);
    }
}
