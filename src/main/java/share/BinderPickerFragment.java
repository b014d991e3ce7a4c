package share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.model.UserBinder;
import app.sync.SessionManager;

/**
 * Picks the conversation a shared item goes to. The host gets RESULT_OK with the picked binder
 * under "extra_open_in_binder" and this fragment's arguments (the shared text under
 * "extra_open_in_share_text") as extras; shared files wait in the pending uris.
 */
public class BinderPickerFragment extends ListFragment {
    private List<UserBinder> binders;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binders = SessionManager.getInstance().getSyncManager().getBinders();
        List<String> names = new ArrayList<>();
        for (UserBinder binder : binders) {
            names.add(binder.getName());
        }
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        if (getArguments() != null) {
            data.putExtras(getArguments());
        }
        data.putExtra("extra_open_in_binder", Parcels.wrap(UserBinderVO.fromUserBinder(binders.get(position))));
        requireActivity().setResult(Activity.RESULT_OK, data);
        requireActivity().finish();
    }
}
