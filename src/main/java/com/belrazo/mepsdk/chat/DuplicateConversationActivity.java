package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import app.contact.select.ContactSelectFragment;
import app.contact.select.ContactsView;
import app.conversation.DuplicateConversationPresenter;
import app.conversation.DuplicateConversationView;
import app.meet3.MyProfileInteractorImpl;
import app.model.UserBinder;
import app.res.MepClient;
import app.res.StringRes;
import app.ui.base.BaseActivity2;

/**
 * Duplicates a conversation (given as a parcel-wrapped UserBinderVO under "user_binder"): the user
 * names it and picks the contacts to share it with; the presenter renames the binder and shares
 * it, and the conversation then opens.
 */
public class DuplicateConversationActivity extends BaseActivity2 implements DuplicateConversationView {
    private DuplicateConversationPresenter presenter;
    private UserBinder binder;
    private EditText nameInput;
    private Fragment contactFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinderVO binderVO = Parcels.unwrap(getIntent().getParcelableExtra("user_binder"));
        binder = binderVO != null ? binderVO.toUserBinder() : null;
        presenter = new DuplicateConversationPresenter();
        presenter.bindModel(null);
        presenter.attachView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameInput = new EditText(this);
        if (binder != null) {
            nameInput.setText(binder.getName());
        }
        Button done = new Button(this);
        done.setText(StringRes.Done);
        done.setOnClickListener(this::onDoneClick);
        FrameLayout contactContainer = new FrameLayout(this);
        contactContainer.setId(View.generateViewId());
        layout.addView(nameInput);
        layout.addView(done);
        layout.addView(contactContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        // Restricted users pick from their own contacts (type 2), others from all (type 15), as on
        // the add-members screen.
        int contactType = MyProfileInteractorImpl.getInstance().getConfig().isRestricted() ? 2 : 15;
        contactFragment = ContactSelectFragment.newInstanceWithBundle(null, AbsListView.CHOICE_MODE_MULTIPLE, contactType);
        getSupportFragmentManager().beginTransaction()
                .add(contactContainer.getId(), contactFragment)
                .commit();
    }

    private void onDoneClick(View v) {
        presenter.findDuplicates(binder, nameInput.getText().toString().trim(),
                ((ContactsView) contactFragment).getContacts());
    }

    @Override
    public void onConversationReady(UserBinder userBinder) {
        MepClient.openChat(userBinder.getBoardId(), 0L, null);
        finish();
    }

    @Override
    public void onError(int errorCode, String message) {
        showToast(message);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        presenter.destroy();
        super.onDestroy();
    }
}
