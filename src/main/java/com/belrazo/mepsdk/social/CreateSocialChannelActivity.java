package com.belrazo.mepsdk.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelor.pestdaily.R;

import org.parceler.Parcels;

import app.model.UserProfile;
import app.ui.base.BaseActivity2;
import com.belrazo.binder.ui.vo.UserObjectVO;

/**
 * Hosts SelectChannelFragment for one client, where the user picks the channel (social or not)
 * of the new conversation with that client.
 */
public class CreateSocialChannelActivity extends BaseActivity2 {

    public static Intent createIntent(Context context, UserProfile client, boolean isBelrazoChannel) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        UserObjectVO clientVO = new UserObjectVO();
        clientVO.copyFrom(client);
        intent.putExtra("client", Parcels.wrap(clientVO));
        intent.putExtra("show_belrazo_channel", isBelrazoChannel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container,
                        SelectChannelFragment.newInstance(args, args.getBoolean("show_belrazo_channel", false)),
                        "SelectChannelFragment")
                .commit();
    }
}
