/*
 * Drives a form for adding a contact by name, company and either an email or a phone number, and
 * reports progress through observable fields that a UI can bind to. When the user continues,
 * needsRecheck compares the current input with the last value looked up. If it differs,
 * checkEmail2 or checkPhoneNumber2 queries for an existing member and sets registrationStatus and
 * bizGroupMemberLive. Once the input has been checked and no conflicting member is held,
 * createRelation2 or createInternalInvite sends the request. A created relation then runs at most
 * one follow-up, team assignment or a blank workflow, and that follow-up decides when sendStatus
 * becomes SUCCESS.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.util.Log;

import app.chat.live.MepClientDelegate;
import app.core.TermsManager;
import app.meet3.BinderFeedsInteractor;
import app.meet3.DocumentService;
import app.meet3.FileInteractor;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TeamRepository;
import app.meet3.TeamsInteractor;
import app.meet3.UserTeamsInteractor;
import app.model.Board;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserBinder;
import app.model.UserRelation;
import app.res.MepClientInternal;
import app.resource.LoadResult;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;
import app.util4.TextValidator;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import session.ServiceLocator;
import query.BinderQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * With an existing relation set, lookups are skipped and sendInvite opens a channel for that
 * relation instead of creating one.
 */
public class UserProvisionViewModel extends AndroidViewModel {
    private static final String TAG = "UserProvisionViewModel";
    private String chatId;
    private UserRelation createdRelation;
    /**
     * Passed negated to createTimeSlot and updateTimeSlot, so the default false sends true.
     */
    private boolean sendEmailNotification = false;
    /**
     * When true, restricted members skip the assignment and name checks and fall through to the
     * email or phone in-use statuses.
     */
    private boolean inviteInternal;
    /**
     * Consulted only after a successful creation with no teams selected.
     */
    private boolean createBlankWorkflowEnabled = false;
    private ObservableField<String> nameInput = new ObservableField<>();
    private ObservableField<String> companyInput = new ObservableField<>();
    /**
     * Holds the typed email text; in phone mode the number comes from countryCodeLive instead.
     */
    private ObservableField<String> phoneInput = new ObservableField<>();
    /**
     * Filled by refreshUserId and passed as the first argument of createFolder when forwarding is
     * enabled after a channel is created.
     */
    private ObservableField<String> forwardChatId = new ObservableField<>();
    /**
     * Null means idle: lookups set SENDING and reset it to null when they finish, while sends end
     * in SUCCESS or FAILED.
     */
    private ObservableField<SendStatus> sendStatus = new ObservableField<>();
    /**
     * Reset to 0 before each send and set from the failing callback, so getErrorCode reflects only
     * the latest attempt.
     */
    private ObservableInt errorCode = new ObservableInt();
    private ObservableField<Boolean> validated = new ObservableField<>();
    /**
     * Null after a check means no conflict and lets onContinue go on to create; a non-null member
     * blocks creation and is re-announced instead.
     */
    private ObservableField<BizGroupMember> bizGroupMemberLive = new ObservableField<>();
    /**
     * Set to null before each lookup, so a value that is still null afterwards means the member
     * matched none of the rules in updateAccountRegisteredStatus.
     */
    private ObservableField<RegistrationStatus> registrationStatus = new ObservableField<>(RegistrationStatus.NONE);
    /**
     * Parsed number from which getE164PhoneNumber and getInternationalPhoneNumber format their
     * strings; null means no number is entered.
     */
    private MutableLiveData<PhoneNumber> countryCodeLive = new MutableLiveData<>();
    /**
     * Several methods unbox getValue() directly, so this must hold a non-null Boolean; the
     * constructor sets false (email mode).
     */
    private MutableLiveData<Boolean> phoneModeLive = new MutableLiveData<>();
    private UserRelation existingRelation;
    /**
     * Recorded on both success and error of a lookup, so needsRecheck returns false for the same
     * input and a second continue goes on to create.
     */
    private String lastCheckedEmail;
    private String lastCheckedPhone;
    /**
     * Moves from REQUESTING to either COMPLETED with a name-sorted list or FAILED with the error
     * code and message.
     */
    MutableLiveData<LoadResult<List<Group>>> managedGroupsLive = new MutableLiveData<>();
    MutableLiveData<UserBinder> workflowLive = new MutableLiveData<>();
    public MutableLiveData<LoadResult<String>> resultLive = new MutableLiveData<>();
    /**
     * Owned list replaced in place by setSelectedTeams; when non-empty, a new relation is assigned
     * to each of these groups.
     */
    private final List<Group> selectedTeams = new ArrayList<>();
    /**
     * Raw Comparator type so it can be passed to Collections.sort on Group lists.
     */
    private Comparator teamComparator = (Comparator<Group>) (t1, t2) -> compareByName(t1, t2);
    /**
     * Created and initialised in the constructor, so the null checks before sends only matter if
     * it is cleared elsewhere.
     */
    private FileInteractor provisionService;
    private TeamsInteractor groupService;

