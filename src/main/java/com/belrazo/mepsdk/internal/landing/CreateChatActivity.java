/*
 * Lets the user name a new group chat and pick its members in an AddMembersFragment hosted in the
 * layout. When the fragment reports the picked contacts, the activity shows progress and asks
 * CreateChatPresenter to create the chat with the typed name. The presenter answers through
 * CreateChatView, either with the created chat, which is opened before the activity finishes, or
 * with an error shown as a toast. The presenter is attached in onCreate and detached and destroyed
 * in onDestroy.
 */
package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.talmelor.pestdaily.R;

import java.util.List;

import app.chat.item.ContactInfo;
import app.conversation.AddMembersFragment;
import app.conversation.AttachmentPicker;
import app.home.CreateChatPresenter;
import app.home.CreateChatView;
import app.model.UserBinder;
import app.res.MepClient;
import app.ui.base.BaseFragmentHostActivity;
import app.util4.FragmentUtil;

/**
 * New group chat: a name and the members picked in AddMembersFragment; once created the chat is
 * opened.
 */
public class CreateChatActivity extends BaseFragmentHostActivity implements CreateChatView, AttachmentPicker.PickerCallback {
    private CreateChatPresenter presenter;
    private EditText nameView;

    public static Intent createIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, CreateChatActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Only an Application context gets FLAG_ACTIVITY_NEW_TASK, since it has no task of its own
        // for the activity to join.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_chat);
        nameView = findViewById(R.id.create_chat_name);
        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager restores the fragment, so it is found here and
        // not added a second time.
        AddMembersFragment membersFragment = (AddMembersFragment) FragmentUtil.findFragmentById(fm, R.id.create_chat_members);
        if (membersFragment == null) {
            membersFragment = new AddMembersFragment();
            Bundle bundle = new Bundle();
            // The intent's extras are copied into the fragment's arguments; getExtras returns null
            // when no extras were passed.
            if (getIntent().getExtras() != null) {
                bundle.putAll(getIntent().getExtras());
            }
            FragmentUtil.addFragmentToId(fm, membersFragment, bundle, "AddMembersFragment", R.id.create_chat_members);
        }
        // Set on every onCreate, including for a restored fragment, so picked results reach the
        // current activity instance.
        membersFragment.setResultListener(this);
        presenter = new CreateChatPresenter();
        presenter.bindModel(null);
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        // Detached before destroy, so no presenter callback reaches a view that is being torn
        // down.
        presenter.detachView();
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    public void onAttachmentsPicked(List<ContactInfo> contactInfoList, List<Object> loginList,
                                    int memberCount, Bundle badgeStatus) {
        showProgress();
        // Only the typed name and the contact list go to the presenter; loginList, memberCount and
        // badgeStatus are not used here.
        presenter.createGroupChat(nameView.getText().toString(), contactInfoList);
    }

    @Override
    public void onGroupChatCreated(UserBinder group) {
        hideProgress();
        // The new chat is opened by its board id, and finish then removes this screen so that
        // going back does not return to it.
        MepClient.openChat(group.getBoardId(), 0, null);
        finish();
    }

    @Override
    public void onCreateChatError(int errCode, String errMsg) {
        hideProgress();
        // The presenter's message is shown as given, and the activity stays open.
        showToast(errMsg);
    }
}
