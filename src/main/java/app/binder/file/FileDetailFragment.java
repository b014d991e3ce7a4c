/*
 * Shows the details of one binder file. onCreate rebuilds the file from the "vo" argument and
 * binds it to a new presenter. onViewCreated sets up the toolbar and looks up the text views
 * before attaching itself. The order matters: attachView makes the presenter call showFile at
 * once, and showFile writes into those views straight away.
 */
package app.binder.file;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;

import app.model.BinderItem;
import app.model.Board;
import app.ui.base.PresenterFragment;
import org.parceler.Parcels;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.util4.ActorNameUtils;
import app.util4.ChatFileUtils;
import app.util4.DateTimeUtils;

public class FileDetailFragment extends PresenterFragment<FilePresenter> implements FileView, View.OnClickListener {

    private ImageView thumbnail;
    private TextView nameView;
    private TextView sizeView;
    private TextView dateView;
    private TextView ownerView;
    private TextView hiddenView;

    /**
     * Returns null when there are no arguments or no wrapped value, and that null is passed on
     * unchanged as the presenter's model. A sign file is converted with toSignatureFile; any other
     * file uses toBinderFile.
     */
    private BinderItem loadFileArgument() {
        if (getArguments() == null) {
            return null;
        }

        BinderFileVO vo = (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("vo"));
        if (vo != null) {
            return vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinderItem file = loadFileArgument();
        // The presenter is created and given its model here so that both exist before
        // onViewCreated attaches the view.
        presenter = new FilePresenterImpl();
        presenter.bindModel(file);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setTitle(StringRes.file_info);
        toolbar.setNavigationIcon(DrawableResources.ic_back);
        // Back navigation finishes the whole host activity rather than just leaving this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.finishActivity(getHostActivity());
            }
        });

        thumbnail = view.findViewById(IdRes.thumbnail);
        nameView = view.findViewById(IdRes.name);
        sizeView = view.findViewById(IdRes.creator);
        dateView = view.findViewById(IdRes.date);
        ownerView = view.findViewById(IdRes.created_time);
        hiddenView = view.findViewById(IdRes.extra_info);
        // Nothing in this fragment makes the extra info view visible again.
        hiddenView.setVisibility(View.GONE);

        presenter.attachView(this);
    }

    @Override
    public void showFile(BinderItem file) {
        nameView.setText(ChatFileUtils.getDisplayName(file));
        // The creator's name is resolved against a Board that is built only from the file's board
        // id. When there is no creator, the field is set to empty text so that no stale text
        // remains.
        if (file.getCreator() != null) {
            Board board = new Board(file.getBoardId());
            sizeView.setText(ActorNameUtils.getUserNameForMode(file.getCreator(), board));
        } else {
            sizeView.setText("");
        }
        String date = ChatFileUtils.getDateText(file);
        // A null or empty date text shows the not_available string instead.
        if (!TextUtils.isEmpty(date)) {
            dateView.setText(date);
        } else {
            dateView.setText(StringRes.not_available);
        }

        ownerView.setText(DateTimeUtils.formatTimeOrDate(file.getCreatedTime()));
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is also kept in the inherited contentView field.
        contentView = inflater.inflate(LayoutRes.fragment_file_detail, container, false);
        return contentView;
    }
}
