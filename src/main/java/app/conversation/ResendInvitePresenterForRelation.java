/*
 * Presenter used when the screen was opened for a relation alone, with no binder. bindModel
 * creates the relation interactor and keeps the relation if the model is one. attachView then asks
 * the view to draw straight away, so the view must have looked up its widgets first. showNotice
 * resends at once for a stored address. For a typed address it looks the address up: an existing
 * member is reported back as an error, while no match or a lookup failure saves the address on the
 * relation and then resends. Results reach the view through setBusy(true) or showCount(code), and
 * are dropped once detachView has run.
 */
package app.conversation;

import com.belrazo.util.Log;

import app.util2.StringUtil;

import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.meet3.TeamRepository;

import app.model.BizGroupMember;
import app.model.UserRelation;

import app.sync.SessionManager;

import session.ServiceLocator;

public class ResendInvitePresenterForRelation implements MemberPanelView {
    private MemberPageView view;
    private RelationInteractorImpl requestor;
    private UserRelation relation;

    /**
     * A non-empty email is checked in preference to the phone; a null phone makes
     * checkPhoneNumber4 return without any callback.
     */
    public void checkEmailOrPhone(boolean inputMode, String email, String phone) {
        if (!StringUtil.isEmpty(email)) {
            checkEmail4(email);
        } else {
            checkPhoneNumber4(phone);
        }
    }

    public void checkEmail4(String email) {
        Log.d("ResendInvitePresenterForRelation", "checkEmail(), email={}", email);
        if (email != null) {
            TeamRepository repository = new TeamRepository();
            // A found member rejects the email through showCardInfo. A null result or a lookup
            // error goes on to save the email, with an empty phone, and resend.
            repository.retrieveMember(email, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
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
                    Log.d("ResendInvitePresenterForRelation", "checkEmail() onError, errorCode={}, message={}", code, message);

                    createMemberAndResend(email, "");
                }
            });
        }
    }

    public void checkPhoneNumber4(String phoneNumber) {
        Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber(), phoneNumber={}", phoneNumber);
        if (phoneNumber != null) {
            TeamRepository repository = new TeamRepository();
            // Phone lookup with the same outcomes, rejecting through showDetail and saving with an
            // empty email.
            repository.queryMember(phoneNumber, new ResultListener<BizGroupMember>() {
                @Override
                public void onSuccess(BizGroupMember bizGroupMember) {
                    Log.i("ResendInvitePresenterForRelation", "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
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
                    Log.d("ResendInvitePresenterForRelation", "checkPhoneNumber() onError, errorCode={}, message={}", code, message);

                    createMemberAndResend("", phoneNumber);
                }
            });
        }
    }

    @Override
    public void attachView(MemberPageView view) {
        this.view = view;
        // Draws immediately with a null board, so the fragment falls back to the relation's name
        // and invited time.
        view.showMembersFor(null, relation);
    }

    @Override
    public void bindModel(Object model) {
        requestor = new RelationInteractorImpl();
        requestor.init(ServiceLocator.getInstance(), null);
        if (model instanceof UserRelation) {
            relation = (UserRelation) model;
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Resets the interactor but keeps the reference.
     */
    @Override
    public void destroy() {
        if (requestor != null) {
            requestor.reset();
        }
    }

    @Override
    public void showNotice(boolean isTempCard, String email, String phone) {
        if (!isTempCard) {
            resendInvite(email, phone);
        } else {
            checkEmailOrPhone(isTempCard, email, phone);
        }
    }

    private void resendInvite(String email, String phone) {
        // The flags follow which value is non-empty: phone chosen with a null email gives false,
        // true. The fourth argument is true here and false in the binder presenter.
        requestor.resendInvitation(relation, !StringUtil.isEmpty(email), !StringUtil.isEmpty(phone), true, new ResultListener<String>() {
            @Override
            public void onSuccess(String userBinder) {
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
        // Stores the typed email or phone on the relation and resends only on success; a failed
        // save goes to showCount.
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
     * Read from the org configuration on each call; the fragment uses these flags when laying out
     * the rows.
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
