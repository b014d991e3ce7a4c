package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.os.Parcelable;
import android.widget.EditText;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.talmelor.pestdaily.R;

import org.parceler.Parcels;

import app.model.UserBinder;

/**
 * A new group chat made from an existing one: the create-chat screen opened with the name of the
 * chat given under "user_binder"; the members are picked as for any new chat.
 */
public class DuplicateConversationActivity extends CreateChatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Parcelable parcel = getIntent().getParcelableExtra("user_binder");
        UserBinderVO vo = parcel == null ? null : (UserBinderVO) Parcels.unwrap(parcel);
        UserBinder binder = vo == null ? null : vo.toUserBinder();
        if (binder != null) {
            EditText nameView = findViewById(R.id.create_chat_name);
            nameView.setText(binder.getName());
        }
    }
}
