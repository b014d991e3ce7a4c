/*
 * Builds the signed-in user's profile screen: a cover and name header, presence or subtitle line,
 * contact/update/invite entries, a collapsible horizontal quick-link strip, photo and files
 * sections, and help, invite, SSO, QR and logout controls. A MyProfilePresenter created in
 * onCreate pushes data back through the ItemListView callbacks, which fill the views and the
 * shared FileAdapter. onViewCreated binds every view first and only then registers for OrgConfig
 * changes and attaches the presenter, so callbacks find the fields assigned; onDestroyView undoes
 * both. Several sections are re-shown or hidden from org settings each time onGroupUpdated runs.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.HorizontalPagingIndicator;
import com.belrazo.mepsdk.contact.ContactsActivity;
import com.belrazo.mepsdk.dashboard.FileAdapter;
import com.belrazo.mepsdk.dashboard.QuickLinkListFragment;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.timeline.ArchivedConversationsActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceDotTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.util.Log;

import app.actions.ActionLink;
import app.ui.base.BaseListFragment;
import branding.BrandingConfig;
import com.google.android.material.elevation.SurfaceColors;
import app.sync.SessionManager;
import app.chat.live.MepClientDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.util5.AppHelper;
import app.util5.AvatarHelper;
import app.util5.SessionDisplayUtil;
import app.invites.SearchFragment;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.ui.listener.Callback;
import app.model.Feed;
import app.model.Member;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.model.UserProfile;
import app.meet3.PresenceInteractor;
import app.res.ColorRes;
import app.res.DrawableResources;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.search.ContactSearchFragment;
import theme.ThemeUtils;
import app.util4.ActorNameUtils;
import app.util4.SharedPrefsUtil;
import app.binder.views.ItemListView;
import app.binder.views.ItemPresenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileFragment2 extends BaseListFragment implements ItemListView, FileAdapter.FileClickListener, OrgConfig.OrgListener {

    private static final String TAG = ProfileFragment2.class.getSimpleName();
    private ItemPresenter presenter;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView subtitleText;
    private View detailsView;
    private MXProfileItemView3 archivedItem;
    private MXProfileItemView3 quickLinksItem;
    private MXProfileItemView3 filesItem;
    private View photoContainer;
    private MXProfileItemView3 contactsItem;
    private View quickLinksDivider;
    private View filesContainer;
    private TextView titleText;
    private MXPresenceDotTextView presenceText;
    private View quickLinksContainer;
    private RecyclerView quickLinksRecycler;
    private HorizontalPagingIndicator pagingIndicator;
    private MXProfileItemView3 updatesItem;
    private MXProfileItemView3 pendingInvitesItem;
    private View nodatasItem;

    private FileAdapter adapter;
    /**
     * Set once, the first time the fragment becomes visible to the user, so preloadData runs at
     * most from one trigger path per visibility and survives until the view exists.
     */
    private boolean hasPreloaded = false;

    private ImageView avatarImage;

    /**
     * Set by showContacts when there is at least one quick link; quickLinksContainer also holds
     * the photo, so it is hidden only when this and hasCover are both false.
     */
    boolean hasLinks = false;
    /**
     * Set by showAvatar when a bitmap is shown; checked by showContacts before it hides the shared
     * quickLinksContainer.
     */
    boolean hasCover = false;
    private View invitesView;
    private View helpView;
    private View premiumContainer;
    private View ssoLoginView;
    private ImageView qrCodeView;
    private View logoutView;
    private View invitesLabelView;
    private View premiumView;
    private View supportView;

    /**
     * Hides the updates entry whenever the org allows direct invitations or is freemium; otherwise
     * it is shown.
     */
    private void updateUpdatesVisibility() {
        OrgConfig config = SessionManager.getInstance().getMessageCache().getOrgConfig();
        updatesItem.setVisibility((config.isDirectInvitationEnabled() || config.isFreemium()) ? View.GONE : View.VISIBLE);
    }

    private void onContactsClicked(View view) {
        startActivity(ContactsActivity.createIntent(getContext()));
    }

    private void onPrimaryItemClicked(View view) {
        // Opens ContactSearchFragment inside a stack activity resolved by Navigator, passing no
        // arguments and using the simple class name as the tag.
        UiUtils.startStackActivityWithName(getContext(), Navigator.getActivityClass(8),
                ContactSearchFragment.class.getName(), null, ContactSearchFragment.class.getSimpleName());
    }

    private void onSecondaryItemClicked(View view) {
        UiUtils.startStackActivityWithName(getContext(), Navigator.getActivityClass(8),
                SearchFragment.class.getName(), null, SearchFragment.class.getSimpleName());
    }

    private void onDetailsClicked(View view) {
        // Opens the details screen for the profile the presenter currently holds, with the
        // trailing flag false.
        Intent intent = ProfileDetailsActivity.newFromAccountIntent(getHostActivity(), presenter.getBinder(), false);
        startActivity(intent);
    }

    /**
     * Expanded state is read from the recycler's visibility, so the recycler, divider and
     * indicator are always switched together; expanding recomputes the indicator from the adapter
     * size, collapsing hides it outright.
     */
    private void onQuickLinksToggled(View view) {
        if (quickLinksRecycler.getVisibility() == View.GONE) {
            quickLinksRecycler.setVisibility(View.VISIBLE);
            quickLinksDivider.setVisibility(View.VISIBLE);
            updatePagingIndicator();
            quickLinksItem.setInfoTextDrawable(DrawableResources.expanded_indicator);
        } else {
            quickLinksRecycler.setVisibility(View.GONE);
            quickLinksDivider.setVisibility(View.GONE);
            pagingIndicator.setVisibility(View.GONE);
            quickLinksItem.setInfoTextDrawable(DrawableResources.collapsed_indicator);
        }
    }

    /**
     * Same collapse pattern as the quick links, keyed on filesContainer visibility and mirrored by
     * the expand/collapse drawable on filesItem.
     */
    private void onFilesToggled(View view) {
        if (filesContainer.getVisibility() == View.GONE) {
            filesContainer.setVisibility(View.VISIBLE);
            filesItem.setInfoTextDrawable(DrawableResources.expanded_indicator);
        } else {
            filesContainer.setVisibility(View.GONE);
            filesItem.setInfoTextDrawable(DrawableResources.collapsed_indicator);
        }
    }

    /**
     * If the embedding app registered a logout listener on the client delegate, the click is
     * handed to it with logoutView as the source and no local logout happens; otherwise the
     * presenter performs the logout.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        Callback<Void> callback = ((MepClientDelegate) MepClient.getClientDelegate()).getOnLogoutButtonListener();
        if (callback != null) {
            Log.i(TAG, "on logout button clicked: callback to 3rd party");
            callback.onEvent(logoutView, null);
        } else {
            presenter.logout();
        }
    }

    /**
     * Runs the presenter's showError and refreshes the presence/subtitle swap; called either from
     * setUserVisibleHint when the view already exists or from the end of onViewCreated.
     */
    private void preloadData() {
        Log.d(TAG, "preloadData: ");
        if (presenter != null) {
            presenter.showError();
            updateStatusViews();
        } else {
            Log.d(TAG, "preloadData: presenter object is null!!");
        }
    }

    /**
     * Presence is shown instead of the subtitle only when presence is enabled and the bound
     * profile exists and reports isOwner; in every other case, including a null profile, the
     * subtitle shows. Null checks let this run before the views are bound.
     */
    private void updateStatusViews() {
        UserProfile user = presenter.getBinder();
        boolean enabled = FeatureConfig.isUserPresenceEnabled();
        boolean showInfo = enabled && user != null && user.isOwner();
        if (presenceText != null) {
            presenceText.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        }
        if (subtitleText != null) {
            subtitleText.setVisibility(showInfo ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The confirm button text is tinted with the themed logout color (0 as fallback); cancel has
     * no listener and only dismisses.
     */
    private void showLogoutDialog() {
        new MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.logout_restart_title)
            .setPositiveButton(AndroidUtils.colorText(getString(StringRes.exit), ThemeUtils.getThemeColor(requireContext(), ColorRes.logout_text_color, 0)), (dialog, which) -> onLogoutConfirmed(dialog, which))
            .setNegativeButton(StringRes.cancel, null)
            .show();
    }

    private void updateContactsVisibility() {
        // With no message manager yet, chat is assumed allowed so the contacts entry stays
        // visible.
        boolean isMessagingEnabled = SessionManager.getInstance().getMessageManager() != null ? SessionManager.getInstance().getMessageManager().canChat() : true;
        contactsItem.setVisibility(isMessagingEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The three per-item updates must run first because the group visibility below is derived from
     * their results.
     */
    private void updateItemsVisibility() {
        updateUpdatesVisibility();
        updatePendingInvitesVisibility();
        updateContactsVisibility();

        // The group is shown when at least one of contacts, updates or pending invites is visible
        // and hidden when all three are gone.
        nodatasItem.setVisibility((contactsItem.getVisibility() == View.VISIBLE || updatesItem.getVisibility() == View.VISIBLE || pendingInvitesItem.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /**
     * Page count comes from the adapter's backing size: above 4 items the indicator shows 3 pages,
     * 3 or 4 items show total minus one (4 gives 3, 3 gives 2), and 2 or fewer hide it. Tablets
     * always hide it; a null adapter leaves the indicator unchanged.
     */
    private void updatePagingIndicator() {
        if (AndroidUtils.isTabletLayout(getContext())) {
            Log.d(TAG, "checkPagingIndicatorVisibility: always hidden on tablet");
            pagingIndicator.setVisibility(View.GONE);
        } else {
            if (adapter != null) {
                int total = adapter.getBackingSize();
                Log.d(TAG, "checkPagingIndicatorVisibility: total={}", total);
                if (total > 4) {
                    pagingIndicator.setItemCountAndPosition(3, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else if (total > 2) {
                    pagingIndicator.setItemCountAndPosition(total - 1, 0);
                    pagingIndicator.setVisibility(View.VISIBLE);
                } else {
                    pagingIndicator.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the same org rule as the updates entry, so both items appear or disappear together.
     */
    private void updatePendingInvitesVisibility() {
        OrgConfig config = SessionManager.getInstance().getMessageCache().getOrgConfig();
        pendingInvitesItem.setVisibility((config.isDirectInvitationEnabled() || config.isFreemium()) ? View.GONE : View.VISIBLE);
    }

    /*
     * ItemListView
     */

    @Override
    public void showPresence(PresenceInteractor.PresenceData presence) {
        // Only setStatus on presenceText changes the screen here; it receives the whole presence
        // object.
        Log.d(TAG, "showPresenceInfo(), {}", presence.toString());
        String statusText = presence.title;
        if (presence.status == 300) {
            if (TextUtils.isEmpty(statusText)) {
                statusText = ApplicationDelegate.getStringResource(StringRes.presence_status_dnd_with_dot);
            }
        }
        presenceText.setStatus(presence);
    }

    @Override
    public void showBinders(List<ActionLink> items) {
        // Replaces adapter items and then recomputes the indicator, which depends on the new
        // backing size.
        adapter.updateItems(items);

        updatePagingIndicator();
    }

    @Override
    public void showContacts(List<ActionLink> users) {
        // A non-empty list marks links present, reveals the strip header and replaces the adapter
        // contents; the recycler itself stays in whatever expanded or collapsed state the user
        // left it.
        if (users != null && !users.isEmpty()) {
            hasLinks = true;
            quickLinksContainer.setVisibility(View.VISIBLE);
            quickLinksItem.setVisibility(View.VISIBLE);
            if (adapter != null) {
                adapter.setItems(users);
                adapter.notifyDataSetChanged();
            }

        } else {
            hasLinks = false;
            // The container is kept while a cover photo is shown, since both live in it.
            if (!hasCover) quickLinksContainer.setVisibility(View.GONE);
            quickLinksItem.setVisibility(View.GONE);

            if (adapter != null) {
                // A null list is swapped for an empty one so the adapter is cleared rather than
                // handed null.
                if (users == null) {
                    users = new ArrayList<>();
                }
                adapter.setItems(users);
                adapter.notifyDataSetChanged();
            }
        }

        // The indicator is only recomputed while the strip is expanded; collapsing already hides
        // it.
        if (quickLinksRecycler.getVisibility() == View.VISIBLE) {
            updatePagingIndicator();
        }
    }

    @Override
    public void showAvatar(Bitmap bitmap, boolean visible) {
        // Hidden when either the presenter asks for no avatar or no bitmap exists; the shared
        // container survives if quick links are present.
        if (!visible || bitmap == null) {
            hasCover = false;
            if (!hasLinks) quickLinksContainer.setVisibility(View.GONE);
            photoContainer.setVisibility(View.GONE);
        } else {
            avatarImage.setImageBitmap(bitmap);
            photoContainer.setVisibility(View.VISIBLE);
            hasCover = true;
            quickLinksContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showBinder(Member member) {
        // The trailing false is passed through to the cover helper; name and subtitle use two
        // different fallback-name resolvers for the same member.
        CoverImageHelper.setMemberCover(coverView, member, false);

        nameText.setText(ActorNameUtils.getFallbackName(member));
        subtitleText.setText(SessionDisplayUtil.resolveFallbackName(member));
    }

    @Override
    public void onGroupUpdated() {
        // Org settings changed: re-derives every org-dependent visibility with the same rules
        // onViewCreated applied at bind time. Null checks cover calls arriving while no view is
        // bound.
        updateStatusViews();

        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        // Help and support stays hidden when the org config is missing.
        boolean bHelpSupportShown = false;
        if (orgConfig != null && orgConfig.isHelpSupportShown()){
            bHelpSupportShown = true;
        }

        boolean isTermsPolicyHidden = SessionManager.getInstance().getMessageCache().getOrgConfig().isTermsPolicyHidden();
        if (premiumContainer != null) {
            premiumContainer.setVisibility(bHelpSupportShown ? View.VISIBLE : View.GONE);
        }
        if (premiumView != null) {
            premiumView.setVisibility(bHelpSupportShown ? View.VISIBLE : View.GONE);
        }
        if ( invitesView != null )
        {
            invitesView.setVisibility(isTermsPolicyHidden ? View.GONE : View.VISIBLE);
        }
        if ( invitesLabelView != null )
        {
            // The invites label and SSO login entry share one rule: visible only when help/support
            // is off and terms/policy are not hidden.
            invitesLabelView.setVisibility((!bHelpSupportShown && !isTermsPolicyHidden) ? View.VISIBLE : View.GONE);
        }
        if ( ssoLoginView != null )
        {
            ssoLoginView.setVisibility((!bHelpSupportShown && !isTermsPolicyHidden) ? View.VISIBLE : View.GONE);
        }
        // Finishes with the contacts/updates/invites group, which also reads org config.
        updateItemsVisibility();
    }

    @Override
    public void showCount(int count) {
        // The count is shown as plain text on the updates entry; ignored if the view is not yet
        // bound.
        Log.d(TAG, "showUpdatesCount: count={}", count);
        if (updatesItem != null)
            updatesItem.setInfoText(String.valueOf(count));
    }

    @Override
    public void showUsers(List<ActionLink> items) {
        // Appends rather than replaces, revealing the strip header if it was hidden; an empty list
        // changes nothing, not even the indicator.
        if (!items.isEmpty()) {
            if (quickLinksContainer != null && quickLinksContainer.getVisibility() == View.GONE) {
                quickLinksContainer.setVisibility(View.VISIBLE);
            }
            if (quickLinksItem != null && quickLinksItem.getVisibility() == View.GONE) {
                quickLinksItem.setVisibility(View.VISIBLE);
            }
            if (adapter != null) {
                adapter.addItems(items);
                adapter.notifyDataSetChanged();
            }
            updatePagingIndicator();
        }
    }

    @Override
    public void updateMember(PresenceInteractor.PresenceData presenceData, Member member) {

    }

    @Override
    public void showTotal(int count) {
        // Count goes to the pending invites entry, skipped while the view is unbound.
        Log.d(TAG, "showPendingInvitesCount: count={}", count);
        if (pendingInvitesItem != null)
            pendingInvitesItem.setInfoText(String.valueOf(count));
    }

    @Override
    public void showMembers(Collection<UserBinder> members) {
        // Each binder's items are removed from the adapter one by one and the list is redrawn once
        // after the loop.
        if (members != null) {
            for (UserBinder member : members) {
                adapter.removeItemsOf(member);
            }
            adapter.notifyDataSetChanged();
        }

        // Once nothing remains, the strip header and container are hidden regardless of hasCover.
        if (adapter != null && adapter.getItemCount() == 0) {
            if (quickLinksContainer != null) {
                quickLinksContainer.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }

        updatePagingIndicator();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adapter is created here, before any view exists, so every data callback and
        // onViewCreated share the same instance across view recreation.
        adapter = new FileAdapter(getHostActivity(), 1, this);
        presenter = new MyProfilePresenter();
        // The presenter is bound with a null model; it is attached to this view only later in
        // onViewCreated.
        presenter.bindModel(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mme_fragment_my_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Presenter teardown belongs to the fragment lifetime, paired with its creation in
        // onCreate.
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listener here stops onGroupUpdated from reaching a fragment whose views are
        // gone; re-added on the next onViewCreated.
        SessionManager.getInstance().getMessageCache().getOrgConfig().removeListener(this);

        presenter.detachView();
    }

    @Override
    public void onFileClick(ActionLink item) {
        // The "more" entry is recognised by reference identity with FileAdapter.MORE_ITEM and
        // opens the full quick-link list in a stack activity.
        if (item == FileAdapter.MORE_ITEM) {
            Log.d(TAG, "onItemClick: click more");
            UiUtils.startStackActivityWithName(getContext(), Navigator.getActivityClass(8),
                    QuickLinkListFragment.class.getName(), null, "QuickLinkListFragment");
        } else {
            // Other items go to the registered chat action listener with only the item set; with
            // none registered the click does nothing.
            MepClientInternal.ChatActionListener actionListener = MepClientInternal.getChatActionListener();
            if (actionListener != null) {
                actionListener.onChatAction(null, null, item, null);
            }
        }
    }

    @Override
    public void hideLoading() {
        // Delegates to MepClientInternal with the application context rather than the fragment's.
        MepClientInternal.showMepDefault(ApplicationDelegate.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");

        // Rechecks the presence/subtitle swap each time the fragment starts, since presence
        // settings or the bound profile may have changed.
        updateStatusViews();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView versionTextView = view.findViewById(IdRes.version_text);
        // Shows version name and build number as "name (build)".
        versionTextView.setText(String.format("%s (%s)", AndroidUtils.getAppVersionName(requireContext(), "6.1.0"), AndroidUtils.getBuildNumber(requireContext())));
        versionTextView.setVisibility(View.VISIBLE);

        titleText = view.findViewById(IdRes.title_text);
        // The brand name title appears only in tablet layouts.
        if (LinkUtils.isTabletFor(getHostActivity())) {
            titleText.setText(SessionManager.getInstance().getMessageCache().getOrgConfig().getBrandName());
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }

        coverView = view.findViewById(IdRes.cover_view);
        nameText = view.findViewById(IdRes.name_text);
        subtitleText = view.findViewById(IdRes.subtitle_text);
        presenceText = view.findViewById(IdRes.presence_text);
        contactsItem = view.findViewById(IdRes.contacts_item);
        contactsItem.setOnClickListener(this::onContactsClicked);
        // When users can be invited, the contacts entry is retitled and, further down, the
        // archived entry and its divider are hidden.
        if (MepClientInternal.canInviteUsers()) {
            contactsItem.setTitle(StringRes.contacts_title_invite);
        }

        updatesItem = view.findViewById(IdRes.updates_item);
        updatesItem.setOnClickListener(this::onPrimaryItemClicked);

        pendingInvitesItem = view.findViewById(IdRes.pending_invites_item);
        pendingInvitesItem.setOnClickListener(this::onSecondaryItemClicked);

        nodatasItem = view.findViewById(IdRes.items_group);
        // Needs contactsItem, updatesItem and pendingInvitesItem already bound, which is why it
        // follows their lookups.
        updateItemsVisibility();

        detailsView = view.findViewById(IdRes.details_view);
        detailsView.setOnClickListener(this::onDetailsClicked);
        updateStatusViews();

        archivedItem = view.findViewById(IdRes.archived_item);
        if (MepClientInternal.canInviteUsers()) {
            archivedItem.setVisibility(View.GONE);
            view.findViewById(IdRes.archived_divider).setVisibility(View.GONE);
        }
        archivedItem.setOnClickListener(this::onArchivedClicked);

        quickLinksContainer = view.findViewById(IdRes.quick_links_container);
        quickLinksItem = view.findViewById(IdRes.quick_links_item);
        // Quick links start collapsed and fully hidden; showContacts or showUsers reveal the
        // header once there is data.
        quickLinksItem.setInfoTextDrawable(DrawableResources.collapsed_indicator);
        quickLinksDivider = view.findViewById(IdRes.quick_links_divider);
        quickLinksDivider.setVisibility(View.GONE);
        pagingIndicator = view.findViewById(IdRes.paging_indicator);
        pagingIndicator.setVisibility(View.GONE);
        quickLinksRecycler = view.findViewById(IdRes.quick_links_list);
        // Horizontal list so the paging indicator, attached below, can track scroll position
        // across the strip.
        quickLinksRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        quickLinksRecycler.setAdapter(adapter);
        quickLinksRecycler.setVisibility(View.GONE);

        quickLinksItem.setVisibility(View.GONE);
        quickLinksContainer.setVisibility(View.GONE);
        quickLinksItem.setOnClickListener(this::onQuickLinksToggled);
        pagingIndicator.attachRecyclerView(quickLinksRecycler);

        // Photo and files sections start hidden; showAvatar and onFilesToggled open them.
        photoContainer = view.findViewById(IdRes.photo_container);
        photoContainer.setVisibility(View.GONE);
        filesContainer = view.findViewById(IdRes.files_container);
        filesContainer.setVisibility(View.GONE);

        filesItem = view.findViewById(IdRes.files_item);
        filesItem.setInfoTextDrawable(DrawableResources.collapsed_indicator);
        filesItem.setOnClickListener(this::onFilesToggled);
        avatarImage = view.findViewById(IdRes.avatar_image);


        view.findViewById(IdRes.background_view).setBackgroundColor(SurfaceColors.SURFACE_1.getColor(requireContext()));

        // Same help/support and terms/policy rules as onGroupUpdated, applied once at bind time.
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        boolean bHelpSupportShown = false;
        if (orgConfig != null && orgConfig.isHelpSupportShown()){
            bHelpSupportShown = true;
        }

        premiumView = view.findViewById(IdRes.premium_view);
        premiumContainer =  view.findViewById(IdRes.premium_container);
        premiumContainer.setVisibility(bHelpSupportShown ? View.VISIBLE : View.GONE);

        premiumView.setVisibility(bHelpSupportShown ? View.VISIBLE : View.GONE);
        helpView = view.findViewById(IdRes.help_view);

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openPolicyPage(getContext());
            }
        });

        supportView = view.findViewById(IdRes.support_view);

        supportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help and support page with the flag set to false.
                SupportActivity.launch(getHostActivity(), false);//Open help and support page.
            }
        });

        boolean isTermsPolicyHidden = SessionManager.getInstance().getMessageCache().getOrgConfig().isTermsPolicyHidden();
        invitesView = view.findViewById(IdRes.invites_view);
        invitesView.setOnClickListener(this::onInviteClicked);
        invitesView.setVisibility(isTermsPolicyHidden ? View.GONE : View.VISIBLE);

        invitesLabelView = view.findViewById(IdRes.invites_label_view);
        invitesLabelView.setOnClickListener(this::onInviteClicked);
        invitesLabelView.setVisibility((!bHelpSupportShown && !isTermsPolicyHidden) ? View.VISIBLE : View.GONE);

        ssoLoginView = view.findViewById(IdRes.sso_login_view);
        ssoLoginView.setVisibility((!bHelpSupportShown && !isTermsPolicyHidden) ? View.VISIBLE : View.GONE);

        logoutView = view.findViewById(IdRes.logout_view);
        logoutView.setVisibility(View.VISIBLE);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });

        qrCodeView = view.findViewById(IdRes.qr_code_view);
        // Loads the image into the QR view with the application context; the view is hidden when
        // branding hides the logo.
        AvatarHelper.loadUserAvatar(qrCodeView, ApplicationDelegate.getContext());
        qrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvatarHelper.openBrowser(getHostActivity(), true);
            }
        });
        qrCodeView.setVisibility((BrandingConfig.getInstance().isLogoHidden()) ? View.GONE : View.VISIBLE);

        // Registered last so org updates and presenter callbacks arrive only after every field
        // above is assigned.
        SessionManager.getInstance().getMessageCache().getOrgConfig().addListener(this);
        presenter.attachView(this);
        // Covers the case where the fragment became visible before its view existed.
        if (hasPreloaded) {
            preloadData();
        }
    }

    private void onArchivedClicked(View view) {
        openArchivedConversations();
    }

    private void onInviteClicked(View view) {
        AppHelper.openWebPage(getContext());
    }

    private void openArchivedConversations() {
        Intent intent = new Intent(requireContext(), ArchivedConversationsActivity.class);
        startActivity(intent);
    }

    /**
     * Preloads only on the first visible hint; if the view is not created yet, onViewCreated runs
     * the preload instead using hasPreloaded.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint(), isVisibleToUser={}", isVisibleToUser);
        if (isVisibleToUser && !hasPreloaded) {
            hasPreloaded = true;
            if (getView() != null) {
                preloadData();
            }
        }
    }

    @Override
    public void showRequests(List<Feed> feeds) {
        // Removes adapter items matching the given feeds, then hides the strip once empty and
        // recomputes the indicator.
        adapter.removeMatchingItems(feeds);

        if (adapter != null && adapter.getItemCount() == 0) {
            if (quickLinksContainer != null) {
                quickLinksContainer.setVisibility(View.GONE);
            }
            if (quickLinksItem != null) {
                quickLinksItem.setVisibility(View.GONE);
            }
        }

        updatePagingIndicator();
    }

    @Override
    public void showEmptyState() {
        // Stores false under the "tag_sso_login" preference.
        SharedPrefsUtil.putValue(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
