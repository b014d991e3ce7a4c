/*
 * Interim screen shown while the chosen account's profile loads, after which it hands over to the
 * default MEP view. start() parcels an AccountVO built from the account into the intent, and
 * onCreate unwraps it to show the organisation name and, if an image loads, its logo. onStart
 * either waits for the profile load through userLoadListener, whose onRefresh opens the default
 * view, or, when nothing is loading, opens that view after a one-second delay.
 */
package com.belrazo.mepsdk.account;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.AccountVO;
import com.belrazo.util.Log;

import app.ui.base.BaseActivity;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import org.parceler.Parcels;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.model.AccountEntity;
import app.model.Board;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;

public class LoadingActivity extends BaseActivity {

    private ImageView logoImage;
    private TextView statusText;
    private TextView nameText;

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK when called with the Application context, since Android needs a
     * new task to start an activity from a non-activity context.
     */
    public static void start(Context context, AccountEntity entity) {
        Intent intent = new Intent(context, LoadingActivity.class);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        AccountVO vo = AccountVO.fromAccount(entity);

        intent.putExtra("AccountVO", Parcels.wrap(vo));
        context.startActivity(intent);
    }

    /**
     * Picks the web URL on Android 10 and later in dark mode, and the avatar URL otherwise. The
     * organisation name shows until Glide delivers the image, then the image takes its place. With
     * an empty URL the name stays.
     */
    private void showAccountLogo(AccountEntity entity) {
        String url;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && AndroidUtils.isDarkMode(this)) {
            url = entity.getWebUrl();
        } else {
            url = entity.getAvatarUrl();
        }
        Log.d("LoadingAccountActivity", "logoUrl={}", url);
        nameText.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.GONE);
        nameText.setText(entity.getOrgName());
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    nameText.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    logoImage.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_loading);

        logoImage = findViewById(IdRes.iv_logo);
        statusText = findViewById(IdRes.tv_status);
        nameText = findViewById(IdRes.tv_name);

        // If vo is null the name text keeps its layout value, and if vo yields no entity the
        // default account name is shown. The status text is set in every case.
        AccountVO vo = (AccountVO) Parcels.unwrap(getIntent().getParcelableExtra("AccountVO"));
        Log.d("LoadingAccountActivity", "onCreate: accountVO={}", vo);
        if (vo != null) {
            AccountEntity entity = vo.toAccount();
            if (entity != null) {
                showAccountLogo(entity);
            } else {
                nameText.setText(StringRes.default_account_name);
            }
        }
        statusText.setText(StringRes.loading_status);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on each start. While the profile is LOADING the listener is registered and its
        // onRefresh opens the default view. Any other state opens that view after 1000 ms.
        EntryStore.LoadState loadState = MyProfileInteractorImpl.getInstance().getLoadState();
        Log.d("LoadingAccountActivity", "user load status: {}", loadState);

        if (loadState == EntryStore.LoadState.LOADING) {
            MyProfileInteractorImpl.getInstance().setStateListener(userLoadListener);
        } else {
            // new Handler() binds to the calling thread's looper, which here is the main thread,
            // so the delayed open runs on the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MepClientInternal.showMepDefault(LoadingActivity.this);
                }
            }, 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyProfileInteractorImpl.getInstance().setEventHandler(userLoadListener);
    }

    /**
     * Back is consumed and ignored, so the user cannot leave this screen before the handover.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Only two callbacks act: onStart2 logs, and onRefresh opens the default MEP view. Every other
     * event is ignored.
     */
    EntryStore.EntryEvents userLoadListener = new EntryStore.EntryEvents() {
        @Override
        public void onStart2() {
            Log.d("LoadingAccountActivity", "onUserLoading()");
        }

        @Override
        public void onError() {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onStop2() {

        }

        @Override
        public void onRefresh() {
            Log.d("LoadingAccountActivity", "onUserLoadCompleted()");
            MepClientInternal.showMepDefault(LoadingActivity.this);
        }

        @Override
        public void onSession(final Board session) {
        }

        @Override
        public void onEntryLoaded() {
        }

        @Override
        public void onPause2() {

        }

        @Override
        public void onResume2() {

        }
    };
}
