/*
 * Lets the user resend an invitation to a contact by choosing an email row or a phone row; each
 * row shows the stored value or, as a temp card, an input for a new one. onCreate unwraps the
 * binder or relation argument and picks the matching presenter. onViewCreated looks up the views
 * and attaches, and the presenter answers with showMembersFor, which fills the title and invited
 * date and rebuilds the rows. Row clicks and edits keep useEnteredEmail, emailValue and phoneValue
 * in step with the checked row. Done hands those three to presenter.showNotice, and the presenter
 * reports back through showCardInfo, showDetail, showCount or setBusy; setBusy returns a result
 * and closes the host.
 */
package app.conversation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.model.BizGroupMember;
import app.model.Board;
import app.model.UserBinder;
import app.model.UserRelation;

import app.meet3.MyProfileInteractorImpl;

import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;

import app.sync.SessionManager;
import app.sync.UserRelationManager;

import app.ui.base.BaseFragmentHostActivity;
import app.ui.base.PresenterFragment;

import app.util2.StringUtil;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.DateFormatter;
import app.util4.PhoneFormatter;
import app.util4.TextValidator;
import app.util5.AppHelper;
import app.util5.SessionDisplayUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.Phonenumber;
import org.parceler.Parcels;

public class ResendInviteFragment extends PresenterFragment<MemberPanelView> implements MemberPageView, BaseFragmentHostActivity.BackInterceptor {

    /**
     * The two radios are inflated in separate rows, so they are not grouped; each row's click
     * listener unchecks the other by hand to keep a single selection.
     */
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private TextView nameView;
    private TextInputLayout emailLayout;
    private EditPhoneNumberView phoneView;
    /**
     * Holds the email and phone rows; showMembersFor empties it before adding fresh rows, so
     * repeated calls do not stack duplicate rows.
     */
    private LinearLayout container4;
    /**
     * Done item from the toolbar menu; null until onCreateOptionsMenu runs, and every use checks
     * for that.
     */
    private MenuItem saveItem;
    private TextView infoView;
    /**
     * Set by showMembersFor before any row is added, because both row builders read it to decide
     * whether the hint shows the stored value.
     */
    private UserRelation contact;

    /**
     * True when the checked row is a temp card whose value comes from its input; it is sent to the
     * presenter as the isTempCard argument. emailValue and phoneValue hold the address to send,
     * and clicking one row sets the other value to null.
     */
    private boolean useEnteredEmail = false;
    private String emailValue = null;
    private String phoneValue = null;