    public UserProvisionViewModel(Application application) {
        super(application);
        bizGroupMemberLive.set(null);
        registrationStatus.set(RegistrationStatus.NONE);
        // Must be set before any caller reaches checkCurrentInput, needsRecheck or isFormValid,
        // which unbox this value.
        phoneModeLive.setValue(false);
        provisionService = new RelationInteractorImpl();
        provisionService.init(ServiceLocator.getAppContext(), null);
        groupService = new UserTeamsInteractor();
    }

    /**
     * Looks up the email and turns the result into registrationStatus and bizGroupMemberLive;
     * results arrive through the listener, not a return value.
     */
    private void checkEmail2(final String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        // With an existing relation there is nothing to look up, so any held member is dropped and
        // no conflict is shown.
        if (existingRelation != null) {
            bizGroupMemberLive.set(null);
        } else if (email == null || TextUtils.equals(email, lastCheckedEmail)) {
            return;
        } else {
            sendStatus.set(SendStatus.SENDING);
            // Cleared so that, after updateAccountRegisteredStatus, a still-null status can be
            // told apart from a conflict.
            registrationStatus.set(null);
            TeamRepository teamRepository = new TeamRepository();
            teamRepository.retrieveMember(email, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    sendStatus.set(null);
                    if (bizGroupMember != null) {
                        updateAccountRegisteredStatus(bizGroupMember, true, false);
                        lastCheckedEmail = email;
                        // Example: a restricted member whose full name equals the trimmed form
                        // name and who is not a relation yet sets no status, so the member is
                        // treated as no conflict.
                        if (registrationStatus.get() == null) {
                            bizGroupMemberLive.set(null);
                            // ObservableField.set does not notify when the value is unchanged, so
                            // notifyChange forces observers to react even if the field was already
                            // null.
                            bizGroupMemberLive.notifyChange();
                        } else {
                            bizGroupMemberLive.set(bizGroupMember);
                        }
                    } else {
                        // A null member is routed through this listener's own error handler, so it
                        // is recorded the same way as a not-found error.
                        onError2(404, "Email not found");
                    }
                }

                @Override
                public void onError2(int errorCode, String error) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, error);
                    sendStatus.set(null);
                    // Recording the email even on failure means the next continue with the same
                    // input proceeds to creation rather than retrying the lookup.
                    lastCheckedEmail = email;
                    // Either branch produces exactly one change notification: set(null) notifies
                    // when a member was held, notifyChange covers the already-null case.
                    if (bizGroupMemberLive.get() != null) {
                        bizGroupMemberLive.set(null);
                    } else {
                        bizGroupMemberLive.notifyChange();
                    }
                }
            });
        }
    }

    /**
     * Phone counterpart of checkEmail2, fed the E.164 string by checkCurrentInput, using
     * queryMember and flagging the phone as registered.
     */
    private void checkPhoneNumber2(final String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (existingRelation != null) {
            bizGroupMemberLive.set(null);
        } else if (phoneNumber == null || TextUtils.equals(phoneNumber, lastCheckedPhone)) {
            return;
        } else {
            sendStatus.set(SendStatus.SENDING);
            registrationStatus.set(null);
            TeamRepository teamRepository = new TeamRepository();
            teamRepository.queryMember(phoneNumber, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    sendStatus.set(null);
                    if (bizGroupMember != null) {
                        updateAccountRegisteredStatus(bizGroupMember, false, true);
                        // Stored as the E.164 form so that needsRecheck, which compares
                        // getE164PhoneNumber(), sees a match.
                        lastCheckedPhone = phoneNumber;
                        if (registrationStatus.get() == null) {
                            bizGroupMemberLive.set(null);
                            bizGroupMemberLive.notifyChange();
                        } else {
                            bizGroupMemberLive.set(bizGroupMember);
                        }
                    } else {
                        onError2(404, "Phone number not found");
                    }
                }

                @Override
                public void onError2(int errorCode, String error) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, error);
                    sendStatus.set(null);
                    lastCheckedPhone = phoneNumber;
                    if (bizGroupMemberLive.get() != null) {
                        bizGroupMemberLive.set(null);
                    } else {
                        bizGroupMemberLive.notifyChange();
                    }
                }
            });
        }
    }

    /**
     * Opens a chat for an already known relation; the returned chat id is stored and decides
     * between SUCCESS and FAILED.
     */
    private void createChannelForRelation(final UserRelation userRelation) {
        Log.d(TAG, "confirmRelation()");
        if (provisionService != null) {
            provisionService.shareTimeSlot(userRelation, false, new ResultListener<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "createBelrazoChannel: chatID={}", result);
                    chatId = result;
                    createdRelation = userRelation;
                    // A null or blank chat id is treated as failure even though the call itself
                    // succeeded.
                    if (!TextValidator.isBlank(result)) {
                        sendStatus.set(SendStatus.SUCCESS);
                        // Forwarding starts only after SUCCESS is set, so its outcome is only
                        // logged and never changes sendStatus.
                        if (SessionManager.getInstance().getMessageCache().getSettings().isForwardMessageEnabled()) {
                            DocumentService documentService = new BinderFeedsInteractor();
                            // A Board carrying only the new chat id identifies the target for the
                            // document listener.
                            Board board = new Board();
                            board.setBoardId(chatId);
                            documentService.addDocumentListener(board, null);
                            documentService.setListener(MepClientDelegate.getCustomContentProvider());
                            documentService.createFolder(getForwardChatIdLive().get(), null, null, null,
                                    null, new ResultListener<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            Log.i(TAG, "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError2(int errorCode, String error) {
                                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, error);
                                        }
                                    });
                        }
                    } else {
                        sendStatus.set(SendStatus.FAILED);
                    }
                }

                @Override
                public void onError2(int errorCode, String error) {
                    Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, error);
                    UserProvisionViewModel.this.errorCode.set(errorCode);
                    sendStatus.set(SendStatus.FAILED);
                }
            });
        }
    }

    /**
     * Creates an empty workflow and shares it with the new relation; sendStatus becomes SUCCESS
     * whether or not this succeeds, because the relation itself was already created.
     */
    private void createBlankWorkflow(final UserRelation userRelation) {
        Log.i(TAG, "createBlankWorkflow: relation={}", userRelation);
        // Cleared first so observers never see a workflow from an earlier run while this one is
        // pending.
        workflowLive.setValue(null);
        TermsManager.getInstance().newFileService().createWorkflow("", "", new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                if (userRelation != null) {
                    BinderQuery binderQuery = new BinderQuery();
                    List<String> participants = new ArrayList<>();
                    // The relation's user id is the only participant in the query.
                    participants.add(userRelation.getUserId());
                    binderQuery.setUserIds(participants);
                    TermsManager.getInstance().newFileService().shareItem(userBinder, binderQuery,
                            200, null, false, false, null);
                    // Published right after shareItem is called, without waiting for the share to
                    // finish.
                    workflowLive.setValue(userBinder);
                }
                sendStatus.set(SendStatus.SUCCESS);
            }

            @Override
            public void onError2(int errorCode, String error) {
                sendStatus.set(SendStatus.SUCCESS);
            }
        });
    }

    /**
     * Entry point for creating a client.
     * Accepts either phone number or email address
     */
    private void createRelation2() {
        String name = nameInput.get();
        if (name != null) {
            name = name.trim();
        }
        // First and last names are split from the trimmed full name.
        String firstName = ActorNameUtils.getFirstName(name);
        String lastName = ActorNameUtils.getLastName(name);
        Log.d(TAG, "createRelation(), name={}, firstName={}, lastName={}", name, firstName, lastName);
        // Nickname and uniqueClientId are always sent as null from this form.
        String nickname = null;
        String company = companyInput.get();
        if (company != null) {
            company = company.trim();
        }
        String uniqueClientId = null;
        String email = phoneInput.get();
        if (email != null) {
            email = email.trim();
        }
        String phoneNumber = getE164PhoneNumber();
        // Only one contact channel is sent: phone mode blanks the email to "" and email mode
        // blanks the phone to "".
        if (phoneModeLive.getValue()) {
            email = "";
        } else {
            phoneNumber = "";
        }
        if (provisionService != null) {
            sendStatus.set(SendStatus.SENDING);
            errorCode.set(0);

            // The negation means the default sendEmailNotification of false passes true here.
            provisionService.createTimeSlot(name, firstName, lastName, company, email,
                    nickname, phoneNumber, uniqueClientId, !sendEmailNotification,
                    new ResultListener<UserRelation>() {
                        @Override
                        public void onSuccess(UserRelation userRelation) {
                            Log.i(TAG, "createRelation: success");
                            createdRelation = userRelation;
                            // Teams take priority over the blank workflow and only one follow-up
                            // runs; whichever runs is responsible for setting SUCCESS.
                            if (!selectedTeams.isEmpty()) {
                                assignToClientGroups(userRelation, selectedTeams);
                            } else if (createBlankWorkflowEnabled) {
                                createBlankWorkflow(userRelation);
                            } else {
                                sendStatus.set(SendStatus.SUCCESS);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String error) {
                            UserProvisionViewModel.this.errorCode.set(errorCode);
                            Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, error);
                            sendStatus.set(SendStatus.FAILED);
                        }
                    });
        }
    }

    /**
     * Same input preparation as createRelation2 but sends through updateTimeSlot, whose argument
     * order puts email and phone before company; success has no follow-up steps.
     */
    private void createInternalInvite() {
        Log.d(TAG, "createRelation()");
        String name = nameInput.get();
        if (name != null) {
            name = name.trim();
        }
        String firstName = ActorNameUtils.getFirstName(name);
        String lastName = ActorNameUtils.getLastName(name);
        String company = companyInput.get();
        if (company != null) {
            company = company.trim();
        }
        String email = phoneInput.get();
        if (email != null) {
            email = email.trim();
        }
        String phoneNumber = getE164PhoneNumber();
        if (phoneModeLive.getValue()) {
            email = "";
        } else {
            phoneNumber = "";
        }
        if (provisionService != null) {
            sendStatus.set(SendStatus.SENDING);
            errorCode.set(0);
            // Note the order: email and phone come before company here, unlike createTimeSlot.
            provisionService.updateTimeSlot(name, firstName, lastName, email, phoneNumber, company,
                    !sendEmailNotification, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i(TAG, "invite internal: success");
                            sendStatus.set(SendStatus.SUCCESS);
                        }

                        @Override
                        public void onError2(int errorCode, String error) {
                            UserProvisionViewModel.this.errorCode.set(errorCode);
                            Log.e(TAG, "invite internal: errorCode={}, message={}", errorCode, error);
                            sendStatus.set(SendStatus.FAILED);
                        }
                    });
        }
    }

    /**
     * Chooses a registrationStatus for a found member by fixed priority; if no branch applies the
     * status keeps its prior value, which the lookups have set to null.
     */
    private void updateAccountRegisteredStatus(BizGroupMember bizGroupMember,
                                               boolean isEmailRegistered, boolean isPhoneRegistered) {
        Log.d(TAG, "updateAccountRegisteredStatus: emailAddress={}, phoneNumber={}",
                isEmailRegistered, isPhoneRegistered);
        String name = nameInput.get();
        if (name != null) {
            name = name.trim();
        }
        Log.d(TAG, "updateAccountRegisteredStatus: name = {}", name);
        // Deactivation is checked first and wins over every other rule.
        if (bizGroupMember.isDisabled()) {
            registrationStatus.set(RegistrationStatus.USER_DEACTIVATED);
        } else if (bizGroupMember.isRestricted() && !inviteInternal) {
            if (SessionManager.getInstance().getConferenceSession()
                    .getRelation(bizGroupMember.getUserId()) != null) {
                registrationStatus.set(RegistrationStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
            } else if (!TextUtils.equals(name, bizGroupMember.getFullName())) {
                registrationStatus.set(RegistrationStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
            }
        } else if (isEmailRegistered) {
            registrationStatus.set(RegistrationStatus.EMAIL_ALREADY_IN_USE);
        } else if (isPhoneRegistered) {
            registrationStatus.set(RegistrationStatus.PHONE_ALREADY_IN_USE);
        }
        Log.d(TAG, "updateAccountRegisteredStatus: new status = {}", registrationStatus.get());
    }

    /**
     * Assigns the new user to each selected group in parallel and sets SUCCESS once every call has
     * answered.
     */
    private void assignToClientGroups(UserRelation chat, List<Group> selectedTeams) {
        Log.d(TAG, "assignToClientGroups: ");
        // Used only as a counter of outstanding calls; nothing waits on it. The caller guarantees
        // a non-empty list, since with zero entries no callback would ever set SUCCESS.
        final CountDownLatch latch = new CountDownLatch(selectedTeams.size());
        ResultListener callback = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                latch.countDown();
                if (latch.getCount() == 0) {
                    sendStatus.set(SendStatus.SUCCESS);
                }
            }

            @Override
            public void onError2(int errorCode, String error) {
                Log.d(TAG, "assignToClientGroup: errorCode={}, message={}", errorCode, error);
                latch.countDown();
                if (latch.getCount() == 0) {
                    sendStatus.set(SendStatus.SUCCESS);
                }
            }
        };
        for (Group team : selectedTeams) {
            groupService.assignToTeam(Collections.singletonList(chat.getUserId()), team, callback);
        }
    }

    /**
     * Runs the lookup for whichever channel phone mode selects; the phone branch passes the E.164
     * string, which is null when no number is parsed, and that skips the lookup.
     */
    void checkCurrentInput() {
        if (phoneModeLive.getValue()) {
            checkPhoneNumber2(getE164PhoneNumber());
        } else {
            checkEmail2(phoneInput.get());
        }
    }

    void clearSelectedTeams() {
        Log.d(TAG, "clearSelectedTeams: ");
        selectedTeams.clear();
    }

    /**
     * Lookup only: forwards the result to the caller without changing any state here; a null
     * callback drops the result.
     */
    void findByEmailAddress2(String emailAddress, ResultListener<BizGroupMember> callback) {
        TeamRepository teamRepository = new TeamRepository();
        teamRepository.retrieveMember(emailAddress, new ResultListener<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember bizGroupMember) {
                Log.i(TAG, "findByEmailAddress() onCompleted, bizGroupMember={}", bizGroupMember);
                if (callback != null) {
                    callback.onSuccess(bizGroupMember);
                }
            }

            @Override
            public void onError2(int errorCode, String error) {
                Log.d(TAG, "findByEmailAddress() onError, errorCode={}, message={}", errorCode, error);
                if (callback != null) {
                    callback.onError2(errorCode, error);
                }
            }
        });
    }


    /**
     * Phone counterpart of findByEmailAddress2, equally free of side effects on this view model.
     */
    void findByPhoneNumber2(String phoneNumber, ResultListener<BizGroupMember> callback) {
        TeamRepository teamRepository = new TeamRepository();
        teamRepository.queryMember(phoneNumber, new ResultListener<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember bizGroupMember) {
                Log.i(TAG, "findByPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                if (callback != null) {
                    callback.onSuccess(bizGroupMember);
                }
            }

            @Override
            public void onError2(int errorCode, String error) {
                Log.d(TAG, "findByPhoneNumber() onError, errorCode={}, message={}", errorCode, error);
                if (callback != null) {
                    callback.onError2(errorCode, error);
                }
            }
        });
    }


    /**
     * INTERNATIONAL format groups the digits with spaces after the country code; returns null when
     * no number is parsed.
     */
    String getInternationalPhoneNumber() {
        if (countryCodeLive.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(countryCodeLive.getValue(),
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    /**
     * E.164 is a plus sign followed by the digits with no separators; this form is used for
     * lookups, recheck comparisons and creation.
     */
    String getE164PhoneNumber() {
        if (countryCodeLive.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(countryCodeLive.getValue(),
                PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Example: type an email and continue, and the lookup runs; if it ends not found, the next
     * continue with the same email creates the relation; if a conflict is held, observers are
     * re-notified instead.
     */
    void onContinue() {
        if (needsRecheck()) {
            checkCurrentInput();
        } else {
            if (bizGroupMemberLive.get() == null) {
                createRelation2();
            } else {
                bizGroupMemberLive.notifyChange();
            }
        }
    }

    /**
     * Same decision as onContinue, but without a conflict it sends an internal invite.
     */
    void onContinueInternal() {
        if (needsRecheck()) {
            checkCurrentInput();
        } else {
            if (bizGroupMemberLive.get() == null) {
                createInternalInvite();
            } else {
                bizGroupMemberLive.notifyChange();
            }
        }
    }

    /**
     * Compares the raw input with what the last lookup recorded; both sides use the untrimmed
     * email, and phone mode uses the E.164 form.
     */
    boolean needsRecheck() {
        if (existingRelation != null) {
            return false;
        }
        if (phoneModeLive.getValue()) {
            return !TextUtils.equals(getE164PhoneNumber(), lastCheckedPhone);
        } else {
            return !TextUtils.equals(phoneInput.get(), lastCheckedEmail);
        }
    }

    /**
     * The name must contain a non-space character; phone mode needs a parsed number that
     * PhoneNumberUtil reports as valid, and email mode needs non-empty text that TextValidator
     * accepts as an email.
     */
    boolean isFormValid() {
        String name = getNameInputLive().get();
        boolean nameValid = name != null && !TextUtils.isEmpty(name.trim());
        if (phoneModeLive.getValue()) {
            PhoneNumber countryCode = getCountryCodeLive().getValue();
            boolean isPhoneValid = countryCode != null && PhoneNumberUtil.getInstance().isValidNumber(countryCode);
            return nameValid && isPhoneValid;
        } else {
            boolean isEmailValid = !TextUtils.isEmpty(getPhoneInputLive().get()) && TextValidator.isEmail(getPhoneInputLive().get());
            return nameValid && isEmailValid;
        }
    }

    /**
     * REQUESTING is published first so observers can show progress; the profile config then
     * chooses which source supplies the groups.
     */
    void retrieveManagedUserGroups() {
        Log.d(TAG, "retrieveManagedUserGroups: ");
        managedGroupsLive.setValue(new LoadResult<>(LoadResult.LoadState.REQUESTING));
        if (MyProfileInteractorImpl.getInstance().getConfig().isManagedGroupsEnabled()) {
            TeamRepository teamRepository = new TeamRepository();
            teamRepository.retrieveGroups(new ResultListener<Collection<Group>>() {
                @Override
                public void onSuccess(Collection<Group> data) {
                    if (data != null) {
                        // keep only groups of type 20
                        Iterator<Group> iterator = data.iterator();
                        // Removes non-matching groups in place from the returned collection
                        // through its iterator.
                        while (iterator.hasNext()) {
                            Group group = iterator.next();
                            if (group.getGroupType() != 20) {
                                iterator.remove();
                            }
                        }
                    }
                    // Copied into a new list so it can be sorted by teamComparator.
                    List<Group> teams = new ArrayList<>(data);
                    Collections.sort(teams, teamComparator);
                    managedGroupsLive.setValue(new LoadResult<>(teams, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    managedGroupsLive.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, errorMessage));
                }
            });
        } else {
            // This source's groups are not filtered by type, only sorted.
            groupService.retrieveManagedTeams2(new ResultListener<Collection<Group>>() {
                @Override
                public void onSuccess(Collection<Group> data) {
                    List<Group> teams = new ArrayList<>(data);
                    Collections.sort(teams, teamComparator);
                    managedGroupsLive.setValue(new LoadResult<>(teams, LoadResult.LoadState.COMPLETED));
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    managedGroupsLive.setValue(new LoadResult<>(LoadResult.LoadState.FAILED, errorCode, errorMessage));
                }
            });
        }
    }

    /**
     * Sends for the current form without checking needsRecheck; with an existing relation, SENDING
     * and the error reset happen here because createChannelForRelation does not set them.
     */
    void sendInvite() {
        Log.i(TAG, "sendInvite: mExistingRelation={}", existingRelation);
        if (existingRelation != null) {
            sendStatus.set(SendStatus.SENDING);
            errorCode.set(0);
            createChannelForRelation(existingRelation);
        } else {
            createRelation2();
        }
    }

    public void setCreateBlankWorkflowEnabled(boolean value) {
        Log.d(TAG, "setCreateBlankWorkflowEnabled: {}", value);
        createBlankWorkflowEnabled = value;
    }

    void setInviteInternal(boolean invite) {
        Log.d(TAG, "setInviteInternal: inviteInternal={}", invite);
        inviteInternal = invite;
    }

    /**
     * Copies the entries into the owned list, so later changes to the caller's list have no effect
     * here.
     */
    void setSelectedTeams(List<Group> newSelectedTeams) {
        Log.d(TAG, "setSelectedTeams: newTeams={}", newSelectedTeams);
        selectedTeams.clear();
        selectedTeams.addAll(newSelectedTeams);
    }

    /**
     * Case-insensitive, so "alpha" sorts before "Beta".
     */
    private static int compareByName(Group t1, Group t2) {
        return t1.getGroupName().compareToIgnoreCase(t2.getGroupName());
    }

    /**
     * The value stored here becomes the text passed to createFolder after a channel is created.
     */
    void refreshUserId() {
        forwardChatId.set(MepClientInternal.getInvitationMessage());
    }

    //========================================================================
    // Getters
    //
    ObservableField<BizGroupMember> getBizGroupMemberLive() {
        return bizGroupMemberLive;
    }

    ObservableField<RegistrationStatus> getRegistrationStatusLive() {
        return registrationStatus;
    }

    UserRelation getCreatedRelation() {
        return createdRelation;
    }

    ObservableField<String> getPhoneInputLive() {
        return phoneInput;
    }

    int getErrorCode() {
        return errorCode.get();
    }

    ObservableField<String> getNameInputLive() {
        return nameInput;
    }

    ObservableField<SendStatus> getSendStatusLive() {
        return sendStatus;
    }

    ObservableField<Boolean> getValidatedLive() {
        return validated;
    }

    ObservableField<String> getForwardChatIdLive() {
        return forwardChatId;
    }

    MutableLiveData<PhoneNumber> getCountryCodeLive() {
        return countryCodeLive;
    }

    MutableLiveData<Boolean> getPhoneModeLive() {
        return phoneModeLive;
    }

    ObservableField<String> getCompanyInputLive() {
        return companyInput;
    }

    /**
     * With the recorded value cleared, needsRecheck returns true for any non-null input, so the
     * next continue repeats the lookup even for an unchanged email.
     */
    void clearLastEmail() {
        lastCheckedEmail = null;
    }

    void clearLastPhone() {
        lastCheckedPhone = null;
    }

    public boolean isCreateBlankWorkflowEnabled() {
        return createBlankWorkflowEnabled;
    }

    /**
     * Read from the current session settings on every call, never cached.
     */
    boolean isGroupChatEnabled() {
        return SessionManager.getInstance().getMessageCache().getSettings().isGroupChatSupported();
    }

    boolean isInviteAllowed() {
        return SessionManager.getInstance().getMessageCache().getSettings().isInviteAllowedByPolicy();
    }

    public void setSendEmailNotification(boolean send) {
        sendEmailNotification = send;
    }

    /**
     * A null value between operations means idle.
     */
    public enum SendStatus {
        SENDING,
        SUCCESS,
        FAILED
    }

    /**
     * After a lookup a null status means no conflict; the constants set here come from
     * updateAccountRegisteredStatus.
     */
    public enum RegistrationStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU,
        USER_ALREADY_EXISTS_WITH_DIFF_NAME,
        USER_ALREADY_EXISTS_IN_CONTACTS,
        EMAIL_ALREADY_IN_USE,
        PHONE_ALREADY_IN_USE,
        USER_DEACTIVATED,
        UNKNOWN,
        NONE
    }
    /**
     * Setting a relation makes needsRecheck return false and the check methods skip their lookups;
     * sendInvite then opens a channel for it.
     */
    void setExistingRelation(UserRelation existingRelation) {
        this.existingRelation = existingRelation;
    }

}
