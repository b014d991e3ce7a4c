/*
 * Builds its launch intent from a UserProfile copied into a UserObjectVO and wrapped with
 * Parceler, plus the channel flag. On first creation it passes the whole extras Bundle to
 * SelectChannelFragment, which reads the contact from it; this activity never unwraps the contact
 * itself.
 */
package com.belrazo.mepsdk.social;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.talmelor.pestdaily.R;

import org.parceler.Parcels;

import app.model.UserProfile;
import app.ui.base.BaseFragmentHostActivity;

/**
 * Opens a social channel with one contact: hosts SelectChannelFragment for the contact given as
 * "client"; the fragment finishes this screen once the channel is ready.
 */
public class CreateSocialChannelActivity extends BaseFragmentHostActivity {

    public static Intent createIntent(Context context, UserProfile contact, boolean isBelrazoChannel) {
        Intent intent = new Intent(context, CreateSocialChannelActivity.class);
        UserObjectVO clientVO = new UserObjectVO();
        // The contact is copied into a value object so it can be wrapped with Parcels and put in
        // the intent.
        clientVO.copyFrom(contact);
        intent.putExtra("client", Parcels.wrap(clientVO));
        intent.putExtra("show_belrazo_channel", isBelrazoChannel);
        // An Application context has no task, so FLAG_ACTIVITY_NEW_TASK is required to start the
        // screen.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // This runs only on first creation; after recreation the fragment manager restores the
        // fragment already added.
        if (savedInstanceState == null) {
            // Missing extras become an empty Bundle, so the flag reads false and the fragment gets
            // no contact.
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,
                            SelectChannelFragment.newInstance(args, args.getBoolean("show_belrazo_channel", false)),
                            "SelectChannelFragment")
                    .commit();
        }
    }
}
