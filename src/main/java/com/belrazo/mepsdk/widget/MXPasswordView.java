/*
 * Shows a password field above a list of password rules and checks the typed text against those
 * rules as it changes. setPasswordRuleVos builds the rule list from a JSON object.
 * validatePassword marks each rule as met or not and returns whether all of them are met. The
 * adapter then colours and labels each row from that state. Each edit clears any error and
 * re-validates, while losing focus runs updateFocusState, which re-validates and sets an error on
 * the input layout when a rule is unmet.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import api.json.JsonData;
import app.chat.item.LabeledOption;
import app.kit.ApplicationDelegate;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.StyleResources;
import theme.ThemeUtils;
import app.util4.TextValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MXPasswordView extends FrameLayout implements TextWatcher {
    /**
     * Rules in display order (character, lowercase, uppercase, digit, special). Each rule's
     * priority holds its required count, and its selected flag records whether the current text
     * meets it. Only setPasswordRuleVos fills this list.
     */
    private List<LabeledOption> rules = new ArrayList<>();
    private PasswordRuleAdapter adapter;
    private TextInputLayout inputLayout;
    private EditText passwordEditText;
    /**
     * Set to true when the field loses focus and to false on each text change. The adapter paints
     * unmet rules in the error colour only while it is true.
     */
    private boolean focused;

    public MXPasswordView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates straight into this FrameLayout, so the children found below are its own
        // descendants.
        View container = LayoutInflater.from(context).inflate(LayoutRes.passwordView, this);
        inputLayout = container.findViewById(IdRes.passwordInputLayout);
        passwordEditText = container.findViewById(IdRes.passwordEditText);
        passwordEditText.setFocusable(true);
        passwordEditText.addTextChangedListener(this);
        // The soft keyboard follows focus. updateFocusState receives the inverse of hasFocus, so
        // losing focus is what triggers the error check.
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    AndroidUtils.hideSoftKeyboard2(getContext(), passwordEditText);
                } else {
                    AndroidUtils.showSoftKeyboard(getContext(), passwordEditText);
                }

                updateFocusState(!hasFocus);
            }
        });

        RecyclerView recyclerView = container.findViewById(IdRes.passwordRuleList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The decoration adds 4dp below every row and 4dp above the first row.
        recyclerView.addItemDecoration(new SpacingItemDecoration(UiUtils.dpToPx(context, 4.0f)));
        recyclerView.setAdapter(adapter = new PasswordRuleAdapter());
    }

    /**
     * Re-evaluates every rule against password, stores each result in the rule's selected flag and
     * redraws the list. It returns true when all rules are met, which includes the case of no
     * rules at all (0 == 0). For example, with rules character 8 and digit 1, "abcdefg1" meets
     * both and returns true, while "abc1" meets only digit and returns false.
     */
    public boolean validatePassword(String password) {
        int pass = 0;

        if (rules.size() > 0) {
            for (LabeledOption rule : rules) {
                if (rule.getLabel().equals("character")) {
                    // An empty or null password fails the length rule outright. Otherwise the rule
                    // passes once the length reaches the required count.
                    if (TextUtils.isEmpty(password)) {
                        rule.setSelected(false);
                    } else {
                        rule.setSelected(password.length() >= rule.getPriority());
                    }
                }

                if (rule.getLabel().equals("lowercase")) {
                    // The lookahead sits at the start of the text and needs at least N lowercase
                    // letters anywhere after it, where N is the rule's priority, so find()
                    // succeeds exactly when the text has N of them. For N = 2, "aBcD" matches
                    // through a and c, while "aBCD" does not.
                    Pattern ps = Pattern.compile("(?=(?:.*?[a-z]){" + rule.getPriority() + "})");
                    Matcher ms = ps.matcher(password);
                    rule.setSelected(ms.find());
                }

                if (rule.getLabel().equals("uppercase")) {
                    Pattern pt = Pattern.compile("(?=(?:.*?[A-Z]){" + rule.getPriority() + "})");
                    Matcher mt = pt.matcher(password);
                    rule.setSelected(mt.find());
                }

                if (rule.getLabel().equals("digit")) {
                    Pattern pd = Pattern.compile("(?=(?:.*?\\d){" + rule.getPriority() + "})");
                    Matcher md = pd.matcher(password);
                    rule.setSelected(md.find());
                }

                if (rule.getLabel().equals("special")) {
                    // The description holds the allowed special characters and is placed inside a
                    // regex character class, so backslashes, square brackets, hyphens, carets and
                    // ampersands are escaped first; otherwise they would end, break or change the class.
                    String description = rule.getDescription().replace("\\", "\\\\").replace("-", "\\-").replace("^", "\\^").replace("&", "\\&");
                    if (!TextUtils.isEmpty(description)) {
                        if (description.contains("[")) {
                            description = description.replace("[", "\\[");
                        }
                        if (description.contains("]")) {
                            description = description.replace("]", "\\]");
                        }
                    }
                    // The escaped characters form one character class, so the lookahead needs at
                    // least N characters from that set. setPasswordRuleVos adds a special rule
                    // only when its character list is not blank, so the class always has content.
                    // For N = 1 and the list !@#, "abc#" matches.
                    Pattern pc = Pattern.compile("(?=(?:.*?[" + description + "]){" + rule.getPriority() + "})");
                    Matcher mc = pc.matcher(password);
                    rule.setSelected(mc.find());
                }

                // Counts met rules so the total can be compared with the rule count after the
                // loop.
                if (rule.isSelected()) {
                    ++pass;
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        return pass == rules.size();
    }

    public void clearPasswordFocus() {
        if (passwordEditText != null) {
            passwordEditText.clearFocus();
        }
    }

    public void requestPasswordFocus() {
        if (passwordEditText != null) {
            passwordEditText.requestFocusFromTouch();
        }
    }

    /**
     * Returns an empty string rather than null when the field is absent.
     */
    public String getPassword() {
        return passwordEditText != null? passwordEditText.getText().toString() : "";
    }

    /**
     * Setting empty text fires onTextChanged, which re-validates against an empty string before
     * the field takes focus again.
     */
    public void clearPassword() {
        if (passwordEditText != null) {
            passwordEditText.setText("");
            passwordEditText.requestFocus();
        }
    }

    /**
     * Stores lostFocus in focused. It sets an error only when focus was lost and some rule is
     * unmet, and clears the error in every other case. The list is redrawn afterwards so unmet
     * rules switch between the error and default colours.
     */
    public void updateFocusState(boolean lostFocus) {
        focused = lostFocus;

        if (lostFocus && !validatePassword(getPassword())) {
            if (inputLayout != null) {
                inputLayout.setErrorTextAppearance(StyleResources.passwordErrorAppearance);
                inputLayout.setError("showError");
                // hide the input layout's second child
                if (inputLayout.getChildCount() == 2) {
                    inputLayout.getChildAt(1).setVisibility(GONE);
                }
            }
        } else {
            inputLayout.setError("");
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each edit leaves the lost-focus state and removes any shown error, then re-validates so rule
     * colours follow the typing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        focused = false;
        if (!TextUtils.isEmpty(inputLayout.getError())) {
            inputLayout.setError("");
        }

        validatePassword(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void setPasswordVisibilityToggleEnabled(boolean isEnabled) {
        inputLayout.setPasswordVisibilityToggleEnabled(isEnabled);
    }

    public void setHintText(String text) {
        if (inputLayout != null) {
            inputLayout.setHint(text);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        if (passwordEditText != null) {
            passwordEditText.setOnEditorActionListener(listener);
        }
    }

    /**
     * Rebuilds the rules from a JSON object whose keys character, lowercase, uppercase, digit and
     * special map to required counts. A null object leaves the current rules untouched. A missing
     * key, or a count of 0 or less, adds no rule. The special rule also needs a non-blank
     * special_characters string, which becomes its description and the character set matched in
     * validatePassword. The new rules are not validated here.
     */
    public void setPasswordRuleVos(JsonData rule) {
        if (rule != null) {
            rules.clear();

            if (rule.has("character")) {
                LabeledOption labeledOption = new LabeledOption("character", rule.getInt("character"));
                if (labeledOption.getPriority() > 0) {
                    rules.add(labeledOption);
                }
            }

            if (rule.has("lowercase")) {
                LabeledOption labeledOption = new LabeledOption("lowercase", rule.getInt("lowercase"));
                if (labeledOption.getPriority() > 0) {
                    rules.add(labeledOption);
                }
            }

            if (rule.has("uppercase")) {
                LabeledOption labeledOption = new LabeledOption("uppercase", rule.getInt("uppercase"));
                if (labeledOption.getPriority() > 0) {
                    rules.add(labeledOption);
                }
            }

            if (rule.has("digit")) {
                LabeledOption labeledOption = new LabeledOption("digit", rule.getInt("digit"));
                if (labeledOption.getPriority() > 0) {
                    rules.add(labeledOption);
                }
            }

            if (rule.has("special") &&
                    rule.has("special_characters") &&
                    !TextValidator.isBlank(rule.getString("special_characters"))) {
                LabeledOption labeledOption = new LabeledOption("special", rule.getInt("special"), rule.getString("special_characters"));
                if (labeledOption.getPriority() > 0) {
                    rules.add(labeledOption);
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds one row per rule and reads rules and focused from the enclosing view, so both must be
     * updated before notifyDataSetChanged.
     */
    private class PasswordRuleAdapter extends RecyclerView.Adapter<RuleViewHolder> {
        @Override
        public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
            LabeledOption rule = rules.get(position);

            // Met rules use the met colour. Unmet rules use the error colour only while focused is
            // true, and the theme's default colour otherwise.
            if (rule.isSelected()) {
                holder.text.setTextColor(ApplicationDelegate.getColor2(ColorResources.passwordRuleMet));
            } else if (focused){
                holder.text.setTextColor(ApplicationDelegate.getColor2(ColorResources.passwordRuleError));
            } else {
                holder.text.setTextColor(ThemeUtils.resolveColor(holder.text, ColorRes.passwordRuleDefault));
            }

            String text = "";
            if (rule.getLabel().equals("character")) {
                text = ApplicationDelegate.getFormattedString(StringRes.passwordMinLength, rule.getPriority());
            } else if (rule.getLabel().equals("lowercase")) {
                // The plural string is used for counts above 1, so a count of 1 gets the singular
                // form. The length rule has only one form.
                text = rule.getPriority() > 1 ? ApplicationDelegate.getFormattedString(StringRes.passwordLowercasePlural, rule.getPriority()) : ApplicationDelegate.getFormattedString(StringRes.passwordLowercaseSingular, rule.getPriority());
            } else if (rule.getLabel().equals("uppercase")) {
                text = rule.getPriority() > 1 ? ApplicationDelegate.getFormattedString(StringRes.passwordUppercasePlural, rule.getPriority()) : ApplicationDelegate.getFormattedString(StringRes.passwordUppercaseSingular, rule.getPriority());
            } else if (rule.getLabel().equals("digit")) {
                text = rule.getPriority() > 1 ? ApplicationDelegate.getFormattedString(StringRes.passwordDigitPlural, rule.getPriority()) : ApplicationDelegate.getFormattedString(StringRes.passwordDigitSingular, rule.getPriority());
            } else if (rule.getLabel().equals("special")) {
                text = rule.getPriority() > 1 ? ApplicationDelegate.getFormattedString(StringRes.passwordSpecialPlural, rule.getPriority()) : ApplicationDelegate.getFormattedString(StringRes.passwordSpecialSingular, rule.getPriority());
            }
            holder.text.setText(text);
        }

        @NonNull
        @Override
        public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.passwordRuleItem, parent, false);
            return new RuleViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }

    }

    private class RuleViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView text;

        public RuleViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(IdRes.passwordRuleIcon);
            text = itemView.findViewById(IdRes.passwordRuleText);
        }
    }

    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only the first row gets top spacing, so rows are one spacing apart and the list has
            // one spacing at each end.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        }
    }
}
