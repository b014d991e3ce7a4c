/*
 * Hosts the onboarding flow (unlocking, the login and signup variants, code verification, portal
 * choice and business card) as fragments in one container, picked from intent extras. Static
 * factories pack a "page" extra plus page data, and handleIntent reads them on a fresh create and
 * on every new intent, choosing a fragment by device check, org verification, the password-free
 * setting and SSO type. Fragments call back through the LoginHost show methods, which add tagged
 * fragments to the back stack and store a previous-page tag as each fragment's custom title. The
 * back callback reads that tag to pop to an earlier entry or finish the activity. A static flag
 * reports whether an instance is alive, and status bar icon contrast is recomputed on each back
 * stack change.
 */
package com.belrazo.mepwl.onboarding;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.login.GlobalLoginFragment;
import com.belrazo.mepwl.login.InputPortalUrlFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.M0SamlSsoLoginFragment;
import com.belrazo.mepwl.login.PortalListFragment;
import com.belrazo.mepwl.login.PwdLoginFragment;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.login.SingleOrgLoginFragment;
import com.belrazo.mepwl.login.UriListener;
import com.belrazo.mepwl.login.V8M0SamlSsoLoginFragment;
import com.belrazo.mepwl.onboarding.invitation.UnlockingFragment;
import com.belrazo.util.Log;

import businesscard.BusinessCardFragment;

import java.util.ArrayList;
import java.util.List;

import app.data.PortalAccount;
import app.ui.listener.ContextAction;
import app.ui.base.BaseActivity;
import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.BaseFragment;
import app.res.MepClient;
import app.res.MepClientInternal;
import feature.FeatureToggles;
import app.chat.live.MepClientDelegate;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.link.PendingTask;
import app.util5.AppHelper;
import app.util5.MeetLinkHandler;
import app.model.BizGroupMember;
import app.model.OrgInfo;
import app.model.SsoOption;
import com.belrazo.binder.ui.common.Navigator;
import app.util4.SharedPrefsUtil;
import sso.SsoUtils;

import signup.PendingUserPromptFragment;
import signup.SignUpFragment;
import signup.SignupData;
import signup.ConfirmSignupFragment;
import signup.ExistingUserSignupFragment;
import signup.InvalidUserTypeFragment;
import signup.SingleOrgSignupFragment;

import verification.VerifyCodeFragment;

public class OnBoardingActivity extends BaseActivity implements LoginHost {

	private static final String TAG = "OnBoardingActivity";
    /**
     * Shared by all instances: set true at the end of onCreate and cleared only in onDestroy when
     * isFinishing() is true, so a recreate on configuration change leaves it true.
     */
    private static boolean stayOnLoginPage = false;

