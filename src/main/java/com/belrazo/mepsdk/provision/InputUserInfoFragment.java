/*
 * Collects a new user's name, an optional family name, and either an email or a phone number for
 * an invite, writing each edit into a UserProvisionViewModel shared at activity scope. Tabs tagged
 * "email_addr" and "phone_num" decide which contact input is visible and set phone mode in the
 * view model. The add-from-contact action asks for permission, opens the system contact picker
 * through an activity result launcher, and fills the fields from two contacts provider queries.
 * When group picking is allowed, client groups from managedGroupsLive fill a bottom-sheet list,
 * and the chosen groups go back to the view model. Property callbacks on the view model's member
 * and send-status fields drive inline errors, dialogs and input enabling; they are added in
 * onCreate and removed in onDestroy.
 */
package com.belrazo.mepsdk.provision;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.content.CursorLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.CustomSpinner;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import app.ui.base.PresenterFragment;

import app.clientgroup.widget.ClientGroupsAdapter;
import app.clientgroup.widget.ClientGroupsPager;
import app.clientgroup.widget.GroupsTouchListener;

import app.res.IdRes;
import app.res.IntegerRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserProfile;

import com.google.i18n.phonenumbers.Phonenumber;

import app.resource.LoadResult;

import app.sync.SessionManager;

import app.util4.ActorNameUtils;
import app.util4.PhoneFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener interfaces so the fragment itself receives phone number edits from
 * phoneNumberView, clicks on the add-from-contact view, and selections from tabLayout;
 * onViewCreated and setupTabs register it.
 */
public class InputUserInfoFragment extends PresenterFragment implements EditPhoneNumberView.OnPhoneNumberChangedListener, View.OnClickListener, TabLayout.BaseOnTabSelectedListener {

    private static final String TAG = "InputUserInfoFragment";

    private TabLayout tabLayout;

    private EditText nameEditText;
    private TextInputLayout nameInputLayout;
    private EditText familyNameEditText;
    private TextInputLayout emailInputLayout;
    private EditText emailEditText;
    private TextInputLayout familyNameInputLayout;
    private EditPhoneNumberView phoneNumberView;

    private TextInputLayout searchResultLayout;
    private CustomSpinner selectionSpinner;
    private RecyclerView recyclerView;
    private BottomSheetDialog contactPickerDialog;
    private GroupsTouchListener itemDecoration;
    private ClientGroupsAdapter contactAdapter;

    /**
     * Read from the arguments in onCreate and left false when there are none; isInviteInternal
     * also decides family name visibility and whether groups can be picked, and it is passed to
     * the view model before any view exists.
     */
    private boolean isInviteInternal;
    private boolean isFromSendInvite;
    /**
     * Obtained from the activity's ViewModelProvider, so other fragments of the same activity see
     * the same instance; onViewCreated reads name, family name and email values already stored
     * there to prefill the fields.
     */
    private UserProvisionViewModel viewModel;

