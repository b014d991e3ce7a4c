/*
 * Shows all members of a team passed as a wrapped UserTeamVO. onViewCreated sets up the list and
 * adapter, unwraps the team and asks a TeamRepository for its members, and the result fills the
 * adapter with no footer. Tapping a member opens its profile details. onDestroyView drops the
 * adapter and releases the repository; a result that still arrives finds a null adapter and is
 * ignored.
 */
package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;
import com.talmelor.pestdaily.R;

import org.parceler.Parcels;

import java.util.List;

import app.meet3.ResultListener;
import app.meet3.BizGroupInteractor;
import app.meet3.TeamRepository;
import app.model.BizGroupMember;
import app.model.Group;
import app.ui.base.BaseViewFragment;

/**
 * The full member list of a team, opened from the "see more" footer of the team detail screen
 * with the same arguments (the team wrapped under "UserTeamVO").
 */
public class TeamListFragment extends BaseViewFragment {
    public static final String TAG = "TeamListFragment";

    /**
     * Created with each view and released in onDestroyView.
     */
    private BizGroupInteractor interactor;
    /**
     * Set to null in onDestroyView; the result callback checks it before use.
     */
    private TeamListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.simple_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TeamListAdapter(getActivity(), new TeamListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(@Nullable BizGroupMember item) {
                if (item != null) {
                    // A null item opens nothing.
                    startActivity(ProfileDetailsActivity.newIntentWithChatFlags(getActivity(), item, true, true));
                }
            }

            @Override
            public void onFooterClick() {
                // This list shows every member, so it has no footer.
            }
        });
        list.setAdapter(adapter);

        // Without the "UserTeamVO" key the team is null, and that null is still passed to
        // retrieveGroupMembers.
        Group team = getArguments() != null && getArguments().containsKey("UserTeamVO")
                ? ((UserTeamVO) Parcels.unwrap(getArguments().getParcelable("UserTeamVO"))).toUserTeam() : null;
        interactor = new TeamRepository();
        interactor.retrieveGroupMembers(team, new ResultListener<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> result) {
                if (adapter != null) {
                    // false keeps getItemCount equal to the member count, so onFooterClick is
                    // never reached.
                    adapter.setItems(result, false);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // Errors are only logged, and the list stays as it was.
                Log.w(TAG, "retrieveGroupMembers: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before the release, so any callback still delivered has no adapter to touch.
        adapter = null;
        if (interactor != null) {
            interactor.release();
            interactor = null;
        }
    }
}
