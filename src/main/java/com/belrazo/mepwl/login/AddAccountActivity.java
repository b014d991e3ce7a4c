/*
 * Hosts the add-account login screens as fragments in one container and routes between them for
 * LoginHost callers. showMainPage reads domain, org, SSO option and flags from the intent to pick
 * the first screen. Each show method adds its fragment under a tag that is also its back-stack
 * name, and when that tag is already present it does nothing or pops back to it. Each new fragment
 * receives a previous-page value through setCustomTitle, which the back callback later uses either
 * to finish the activity or to pop straight to that back-stack name. A static flag records whether
 * the page is open, and onDestroy decides where the user goes once it finishes.
 */
package com.belrazo.mepwl.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.BaseFragment;
import app.res.MepClient;
import app.res.MepClientInternal;
import feature.FeatureToggles;
import app.data.PortalAccount;
import app.model.BizGroupMember;
import app.model.OrgInfo;
import app.model.SsoOption;
import app.util4.SharedPrefsUtil;
import signup.ConfirmSignupFragment;
import signup.InvitationConfirmSignupFragment;
import signup.SignupData;
import sso.SsoUtils;
import verification.VerifyCodeFragment;

public class AddAccountActivity extends BaseFragmentHostActivity implements LoginHost {

    /**
     * Static so other screens can query it through isStayOnAddAccountPage. It is set in onCreate
     * and onNewIntent and cleared only when a finishing instance is destroyed.
     */
    private static boolean stayOnAddAccountPage = false;
    private Fragment currentFragment;
    /**
     * Chooses the onDestroy branch: true opens the default main screen, false may send the user
     * back to onboarding.
     */
    private boolean needUpdateMainPage = false;
    /**
     * GlobalLoginFragment on top always finishes the activity. Otherwise a BaseFragment's custom
     * title decides: the activity marker finishes, and any other non-null value pops straight to
     * that back-stack name.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Fragment targetFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (targetFragment instanceof GlobalLoginFragment) {
                finish();
            } else {
                if (targetFragment instanceof BaseFragment) {
                    // if this fragment has customized previous page, we will navigate to it directly.
                    BaseFragment baseFragment = (BaseFragment) targetFragment;
                    String previousPageTag = baseFragment.getCustomTitle();
                    if ("previous_page_tag_activity".equals(previousPageTag)) {
                        finish();
                        return;
                    } else if (previousPageTag != null) {
                        navigateToFragment(previousPageTag);
                        return;
                    }
                }
                // With no custom title, the callback is disabled for this one dispatch so the
                // dispatcher falls back to its default behaviour of popping the top entry or
                // finishing. Left enabled, onBackPressed would re-enter this same callback;
                // re-enabling keeps it active for the next press.
                backPressedCallback.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                backPressedCallback.setEnabled(true);
            }
        }
    };

    /**
     * Reads resolveTitle of the fragment in the container. It returns null when the container is
     * empty or holds a non-BaseFragment, and show methods store the result as the new fragment's
     * custom title.
     */
    private String getPreviousPageTag() {
        Fragment targetFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String previousPageTag = null;
        if (targetFragment instanceof BaseFragment) {
            previousPageTag = ((BaseFragment) targetFragment).resolveTitle();
        }
        return previousPageTag;
    }

    /**
     * Hands a login URI to the fragment in the container if it implements UriListener; otherwise
     * the URI is dropped with a warning. onCreate runs pending transactions first so a freshly
     * added fragment is found here.
     */
    private void handleLoginUri(Uri uri) {
        Fragment targetFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (targetFragment instanceof UriListener) {
            UriListener uriListener = (UriListener) targetFragment;
            uriListener.onUriReceived(uri);
        } else {
            Log.w("AddAccountActivity", "unable to continue login flow, can not find fragment");
        }
    }

    public static boolean isStayOnAddAccountPage() {
        Log.i("AddAccountActivity", "isStayOnAddAccountPage: isStayOnAddAccountPage={}", stayOnAddAccountPage);
        return stayOnAddAccountPage;
    }

    /**
     * Pops every entry above the one named tag. Flag 0 keeps that entry itself, so its fragment
     * becomes visible again, and nothing is popped if no entry has that name.
     */
    private void navigateToFragment(String tag) {
        Log.d("AddAccountActivity", "navigateToFragment(), tag={}", tag);
        getSupportFragmentManager().popBackStackImmediate(tag, 0);
    }