    /**
     * Create the new instance.
     *
     * @param editable        The flag indicates whether user can be updated.
     * @param isInviteInternal The flag indicates whether send invite to internal group.
     * @param isFromSendInvite The flag indicates whether opened from send invite.
     * @param searchText      The initial searching text.
     * @return the result fragment instance.
     */
    public static Fragment newInstance(boolean editable, boolean isInviteInternal,
                                       boolean isFromSendInvite, String searchText) {
        // The search text is stored only when it is non-empty, so getSearchText returns null for
        // both null and "" and onViewCreated then skips the search prefill branch.
        Fragment fragment = new InputUserInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("editable", editable);
        bundle.putBoolean("arg_is_invite_internal", isInviteInternal);
        bundle.putBoolean("arg_is_from_send_invite", isFromSendInvite);
        if (!TextUtils.isEmpty(searchText)) {
            bundle.putString("arg_search_text", searchText);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean isEditable() {
        // Without arguments the fragment counts as not editable, so onViewCreated copies the
        // stored view model values into the fields and locks them.
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("editable");
    }

    private boolean canPickContacts() {
        // Groups can be picked only for client invites, and then only when the session settings
        // enable team assignment; internal invites never load or show the group list.
        return !isInviteInternal
                && SessionManager.getInstance().getMessageCache().getSettings().isTeamAssignmentEnabled();
    }

    private String getSearchText() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("arg_search_text");
    }

    /**
     * Pushes the trimmed name on every change, so leading or trailing spaces never reach the view
     * model while the field itself still shows them.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            viewModel.getNameInputLive().set(nameEditText.getText().toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher familyNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Unlike the name, this value is stored without trimming.
            viewModel.getCompanyInputLive().set(familyNameEditText.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The email text goes into the view model's getPhoneInputLive field, the same field
            // onViewCreated reads back when it prefills the email input.
            viewModel.getPhoneInputLive().set(emailEditText.getText().toString());
            // Any edit drops the last checked email in the view model and hides an inline error
            // left over from an earlier registration status.
            viewModel.clearLastEmail();
            emailInputLayout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Kept in a field so onDestroy can pass the same instance to removeObserver.
     */
    private final Observer<LoadResult<List<Group>>> searchResultObserver = this::onContactsLoaded;

    private void onContactsLoaded(LoadResult<List<Group>> loadResult) {
        LoadResult.LoadState state = loadResult.getState();
        // REQUESTING shows the shared progress dialog; COMPLETED and FAILED dismiss it.
        if (state == LoadResult.LoadState.REQUESTING) {
            ProgressDialogManager.showDefault(requireContext());
        } else if (state == LoadResult.LoadState.FAILED) {
            ProgressDialogManager.dismissDialog();
        } else if (state == LoadResult.LoadState.COMPLETED) {
            ProgressDialogManager.dismissDialog();
            List<Group> groups = loadResult.getData();
            // A null or empty result hides the whole group selector instead of offering an empty
            // sheet.
            if (groups == null || groups.isEmpty()) {
                searchResultLayout.setVisibility(View.GONE);
                return;
            }

            searchResultLayout.setVisibility(View.VISIBLE);
            // After the teams are set, the adapter is told that only rows 0 through size minus one
            // changed; three groups, for example, refresh positions 0, 1 and 2.
            contactAdapter.setTeams(groups);
            contactAdapter.notifyItemRangeChanged(0, groups.size());
        }
    }

    /**
     * Added to two observables in onCreate, so sender tells which one fired: the member field
     * drives error reporting and the send-status field drives enabling of the inputs.
     */
    private final Observable.OnPropertyChangedCallback propertyChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ObservableField<BizGroupMember> liveData = viewModel.getBizGroupMemberLive();
            if (sender == liveData) {
                BizGroupMember member = liveData.get();
                final UserProvisionViewModel.RegistrationStatus status = viewModel.getRegistrationStatusLive().get();
                String message = null;
                // Three statuses open a dialog and leave message null, so they set no inline
                // error; the other three set message for the inline error below, and any other
                // status sets nothing.
                if (status == UserProvisionViewModel.RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU) {
                    showClientAlreadyAssignedError();
                } else if (status == UserProvisionViewModel.RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME) {
                    showUserExistsWithDiffNameError(member);
                } else if (status == UserProvisionViewModel.RegistrationStatus.USER_DEACTIVATED) {
                    showUserDeactivatedError();
                } else if (status == UserProvisionViewModel.RegistrationStatus.EMAIL_ALREADY_IN_USE) {
                    message = getResources().getString(StringRes.email_already_in_use);
                } else if (status == UserProvisionViewModel.RegistrationStatus.PHONE_ALREADY_IN_USE) {
                    message = getResources().getString(StringRes.phone_already_in_use);
                } else if (status == UserProvisionViewModel.RegistrationStatus.USER_ALREADY_EXISTS_IN_CONTACTS) {
                    message = getResources().getString(StringRes.user_already_in_contacts);
                }
                // The inline message goes to whichever contact input is on screen, which follows
                // the selected tab; the error stays enabled only while the view model holds a
                // member, so a null member turns it off right after the text is set.
                if (emailInputLayout.isShown()) {
                    if (!TextUtils.isEmpty(message)) {
                        emailInputLayout.setError(message);
                        emailInputLayout.setErrorEnabled(member != null);
                    }
                } else if (phoneNumberView.isShown()) {
                    if (!TextUtils.isEmpty(message)) {
                        phoneNumberView.setError(message);
                        phoneNumberView.setErrorEnabled(member != null);
                    }
                }
            } else if (sender == viewModel.getSendStatusLive()) {
                // Inputs are disabled only while the status is SENDING and are enabled again for
                // every other status.
                setFieldsEnabled(viewModel.getSendStatusLive().get() != UserProvisionViewModel.SendStatus.SENDING);
            }
        }
    };

    /**
     * Each view is null-checked because the send-status callback is added in onCreate and can fire
     * before onViewCreated has looked the views up.
     */
    private void setFieldsEnabled(boolean enable) {
        if (nameEditText != null)
            nameEditText.setEnabled(enable);
        if (nameInputLayout != null)
            nameInputLayout.setEnabled(enable);
        if (familyNameEditText != null)
            familyNameEditText.setEnabled(enable);
        if (familyNameInputLayout != null)
            familyNameInputLayout.setEnabled(enable);
        if (emailEditText != null)
            emailEditText.setEnabled(enable);
        if (emailInputLayout != null)
            emailInputLayout.setEnabled(enable);
        if (phoneNumberView != null)
            phoneNumberView.setEnabled(enable);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            isInviteInternal = args.getBoolean("arg_is_invite_internal", false);
            isFromSendInvite = args.getBoolean("arg_is_from_send_invite", false);
        }
        Log.d(TAG, "onCreate: mIsInviteInternal={}, mIsFromSendInvite={}",
                isInviteInternal, isFromSendInvite);

        // The view model is scoped to the activity, so its state outlives this fragment's view;
        // the callbacks added here follow the fragment lifecycle and are removed in onDestroy.
        viewModel = new ViewModelProvider(requireActivity()).get(UserProvisionViewModel.class);
        viewModel.setInviteInternal(isInviteInternal);

        viewModel.getBizGroupMemberLive().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getSendStatusLive().addOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.refreshUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutRes.fragment_input_user_info, container, false);
        // The inflated root is also kept in the inherited contentView field.
        this.contentView = contentView;
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Removes the watchers, callbacks, observer and listeners added in onCreate, onViewCreated
        // and setupTabs; the view fields are dereferenced here, so onViewCreated must have run
        // first.
        nameEditText.removeTextChangedListener(nameWatcher);
        emailEditText.removeTextChangedListener(emailWatcher);
        viewModel.getBizGroupMemberLive().removeOnPropertyChangedCallback(propertyChangedCallback);
        viewModel.getSendStatusLive().removeOnPropertyChangedCallback(propertyChangedCallback);

        viewModel.managedGroupsLive.removeObserver(searchResultObserver);
        tabLayout.removeOnTabSelectedListener(this);
        recyclerView.removeOnItemTouchListener(itemDecoration);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupTabs runs first so the tabs exist before onTabSelected is called near the end of
        // this method.
        tabLayout = view.findViewById(IdRes.tab_layout);
        setupTabs();

        // Observed with the view lifecycle owner, so results stop arriving once the view is
        // destroyed; the load itself starts further down, and only when canPickContacts is true.
        viewModel.managedGroupsLive.observe(getViewLifecycleOwner(), searchResultObserver);

        nameEditText = view.findViewById(IdRes.name_edit_text);
        nameInputLayout = view.findViewById(IdRes.name_input_layout);
        nameEditText.addTextChangedListener(nameWatcher);

        familyNameInputLayout = view.findViewById(IdRes.family_name_input_layout);
        boolean isAccShown = SessionManager.getInstance().getMessageCache().getSettings().isFamilyNameEnabledForClient();
        // Hidden unless the setting for the current invite type is on. For an internal invite the
        // left clause is always true, so the field hides when the internal family name setting is
        // off; for a client invite the right clause is always true, so it hides when the client
        // setting is off.
        if ((!isAccShown || isInviteInternal) && (!SessionManager.getInstance().getMessageCache().getSettings().isFamilyNameEnabledForInternal() || !isInviteInternal)) {
            familyNameInputLayout.setVisibility(View.GONE);
        } else {
            familyNameInputLayout.setVisibility(View.VISIBLE);
        }

        searchResultLayout = view.findViewById(IdRes.search_result_layout);
        // onContactsLoaded may hide the selector again later if the loaded list turns out empty.
        searchResultLayout.setVisibility(canPickContacts() ? View.VISIBLE : View.GONE);

        familyNameEditText = view.findViewById(IdRes.family_name_edit_text);
        familyNameEditText.addTextChangedListener(familyNameWatcher);

        emailEditText = view.findViewById(IdRes.email_edit_text);
        emailEditText.addTextChangedListener(emailWatcher);
        emailInputLayout = view.findViewById(IdRes.email_input_layout);

        // The bottom sheet is built once per view, and its done button and recycler view are
        // looked up from the dialog, not from the fragment layout.
        contactPickerDialog = new BottomSheetDialog(requireContext());
        contactPickerDialog.setContentView(LayoutRes.selection_bottom_sheet);
        contactPickerDialog.setDismissWithAnimation(true);
        contactPickerDialog.setOnDismissListener(this::onContactDialogDismiss);

        // This device model needs the bottom sheet expanded explicitly when shown
        if ("EVA-AL00".equalsIgnoreCase(Build.MODEL)) {
            contactPickerDialog.setOnShowListener(InputUserInfoFragment::expandBottomSheet);
        }

        selectionSpinner = view.findViewById(IdRes.selection_spinner);
        // The spinner opens the bottom sheet instead of a native drop-down, and it asks the dialog
        // whether it is showing.
        selectionSpinner.setDelegate(new CustomSpinner.Delegate() {
            @Override
            public void onDropDownRequested() {
                contactPickerDialog.show();
            }

            @Override
            public boolean isShowing() {
                return contactPickerDialog.isShowing();
            }
        });

        Button done = contactPickerDialog.findViewById(IdRes.done_button);
        done.setOnClickListener(this::onSelectionDone);

        recyclerView = contactPickerDialog.findViewById(IdRes.recycler_view);
        itemDecoration = new GroupsTouchListener(requireContext(), recyclerView);
        // The touch listener is kept in itemDecoration so onDestroy can remove it from the same
        // recycler view.
        recyclerView.addOnItemTouchListener(itemDecoration);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(requireContext()));
        contactAdapter = new ClientGroupsAdapter(requireContext());
        recyclerView.setAdapter(contactAdapter);
        contactAdapter.tracker = ClientGroupsPager.create(recyclerView);

        // When not editable, values already held by the view model are copied in and locked: name
        // and email only when non-empty, while the family name is always copied and its layout
        // always disabled, even when the value is null.
        if (!isEditable()) {
            String name = viewModel.getNameInputLive().get();
            if (!TextUtils.isEmpty(name)) {
                nameEditText.setText(name);
                nameEditText.setEnabled(false);
            }

            String firstName = viewModel.getCompanyInputLive().get();
            familyNameEditText.setText(firstName);
            familyNameInputLayout.setEnabled(false);

            String email = viewModel.getPhoneInputLive().get();
            if (!TextUtils.isEmpty(email)) {
                emailEditText.setText(email);
                emailEditText.setEnabled(false);
            }
        } else {
            // When opened from search, the length filter is widened to fit the prefilled name so
            // setText does not cut it; with a limit resource of 50, say, a 60-character name gives
            // a filter of 60, while a 20-character name keeps 50.
            if (!TextUtils.isEmpty(getSearchText())) {
                Log.d(TAG, "onViewCreated: from search view");
                String name = viewModel.getNameInputLive().get();
                if (!TextUtils.isEmpty(name)) {
                    int length = getResources().getInteger(IntegerRes.name_max_length);
                    int maxLength = Math.max(name.length(), length);
                    nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    nameEditText.setText(name);
                }

                String email = viewModel.getPhoneInputLive().get();
                if (!TextUtils.isEmpty(email)) {
                    emailEditText.setText(email);
                }
            }
        }

        // Must be looked up before onTabSelected runs below, because that method changes its
        // visibility and clears its error.
        phoneNumberView = view.findViewById(IdRes.phone_number_view);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher(this);

        View mAddFromContact = view.findViewById(IdRes.add_from_contact);
        mAddFromContact.setOnClickListener(this);

        // setupTabs adds the tabs before it adds the listener, so this direct call applies the
        // mode of the first tab.
        phoneNumberView.clearFocus();
        onTabSelected(tabLayout.getTabAt(0));

        // The result reaches onContactsLoaded through managedGroupsLive, observed above.
        if (canPickContacts()) {
            viewModel.retrieveManagedUserGroups();
        }

        // Only a failure with error code 4096 opens the blocking error dialog; other failures and
        // states are ignored here.
        viewModel.resultLive.observe(getViewLifecycleOwner(), new Observer<LoadResult<String>>() {
            @Override
            public void onChanged(LoadResult<String> result) {
                if (result.getState() == LoadResult.LoadState.FAILED
                        && result.getErrorCode() == 4096) {
                    showErrorDialog();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            // Hides the soft keyboard through the name field whenever the fragment is marked not
            // visible to the user.
            UiUtils.hideKeyboardForView(getContext(), nameEditText);
        }
    }

    private void onContactDialogDismiss(DialogInterface dialog) {
        // Clears the spinner's focus after each dismissal, including the one at the end of
        // onSelectionDone.
        selectionSpinner.clearFocus();
    }

    private static void expandBottomSheet(final DialogInterface dialog) {
        ((BottomSheetDialog) dialog).getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void onSelectionDone(View v) {
        // Picked group names are shown comma-joined in the spinner, so groups named A and B read
        // "A, B". If nothing is picked, both the text and the view model selection are cleared,
        // and the sheet is dismissed either way.
        List<Group> groups = contactAdapter.getSelectedTeams();
        if (!groups.isEmpty()) {
            List<String> groupNames = new ArrayList<>();
            for (Group g : groups) {
                groupNames.add(g.getGroupName());
            }
            selectionSpinner.setText(String.join(", ", groupNames));
            viewModel.setSelectedTeams(groups);
        } else {
            selectionSpinner.setText("");
            viewModel.clearSelectedTeams();
        }
        contactPickerDialog.dismiss();
    }

    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber numberInfo) {
        // Follows the same pattern as emailWatcher: store the new number, drop the last checked
        // phone, and hide any inline error.
        viewModel.getCountryCodeLive().setValue(numberInfo);
        viewModel.clearLastPhone();
        phoneNumberView.setErrorEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.add_from_contact) {
            pickContact();
        }
    }

    private void pickContact() {
        // The picker follows the tag of the selected tab; a tab with neither tag launches nothing.
        final int selectedPosition = tabLayout.getSelectedTabPosition();
        final TabLayout.Tab tab = tabLayout.getTabAt(selectedPosition);
        final Object tag = tab.getTag();
        if ("email_addr".equals(tag)) {
            launchEmailPicker();
        } else if ("phone_num".equals(tag)) {
            launchPhonePicker();
        }
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Only the input that matches the tag stays visible, and phone mode is true only for the
        // phone tag; errors on both inputs are cleared so a message from the other mode does not
        // linger.
        final Object mode = tab.getTag();
        boolean phoneMode = false;
        if ("email_addr".equals(mode)) {
            phoneNumberView.setVisibility(View.GONE);
            emailInputLayout.setVisibility(View.VISIBLE);
        } else if ("phone_num".equals(mode)) {
            emailInputLayout.setVisibility(View.GONE);
            phoneNumberView.setVisibility(View.VISIBLE);
            phoneMode = true;
        }
        viewModel.getPhoneModeLive().setValue(phoneMode);
        emailInputLayout.setErrorEnabled(false);
        phoneNumberView.setErrorEnabled(false);
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {

    }

    /**
     * Registered as field initializers because AndroidX requires registerForActivityResult to be
     * called before the fragment reaches the created state; a later call throws.
     */
    private final ActivityResultLauncher<Intent> pickEmailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPickEmailResult);

    private final ActivityResultLauncher<Intent> pickPhoneLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onPickPhoneResult);

    private void launchEmailPicker() {
        // Both pickers request permission through the inherited permissionHelper with the same
        // request code and start the picker from its callback.
        permissionHelper.requestPermission(
                requireContext(),
                20130,
                this::pickEmailContact);
    }

    private void launchPhonePicker() {
        permissionHelper.requestPermission(
                requireContext(),
                20130,
                this::pickPhoneContact);
    }

    private void onPickEmailResult(ActivityResult result) {
        Log.d(TAG, "mPickEmailLauncher result={}", result);
        // A cancelled pick or a result without data leaves the fields unchanged; a null URI is
        // checked inside handleEmailContact.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                handleEmailContact(data.getData());
            }
        }
    }

    private void onPickPhoneResult(ActivityResult result) {
        Log.d(TAG, "mPickPhoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                Uri uri = data.getData();
                // The URI is null-checked here because handlePhoneContact has no null check of its
                // own.
                if (uri != null)
                    handlePhoneContact(uri);
            }
        }
    }

    private void pickEmailContact(int requestCode) {
        Log.d(TAG, "pickEmailContact: ");
        // The MIME type limits the picker to email data rows, and the returned URI points to the
        // single row chosen.
        final Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        pickEmailLauncher.launch(pickContactIntent);
    }

    private void pickPhoneContact(int requestCode) {
        Log.d(TAG, "pickPhoneContact: ");
        final Intent pickPhoneIntent = new Intent(Intent.ACTION_PICK);
        pickPhoneIntent.setDataAndType(Uri.parse("content://contacts"), ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        pickPhoneLauncher.launch(pickPhoneIntent);
    }

    private void handleEmailContact(Uri uri) {
        if (uri != null) {
            // loadInBackground runs the query directly on the calling thread, here the activity
            // result callback. The chosen row supplies the address and the id of the contact it
            // belongs to.
            final CursorLoader loader = new CursorLoader(requireContext(), uri, null, null, null, null);
            final Cursor cursor = loader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                String email = null;
                if (emailIndex >= 0)
                    email = cursor.getString(emailIndex);
                int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                String contactId = null;
                if (contactIdIndex >= 0)
                    contactId = cursor.getString(contactIdIndex);

                // A second query finds that contact's structured name row in the data table,
                // ordered by given name, and reads only its first row; both name parts stay null
                // when no row matches.
                String familyName = null, givenName = null, fullName = null;
                String family = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
                String given = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                String[] projection = new String[]{given, family};
                String name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
                String[] selectionArgs = {name, contactId};
                String order = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
                final CursorLoader nameLoader = new CursorLoader(
                        requireContext(), ContactsContract.Data.CONTENT_URI,
                        projection, selection,
                        selectionArgs, order);
                Cursor nameCursor = nameLoader.loadInBackground();
                if (nameCursor != null && nameCursor.moveToNext()) {
                    int index = nameCursor.getColumnIndex(given);
                    if (index >= 0)
                        givenName = nameCursor.getString(index);
                    index = nameCursor.getColumnIndex(family);
                    if (index >= 0)
                        familyName = nameCursor.getString(index);

                    fullName = ActorNameUtils.formatFullName(givenName, familyName);
                }
                if (nameCursor != null)
                    nameCursor.close();

                Log.i(TAG, "handleEmailContact: email={},family={},given={},fullName={}",
                        email, familyName, givenName, fullName);

                emailEditText.setText(TextUtils.isEmpty(email) ? "" : email);
                // The name filter is widened the same way as in onViewCreated: a full name longer
                // than the limit resource raises the limit to its length so setText keeps it
                // whole; a missing name or email sets its field to empty.
                int iFirst = TextUtils.isEmpty(fullName) ? 0 : fullName.length();
                int defLen = getResources().getInteger(IntegerRes.name_max_length);
                int maxLen = Math.max(iFirst, defLen);
                nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
                nameEditText.setText(TextUtils.isEmpty(fullName) ? "" : fullName);
                cursor.close();
            }
        }
    }

    private void handlePhoneContact(Uri uri) {
        // Runs the same two queries as handleEmailContact but reads the number column; the phone
        // goes through setE164PhoneNumber, and a missing value sets an empty string.
        final CursorLoader loader = new CursorLoader(requireContext(), uri, null, null, null, null);
        final Cursor cursor = loader.loadInBackground();
        if (cursor != null && cursor.moveToFirst()) {
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String phone = null;
            if (phoneIndex >= 0)
                phone = cursor.getString(phoneIndex);
            int contactIdIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            String contactId = null;
            if (contactIdIndex >= 0)
                contactId = cursor.getString(contactIdIndex);

            String familyName = null, givenName = null, fullName = null;
            String family = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
            String given = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
            String[] projection = new String[]{given, family};
            String name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
            String[] selectionArgs = {name, contactId};
            String order = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
            final CursorLoader nameLoader = new CursorLoader(
                    requireContext(), ContactsContract.Data.CONTENT_URI,
                    projection, selection,
                    selectionArgs, order);
            Cursor nameCursor = nameLoader.loadInBackground();
            if (nameCursor != null && nameCursor.moveToNext()) {
                int index = nameCursor.getColumnIndex(given);
                if (index >= 0)
                    givenName = nameCursor.getString(index);
                index = nameCursor.getColumnIndex(family);
                if (index >= 0)
                    familyName = nameCursor.getString(index);

                fullName = ActorNameUtils.formatFullName(givenName, familyName);
            }
            if (nameCursor != null)
                nameCursor.close();

            Log.i(TAG, "handlePhoneContact: phone={},family={},given={},fullName={}",
                    phone, familyName, givenName, fullName);

            phoneNumberView.setE164PhoneNumber(TextUtils.isEmpty(phone) ? "" : phone);
            nameEditText.setText(TextUtils.isEmpty(fullName) ? "" : fullName);
            cursor.close();
        }
    }

    /**
     * Its OK button only closes the dialog.
     */
    private void showClientAlreadyAssignedError() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.client_already_assigned_title);
        builder.setMessage(StringRes.client_already_assigned_message);
        builder.setPositiveButton(StringRes.ok, InputUserInfoFragment::ignoreDialogClick);
        builder.show();
    }

    /**
     * Confirming calls notifyChange on the validated field, which re-delivers that field to every
     * callback registered on it.
     */
    private void showUserDeactivatedError() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.user_deactivated_title);
        builder.setMessage(StringRes.user_deactivated_message);
        builder.setPositiveButton(StringRes.ok, this::onUserDeactivatedConfirm);
        builder.show();
    }

    private void showUserExistsWithDiffNameError(UserProfile user) {
        // Only logs when no member is known. The message names the existing user with the email or
        // the formatted phone, depending on which input is visible; if neither is shown, the
        // dialog has only a title and buttons.
        if (user == null) {
            Log.d(TAG, "showUserExistsWithDiffNameError: user not exists");
            return;
        }
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(StringRes.user_exists_diff_name_title);
        if (emailInputLayout.isShown()) {
            builder.setMessage(getString(StringRes.user_exists_diff_name_email_message, user.getFullName(), user.getEmail()));
        } else if (phoneNumberView.isShown()) {
            builder.setMessage(getString(StringRes.user_exists_diff_name_phone_message, user.getFullName(), PhoneFormatter.formatPhoneNumber(user.getPhoneNumber())));
        }
        // Confirming sends the invite anyway through the view model.
        builder.setPositiveButton(StringRes.user_exists_diff_name_confirm, this::onDiffNameConfirm);
        builder.setNegativeButton(StringRes.user_exists_diff_name_cancel, this::closeOnDiffNameError);
        builder.show();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int button) {

    }

    private void focusNameField(DialogInterface dialog, int button) {
        nameEditText.requestFocusFromTouch();
    }

    private void onUserDeactivatedConfirm(DialogInterface dialog, int button) {
        viewModel.getValidatedLive().notifyChange();
    }

    private void onDiffNameConfirm(DialogInterface dialog, int button) {
        viewModel.sendInvite();
    }

    private void closeOnDiffNameError(DialogInterface dialog, int button) {
        // Declining ends the flow only when opened from send invite: a local
        // "action_close_activity" broadcast goes out, then the host activity finishes; otherwise
        // only the dialog closes.
        Log.d(TAG, "showUserExistsWithDiffNameError: mIsFromSendInvite={}", isFromSendInvite);
        if (isFromSendInvite) {
            Intent intent = new Intent("action_close_activity");
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
            requireActivity().finish();
        }
    }

    public void showErrorDialog() {
        // Not cancelable, so it closes only through its action button, which moves focus to the
        // name field.
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringRes.invite_failed_title).setMessage(StringRes.invite_failed_message)
                .setPositiveButton(StringRes.invite_failed_action, this::focusNameField)
                .setCancelable(false);
        builder.show();
    }

    private void setupTabs() {
        // The email tab always exists; the phone tab exists only when group chat is enabled and
        // MepClientInternal.canInviteUsers is false. When isInviteAllowed is true the phone tab
        // comes first, otherwise email does, and since onViewCreated selects tab 0 this order also
        // sets the starting mode. The bar is hidden when there is only one tab.
        boolean emailModeEnabled = viewModel.isInviteAllowed();
        int tabCount = 0;
        if (emailModeEnabled) {
            if (viewModel.isGroupChatEnabled() && !MepClientInternal.canInviteUsers()) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.phone_number_tab).setTag("phone_num"));
                ++tabCount;
            }
            tabLayout.addTab(tabLayout.newTab().setText(StringRes.email_address_tab).setTag("email_addr"));
            ++tabCount;
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(StringRes.email_address_tab).setTag("email_addr"));
            ++tabCount;
            if (viewModel.isGroupChatEnabled() && !MepClientInternal.canInviteUsers()) {
                tabLayout.addTab(tabLayout.newTab().setText(StringRes.phone_number_tab).setTag("phone_num"));
                ++tabCount;
            }
        }
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setVisibility(tabCount <= 1 ? View.GONE : View.VISIBLE);
    }
}
