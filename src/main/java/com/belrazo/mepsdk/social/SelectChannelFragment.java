/*
 * Lets the user choose an invitation channel for a contact and sends the invitation through
 * ChannelContract. The contact is either an existing profile, passed as a parcelled "client"
 * argument, or a new client described by string arguments. onViewCreated reads the contact, fills
 * the header, builds the channel rows from the current group's integrations, and attaches the
 * presenter last. Row clicks and valid typed input set selectedItem. onSubmitClicked has the
 * presenter check a typed email or phone first, and onMemberChecked then either marks the row with
 * an error or calls submitSelection. The presenter finishes with onChannelReady or onError. The
 * presenter lives from onCreate to onDestroy and is detached in onDestroyView.
 */
package com.belrazo.mepsdk.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.social.SelectChannelView.SelectChannelListener;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;

import app.util4.ActorNameUtils;

import app.model.BizGroupMember;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;

import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util5.AppHelper;

import app.util6.NameUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.kit.ApplicationDelegate;
import app.sync.SessionManager;
import app.ui.base.BaseViewFragment;
import channel.ChannelContract;
import channel.ChannelView;

public class SelectChannelFragment extends BaseViewFragment
    implements SelectChannelView, ChannelView {
    private ChannelItemAdapter adapter;
    /**
     * The same object the adapter holds, so its setters change the row's state directly. Set by a
     * row click and by any valid email or phone input; invalid input does not clear it.
     */
    private ChannelItemAdapter.ChannelItem selectedItem;
    private SelectChannelListener listener;
    private TextInputEditText inputField;
    /**
     * Read only from the new-client arguments. It decides whether onChannelReady opens the profile
     * or the chat.
     */
    private boolean openProfile = false;
    private RecyclerView channelList;
    private View belrazoChannelView;
    private TextView nameText;
    private TextView contactText;
    private ChannelContract presenter;
    private String firstName;
    private String lastName;
    private String name;
    private String email;
    /**
     * For an existing client these come from the profile; for a new client, from the arguments.
     * The adapter flags are derived from whether each one is empty.
     */
    private String phoneNumber;

    /**
     * An email wins over a phone number. The phone is parsed with no default region, so
     * libphonenumber accepts only a number written with a leading plus. Any other form fails to
     * parse, and the raw string is returned unchanged, as it is when both values are empty.
     */
    private String formatDisplayNumber(String email, String phoneNumber) {
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            try {
                Phonenumber.PhoneNumber phoneNumberInfo = PhoneNumberUtil.getInstance().parse(phoneNumber,
                    null);
                return PhoneNumberUtil.getInstance().format(phoneNumberInfo,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException nberr) {
                nberr.printStackTrace();
            }
        }
        return phoneNumber;
    }

    /**
     * Locks the screen while the request runs by disabling every row, dimming the belrazo view and
     * disabling the message field. onError undoes each of these steps.
     */
    private void submitSelection() {
        if (adapter != null) {
            adapter.setAllSelected(false);
        }

        // disable edit input
        if (belrazoChannelView != null) {
            belrazoChannelView.setAlpha(0.4f);
        }

        if (inputField != null) {
            inputField.setEnabled(false);
        }

        if (presenter != null) {
            String message = inputField.getText().toString();
            // A blank or whitespace-only message is replaced by the default invitation text.
            if (TextUtils.isEmpty(message.trim())) {
                message = ApplicationDelegate.getStringResource(StringRes.default_invitation_message);
            }

            String email = null;
            String phoneNum = null;
            if (selectedItem != null) {
                email = selectedItem.getInputText();
            }
            if (selectedItem != null) {
                phoneNum = selectedItem.getPhoneText();
            }
            // With no selected item, type 0 is sent, which equals ChannelItem.TYPE_BELRAZO.
            int type = selectedItem != null ? selectedItem.type : 0;
            // An existing client is sent by profile with only the type and message. The typed
            // email and phone are used only for a new client.
            if (getClient() == null) {
                presenter.createChannel2(name, firstName, lastName, email, phoneNum, type, message);
            } else {
                presenter.createChannelForContact(getClient(), type, message);
            }
        }
    }

    /**
     * Runs Parcels.unwrap on the arguments on every call. It returns null when there are no
     * arguments or no "client" entry.
     */
    private UserProfile getClient() {
        if (getArguments() == null) {
            return null;
        }
        UserObjectVO vo = Parcels.unwrap(getArguments().getParcelable("client"));
        return vo != null ? vo.toUserObject() : null;
    }

    private boolean isShowBelrazoChannel() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("show_belrazo_channel", false);
    }

    /**
     * Adds the flag to the caller's own bundle before attaching it. The new-client keys read in
     * onViewCreated are expected to be in that bundle.
     */
    public static Fragment newInstance(Bundle args, boolean isBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();
        args.putBoolean("show_belrazo_channel", isBelrazoChannel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the profile into a UserObjectVO and wraps it with Parceler, so getClient can rebuild
     * it later.
     */
    public static Fragment newInstanceForClient(UserProfile client, boolean isBelrazoChannel) {
        Fragment fragment = new SelectChannelFragment();
        Bundle args = new Bundle();
        UserObjectVO clientVO = new UserObjectVO();
        clientVO.copyFrom(client);
        args.putParcelable("client", Parcels.wrap(clientVO));
        args.putBoolean("show_belrazo_channel", isBelrazoChannel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setListener10(SelectChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return contentView = inflater.inflate(LayoutRes.fragment_select_channel, container, false);
    }

    /**
     * Called through the adapter's click listener after the row is already selected in the
     * adapter.
     */
    private void onItemSelected(ChannelItemAdapter.ChannelItem item) {
        selectedItem = item;
        // The BELRAZO item has type 0, so the belrazo channel view can only become visible when that
        // item is selected.
        updateChannelVisibility(item.type == 0);
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Needs belrazoChannelView, which is only found in onViewCreated. The view shows only when
     * selected and when the current group reports enabled.
     */
    private void updateChannelVisibility(boolean isSelected) {
        boolean isChannel = isSelected &&
            SessionManager.getInstance().getMessageCache().getGroup().isEnabled();
        belrazoChannelView.setVisibility(isChannel ? View.VISIBLE : View.GONE);
    }

    /**
     * Result of the registration check started in onSubmitClicked. With no member, submission
     * proceeds. With a member and a selected item, the row shows an error and the busy state ends,
     * so nothing is sent. Example: a pending member shows error_member_pending. A member that is
     * neither admin nor pending still stops submission, but with a null error text.
     */
    @Override
    public void onMemberChecked(BizGroupMember member) {
        String error = null;
        if (member != null && member.isGroupAdmin()) {
            error = getResources().getString(StringRes.error_member_admin);
        } else if (member != null && member.isPending()) {
            error = getResources().getString(StringRes.error_member_pending);
        }
        if (selectedItem != null && member != null) {
            selectedItem.setErrorShown(true);
            selectedItem.setErrorText(error);
            adapter.updateItem(selectedItem);
            listener.setBusy(false);
        } else {
            submitSelection();
        }
    }

    @Override
    public void onSubmitClicked() {
        // busy marks a valid typed email and is checked before pendingConfirm. A chat row with
        // both a valid email and a valid phone therefore checks only the email. A row with neither
        // flag submits directly.
        if (selectedItem != null && selectedItem.isBusy()) {
            presenter.checkEmailRegistered2(selectedItem.getInputText());
        } else if (selectedItem != null && selectedItem.isPendingConfirm()) {
            presenter.checkPhoneNumberRegistered2(selectedItem.getPhoneText());
        } else {
            submitSelection();
        }
    }


    @Override
    public void onChannelReady(UserBinder channel) {

        // Sends a local broadcast with the "action_close_activity" action before navigating. The
        // hosting activity is then finished in both branches.
        Intent intent = new Intent("action_close_activity");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        if (openProfile) {
            UserRelation relation =
                SessionManager.getInstance().getConferenceSession().getRelationOf(channel);
            // When the conference session has no relation for the channel, no profile is opened,
            // but the activity still finishes.
            if (relation != null) {
                startActivity(ProfileDetailsActivity.newIntent(getActivity(), relation));
            }
        } else {
            new OpenChat(getContext(), null).open(channel);
        }
        getActivity().finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here without a model, and the view is attached only at the end
        // of onViewCreated.
        presenter = new ChannelContract();
        presenter.bindModel(null);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches only. The presenter object survives until onDestroy, so a recreated view can
        // attach it again.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults describe a new client. For an existing client, quiet sending needs a phone
        // number that AppHelper.sendQuietly accepts.
        boolean isNewClient = true;
        boolean isSendSms = false;
        boolean isSendEmail = false;
        boolean isSendQuietly = true;
        UserProfile client = getClient();
        MXCoverView imageViewCover = view.findViewById(IdRes.cover_view);
        nameText = view.findViewById(IdRes.name_text);
        contactText = view.findViewById(IdRes.contact_text);
        if (client != null) {
            isNewClient = false;
            phoneNumber = client.getPhoneNumber();
            email = client.getEmail();
            isSendEmail = !TextUtils.isEmpty(email);
            isSendSms = !TextUtils.isEmpty(phoneNumber);
            isSendQuietly = isSendSms && AppHelper.sendQuietly(phoneNumber);

            CoverImageHelper.setMemberCover(imageViewCover, client, false);
            nameText.setText(ActorNameUtils.getNameOrEmpty(client));
            contactText.setText(formatDisplayNumber(email, phoneNumber));
        } else {
            Bundle args = getArguments();
            if (args != null) {
                phoneNumber = args.getString("is_new_client_phone_num");
                name = args.getString("is_new_client_name");
                firstName = args.getString("is_new_client_first_name");
                lastName = args.getString("is_new_client_last_name");
                email = args.getString("is_new_client_email");
                openProfile = args.getBoolean("open_profile", false);
                // Reads the "is_new_client_format_phone_num" argument without storing the result.
                args.getString("is_new_client_format_phone_num");
                isSendEmail = !TextUtils.isEmpty(email);
                isSendSms = !TextUtils.isEmpty(phoneNumber);
                CoverImageHelper.setMemberCover(imageViewCover, new UserProfile(), false);
                nameText.setText(NameUtils.formatName(firstName, lastName, email, ""));
                contactText.setText(formatDisplayNumber(email, phoneNumber));
            }
        }
        channelList = view.findViewById(IdRes.channel_list);
        channelList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The flags say the contact already has an email or a phone number, which hides that input
        // on the rows.
        adapter = new ChannelItemAdapter(getParentFragmentManager(), isSendEmail, isSendSms);
        adapter.setClickListener(new ChannelItemAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(ChannelItemAdapter.ChannelItem item) {
                onItemSelected(item);
            }
        });
        adapter.setItemListener(new ChannelItemAdapter.ItemInputListener() {
            @Override
            public void onPhoneChanged(ChannelItemAdapter.ChannelItem item,
                Phonenumber.PhoneNumber phoneNumber, boolean valid) {
                // Valid input makes this row the selected item, whichever row was clicked before.
                // Every change, valid or not, is reported so the host can update its submit
                // control.
                if (valid) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.onValidityChanged(valid);
                }
            }

            @Override
            public void onTextChanged2(ChannelItemAdapter.ChannelItem item, String text,
                boolean valid) {
                if (valid) {
                    selectedItem = item;
                }
                if (listener != null) {
                    listener.onValidityChanged(valid);
                }
            }
        });
        channelList.setAdapter(adapter);
        List<ChannelItemAdapter.ChannelItem> channels = new ArrayList<>();
        // Rows are added in a fixed order: belrazo, live, binder, chat. Each row is added only
        // when its condition holds, and each starts with the contact's email and phone as input
        // text.
        if (isShowBelrazoChannel()) {
            // The BELRAZO item has no icon or label resources (-1). The view holder draws the
            // branding logo and the account name for it instead.
            channels.add(new ChannelItemAdapter.ChannelItem(-1, -1,
                ChannelItemAdapter.ChannelItem.TYPE_BELRAZO, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getMessageCache().getGroup()
            .hasLineIntegration()) {
            channels.add(
                new ChannelItemAdapter.ChannelItem(DrawableResources.ic_channel_live, StringRes.channel_live,
                    ChannelItemAdapter.ChannelItem.TYPE_LIVE, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getMessageCache().getGroup()
            .hasWechatIntegration()) {
            channels.add(
                new ChannelItemAdapter.ChannelItem(DrawableResources.ic_channel_binder, StringRes.channel_binder,
                    ChannelItemAdapter.ChannelItem.TYPE_BINDER, true, email, phoneNumber));
        }
        if (SessionManager.getInstance().getMessageCache().getGroup()
            .hasWhatsappIntegration()) {
            // The chat row is always enabled for a new client. For an existing client it needs a
            // phone number and quiet sending.
            boolean enable = isNewClient;
            if (!isNewClient) {
                enable = isSendSms && isSendQuietly;
            }
            channels.add(new ChannelItemAdapter.ChannelItem(DrawableResources.ic_channel_chat,
                StringRes.channel_chat, ChannelItemAdapter.ChannelItem.TYPE_CHAT, enable, email,
                phoneNumber));
        }
        adapter.setItems(channels);
        belrazoChannelView = view.findViewById(IdRes.belrazo_channel_view);
        TextView tv = view.findViewById(IdRes.tip_text);
        // Only the first matching tip is shown. A missing phone number with the chat integration
        // takes priority over a missing email. A phone that cannot be sent quietly hides the tip.
        // Otherwise the tip keeps its layout state.
        if (!isSendSms && SessionManager.getInstance().getMessageCache().getGroup()
            .hasWhatsappIntegration()) {
            tv.setText(StringRes.tip_no_phone_number);
            tv.setVisibility(View.VISIBLE);
        } else if (!isSendEmail && (SessionManager.getInstance().getMessageCache()
            .getGroup().hasWechatIntegration() || SessionManager.getInstance().getMessageCache()
            .getGroup().hasWhatsappIntegration())) {
            tv.setText(StringRes.tip_no_email);
            tv.setVisibility(View.VISIBLE);
        } else if (isSendSms && !isSendQuietly) {
            tv.setVisibility(View.GONE);
        }
        inputField = view.findViewById(IdRes.invitation_input);
        // Attached last, so presenter callbacks only arrive once every view and the adapter exist.
        presenter.attachView(this);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e("SelectChannelFragment", "errorCode=" + errorCode + ",errorMessage=" + errorMessage);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // Code 3000 gets its own title and message, and every other code shares the generic ones.
        if (errorCode == 3000) {
            builder.setTitle(StringRes.error_title_3000).setMessage(StringRes.error_message_3000);
        } else {
            builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message);
        }
        // Retry puts the host back in the busy state and runs the whole submit path again,
        // including any email or phone check.
        builder.setNeutralButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.setBusy(true);
                    }
                    onSubmitClicked();
                }
            }).show();

        // Restores the screen right away while the dialog is showing. setAllSelected(true)
        // re-enables the rows but keeps any row that was disabled before submission disabled.
        if (listener != null) {
            listener.setBusy(false);
        }

        if (adapter != null) {
            adapter.setAllSelected(true);
        }

        if (inputField != null) {
            inputField.setEnabled(true);
        }

        if (belrazoChannelView != null) {
            belrazoChannelView.setAlpha(1.f);
        }
    }

    @Override
    public void onInvitationMessage(String message) {
        if (inputField != null) {
            inputField.setText(message);
        }
    }

    @Override
    public void onSessionChanged() {
        // Re-evaluates the belrazo view only when an item has been chosen, since the binder
        // revision may have changed.
        if (selectedItem != null) {
            updateChannelVisibility(selectedItem.type == 0);
        }
    }
}