    private void showMainPage(Intent intent) {
        String domain = intent.getStringExtra("domain");
        OrgInfo orgConfig2 = intent.getParcelableExtra("org");
        SsoOption ssoOption = intent.getParcelableExtra("sso_option");
        int samlSSOType = SsoUtils.getSsoType(ssoOption);
        boolean isFreemium = (orgConfig2 != null && orgConfig2.isVerified()) ? true : false;
        boolean isPasswordFreeEnabled = AndroidUtils.isPasswordFreeEnabled();
        // With no fragment shown yet, the activity marker is used so that back from the first
        // screen finishes the activity.
        String previousPageTag = getPreviousPageTag();
        if (previousPageTag == null) {
            previousPageTag = "previous_page_tag_activity";
        }
        boolean showInputPortalUrlPage = intent.getBooleanExtra("show_input_domain_page", false);

        Log.d("AddAccountActivity",
                "showMainPage(), domain={}, isFreemium={}, isPasswordFreeEnabled={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
                domain, isFreemium, isPasswordFreeEnabled, previousPageTag, showInputPortalUrlPage, samlSSOType);

        // An empty domain shows the global login page when password-free login is enabled, else
        // the portal-URL input, which show_input_domain_page also forces. A verified org with
        // password-free enabled uses the SAML SSO page for SSO types 1, 2 and 4 and the single-org
        // page otherwise. All other cases use the V8 SAML page for types 2 and 4 and the password
        // page otherwise. Type 3 shows nothing in either case. Example: a set domain, an
        // unverified org and type 1 lead to PwdLoginFragment.
        if (TextUtils.isEmpty(domain)) {
            if (isPasswordFreeEnabled) {
                showGlobalLoginFragment(intent.getExtras(), false);
            } else {
                showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
            }
        } else if (showInputPortalUrlPage) {
            showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
        } else if (isFreemium && isPasswordFreeEnabled) {
            if (samlSSOType == 1 || samlSSOType == 2) {
                showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
            } else if (samlSSOType == 3) {
                return;
            } else if (samlSSOType == 4) {
                showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
            } else {
                showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
            }
        } else {
            if (samlSSOType == 2) {
                showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
            } else if (samlSSOType == 3) {
                return;
            } else if (samlSSOType == 4) {
                showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
            } else {
                showPwdLoginFragment(intent.getExtras(), previousPageTag);
            }
        }

    }

