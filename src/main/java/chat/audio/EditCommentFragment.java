/*
 * Lets the user change a comment's text, prefilled from the flow_text_message argument, and on
 * save passes the new text to the target fragment picked by flow_edit_type. The target must be set
 * before onCreate and must be an AbsFlowDetailsFragment, because its mention adapter supplies the
 * input's mention suggestions. Save comes either from the toolbar button or from the menu item,
 * and both end in submitText, which then leaves the screen.
 */
package chat.audio;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.MenuButton;

import app.actionobject.AbsFlowDetailsFragment;
import app.ui.base.BaseViewFragment;
import app.mention2.MentionAdapter;
import app.binder.pages.FileActionsFragment;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import util.StringUtils;
import todo2.TodoDetailsFragment;
import util.MentionUtils;

/**
 * Fragment for editing the text of a comment.
 */
public class EditCommentFragment extends BaseViewFragment {

    public static final String TAG = EditCommentFragment.class.getSimpleName();

    private int editType = 2;

    private AutoMentionedTextView inputView;
    private MentionAdapter mentionAdapter;

    private int getEditType() {
        // A missing key means 2, which takes the chat comment branch in submitText.
        if (super.getArguments().containsKey("flow_edit_type")) {
            return super.getArguments().getInt("flow_edit_type", 2);
        }
        return 2;
    }

    private void submitText() {
        String data = inputView.getText().toString();
        // Blank or whitespace-only text is ignored and the screen stays open.
        if (TextUtils.isEmpty(data.trim())) {
            return;
        }
        // Unchanged text leaves the screen without submitting anything.
        if (StringUtils.isUnchanged(data, getInitialText())) {
            UiUtils.hideKeyboardForView(getHostActivity(), inputView);
            hideKeyboard();
            return;
        }
        // edit types: 3 positioned comment, 4 page comment, 5 todo, otherwise chat comment
        if (getEditType() == 3) {
            ((ui.comment.CommentFragment) getTargetFragment()).submitPositionComment(data);
        } else if (getEditType() == 4) {
            ((FileActionsFragment) getTargetFragment()).sendText(data);
        } else if (getEditType() == 5) {
            ((TodoDetailsFragment) getTargetFragment()).submitComment(data);
        } else {
            ((CommentFragment) getTargetFragment()).submitComment(data);
        }

        // Each cast above must match the target's class or a ClassCastException is thrown; once
        // the target has the text, the keyboard is hidden and the screen left.
        UiUtils.hideKeyboardForView(getHostActivity(), inputView);
        hideKeyboard();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raw cast, so a target of any other class throws here; the listeners below skip filtering
        // when the adapter is null.
        mentionAdapter = ((AbsFlowDetailsFragment) getTargetFragment()).getMentionAdapter();
    }

    protected void hideKeyboard() {
        // Leaves the screen through UiUtils.goBack; submitText calls it after hiding the keyboard.
        UiUtils.goBack(getHostActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Host menu items are cleared so only the edit menu shows.
        menu.clear();
        inflater.inflate(MenuRes.menuEdit, menu);

        MenuItem item = menu.findItem(IdRes.actionSave);
        // The save item gets a custom action view, whose clicks do not reach
        // onOptionsItemSelected, so the button calls submitText itself.
        MenuButton btn = new MenuButton(getContext());
        btn.setText(getString(StringRes.save));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitText();
            }
        });
        item.setActionView(btn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragmentEditComment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Still handles save when the item is shown without its action view.
        if (id == IdRes.actionSave) {
            submitText();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes an AppCompatActivity host, and the options menu is enabled only when an
        // action bar results.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar mToolbar = view.findViewById(IdRes.editToolbar);
            activity.setSupportActionBar(mToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        // The back arrow acts like the system back button, leaving without saving.
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        inputView = view.findViewById(IdRes.inputText);
        // Prefilled with the original text, which submitText later compares against.
        inputView.setText(getInitialText());
        inputView.setAdapter(mentionAdapter);
        inputView.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionQueryChanged(CharSequence queryWithoutSign) {
                if (mentionAdapter != null) {
                    // The query arrives without its mention sign and filters the suggestion list.
                    mentionAdapter.getFilter().filter(queryWithoutSign.toString());
                }
            }

            @Override
            public void onDropDownShown() {
                if (mentionAdapter != null) {
                    // Each time the drop-down opens, the adapter is cleared through MentionUtils.
                    MentionUtils.clearAdapter(mentionAdapter);
                }
            }
        });
    }

    private String getInitialText() {
        // Defaults to an empty string when the argument is missing or null.
        String msg = super.getArguments().getString("flow_text_message", "");
        return (msg != null) ? msg : "";
    }
}