    /**
     * Builds the email row. With isTempCard the stored hint is hidden and an input is shown
     * instead. enabled decides whether the row starts checked and, for a temp card, whether the
     * input is editable. The row is appended only if container4 exists.
     */
    private void addEmailRow(boolean isTempCard, boolean enabled, final String email) {
        View item1 = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.item_contact_email, null);
        emailRadio = item1.findViewById(IdRes.rb_email);
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }

        final TextView tvHint1 = item1.findViewById(IdRes.tv_email_hint);
        emailLayout = item1.findViewById(IdRes.inputLayout);
        final EditText emailView = item1.findViewById(IdRes.emailView);

        emailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For a temp card, Done follows the email's validity on every edit; for a stored
                // row, updateSubmitState always enables it.
                updateSubmitState(isTempCard, TextValidator.isEmail(editable.toString()));
                emailValue = editable.toString();
            }
        });
        emailView.setEnabled(enabled);

        emailRadio.setChecked(enabled);
        emailRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecks the phone row because the radios are not grouped, then re-derives the
                // send state from this row.
                if (phoneRadio != null) {
                    phoneRadio.setChecked(false);
                }
                updateSubmitState(isTempCard, TextValidator.isEmail(emailView.getText().toString()));
                // A stored row sends the stored email; a temp card sends the typed text and moves
                // focus to the input. Either way phoneValue is cleared, so the presenter receives
                // only an email.
                useEnteredEmail = isTempCard;
                if (!useEnteredEmail) {
                    emailValue = email;
                } else {
                    emailView.requestFocus();
                    emailValue = emailView.getText().toString();
                }
                phoneValue = null;
            }
        });
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking or unchecking the radio enables or disables the input and the hint
                // together.
                emailView.setEnabled(isChecked);
                tvHint1.setEnabled(isChecked);

                emailRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailRadio.invalidate();
                    }
                }, 500);
            }
        });

        // The stored email is shown only when both the configuration flag and
        // canEditSession(contact) hold; otherwise a dash is shown.
        if (MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount() &&
                SessionDisplayUtil.canEditSession(contact)) {
            tvHint1.setText(email);
        } else {
            tvHint1.setText("-");
        }
        tvHint1.setEnabled(enabled);
        tvHint1.setVisibility(isTempCard ? View.GONE : View.VISIBLE);
        emailLayout.setVisibility(isTempCard ? View.VISIBLE : View.GONE);

        // Only a row that starts checked writes the initial send state. A temp card leaves
        // emailValue for the text watcher to fill.
        if (enabled) {
            useEnteredEmail = isTempCard;
            if (!useEnteredEmail) {
                this.emailValue = email;
            }
        }

        if (container4 != null) {
            container4.addView(item1);
        }

        // Posted so it runs after the row is attached. Done then starts disabled unless the input
        // already holds a valid email, and emailLayout.isShown() in clearErrors can report true.
        if (isTempCard && enabled) {
            emailLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateSubmitState(isTempCard, TextValidator.isEmail(emailView.getText().toString()));
                }
            });
        }
    }

    /**
     * Builds the phone row in the same way as addEmailRow. Editing is allowed only when
     * presenter.isSearching() holds and the stored phone is empty or AppHelper.sendQuietly(phone)
     * returns true. With isSearching false, canEdit is false and the radio itself is disabled, so
     * tapping it cannot select the row.
     */
    private void addPhoneRow(boolean isTempCard, boolean enabled, final String phone) {
        boolean isSearching = presenter.isSearching();
        boolean verified = AppHelper.sendQuietly(phone);
        boolean canEdit = ((isSearching && (StringUtil.isEmpty(phone) || verified)));

        View item2 = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.item_contact_phone, null);
        phoneRadio = item2.findViewById(IdRes.rb_phone);
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }

        final TextView tvHint2 = item2.findViewById(IdRes.tv_phone_hint);
        phoneView = item2.findViewById(IdRes.phoneInputView);
        phoneView.setFragmentManager(getParentFragmentManager());
        phoneView.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
            @Override
            public void onPhoneNumberChanged(Phonenumber.PhoneNumber info) {
                updateSubmitState(isTempCard, phoneView.isValidNumber());
                // phoneValue tracks the E.164 form the widget reports, not the raw typed text.
                phoneValue = phoneView.getE164Number();
            }
        });
        phoneView.setEnabled(canEdit && enabled);

        phoneRadio.setEnabled(canEdit);
        phoneRadio.setChecked(enabled);
        phoneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the same hand-kept exclusivity as the email row; choosing phone clears
                // emailValue, so only the phone is sent.
                if (emailRadio != null) {
                    emailRadio.setChecked(false);
                }
                updateSubmitState(isTempCard, phoneView.isValidNumber());
                useEnteredEmail = isTempCard;
                if (!useEnteredEmail) {
                    phoneValue = phone;
                } else {
                    phoneValue = phoneView.getE164Number();
                }
                emailValue = null;
            }
        });
        phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                phoneView.setEnabled(isChecked);
                tvHint2.setEnabled(isChecked);

                phoneRadio.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        phoneRadio.invalidate();
                    }
                }, 500);
            }
        });

        // The hint shows the contact's formatted phone under the same two conditions as the email
        // hint, and a dash otherwise.
        if (MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount() &&
                SessionDisplayUtil.canEditSession(contact)) {
            tvHint2.setText(PhoneFormatter.formatUserPhone(contact));
        } else {
            tvHint2.setText("-");
        }
        tvHint2.setEnabled(enabled);
        tvHint2.setVisibility(isTempCard ? View.GONE : View.VISIBLE);
        phoneView.setVisibility(isTempCard ? View.VISIBLE : View.GONE);

        // An unchecked row skips this block, leaving useEnteredEmail and the values written by the
        // other row intact.
        if (enabled) {
            useEnteredEmail = isTempCard;
            if (!useEnteredEmail) {
                this.phoneValue = phone;
            }
        }

        if (container4 != null) {
            container4.addView(item2);
        }
    }

    /**
     * Done is always enabled for a stored row and, for a temp card, only while the input is valid.
     * Errors are cleared on every call, so an earlier rejection disappears as soon as the user
     * edits or re-selects.
     */
    private void updateSubmitState(boolean isTempCard, boolean isValid) {
        setSaveEnabled(!isTempCard || isValid);
        clearErrors();
    }

    private void submit() {
        // Turns the spinner on and Done off so a second tap cannot resend while the presenter
        // works; showCount turns Done back on after a failure.
        showProgress(true);
        setSaveEnabled(false);
        submitToPresenter();
    }

    private void clearErrors() {
        if (phoneView != null) {
            phoneView.setErrorEnabled(false);
        }
        // The email error is touched only while its layout is visible, matching how showCardInfo
        // sets it.
        if (emailLayout != null && emailLayout.isShown()) {
            emailLayout.setError("");
            emailLayout.setErrorEnabled(false);
        }
    }

    private void submitToPresenter() {
        if (presenter != null) {
            presenter.showNotice(useEnteredEmail, emailValue, phoneValue);
        }
    }

    private void showErrorDialog(int errorCode) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setTitle(StringRes.Error).setMessage(StringRes.Communication_Error_please_try_again);
        builder.setPositiveButton(StringRes.OK, null).show();
    }

    private void setSaveEnabled(boolean enabled) {
        if (saveItem != null) {
            saveItem.setEnabled(enabled);
        }
    }

    /**
     * Called when the presenter finds that the typed email already belongs to a member. The
     * spinner stops and Done stays off until the next edit re-runs updateSubmitState. The visible
     * email input shows the invalid-email message.
     */
    @Override
    public void showCardInfo(BizGroupMember bizGroupMember) {
        showProgress(false);
        setSaveEnabled(false);

        String error = getResources().getString(StringRes.This_email_is_invalid);

        if (emailLayout.isShown()) {
            emailLayout.setError(error);
            emailLayout.setErrorEnabled(bizGroupMember != null);
        }
    }

    /**
     * Ends the screen. It hands back the argument the screen was opened with, preferring the
     * binder VO, plus an isSuccess flag, always with RESULT_OK. The presenter passes true after a
     * successful resend; up and back pass false. Nothing happens once the host or the arguments
     * are gone.
     */
    @Override
    public void setBusy(boolean success) {
        if (getHostActivity() == null || getArguments() == null) return;


        Bundle bundle = new Bundle();
        if (getArguments().getParcelable(UserBinderVO.class.getSimpleName()) != null) {
            android.os.Parcelable binderVo = getArguments().getParcelable(UserBinderVO.class.getSimpleName());
            bundle.putParcelable(UserBinderVO.class.getSimpleName(), binderVo);
        } else if (getArguments().getParcelable(UserRelationVO.class.getSimpleName()) != null) {
            android.os.Parcelable relationVO = getArguments().getParcelable(UserRelationVO.class.getSimpleName());
            bundle.putParcelable(UserRelationVO.class.getSimpleName(), relationVO);
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("isSuccess", success);
        getHostActivity().setResult(Activity.RESULT_OK, intent);
        getHostActivity().finish();
    }

    /**
     * Phone counterpart of showCardInfo: stops the spinner, keeps Done off and turns on the phone
     * input's error state.
     */
    @Override
    public void showDetail(BizGroupMember bizGroupMember) {
        showProgress(false);
        setSaveEnabled(false);

        if (phoneView != null) {
            phoneView.setErrorEnabled(true);
        }
    }

    /**
     * Called by the presenter, possibly more than once. The title prefers the board's display name
     * and falls back to the relation's name.
     */
    @Override
    public void showMembersFor(Board board, UserRelation relation) {
        this.contact = relation;
        if (nameView != null) {
            String n = board != null ? BoardMeetUtil.getDisplayName(board)
                    : ActorNameUtils.getNameOrEmpty(relation);
            nameView.setText(n);
        }

        if (infoView != null) {
            long time = 0;
            if (board != null) {
                time = BoardMeetUtil.getBoardInvitedTime(board);
            } else {
                // Without a board, the relation's invited time is used. If that is zero or
                // negative, the creation time of the self member in the binder found by the
                // relation's binder id is used instead, when such a binder exists.
                time = relation.getInvitedTime();
                if (time <= 0) {
                    UserBinder binder = SessionManager.getInstance().getSyncManager()
                            .findBinderByUserId(relation.getBinderId());
                    if (binder != null) {
                        time = UserRelationManager.findSelfMember2(binder).getCreatedTime();
                    }
                }
            }

            // A time of 0 hides the line, but the text is still formatted and set.
            infoView.setVisibility(time == 0 ? View.GONE : View.VISIBLE);
            String dateStr = DateFormatter.formatRelativeDate(time, false, false);
            infoView.setText(getString(StringRes.Invited_On_date, dateStr));
        }

        if (container4 != null) {
            container4.removeAllViews();
        }

        String email = relation.getEmail();
        String phone = relation.getPhoneNumber();
        boolean isSearching = false;
        boolean isReadOnly = false;
        if (presenter != null) {
            isSearching = presenter.isSearching();
            isReadOnly = presenter.isReadOnly();
        }

        // Rows depend on what is stored. Email only: the stored email row is checked and a phone
        // temp card is unchecked. Phone only: if isSearching holds and sendQuietly returns true,
        // the stored phone row is checked and the email temp card is not; otherwise the email temp
        // card is checked. Neither stored: no rows are added.
        if (!StringUtil.isEmpty(email) && StringUtil.isEmpty(phone)) {
            addEmailRow(false, true, email);
            addPhoneRow(true, false, phone);
        } else if (!StringUtil.isEmpty(phone) && StringUtil.isEmpty(email)) {
            boolean enableEdit = false;
            boolean verified = AppHelper.sendQuietly(phone);
            if (isSearching && verified) {
                enableEdit = true;
            }
            addPhoneRow(false, enableEdit, phone);
            addEmailRow(true, !enableEdit, email);
        } else if (!StringUtil.isEmpty(phone) && !StringUtil.isEmpty(email)) {
            // Both stored: with isSearching true, sendQuietly true and isReadOnly false, email
            // gets !true || !false = true and phone gets true && false = false, so the email row
            // is checked. Phone is checked only when all three hold.
            boolean enableEdit = false;
            boolean verified = AppHelper.sendQuietly(phone);
            if (isSearching && verified) {
                enableEdit = true;
            }
            // exactly one of the two rows starts checked
            addEmailRow(false, !enableEdit || !isReadOnly, email);
            addPhoneRow(false, enableEdit && isReadOnly, phone);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the presenter from the arguments. A binder VO selects the binder presenter;
        // otherwise the relation presenter gets whatever relation was unwrapped, which may be
        // null. bindModel runs here, so the presenter is ready before onViewCreated attaches the
        // view.
        MemberPanelView presenter;
        UserBinder binder = null;
        Object relation = null;
        if (getArguments() != null) {
            UserBinderVO binderVo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable(UserBinderVO.class.getSimpleName()));
            if (binderVo != null) {
                binder = binderVo.toUserBinder();
            }
            UserRelationVO relationVO = (UserRelationVO) Parcels.unwrap(getArguments().getParcelable(UserRelationVO.class.getSimpleName()));
            if (relationVO != null) {
                relation = relationVO.toUserRelation();
            }
        }
        if (binder != null) {
            presenter = new ResendInvitePresenterForBinder();
            presenter.bindModel(binder);
        } else {
            presenter = new ResendInvitePresenterForRelation();
            presenter.bindModel(relation);
        }
        this.presenter = presenter;
    }

    // Toolbar menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.done_menu, menu);
        // Keeps the Done item for setSaveEnabled and showProgress; it starts enabled.
        saveItem = menu.findItem(IdRes.action_done);
        setSaveEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up returns a not-successful result and finishes. It is not consumed here, so super still
        // receives it.
        if (id == android.R.id.home) {
            setBusy(false);
        } else if (id == IdRes.action_done) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Fragment View

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_resend_invite_member, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolBar = v.findViewById(IdRes.toolbar);
            activity.setSupportActionBar(toolBar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        // Views are looked up before attachView because a presenter may call showMembersFor at
        // once; the relation presenter does so synchronously.
        nameView = v.findViewById(IdRes.tv_name_title);
        infoView = v.findViewById(IdRes.tvInvited);
        container4 = v.findViewById(IdRes.ly_container);

        presenter.attachView(this);
    }

    /**
     * Swaps the Done item's action view to a progress layout and back.
     */
    public void showProgress(boolean active) {
        if (active) {
            if (saveItem != null) {
                saveItem.setActionView(LayoutRes.toolbar_progress);
            }
        } else {
            if (saveItem != null) {
                saveItem.setActionView(null);
            }
        }
    }

    /**
     * Handles a presenter failure: turns the spinner off, re-enables Done so the user can retry,
     * and shows an error dialog.
     */
    @Override
    public void showCount(int errorCode) {
        showProgress(false);
        setSaveEnabled(true);
        showErrorDialog(errorCode);
    }

    /**
     * Back finishes with isSuccess false and returns true, so the host does no further back
     * handling.
     */
    @Override
    public boolean handleBackPressed() {
        setBusy(false);
        return true;
    }

}
