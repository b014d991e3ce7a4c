/*
 * Presenter used when the screen was opened for a binder. bindModel must run first: it creates the
 * API client and relation interactor, builds a Board holding the binder's board id, and looks up
 * the relation when the binder reports isRelation(). attachView shows progress, listens for online
 * changes to push board and relation to the view, and fetches the binder's profile. showNotice
 * resends at once for a stored address. For a typed address it looks the address up first: a match
 * is reported to the view as an error, while no match or a lookup error saves the address on the
 * relation and then resends. Results reach the view as setBusy(true) or showCount(code).
 */
package app.conversation;

import com.belrazo.util.Log;

import app.util2.StringUtil;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TeamRepository;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.UserBinder;
import app.model.UserRelation;

import app.sync.SessionManager;
import app.sync.UserRelationManager;

import session.ServiceLocator;

public class ResendInvitePresenterForBinder implements MemberPanelView {
    private static final String TAG = "w1";

    private MemberPageView view;

    private ApiClient apiClient;
    private UserBinder binder;
    private Board board;

    private UserRelation relation;
    private RelationInteractorImpl relationInteractor;

    private UserRelationManager relationManager;

    @Override
    public void attachView(MemberPageView view) {
        this.view = view;
        if (view != null) {
            view.showProgress();
        }
        // Each online change redraws the view with the board and relation and hides the progress
        // shown above. The view is read through the field, so a detached view is skipped.
        apiClient.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean online) {
                if (ResendInvitePresenterForBinder.this.view != null) {
                    ResendInvitePresenterForBinder.this.view.showMembersFor(board, relation);
                    ResendInvitePresenterForBinder.this.view.hideProgress();
                }
            }
        });
        apiClient.fetchProfile(binder, null);

    }

    /**
     * A non-empty email wins; otherwise the phone is checked, and checkPhoneNumber3 does nothing
     * for a null phone.
     */
    public void checkEmailOrPhone(boolean inputMode, String email, String phone) {
        if (!StringUtil.isEmpty(email)) {
            checkEmail3(email);
        } else {
            checkPhoneNumber3(phone);
        }
    }

    public void checkEmail3(String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (email != null) {
            TeamRepository repository = new TeamRepository();
            // An existing member with this email rejects the address via showCardInfo. A null
            // result or an error both go on to save the email, with an empty phone, and resend.
            repository.retrieveMember(email, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showCardInfo(bizGroupMember);
                        }
                    } else {
                        createMemberAndResend(email, "");
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", code, message);

                    createMemberAndResend(email, "");
                }
            });
        }
    }

    public void checkPhoneNumber3(String phoneNumber) {
        Log.d(TAG, "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (phoneNumber != null) {
            TeamRepository repository = new TeamRepository();
            // Applies the same rule to phone numbers, rejecting via showDetail and saving with an
            // empty email.
            repository.queryMember(phoneNumber, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                    if (bizGroupMember != null) {
                        if (view != null) {
                            view.showDetail(bizGroupMember);
                        }
                    } else {
                        createMemberAndResend("", phoneNumber);
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", code, message);

                    createMemberAndResend("", phoneNumber);
                }
            });
        }
    }

    @Override
    public void bindModel(Object model) {
        apiClient = new BinderActionsFactory();
        relationInteractor = new RelationInteractorImpl();
        relationInteractor.init(ServiceLocator.getInstance(), null);
        relationManager = SessionManager.getInstance().getConferenceSession();
        if (model instanceof UserBinder) {
            binder = (UserBinder) model;
            // The Board carries only the id; attachView passes it to showMembersFor, which reads
            // the display name and invited time from it.
            board = new Board();
            board.setId(binder.getBoardId());
            if (binder.isRelation()) {
                // Set only when binder.isRelation() holds; otherwise relation stays null.
                relation = relationManager.getRelationOf(binder);
            }
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Releases the interactor and the client and nulls them, so the presenter needs another
     * bindModel before reuse.
     */
    @Override
    public void destroy() {
        if (relationInteractor != null) {
            relationInteractor.reset();
            relationInteractor = null;
        }
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    @Override
    public void showNotice(boolean isTempCard, String email, String phone) {
        // A non-zero social type returns without calling the view back.
        if (binder.getSocialType() != 0) {
            return;
        }
        if (!isTempCard) {
            resendInvite(email, phone);
        } else {
            checkEmailOrPhone(isTempCard, email, phone);
        }
    }

    private void resendInvite(String email, String phone) {
        // The flags name the channel: an email with a null phone yields true, false. The fourth
        // argument is false here and true in the relation presenter.
        relationInteractor.resendInvitation(relation, !StringUtil.isEmpty(email), !StringUtil.isEmpty(phone), false, new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.setBusy(true);
                }
            }

            @Override
            public void onError2(int code, String message) {
                if (view != null) {
                    view.showCount(code);
                }
            }
        });
    }

    private void createMemberAndResend(String email, String phone) {
        // Saves the typed address on the relation first, then resends with the same values. A
        // failed save is reported and no resend follows.
        SessionManager.getInstance().getMessageCache().updateUserEmailOrPhone(relation, email, true, phone, true, new ResultListener<Void>() {
            @Override
            public void onError2(int code, String message) {
                if (view != null) {
                    view.showCount(code);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                resendInvite(email, phone);
            }
        });
    }

    /**
     * Both flags are read from the org configuration on each call; the fragment uses them to
     * decide which rows are editable and which starts checked.
     */
    @Override
    public boolean isSearching() {
        return SessionManager.getInstance().getMessageCache().getOrgConfig().isPhoneNumberSignUpEnabled();
    }

    @Override
    public boolean isReadOnly() {
        return SessionManager.getInstance().getMessageCache().getOrgConfig().isPrimarySignUpPhoneNumber();
    }

}
