/*
 * Shows a chat's members as a plain list of display names. newInstance wraps the chat and members
 * as Parceler value objects in the fragment arguments, along with an editable flag. onCreateView
 * unwraps them back into GroupMembership objects, keeping a member list and a name list in the
 * same order. Only when editable does it wire row taps and an invite button to the listener. The
 * listener is read at tap time, so it may be set before or after the view is built.
 */
package app.conversation;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.model.GroupMembership;
import app.model.UserBinder;
import app.res.StringRes;

/**
 * Lists a given set of a chat's members (all of them, or the pending ones). When the membership is
 * editable, tapping a member hands it to the listener's member action, and a button hands the
 * whole list to the listener to invite again.
 */
public class ConversationSettingsFragment extends Fragment {

    /** Told what the user does with the listed members. */
    public interface MemberListener {
        void onMemberAction(GroupMembership member);

        /**
         * Gets the whole list the fragment built, every listed member in display order, not a
         * subset.
         */
        void onInviteMembers(List<GroupMembership> selectedContacts);
    }

    private static final String ARG_MEMBERS = "members";
    private static final String ARG_EDITABLE = "membership_editable";

    /**
     * A plain field, not stored in the arguments, so a recreated fragment has no listener until it
     * is set again; while null, taps do nothing.
     */
    private MemberListener memberListener;

    public static ConversationSettingsFragment newInstance(UserBinder chat, List<GroupMembership> members,
                                                           boolean membershipEditable) {
        UserBinderVO userBinderVO = new UserBinderVO();
        // The chat is copied into a value object so Parcels.wrap can store it in the Bundle.
        userBinderVO.copyFrom(chat);
        ArrayList<BinderMemberVO> memberVOs = new ArrayList<>();
        // A null members list throws here, since for-each dereferences it.
        for (GroupMembership member : members) {
            memberVOs.add(BinderMemberVO.from(member));
        }
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.NAME, Parcels.wrap(userBinderVO));
        args.putParcelable(ARG_MEMBERS, Parcels.wrap(memberVOs));
        args.putBoolean(ARG_EDITABLE, membershipEditable);
        ConversationSettingsFragment fragment = new ConversationSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setMemberListener(MemberListener listener) {
        this.memberListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        List<BinderMemberVO> memberVOs = Parcels.unwrap(args.getParcelable(ARG_MEMBERS));
        final List<GroupMembership> members = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // With no wrapped members, both lists stay empty and the list shows no rows.
        if (memberVOs != null) {
            for (BinderMemberVO vo : memberVOs) {
                GroupMembership member = vo.toBinderMember();
                members.add(member);
                names.add(member.getDisplayName());
            }
        }
        // getBoolean gives false when the flag is absent, so the list is then read-only.
        boolean editable = args.getBoolean(ARG_EDITABLE);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Added over the settings screen, so it covers it and takes its touches.
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        ListView listView = new ListView(requireContext());
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        // Height 0 with weight 1 lets the list take whatever space the optional button leaves
        // below it.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (editable) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (memberListener != null) {
                    // position indexes members directly, because names and members were filled in
                    // the same loop.
                    memberListener.onMemberAction(members.get(position));
                }
            });
            Button inviteButton = new Button(requireContext());
            inviteButton.setText(StringRes.resend);
            inviteButton.setOnClickListener(v -> {
                if (memberListener != null) {
                    memberListener.onInviteMembers(members);
                }
            });
            root.addView(inviteButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }
}
