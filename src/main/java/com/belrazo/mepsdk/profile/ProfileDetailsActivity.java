/*
 * Shows a stack of profile-related fragments in one container, with the first one chosen at launch
 * from extras written by newIntent and its variants. Those extras are the user, wrapped as a
 * UserRelationVO or UserObjectVO, plus boolean flags. Each fragment is added with a fixed tag and
 * put on the back stack. Listener objects held as fields push further fragments (edit, contact
 * search, account profile) or go back. A back-stack listener keeps only the top tagged fragment
 * visible and finishes when none remain. Because the listeners are passed through setters,
 * onCreate hands them again to any fragments restored after recreation.
 */
package com.belrazo.mepsdk.profile;

import app.binder.views.ClientGroupProfileFragment;
import app.binder.views.ToolbarFragment;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseFragmentHostActivity;

import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;

import app.contacts.mvp.ContactSearchFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.Board;
import app.model.UserProfile;
import app.model.UserRelation;

import org.parceler.Parcels;

import app.contactedit.ProfileEditFragment;

import app.res.AnimRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;

import app.util4.SnackbarUtils;

public class ProfileDetailsActivity extends BaseFragmentHostActivity {

    /**
     * Tags given to each added fragment. isUnknownTag accepts only these six, so the back-stack
     * listener ignores a fragment added under any other tag.
     */
    private static final String profileTag = BinderPage.class.getSimpleName();
    private static final String permissionsTag = ProfileEditFragment.class.getSimpleName();
    private static final String clientSettingsTag = MyClientProfileFragment.class.getSimpleName();
    private static final String editTag = ContactSearchFragment.class.getSimpleName();
    private static final String accountTag = ProfileFragment.class.getSimpleName();
    private static final String securityTag = ProfileDetailFragment.class.getSimpleName();

    /**
     * Handles the client settings screen. A cover click pushes a ProfileFragment, tagged
     * accountTag and wired to accountListener, onto the back stack, while back defers to
     * onBackPressed.
     */
    private final MyClientProfileFragment.ProfileCallback
            clientSettingsListener = new MyClientProfileFragment.ProfileCallback() {
        @Override
        public void onCoverClick() {
            ProfileFragment fragment = ProfileFragment.newInstance(false, true);
            fragment.setListener2(accountListener);
            getSupportFragmentManager().beginTransaction()
                    .add(IdRes.profile_container, fragment, accountTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onBack() {
            onBackPressed();
        }
    };

    /**
     * The fab opens the edit fragment without the custom animations that profileListener and
     * securityListener use for the same screen.
     */
    private final ProfileFragment.ProfileActionListener accountListener =
            new ProfileFragment.ProfileActionListener() {
                @Override
                public void onFabClicked() {
                    final ProfileEditFragment fragment = new ProfileEditFragment();
                    fragment.setEditListener(permissionsListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, fragment, permissionsTag)
                            .addToBackStack(null)
                            .commit();
                }

                @Override
                public void onBackClicked() {
                    onBackPressed();
                }
            };

    private final BinderPage.ProfileListener
            profileListener = new BinderPage.ProfileListener() {
        @Override
        public void onFabClick() {
            final ProfileEditFragment fragment = new ProfileEditFragment();
            fragment.setEditListener(permissionsListener);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                    AnimRes.fragment_enter, AnimRes.fragment_exit);
            ft.add(IdRes.profile_container, fragment, permissionsTag)
                    .addToBackStack(null)
                    .commit();
        }

        // The edit fragment gets the activity's whole intent extras as arguments, so it sees the
        // same "user" and flags this activity was started with.
        @Override
        public void onMeetClick() {
            ContactSearchFragment fragment = new ContactSearchFragment();
            fragment.setBackListener(backListener);

            Intent intent = getIntent();
            fragment.setArguments(intent.getExtras());

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                    AnimRes.fragment_enter, AnimRes.fragment_exit);
            ft.add(IdRes.profile_container, fragment, editTag)
                    .addToBackStack(null)
                    .commit();
        }

        @Override
        public void onClose() {
            onBackPressed();
        }
    };

