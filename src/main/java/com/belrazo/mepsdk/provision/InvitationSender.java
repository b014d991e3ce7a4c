package com.belrazo.mepsdk.provision;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.databinding.Observable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.belrazo.mepsdk.domain.OpenChat;
import com.talmelor.pestdaily.R;

/**
 * The Invite item of a screen that holds the user info input ({@link InputUserInfoFragment}, whose
 * {@link UserProvisionViewModel} is the activity's): it sends the form. The view model looks the
 * email or phone number up first and, with no one in the way, creates the client (or invites the
 * internal user); a new client then gets the chat with them, which opens, and the screen closes.
 */
public class InvitationSender {
    private final FragmentActivity host;
    private final boolean internal;
    private final UserProvisionViewModel viewModel;
    /** Whether the chat with the created client was asked for. */
    private boolean chatAsked;
    /** Whether the invite goes on after a lookup, already posted. */
    private boolean sendPosted;

    /** The lookup found no one in the way (no member left to show): the invite goes on. */
    private final Observable.OnPropertyChangedCallback lookedUp = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (viewModel.getBizGroupMemberLive().get() == null && !viewModel.needsRecheck() && !sendPosted) {
                sendPosted = true;
                host.getWindow().getDecorView().post(() -> {
                    sendPosted = false;
                    send();
                });
            }
        }
    };

    /** A created client gets the chat with them; once it is there (or an internal user is invited) the screen is done. */
    private final Observable.OnPropertyChangedCallback sent = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (viewModel.getSendStatusLive().get() != UserProvisionViewModel.SendStatus.SUCCESS) {
                return;
            }
            if (viewModel.getCreatedRelation() != null && !chatAsked) {
                chatAsked = true;
                viewModel.setExistingRelation(viewModel.getCreatedRelation());
                host.getWindow().getDecorView().post(viewModel::sendInvite);
            } else {
                if (viewModel.getCreatedRelation() != null) {
                    host.startActivity(OpenChat.ChatActivity.getRelationStartIntent(host, viewModel.getCreatedRelation()));
                }
                host.finish();
            }
        }
    };

    public InvitationSender(FragmentActivity host, boolean internal) {
        this.host = host;
        this.internal = internal;
        viewModel = new ViewModelProvider(host).get(UserProvisionViewModel.class);
        viewModel.getBizGroupMemberLive().addOnPropertyChangedCallback(lookedUp);
        viewModel.getSendStatusLive().addOnPropertyChangedCallback(sent);
    }

    public void release() {
        viewModel.getBizGroupMemberLive().removeOnPropertyChangedCallback(lookedUp);
        viewModel.getSendStatusLive().removeOnPropertyChangedCallback(sent);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send_invitation, menu);
    }

    /** The Invite item sends a filled-in form; other items are the screen's. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_send) {
            return false;
        }
        if (viewModel.isFormValid()) {
            send();
        }
        return true;
    }

    private void send() {
        if (internal) {
            viewModel.onContinueInternal();
        } else {
            viewModel.onContinue();
        }
    }
}