    @Override
    public void showPortalListFragment(Bundle args, LoginData loginData, List<PortalAccount> domains) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The list is added only once; if a PortalListFragment already exists, the new domains are
        // ignored. The list is copied into an ArrayList before newInstance.
        currentFragment = fragmentManager.findFragmentByTag("PortalListFragment");
        if (currentFragment == null) {
            PortalListFragment f = PortalListFragment.newInstance(loginData, new ArrayList<>(domains), args);
            currentFragment = f;
            f.setCustomTitle(getPreviousPageTag());
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, currentFragment, "PortalListFragment")
                    .addToBackStack("PortalListFragment")
                    .commit();
        }
    }

    @Override
    public void showInputPortalUrlFragment(Bundle args, String previousPageTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        currentFragment = fragmentManager.findFragmentByTag("InputPortalUrlFragment");
        // The input page is added only when no fragment holds its tag; otherwise the transaction
        // opened above is left uncommitted.
        if (currentFragment == null) {
            InputPortalUrlFragment f = InputPortalUrlFragment.newInstance(args);
            currentFragment = f;
            f.setCustomTitle(previousPageTag);
            tx.add(R.id.fragment_container, currentFragment, "InputPortalUrlFragment")
                    .addToBackStack("InputPortalUrlFragment");
            tx.commit();
        }
    }

    @Override
    public void showInvalidUserTypeFragment(SignupData signupData) {
    }

    @Override
    public void openSsoLoginUrl(Uri uri) {
        Log.d("AddAccountActivity", "open sso login url: " + uri);
        // The URL is saved under key_sso_login_url before opening. The sso_using_embed toggle
        // chooses the in-app SSOWebActivity over an external open through UiUtils. uri must not be
        // null, since toString is called on it.
        SharedPrefsUtil.putValue(this, "key_sso_login_url", uri.toString());
        if (FeatureToggles.getInstance().getBoolean(R.bool.sso_using_embed)) {
            SSOWebActivity.start(this, uri);
        } else {
            UiUtils.openUri(this, uri);
        }
    }

    @Override
    public void showPendingUserPromptFragment(SignupData signupData, BizGroupMember user) {

    }

    @Override
    public void showExistingUserSignupFragment(SignupData signupData) {

    }

    @Override
    public void showSingleOrgLoginFragment(Bundle bundle, String previousPageTag) {
        Log.d("AddAccountActivity", "showSingleOrgLoginFragment()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        // A second call while the page is present pops back to it instead of adding another copy.
        if (fragmentManager.findFragmentByTag("SingleOrgLoginFragment") == null) {
            BaseFragment f = SingleOrgLoginFragment.newInstance(bundle);
            f.setCustomTitle(previousPageTag);
            tx.add(R.id.fragment_container, f, "SingleOrgLoginFragment")
                    .addToBackStack("SingleOrgLoginFragment");
            tx.commit();
        } else {
            navigateToFragment("SingleOrgLoginFragment");
        }
    }

    @Override
    public void dispatchResult(int requestCode, int resultCode, Bundle bundle) {
        // Forwards a result to the fragment in the container; the result is dropped when that
        // fragment is not a BaseFragment.
        Fragment targetFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (targetFragment instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment) targetFragment;
            fragment.handleResult(requestCode, resultCode, bundle);
        }
    }

    @Override
    public void showSamlSsoLoginFragment(Bundle bundle, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        // Added only once; a later call while the page exists neither adds it nor navigates to it.
        if (fm.findFragmentByTag("M0SAMLSSOLoginFragment") == null) {
            Fragment framgnet = M0SamlSsoLoginFragment.newInstance(bundle);
            ((M0SamlSsoLoginFragment) framgnet).setCustomTitle(previousPageTag);
            fm.beginTransaction()
                    .add(R.id.fragment_container, framgnet, "M0SAMLSSOLoginFragment")
                    .addToBackStack("M0SAMLSSOLoginFragment")
                    .commit();
        }
    }

    @Override
    public void showPwdLoginFragment(Bundle bundle, String previousPageTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        currentFragment = fragmentManager.findFragmentByTag("PwdLoginFragment");
        if (currentFragment == null) {
            PwdLoginFragment pwdLoginFragment = PwdLoginFragment.newInstance(bundle);
            currentFragment = pwdLoginFragment;
            pwdLoginFragment.setCustomTitle(previousPageTag);
            tx.add(R.id.fragment_container, currentFragment, "PwdLoginFragment")
                    .addToBackStack("PwdLoginFragment");
            tx.commit();
        } else {
            navigateToFragment("PwdLoginFragment");
        }
    }

    @Override
    public void showConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember bizGroupMember, String previousPageTag) {
        FragmentManager fmgr = getSupportFragmentManager();
        // A InvitationConfirmSignupFragment is stored under the "ConfirmSignupFragment" tag. The plain
        // ConfirmSignupFragment uses the V8 tag instead.
        if (fmgr.findFragmentByTag("ConfirmSignupFragment") == null) {
            BaseFragment frag = InvitationConfirmSignupFragment.create(signupData, bizGroupMember, bundle);
            frag.setCustomTitle(previousPageTag);
            fmgr.beginTransaction()
                    .add(R.id.fragment_container, frag, "ConfirmSignupFragment")
                    .addToBackStack("ConfirmSignupFragment")
                    .commit();
        }
    }

    @Override
    public void showVerifyVerificationCodeFragment(Bundle bundle, int action, LoginData loginData, SignupData signupData) {
        Log.d("AddAccountActivity", "showVerifyLoginVerificationCodeFragment()");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag("VerifyVerificationCodeFragment");
        FragmentTransaction tx = fragmentManager.beginTransaction();
        // Always shows a fresh code page: any existing one is removed in the same transaction that
        // adds the new instance, so its action and data replace the old ones.
        if (f != null) {
            tx.remove(f);
        }
        currentFragment = VerifyCodeFragment.newInstance(action, loginData, signupData, bundle);
        ((VerifyCodeFragment) currentFragment).setCustomTitle(getPreviousPageTag());
        ((VerifyCodeFragment) currentFragment).setHasCustomTitle(true);
        tx.add(R.id.fragment_container, currentFragment, "VerifyVerificationCodeFragment")
                .addToBackStack("VerifyVerificationCodeFragment")
                .commit();
    }

    @Override
    public void showV8ConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember bizGroupMember) {
        FragmentManager fmgr = getSupportFragmentManager();
        if (fmgr.findFragmentByTag("V8ConfirmSignupFragment") == null) {
            BaseFragment frag = ConfirmSignupFragment.newInstance(signupData, bizGroupMember, bundle);
            // Takes the previous page from the current top fragment, unlike
            // showConfirmSignupFragment, which takes it from the caller.
            frag.setCustomTitle(getPreviousPageTag());
            fmgr.beginTransaction()
                    .add(R.id.fragment_container, frag, "V8ConfirmSignupFragment")
                    .addToBackStack("V8ConfirmSignupFragment")
                    .commit();
        }
    }

    @Override
    public void showV8SamlSsoLoginFragment(Bundle bundle, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("V8M0SAMLSSOLoginFragment") == null) {
            Fragment framgnet = V8M0SamlSsoLoginFragment.newInstance(bundle);
            ((V8M0SamlSsoLoginFragment) framgnet).setCustomTitle(previousPageTag);
            fm.beginTransaction()
                    .add(R.id.fragment_container, framgnet, "V8M0SAMLSSOLoginFragment")
                    .addToBackStack("V8M0SAMLSSOLoginFragment")
                    .commit();
        }
    }

    @Override
    public void showGlobalLoginFragment(Bundle args, boolean clearEmail) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        Fragment f = fragmentManager.findFragmentByTag("GlobalLoginFragment");
        // When the page already exists, the back stack is popped to it and, if clearEmail is set,
        // its email field is cleared. clearEmail has no effect on a newly added page.
        if (f == null) {
            BaseFragment globalLoginFragment = GlobalLoginFragment.newInstance(args);
            globalLoginFragment.setCustomTitle(getPreviousPageTag());
            tx.add(R.id.fragment_container, globalLoginFragment, "GlobalLoginFragment")
                    .addToBackStack("GlobalLoginFragment");
            tx.commit();
        } else {
            navigateToFragment("GlobalLoginFragment");
            if (clearEmail) {
                ((GlobalLoginFragment) f).clearEmail();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AddAccountActivity", "onCreate: ");
        // Content is laid out behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // reset status bar color to transparent
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_add_account);
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        // The first screen is added only on a fresh start, since after recreation the
        // FragmentManager restores the stack. executePendingTransactions commits it synchronously
        // so a login URI below finds the fragment in the container.
        if (savedInstanceState == null) {
            showMainPage(intent);
            getSupportFragmentManager().executePendingTransactions();
        }
        stayOnAddAccountPage = true;
        if (intent.getData() != null) {
            Uri uri = intent.getData();
            // Only URIs whose action query parameter equals login, ignoring case, are forwarded.
            if ("login".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                handleLoginUri(uri);
            }
        }
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // Runs only when the activity is really finishing, not on a configuration change. With
        // needUpdateMainPage set, the default main screen opens. Otherwise, if no account is
        // linked and onboarding is not on its login page, onboarding is started with a logout
        // intent.
        if (isFinishing()) {
            stayOnAddAccountPage = false;
            Log.d("AddAccountActivity", "onDestroy(), needUpdateMainPage={}", needUpdateMainPage);
            if (needUpdateMainPage) {
                MepClientInternal.showMepDefault(this);
            } else {
                if (!MepClient.isLinked() && !OnBoardingActivity.isStayOnLoginPage()) {
                    startActivity(OnBoardingActivity.createLogoutIntent(this, false));
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            intent = new Intent();
        }
        // A login URI goes to the current fragment and skips showMainPage, so the flag is left as
        // it was. Any other intent re-runs routing, which may add a page or pop back to an
        // existing one.
        if (intent.getData() != null) {
            Uri uri = intent.getData();
            if ("login".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                handleLoginUri(uri);
                return;
            }
        }
        showMainPage(intent);
        stayOnAddAccountPage = true;
    }

    /**
     * Read only in onDestroy of a finishing activity.
     */
    public void setNeedUpdateMainPage(boolean needUpdate) {
        needUpdateMainPage = needUpdate;
    }

}