	/**
	 * Empty strings and null objects are left out, so handleIntent reads them back as null. The
	 * org id is also stored on its own under "org_id". The pop_back_stack extra is the inverse of
	 * isSignInRequest: a sign-in request keeps the current fragments, and any other call clears
	 * the back stack before the login page is added.
	 */
	public static Intent createLoginIntent(Context context, String domain, OrgInfo orgConfig,
										   String email, String phone, boolean isSignInRequest,
										   boolean backToLastActivity, SsoOption ssoOption, boolean showInputDomainPage) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK on
		// Android, so the flag is added only for an Application context. The factories below
		// repeat this check.
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("page", "login");
		if (!TextUtils.isEmpty(domain)) {
			intent.putExtra("domain", domain);
		}
		if (orgConfig != null) {
			intent.putExtra("org", orgConfig);
		}
		if (!TextUtils.isEmpty(email)) {
			intent.putExtra("email", email);
		}
		if (!TextUtils.isEmpty(phone)) {
			intent.putExtra("phone", phone);
		}
		if (ssoOption != null) {
			intent.putExtra("sso_option", ssoOption);
		}
		if (orgConfig != null) {
			intent.putExtra("org_id", orgConfig.getOrgId());
		}
		intent.putExtra("pop_back_stack", !isSignInRequest);
		intent.putExtra("back_to_last_activity", backToLastActivity);
		intent.putExtra("show_input_domain_page", showInputDomainPage);
		return intent;
	}

	public static Intent createLoginIntentWithDefaults(Context context, String domain, OrgInfo org,
													   String email, String phone, boolean pop) {
		// pop is inverted before the call: pop=true gives isSignInRequest=false, which gives
		// pop_back_stack=true. The page also returns to the previous fragment rather than the
		// caller, and the portal URL page is not forced.
		return createLoginIntent(context, domain, org, email, phone, !pop, false, null, false);
	}

	/**
	 * Builds email-only signup args with no inviter name and password-free not disabled, then
	 * attaches the app link bundle. No pop_back_stack extra is set, so existing fragments stay
	 * below the signup page.
	 */
	public static Intent createSignupIntentWithAppLink(Context context, String email, Bundle appLink) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle args = SignUpFragment.buildEmailSignUpArgs(
				email, null, false);
		args.putBundle("app_link", appLink);
		intent.putExtra("page", "signup");
		intent.putExtra("fragment_args", args);
		return intent;
	}

	public static Intent createSignupIntent(Context context, String email,
											String inviterName, boolean isPasswordFreeDisabled) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle args = SignUpFragment.buildEmailSignUpArgs(
				email, inviterName, isPasswordFreeDisabled);
		intent.putExtra("page", "signup");
		intent.putExtra("fragment_args", args);
		return intent;
	}

	/**
	 * The invited variant clears the back stack before the signup page is shown, unlike the plain
	 * email variants.
	 */
	public static Intent createSignupIntentWithGroupMember(Context context, String email,
														   String inviteeName, BizGroupMember inviter,
														   String inviterName, Bundle appLink) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Bundle args = SignUpFragment.buildInvitedSignUpArgs(
				email, inviteeName, inviter, inviterName, appLink);
		intent.putExtra("page", "signup");
		intent.putExtra("fragment_args", args);
		intent.putExtra("pop_back_stack", true);
		return intent;
	}

	/**
	 * Sends no fragment_args. handleIntent uses signup_data and group_member only when the org is
	 * present and verified. Otherwise it shows the generic signup page with an empty Bundle.
	 */
	public static Intent createSignupIntentWithData(Context context, OrgInfo orgConfig,
													SignupData signupData,
													BizGroupMember inviter, PendingTask pendingTask) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (orgConfig != null) {
			intent.putExtra("org", orgConfig);
		}
		if (signupData != null) {
			intent.putExtra("signup_data", signupData);
		}
		if (inviter != null) {
			intent.putExtra("group_member", inviter);
		}
		if (pendingTask != null) {
			intent.putExtra("pending_task", pendingTask);
		}
		intent.putExtra("page", "signup");
		return intent;
	}

	/**
	 * The inviter is flattened to object_id and item_id. handleIntent rebuilds a BizGroupMember
	 * only when both are non-empty, and passes null otherwise.
	 */
	public static Intent createBusinessCardIntent(Context context, String domain, String qrToken,
												  BizGroupMember inviter, boolean isQrCode) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("page", "business_card");
		intent.putExtra("domain", domain);
		intent.putExtra("qr_token", qrToken);
		if (inviter != null) {
			intent.putExtra("object_id", inviter.getObjectId());
			intent.putExtra("item_id", inviter.getId());
		}
		intent.putExtra("is_qr_code", isQrCode);
		intent.putExtra("pop_back_stack", true);
		return intent;
	}

	public static Intent createLogoutIntent(Context context, boolean isLogout) {
		// Targets the class Navigator returns for code 26, not OnBoardingActivity.
		Intent intent = new Intent(context, Navigator.getActivityClass(26));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Android honours CLEAR_TASK only together with NEW_TASK, and NEW_TASK is added below only
		// for an Application context. In this class, showUnlockingFragment gives the unlock page
		// no arguments when arg_from_logout is true.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("arg_from_logout", isLogout);
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * No "page" extra is set, so handleIntent falls through to the branch that forwards the data
	 * URI to the current fragment.
	 */
	public static Intent createDataIntent(Context context, Uri uri, String fromTag) {
		Intent intent = new Intent(context, OnBoardingActivity.class);
		intent.setData(uri);
		if (fromTag != null) {
			intent.putExtra("from_tag", fromTag);
		}
		return intent;
	}

	public static Intent createDataIntentWithoutTag(Context context, Uri uri) {
		return createDataIntent(context, uri, null);
	}

	/**
	 * Has neither a page nor data, so handleIntent returns without showing anything.
	 * pop_back_stack defaults to false, so nothing is popped either.
	 */
	public static Intent createPendingTaskIntent(Context ctx, PendingTask pendingTask) {
		Intent intent = new Intent();
		intent.setClass(ctx, OnBoardingActivity.class);
		if (pendingTask != null) {
			intent.putExtra("pending_task", pendingTask);
		}
		return intent;
	}

	private void handleIntent(Intent intent) {
		// Popping with a null name and INCLUSIVE empties the whole back stack. A fragment added
		// without addToBackStack, such as the unlock page, stays in the container.
		if (intent.getBooleanExtra("pop_back_stack", false)) {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		String page = intent.getStringExtra("page");
		if ("login".equals(page)) {
			String domain = intent.getStringExtra("domain");
			OrgInfo orgConfig = intent.getParcelableExtra("org");
			SsoOption ssoOption = intent.getParcelableExtra("sso_option");
			// The switches below branch on values 1 to 4 of this type. Any other value goes to the
			// default case.
			int samlSsoType = SsoUtils.getSsoType(ssoOption);

			// True only when an org was passed and it reports itself verified.
			boolean isFreemium = orgConfig != null && orgConfig.isVerified();
			boolean isPasswordFreeEnabled = AndroidUtils.isPasswordFreeEnabled();
			boolean backToLastActivity = intent.getBooleanExtra("back_to_last_activity", false);
			// This sentinel tag makes the back callback finish the activity instead of popping a
			// fragment. A null tag leaves back handling to the dispatcher's default.
			String previousPageTag = backToLastActivity ? "previous_page_tag_activity" : null;
			boolean showInputPortalUrlPage = intent.getBooleanExtra("show_input_domain_page", false);
			Log.d(TAG, "show login page, domain={}, isFreemium={}, isPasswordFreeEnabled={}, backToLastActivity ={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
					domain, isFreemium, isPasswordFreeEnabled, backToLastActivity, previousPageTag, showInputPortalUrlPage, samlSsoType);

			// Example of this branch: the device check is true, the domain is "x", the portal URL
			// page is not requested, the org is verified, password-free is on and the type is 2.
			// That gives showSamlSsoLoginFragment. With the org unverified, the same input gives
			// showV8SamlSsoLoginFragment instead.
			if (LinkUtils.isTablet()) {
				// With no domain, the global login page is used when password-free is enabled
				// (forceShow false, so an existing instance keeps its email). Otherwise the portal
				// URL page asks for a domain.
				if (TextUtils.isEmpty(domain)) {
					if (isPasswordFreeEnabled) {
						showGlobalLoginFragment(intent.getExtras(), false);
					} else {
						showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
					}
				} else if (showInputPortalUrlPage) {
					showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
				} else if (isFreemium && isPasswordFreeEnabled) {
					switch (samlSsoType) {
						case 1:
						case 2:
							showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
							break;
						// Type 3 adds no fragment, so whatever is already in the container stays
						// on screen.
						case 3:
							break;
						case 4:
							showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
							break;
						default:
							showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
							break;
					}
				} else {
					switch (samlSsoType) {
						case 2:
							showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
							break;
						case 3:
							break;
						case 4:
							showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
							break;
						default:
							showPwdLoginFragment(intent.getExtras(), previousPageTag);
							break;
					}
				}
			} else {
				// Here types 2, 3 and 4 add no fragment. For other types,
				// MepClientInternal.canInviteUsers() picks the single-org page with the previous
				// tag, or the password page with a null tag, whose back press then goes to the
				// dispatcher default.
				switch (samlSsoType) {
					case 2:
					case 3:
					case 4:
						break;
					default:
						if (MepClientInternal.canInviteUsers()) {
							showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
						} else {
							showPwdLoginFragment(intent.getExtras(), null);
						}
						break;
				}
			}
		} else if ("signup".equals(page)) {
			// For signup, the back sentinel is used only when MepClient.isLinked() is true. An
			// unlinked client gets a null tag, so back goes to the dispatcher default.
			OrgInfo orgConfig = intent.getParcelableExtra("org");
			boolean isFreemium = orgConfig != null && orgConfig.isVerified();
			Log.d(TAG, "show signup page, isFreemium={}", isFreemium);
			if (isFreemium) {
				SignupData signupData = intent.getParcelableExtra("signup_data");
				BizGroupMember inviter = intent.getParcelableExtra("group_member");
				String previousPageTag = MepClient.isLinked() ? "previous_page_tag_activity" : null;

				// Without an inviter the single-org signup page is shown. With one, the confirm
				// page receives the inviter as well.
				if (inviter == null) {
					showSingleOrgSignupFragment(intent.getExtras(), signupData, previousPageTag);
				} else {
					showConfirmSignupFragment(intent.getExtras(), signupData, inviter, previousPageTag);
				}
			} else {
				// The non-verified path takes its args only from fragment_args. An empty Bundle
				// stands in when none were sent, such as from createSignupIntentWithData.
				Bundle extras = intent.getBundleExtra("fragment_args");
				if (extras == null) {
					extras = new Bundle();
				}
				showSignupFragment(extras);
			}
		} else if ("business_card".equals(page)) {
			String domain = intent.getStringExtra("domain");
			String qrToken = intent.getStringExtra("qr_token");
			String objectId = intent.getStringExtra("object_id");
			String itemId = intent.getStringExtra("item_id");
			boolean isQrCode = intent.getBooleanExtra("is_qr_code", false);

			BizGroupMember inviter = null;
			if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
				inviter = new BizGroupMember(objectId, itemId);
			}
			showBusinessCardFragment(domain, qrToken, inviter, isQrCode);
		} else {
			// This branch handles intents with no known page. A null data URI ends handling here.
			Uri intentData = intent.getData();
			Log.d(TAG, "handleIntent(), data={}", intentData);
			if (intentData == null) {
				return;
			}
			String action = intentData.getQueryParameter("action");

			// Only "login" and "register" actions are forwarded, compared without case. The URI
			// goes to the topmost fragment in the container, and only if it implements
			// UriListener. Other actions, and fragments without the listener, are dropped.
			if ("login".equalsIgnoreCase(action)) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment instanceof UriListener) {
					((UriListener) fragment).onUriReceived(intentData);
				} else {
					Log.w(TAG, "unable to continue login flow, can not find fragment");
				}
			} else if ("register".equalsIgnoreCase(action)) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment instanceof UriListener) {
					((UriListener) fragment).onUriReceived(intentData);
				} else {
					Log.w(TAG, "unable to continue login flow, can not find fragment");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content is laid out behind the system bars, and the status bar is made transparent on
		// API 21 and above. The back stack listener then sets icon contrast to match the page
		// beneath.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
		super.setContentView(R.layout.wl_activity_on_boarding);
		// Portrait is locked only when AndroidUtils.isNotTablet reports true, so other devices can
		// rotate and be recreated.
		if (AndroidUtils.isNotTablet(this)) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Registered before any page is added and removed again in onDestroy.
		getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

		Intent intent = getIntent();
		// The session is initialised before MepClient.isLinked() is checked. An unlinked client
		// gets the unlock page first, without a back stack entry, so pages added by handleIntent
		// sit on top of it and the stack pop in handleIntent does not remove it.
		MepClientInternal.initSession();
		if (!MepClient.isLinked()) {
			showUnlockingFragment();
		}
		// After a recreate, the FragmentManager restores the fragments from saved state, so the
		// launch intent is acted on only for a fresh start.
		if (intent != null && savedInstanceState == null) {
			handleIntent(intent);
		}
        stayOnLoginPage = true;
        // The callback is tied to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
	}

	@Override
    protected void onDestroy() {
        // isFinishing() is false during a configuration-change destroy, so the flag survives the
        // recreate.
        if(isFinishing()) {
            stayOnLoginPage = false;
        }
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// setIntent comes first so later getIntent() calls, in showUnlockingFragment and
		// checkDeferredDeepLink, see this intent. Unlike onCreate, it is handled with no
		// saved-state check.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set again on resume, so ApplicationDelegate holds this activity
		// only while it is in the foreground.
		ApplicationDelegate.setCurrentActivity(null);
	}

	@Override
	protected void onResume() {
		// The current activity is registered before the deferred deep link check runs its
		// listener.
		ApplicationDelegate.setCurrentActivity(this);
		checkDeferredDeepLink(this);
		super.onResume();
	}

	private void showUnlockingFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// Only one unlock page is added, looked up by tag. It is added without addToBackStack, so
		// neither the back stack pop nor back presses remove it.
		Fragment unlockFragment = fm.findFragmentByTag("UnlockingFragment");
		if (unlockFragment == null) {
			unlockFragment = new UnlockingFragment();
			Intent intent = getIntent();
			// Arguments are set only for an intent with no data that did not come from logout. In
			// that case from_tag is copied if present and fingerprint handling is switched on.
			// Otherwise the fragment is created with no arguments.
			if (intent != null && intent.getData() == null && !intent.getBooleanExtra("arg_from_logout", false)) {
				Bundle arguments = new Bundle();
				if (intent.getStringExtra("from_tag") != null) {
					arguments.putString("from_tag", intent.getStringExtra("from_tag"));
				}
				arguments.putBoolean("key_handle_fingerprint", true);
				unlockFragment.setArguments(arguments);
			}
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, unlockFragment, "UnlockingFragment");
			trans.commit();
		}
	}

	/**
	 * Returns the topmost BaseFragment's resolveTitle() result, or null when the container is
	 * empty or the top fragment is not a BaseFragment. The show methods store it as the new
	 * fragment's custom title, and the back callback later passes that title to navigateToFragment
	 * as a back stack entry name.
	 */
	private String getPreviousPageTag() {
		String tag = null;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment instanceof BaseFragment) {
			tag = ((BaseFragment) fragment).resolveTitle();
		}
		return tag;
	}

	@Override
	public void showPendingUserPromptFragment(SignupData signupData, BizGroupMember inviter) {
		FragmentManager fm = getSupportFragmentManager();
		// Every tag-checked show method here follows one pattern: add only when no fragment has
		// the tag, use add rather than replace so the previous page stays beneath, and name the
		// back stack entry after the tag so navigateToFragment can pop back to it.
		if (fm.findFragmentByTag("PendingUserPromptFragment") == null) {
			BaseFragment fragment = PendingUserPromptFragment.newInstance(
					signupData, inviter);
			fragment.setCustomTitle(getPreviousPageTag());
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "PendingUserPromptFragment");
			trans.addToBackStack("PendingUserPromptFragment");
			trans.commit();
		}
	}

	@Override
	public void showInvalidUserTypeFragment(SignupData signupData) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("InvalidUserTypeFragment") == null) {
			BaseFragment fragment = InvalidUserTypeFragment.newInstance(signupData);
			fragment.setCustomTitle(getPreviousPageTag());
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "InvalidUserTypeFragment");
			trans.addToBackStack("InvalidUserTypeFragment");
			trans.commit();
		}
	}

	@Override
	public void showExistingUserSignupFragment(SignupData signupData) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("ExistingUserSignupFragment") == null) {
			BaseFragment fragment = ExistingUserSignupFragment
					.newInstance(signupData);
			fragment.setCustomTitle(getPreviousPageTag());
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "ExistingUserSignupFragment");
			trans.addToBackStack("ExistingUserSignupFragment");
			trans.commit();
		}
	}

	@Override
	public void showPwdLoginFragment(Bundle bundle, String previousPageTag) {
		Log.d(TAG, "showPwdLoginFragment(), previousPageTag={}", previousPageTag);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// When a password page already exists, no second one is made. The back stack is popped
		// down to its entry, and the bundle and previousPageTag passed this time are ignored.
		if (fm.findFragmentByTag("PwdLoginFragment") == null) {
			BaseFragment fragment = PwdLoginFragment
					.newInstance(bundle);
			fragment.setCustomTitle(previousPageTag);
			trans.add(R.id.fragment_container, fragment, "PwdLoginFragment");
			trans.addToBackStack("PwdLoginFragment");
			trans.commit();
		} else {
			navigateToFragment("PwdLoginFragment");
		}
	}

	@Override
	public void showConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember inviter, String previousPageTag) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("ConfirmSignupFragment") == null) {
			BaseFragment fragment = ConfirmSignupFragment
					.newInstance(signupData, inviter, bundle);
			fragment.setCustomTitle(previousPageTag);
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "ConfirmSignupFragment");
			trans.addToBackStack("ConfirmSignupFragment");
			trans.commit();
		}
	}

	@Override
	public void showV8ConfirmSignupFragment(Bundle bundle, SignupData signupData, BizGroupMember inviter) {
		FragmentManager fm = getSupportFragmentManager();
		// Uses the same fragment class as the confirm page under a separate tag, so both can be on
		// the stack at once.
		if (fm.findFragmentByTag("V8ConfirmSignupFragment") == null) {
			BaseFragment fragment = ConfirmSignupFragment
					.newInstance(signupData, inviter, bundle);
			fragment.setCustomTitle(getPreviousPageTag());
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "V8ConfirmSignupFragment");
			trans.addToBackStack("V8ConfirmSignupFragment");
			trans.commit();
		}
	}

	@Override
	public void showVerifyVerificationCodeFragment(Bundle bundle, int verifyType, LoginData loginData, SignupData signupData) {
		Log.d(TAG, "showVerifyVerificationCodeFragment()");
		FragmentManager fm = getSupportFragmentManager();
		// Unlike the other pages, this one is always rebuilt. The old instance is removed and the
		// new one added in the same back stack transaction, so popping this entry reverses both
		// and brings the earlier instance back.
		Fragment fragment = fm.findFragmentByTag("VerifyVerificationCodeFragment");
		FragmentTransaction trans = fm.beginTransaction();
		if (fragment != null) {
			trans.remove(fragment);
		}
		fragment = VerifyCodeFragment.newInstance(verifyType, loginData, signupData, bundle);
		((BaseFragment) fragment).setCustomTitle(getPreviousPageTag());
		((BaseFragment) fragment).setHasCustomTitle(true);
		trans.add(R.id.fragment_container, fragment, "VerifyVerificationCodeFragment");
		trans.addToBackStack("VerifyVerificationCodeFragment");
		trans.commit();
	}

	@Override
	public void showSingleOrgLoginFragment(Bundle bundle, String previousPageTag) {
		Log.d(TAG, "showSingleOrgLoginFragment()");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// When the page exists, the call pops back to its entry instead of adding another, and the
		// new bundle is ignored.
		if (fm.findFragmentByTag("SingleOrgLoginFragment") == null) {
			BaseFragment fragment = SingleOrgLoginFragment
					.newInstance(bundle);
			fragment.setCustomTitle(previousPageTag);
			trans.add(R.id.fragment_container, fragment, "SingleOrgLoginFragment");
			trans.addToBackStack("SingleOrgLoginFragment");
			trans.commit();
		} else {
			navigateToFragment("SingleOrgLoginFragment");
		}
	}

	@Override
	public void showGlobalLoginFragment(Bundle bundle, boolean forceShow) {
		Log.d(TAG, "showGlobalLoginFragment()");
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// The found instance is kept so that, when forceShow is true, its email can be cleared
		// after the pop back to it has been scheduled.
		Fragment fragment = fm.findFragmentByTag("GlobalLoginFragment");
		if (fragment == null) {
			fragment = GlobalLoginFragment.newInstance(bundle);
			((BaseFragment) fragment).setCustomTitle(getPreviousPageTag());
			trans.add(R.id.fragment_container, fragment, "GlobalLoginFragment");
			trans.addToBackStack("GlobalLoginFragment");
			trans.commit();
		} else {
			navigateToFragment("GlobalLoginFragment");
			if (forceShow) {
				((GlobalLoginFragment) fragment).clearEmail();
			}
		}
	}

	@Override
	public void showV8SamlSsoLoginFragment(Bundle bundle, String previousPageTag) {
		FragmentManager fm = getSupportFragmentManager();
		// This tag differs from the class name. If the page already exists, nothing happens and
		// nothing is popped.
		if (fm.findFragmentByTag("V8M0SAMLSSOLoginFragment") == null) {
			Fragment fragment = V8M0SamlSsoLoginFragment
					.newInstance(bundle);
			((V8M0SamlSsoLoginFragment) fragment).setCustomTitle(previousPageTag);
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "V8M0SAMLSSOLoginFragment");
			trans.addToBackStack("V8M0SAMLSSOLoginFragment");
			trans.commit();
		}
	}

	@Override
	public void showSamlSsoLoginFragment(Bundle bundle, String previousPageTag) {
		FragmentManager fm = getSupportFragmentManager();
		// As with the V8 variant, an existing instance is neither shown again nor updated.
		if (fm.findFragmentByTag("M0SAMLSSOLoginFragment") == null) {
			Fragment fragment = M0SamlSsoLoginFragment
					.newInstance(bundle);
			((M0SamlSsoLoginFragment) fragment).setCustomTitle(previousPageTag);
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "M0SAMLSSOLoginFragment");
			trans.addToBackStack("M0SAMLSSOLoginFragment");
			trans.commit();
		}
	}

	@Override
	public void showPortalListFragment(Bundle bundle, LoginData loginData, List<PortalAccount> transferredAccounts) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("PortalListFragment") == null) {
			// The account list is copied into a new ArrayList, so a null list throws
			// NullPointerException here.
			BaseFragment fragment = PortalListFragment.newInstance(
					loginData, new ArrayList<>(transferredAccounts), bundle);
			fragment.setCustomTitle(getPreviousPageTag());
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "PortalListFragment");
			trans.addToBackStack("PortalListFragment");
			trans.commit();
		}
	}

	@Override
    public void showInputPortalUrlFragment(Bundle bundle, String previousPageTag) {
		Log.d(TAG, "showInputPortalUrlFragment(), previousPageTag={}", previousPageTag);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// An existing portal URL page is left in place, and no pop is done to bring it forward.
		Fragment fragment = fm.findFragmentByTag("InputPortalUrlFragment");
		if (fragment == null) {
			fragment = InputPortalUrlFragment.newInstance(bundle);
			((BaseFragment) fragment).setCustomTitle(previousPageTag);
			trans.add(R.id.fragment_container, fragment, "InputPortalUrlFragment");
			trans.addToBackStack("InputPortalUrlFragment");
			trans.commit();
        }
    }

    @Override
    public void dispatchResult(int requestCode, int resultCode, Bundle data) {
        // Results go only to the topmost fragment, and only if it is a BaseFragment. Otherwise
        // they are dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void openSsoLoginUrl(final Uri uri) {
        Log.d(TAG, "open sso login url: " + uri);
        // The URL is saved to shared preferences before it is opened. A null uri throws here on
        // toString().
        SharedPrefsUtil.putValue(this, "key_sso_login_url", uri.toString());
        // The feature toggle chooses between the in-app SSOWebActivity and opening the URI through
        // UiUtils.
        if (FeatureToggles.getInstance().getBoolean(R.bool.sso_using_embed)) {
            SSOWebActivity.start(this, uri);
        } else {
            UiUtils.openUri(this, uri);
        }
    }

    /**
     * Static so callers can check for a live onboarding instance without holding one.
     */
    public static boolean isStayOnLoginPage() {
        Log.i(TAG,"isStayOnLoginPage: isStayOnLoginPage={}",stayOnLoginPage);
        return stayOnLoginPage;
    }

    private void navigateToFragment(String tag) {
        Log.d(TAG, "navigateToFragment(), tag={}", tag);
        // Flag 0 pops every entry above the most recent one with this name and keeps that entry.
        // If no entry has the name, nothing is popped. The pop runs asynchronously.
        getSupportFragmentManager().popBackStack(tag, 0);
    }

	public void showSingleOrgSignupFragment(Bundle bundle, SignupData signupData, String previousPageTag) {
		FragmentManager fm = getSupportFragmentManager();
		// The same tag string is used for the lookup, the add and the back stack entry, so the
		// duplicate check and navigateToFragment agree.
		if (fm.findFragmentByTag("SingOrgSignupFragment") == null) {
			BaseFragment fragment = SingleOrgSignupFragment
					.newInstance(signupData, bundle);
			fragment.setCustomTitle(previousPageTag);
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.fragment_container, fragment, "SingOrgSignupFragment");
			trans.addToBackStack("SingOrgSignupFragment");
			trans.commit();
		}
	}

    private void checkDeferredDeepLink(Context context) {
        // Runs on every resume, but only for an intent that AppHelper marks as from the splash
        // screen and while MeetLinkHandler is not processing. The client delegate is cast to
        // MepClientDelegate, and the listener runs only when one is set.
        if (AppHelper.isFromSplash(getIntent()) && !MeetLinkHandler.getInstance().isProcessing()) {
            ContextAction<Context> contextAction = ((MepClientDelegate) MepClient.getClientDelegate()).getMeetLinkDetectedListener();
            if (contextAction != null) {
                contextAction.onAction(this);
            }
        }
    }

    /**
     * Always adds a new instance with no tag check. The back stack entry has no name, so
     * navigateToFragment cannot target it, but a plain back press pops it with the same
     * translucent animations used on the way in.
     */
    private void showBusinessCardFragment(String domain, String qrToken, BizGroupMember inviter, boolean isQrCode) {
        FragmentManager fm = getSupportFragmentManager();
        BusinessCardFragment fragment = BusinessCardFragment.newInstance(domain, qrToken, inviter, isQrCode);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                        R.anim.translucent_enter, R.anim.translucent_exit)
                .add(R.id.fragment_container, fragment, BusinessCardFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Like the business card page, this is added on every call without a duplicate check, under an
     * unnamed back stack entry.
     */
    private void showSignupFragment(Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        SignUpFragment fragment = SignUpFragment.newInstance(bundle);
        fm.beginTransaction()
                .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit,
                        R.anim.translucent_enter, R.anim.translucent_exit)
                .add(R.id.fragment_container, fragment, SignUpFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Keeps status bar icon contrast readable for the new top page. Example: with dark mode off
     * and light-status-bar appearance false, a non-unlock page switches it to true. The setter is
     * called only when the value must change.
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            Window window = getWindow();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean isAppearanceLightStatusBars = controller.isAppearanceLightStatusBars();
            Log.d(TAG, "current isAppearanceLightStatusBars={}, fragment={}", isAppearanceLightStatusBars, currentFragment);
            // On the unlock page, dark status bar icons are dropped only when it has a valid
            // background image and white button style. Otherwise the current appearance is kept.
            if (currentFragment instanceof UnlockingFragment) {
                UnlockingFragment unlockingFragment = (UnlockingFragment) currentFragment;
                boolean isBackgroundImageValid = unlockingFragment.hasValidBackgroundImage();
                boolean isWhiteButtonStyle = unlockingFragment.isWhiteButtonStyle();
                if (isBackgroundImageValid && isWhiteButtonStyle) {
                    controller.setAppearanceLightStatusBars(false);
                }
            } else if (AndroidUtils.isDarkMode(OnBoardingActivity.this)) {
                if (isAppearanceLightStatusBars) {
                    controller.setAppearanceLightStatusBars(false);
                }
            } else {
                if (!isAppearanceLightStatusBars) {
                    controller.setAppearanceLightStatusBars(true);
                }
            }
        }
    };

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Checks run in a fixed order: a fragment implementing BackInterceptor may consume the
            // press first, then the custom-title tag decides, then the dispatcher default.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            Log.v(TAG, "handleOnBackPressed(), current fragment={}", currentFragment);
            if (currentFragment instanceof BaseFragmentHostActivity.BackInterceptor && ((BaseFragmentHostActivity.BackInterceptor) currentFragment).handleBackPressed()) {
                return;
            }

            if (currentFragment instanceof BaseFragment) {
                String previousPageTag = ((BaseFragment) currentFragment).getCustomTitle();
                Log.v(TAG, "handleOnBackPressed(), previousPageTag={}", previousPageTag);
                // The sentinel finishes the activity. Any other non-null tag pops back to that
                // entry, and the press counts as consumed even when no entry matches.
                if ("previous_page_tag_activity".equals(previousPageTag)) {
                    finish();
                    return;
                } else if (previousPageTag != null) {
                    navigateToFragment(previousPageTag);
                    return;
                }
            }

            // let the dispatcher's default handling run while this callback is disabled
            backPressedCallback.setEnabled(false);
            // Without the disable above, this call would reach this same callback again and
            // recurse. Disabled, the dispatcher runs the next enabled callback or the activity
            // default, which pops the back stack or finishes.
            getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled so the next back press comes to this callback again.
            backPressedCallback.setEnabled(true);
        }
    };
}