    private final ProfileEditFragment.EditListener permissionsListener =
            new ProfileEditFragment.EditListener() {
                @Override
                public void onFinish() {
                    // Saving shows a snackbar over the content view but does not pop the edit
                    // fragment; when there is no content view the snackbar is skipped.
                    View view = findViewById(android.R.id.content);
                    if (view == null) {
                        return;
                    }
                    SnackbarUtils.showStringResAtBottom(view,
                            StringRes.changes_saved,
                            0);
                }

                @Override
                public void onCancel() {
                    onBackPressed();
                }
            };

    private final ProfileDetailFragment.Listener securityListener =
            new ProfileDetailFragment.Listener() {
                @Override
                public void onBackNavigate() {
                    // onBackNavigate pushes a new edit fragment rather than going back;
                    // onUpNavigate is the one that goes back.
                    final ProfileEditFragment fragment = new ProfileEditFragment();
                    fragment.setEditListener(permissionsListener);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                            AnimRes.fragment_enter, AnimRes.fragment_exit);
                    ft.add(IdRes.profile_container, fragment, permissionsTag)
                            .addToBackStack(null)
                            .commit();
                }

                @Override
                public void onUpNavigate() {
                    onBackPressed();
                }
            };

    private final ContactSearchFragment.BackListener backListener =
            new ContactSearchFragment.BackListener() {
                @Override
                public void onBack() {
                    onBackPressed();
                }
            };

    private final FragmentManager.OnBackStackChangedListener
            backStackListener4 = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Works on a copy, so removing entries does not touch the manager's own list. Untagged
            // fragments (null tag) and unknown tags are dropped.
            final FragmentManager fm = getSupportFragmentManager();
            final List<Fragment> fragments = new ArrayList<>(fm.getFragments());
            final Iterator<Fragment> it = fragments.iterator();
            while (it.hasNext()) {
                Fragment item = it.next();
                final String tag = item.getTag();
                if (isUnknownTag(tag)) {
                    it.remove();
                }
            }

            // With no known fragments left the activity finishes. Otherwise the last fragment in
            // the list is shown and the one just below it is hidden. Example: [BinderPage,
            // ProfileEditFragment] shows the edit fragment and hides BinderPage; a single entry is
            // only shown.
            int size = fragments.size();
            if (size == 0) {
                finish();
                return;
            }

            Fragment current = fragments.get(size - 1);
            if (size > 1) {
                fm.beginTransaction()
                        .show(current)
                        .hide(fragments.get(size - 2))
                        .commit();
            } else {
                fm.beginTransaction()
                        .show(current)
                        .commit();
            }
        }
    };

    public static Intent newAccountSettingsIntent(final Context ctx,
                                                  UserProfile userProfile) {
        Intent intent = newIntent(ctx, userProfile);
        // In onCreate this flag is read only for host users, and only when "from_account" and
        // "show_external" are both false.
        intent.putExtra("account_settings", true);
        return intent;
    }

    public static Intent newExternalIntent(final Context ctx,
                                           UserProfile userProfile) {
        Intent intent = newIntent(ctx, userProfile);
        // For host users this flag takes priority over "account_settings" in onCreate.
        intent.putExtra("show_external", true);
        return intent;
    }

    public static Intent newFromAccountIntent(Context context,
                                              UserProfile profile,
                                              boolean hideChangePassword) {
        Intent intent = newIntent(context, profile);
        // Read as the BinderPage argument, which defaults to true when missing. "from_account"
        // sends host users to ProfileDetailFragment instead.
        intent.putExtra("hide_change_password", hideChangePassword);
        intent.putExtra("from_account", true);
        return intent;
    }

    /**
     * Returns true for any tag outside the six constants, including null, because equals on a
     * constant with null is false.
     */
    private static boolean isUnknownTag(String tag) {
        if (profileTag.equals(tag)) {
            return false;
        }
        if (clientSettingsTag.equals(tag)) {
            return false;
        }
        if (editTag.equals(tag)) {
            return false;
        }
        if (permissionsTag.equals(tag)) {
            return false;
        }
        if (securityTag.equals(tag)) {
            return false;
        }
        return !accountTag.equals(tag);
    }

    private Fragment createClientSettingsFragment() {
        Log.d("ProfileDetailsActivity", "createClientAcctSettings: ");
        MyClientProfileFragment fragment = new MyClientProfileFragment();
        fragment.setCallback(clientSettingsListener);
        return fragment;
    }

    private Fragment createInternalSettingsFragment() {
        Log.d("ProfileDetailsActivity", "createInternalAcctSettings: ");
        // This fragment gets no listener, but onCreate still adds it under clientSettingsTag.
        ToolbarFragment toolbarFragment = new ToolbarFragment();
        return toolbarFragment;
    }

    public static Intent newIntent(Context ctx, UserProfile user) {
        Intent intent = new Intent(ctx, ProfileDetailsActivity.class);
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Bundle bundle = new Bundle();
        // A UserRelation is kept as a UserRelationVO so onCreate can rebuild the same subtype; any
        // other profile becomes a UserObjectVO.
        if (user instanceof UserRelation) {
            UserRelationVO userRelationVO = new UserRelationVO();
            userRelationVO.copyFrom((UserRelation) user);
            bundle.putParcelable("user", Parcels.wrap(userRelationVO));
        } else {
            UserObjectVO userVO = new UserObjectVO();
            userVO.copyFrom(user);
            bundle.putParcelable("user", Parcels.wrap(userVO));
        }
        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Create a new profile intent that also carries the given binder, if any.
     * For more details, please refer to
     * {@link #newIntentWithChatFlags(Context, UserProfile, boolean, boolean)}
     */
    public static Intent newIntentWithBinder(Context ctx,
                                             UserProfile user,
                                             Board board,
                                             boolean hideChatJoinMeet,
                                             boolean hideEditProfile) {
        Intent intent = newIntent(ctx, user);
        // The binder is optional. onCreate checks containsKey, so with no board the BinderPage
        // gets a null binder.
        if (board != null) {
            BinderObjectVO vo = BinderObjectVO.from(board);
            intent.putExtra("BinderObjectVO", Parcels.wrap(vo));
        }
        // Whether to hide the meet buttons in chat
        intent.putExtra("hide_chat_meet", hideChatJoinMeet);
        intent.putExtra("hide_edit_button", hideEditProfile);
        return intent;
    }

    /**
     * Create a new profile intent with flags for hiding the chat meet buttons
     * and the edit button.
     * For more details, please refer to {@link #newIntentWithBinder(Context, UserProfile, Board, boolean, boolean)}
     */
    public static Intent newIntentWithChatFlags(Context ctx,
                                                UserProfile user,
                                                boolean hideChatJoinMeet,
                                                boolean hideEditProfile) {
        Intent intent = newIntent(ctx, user);
        // Whether to hide the meet buttons in chat
        intent.putExtra("hide_chat_meet", hideChatJoinMeet);
        intent.putExtra("hide_edit_button", hideEditProfile);
        return intent;
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();

        // Every fragment here is added with addToBackStack, so even the first one is an entry.
        // Popping it would leave an empty container, so at one entry the activity finishes.
        // Example: BinderPage plus edit gives 2 and pops edit; 1 finishes.
        int total = fm.getBackStackEntryCount();
        if (total <= 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(LayoutRes.activity_profile_details);
        final FragmentManager fm = getSupportFragmentManager();

        // Registered before any fragment is added below and removed in onDestroy, so each pushed
        // screen updates what is visible.
        fm.addOnBackStackChangedListener(backStackListener4);

        // Restored fragments come back without the listener fields of this new activity instance,
        // so each known type gets its listener again here.
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MyClientProfileFragment) {
                    MyClientProfileFragment mpf = (MyClientProfileFragment) fragment;
                    mpf.setCallback(clientSettingsListener);
                } else if (fragment instanceof ProfileEditFragment) {
                    ProfileEditFragment pef = (ProfileEditFragment) fragment;
                    pef.setEditListener(permissionsListener);
                } else if (fragment instanceof ContactSearchFragment) {
                    ContactSearchFragment contactSearchFragment = (ContactSearchFragment) fragment;
                    contactSearchFragment.setBackListener(backListener);
                } else if (fragment instanceof BinderPage) {
                    BinderPage uf = (BinderPage) fragment;
                    uf.setListener4(profileListener);
                } else if (fragment instanceof ProfileDetailFragment) {
                    ProfileDetailFragment securityFragment = (ProfileDetailFragment) fragment;
                    securityFragment.setListener3(securityListener);
                } else if (fragment instanceof ProfileFragment) {
                    ProfileFragment accountFragment = (ProfileFragment) fragment;
                    accountFragment.setListener2(accountListener);
                } else if (fragment instanceof ClientGroupProfileFragment) {
                }
            }
        }

        // A fragment is built only when the container is empty, which means a fresh launch rather
        // than a restore.
        if (fm.findFragmentById(IdRes.profile_container) == null) {
            Bundle bundle = getIntent().getExtras();
            // Each missing piece (extras, "user" key, unwrapped value) returns early, leaving the
            // container empty while the activity stays open.
            if (bundle == null) {
                return;
            }

            if (!bundle.containsKey("user")) {
                return;
            }

            final Object obj = Parcels.unwrap(bundle.getParcelable("user"));
            if (obj == null) {
                return;
            }

            boolean showExternalSettings = bundle.getBoolean("show_external", false);
            boolean showAccountSettings = bundle.getBoolean("account_settings", false);

            UserProfile user;
            // Matches newIntent: a UserRelationVO turns back into a UserRelation, and anything
            // else is treated as a UserObjectVO.
            if (obj instanceof UserRelationVO) {
                user = ((UserRelationVO) obj).toUserRelation();
            } else {
                user = ((UserObjectVO) obj).toUserObject();
            }

            // For host users the first match wins, in this order: from_account, show_external,
            // account_settings, owner, restricted, then BinderPage. Example: a host with both
            // show_external and account_settings gets the client settings screen via
            // show_external.
            if (user.isHost()) {
                if (bundle.getBoolean("from_account", false)) {
                    ProfileDetailFragment f = ProfileDetailFragment.newInstance(false, true);
                    f.setListener3(securityListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, f, securityTag)
                            .addToBackStack(null)
                            .commit();
                } else if (showExternalSettings) {
                    final Fragment fragment = createClientSettingsFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, fragment, clientSettingsTag)
                            .addToBackStack(null)
                            .commit();
                } else if (showAccountSettings) {
                    final Fragment fragment;
                    // Restricted users get the client settings fragment and others get the
                    // internal one. Both go under clientSettingsTag, so the back-stack listener
                    // treats them the same.
                    if (user.isRestricted()) {
                        fragment = createClientSettingsFragment();
                    } else {
                        fragment = createInternalSettingsFragment();
                    }
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, fragment, clientSettingsTag)
                            .addToBackStack(null)
                            .commit();
                } else if (user.isOwner()) {
                    ProfileDetailFragment f = ProfileDetailFragment.newOutsideInstance(true);
                    f.setListener3(securityListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, f, securityTag)
                            .addToBackStack(null)
                            .commit();
                } else if (user.isRestricted()) {
                    ProfileFragment fragment = ProfileFragment.newInstanceFromOutside(true);
                    fragment.setListener2(accountListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, fragment, accountTag)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // In the host fallback the binder is always null, even when the intent carries
                    // "BinderObjectVO"; hiding change password defaults to true.
                    BinderPage fragment = BinderPage.newInstance(
                            user,
                            null,
                            bundle.getBoolean("hide_chat_meet", false),
                            bundle.getBoolean("hide_edit_button", false),
                            bundle.getBoolean("hide_change_password", true));

                    fragment.setListener4(profileListener);
                    getSupportFragmentManager().beginTransaction()
                            .add(IdRes.profile_container, fragment, profileTag)
                            .addToBackStack(null)
                            .commit();
                }
            } else {
                // For non-host users the binder is rebuilt from "BinderObjectVO" when that key is
                // present; otherwise it is null.
                boolean hideChatMeet = bundle.getBoolean("hide_chat_meet", false);
                boolean hideEditButton = bundle.getBoolean("hide_edit_button", false);
                boolean hideChangePWD = bundle.getBoolean("hide_change_password", true);
                BinderPage fragment = BinderPage.newInstance(user,
                        (!bundle.containsKey("BinderObjectVO") ?
                                null : ((BinderObjectVO) Parcels.unwrap(bundle.getParcelable("BinderObjectVO"))).toBinderObject()),
                        hideChatMeet,
                        hideEditButton,
                        hideChangePWD);
                fragment.setListener4(profileListener);
                getSupportFragmentManager().beginTransaction()
                        .add(IdRes.profile_container, fragment, profileTag)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the back-stack listener so it does not outlive this activity instance.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener4);
    }
}
